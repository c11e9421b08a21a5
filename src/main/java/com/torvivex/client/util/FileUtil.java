/*
 * Closes a stream, doing nothing on null and ignoring any IOException.
 */
package com.torvivex.client.util;

import java.io.Closeable;
import java.io.IOException;

public class FileUtil {

	public static void ipStreamClose(Closeable stream) {
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (IOException e) {
		}
	}
}
