/*
 * Wraps AsyncTask so that the work is a callback registered before execute. doInBackground hands
 * the callback the task and its parameters. Any exception the callback throws is logged under the
 * tag "UserTask" and becomes a null result.
 */
package com.torvivex.client.task;

import android.os.AsyncTask;

import com.torvivex.client.util.LogUtil;

/**
 * Runs its registered callback in the background; an exception is logged and gives null.
 */
public abstract class UserTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	public interface TaskCallback<Params, Progress, Result> {
		Result call(UserTask<Params, Progress, Result> task, Params[] params) throws Exception;
	}

	private TaskCallback<Params, Progress, Result> callback;

	/**
	 * This must be called before execute. A null callback throws inside doInBackground, and that
	 * exception is logged and gives null.
	 */
	public void registerCallback(TaskCallback<Params, Progress, Result> callback) {
		this.callback = callback;
	}

	@Override
	protected Result doInBackground(Params... params) {
		try {
			return callback.call(this, params);
		} catch (Exception e) {
			LogUtil.d("UserTask", e.toString());
			return null;
		}
	}
}
