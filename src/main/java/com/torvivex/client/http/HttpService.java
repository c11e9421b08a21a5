/*
 * Turns an object's own non-static fields into form parameters by reflection, skipping null
 * values. For example, title "hello", floor 3, a null author and a static field give title=hello
 * and floor=3.
 */
package com.torvivex.client.http;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HttpService {

	/**
	 * One parameter per declared instance field whose value is not null, named after the field.
	 */
	public static List<NameValuePair> getParams(Object object) throws IllegalAccessException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// getDeclaredFields covers only this class's fields, not inherited ones.
		for (Field field : object.getClass().getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			// Needed so private and package fields can be read.
			field.setAccessible(true);
			Object value = field.get(object);
			if (value != null) {
				params.add(new BasicNameValuePair(field.getName(), String.valueOf(value)));
			}
		}
		return params;
	}
}
