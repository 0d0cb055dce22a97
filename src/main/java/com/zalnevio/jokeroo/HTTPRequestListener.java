/*
 * Callback pair: a successful response stream tagged with the connectionId given to the task, or
 * its exception.
 */
package com.zalnevio.jokeroo;

import java.io.InputStream;

/**
 * Receives the outcome of an HTTPRequestAsyncTask. Both methods are called from the task's
 * background thread.
 */
public interface HTTPRequestListener {
	public void onHTTPRequestComplete(InputStream st, int connectionId);

	public void onHTTPRequestError(Exception e);
}
