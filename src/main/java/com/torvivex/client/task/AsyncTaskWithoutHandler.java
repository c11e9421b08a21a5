/*
 * A UserTask with Integer parameters and result that keeps its construction context.
 */
package com.torvivex.client.task;

import android.content.Context;

public class AsyncTaskWithoutHandler extends UserTask<Integer, Void, Integer> {
	protected final Context context;

	public AsyncTaskWithoutHandler(Context context) {
		this.context = context;
	}
}
