/*
 * Records whether the last reported response succeeded, logging the body or each error message.
 */
package com.sonyericsson.o2calendar;

import java.util.Vector;

final class DummyResponseHandler implements ResponseHandler
{
	/**
	 * Starts true, so isFailed reports failure until handleSuccess has run.
	 */
	private boolean failed = true;

	public final void handleSuccess(String responseBody)
	{
		Log.log("DummyHandler.handleSuccess()", 0);
		Log.log(responseBody, 0);
		failed = false;
	}

	public final void handleFailure(Vector messages)
	{
		Log.log("DummyHandler.handleFailure()", 0);
		for (int i = 0; i < messages.size(); i++)
		{
			Log.log((String) messages.elementAt(i), 1);
		}
		failed = true;
	}

	public final boolean isFailed()
	{
		return failed;
	}
}
