/*
 * Runs OkHttp calls with the application's shared client in two ways. One starts a background
 * thread that reports through callbacks, and the other runs on the caller's thread and returns the
 * Response. The latest asynchronous sender is kept so stopRequest can interrupt it, and the
 * deprecated static helpers forward to FMSUtils and FMSFile.
 */
package com.zalnolin.fmslib.net;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.FMSUtils;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.InputStream;

public class FMSRestClient {

	@Deprecated
	public static String getJsonFromInputStream(InputStream is) {
		return FMSUtils.stringFromInputStream(is);
	}

	@Deprecated
	public static void saveStringToFile(File f, String s) {
		FMSFile.saveStringToFile(f, s);
	}

	@Deprecated
	public static String getStringFromFile(File f) {
		return FMSFile.stringFromFile(f);
	}


	/**
	 * Holds only the most recently started sender; a second sendRequest replaces it, and
	 * stopRequest can then no longer reach the earlier thread.
	 */
	FMSRestRequestAsynchronousSender sender;
	public FMSRestClient() {
	}



	/**
	 * This overload has no error callback, so a null response or a thrown exception is only
	 * printed as a stack trace.
	 */
	public void sendRequest(Request request, FMSRestRequestCallback callback) {
		sender = new FMSRestRequestAsynchronousSender(request, callback);
		sender.start();
	}

	public void sendRequest(Request request, FMSRestRequestCallback callback, FMSRestRequestErrorCallback errorCallback) {
		sender = new FMSRestRequestAsynchronousSender(request, callback, errorCallback);
		sender.start();
	}

	/**
	 * An interrupt only suppresses delivery: the thread checks the flag before and after execute
	 * and returns without calling any callback once the flag is set.
	 */
	public void stopRequest(){
		if(sender!=null && sender.isAlive())
			sender.interrupt();
		sender=null;
	}
	FMSRestRequestSynchronousSender senderSynch;


	/**
	 * Blocks the calling thread for the whole call. It returns null if the thread is already
	 * interrupted, is interrupted during the call, or if the call throws.
	 */
	public Response sendRequestSync(Request request) {
		senderSynch = new FMSRestRequestSynchronousSender(request);
		return senderSynch.start();
	}

	// Internal use only; do not instantiate directly.
	private static class FMSRestRequestAsynchronousSender extends Thread {
		private FMSRestRequestErrorCallback errorCallback;		private final FMSRestRequestCallback callback;
		private final Request request;

		@Override
		public void run() {

			if (Thread.currentThread().isInterrupted())
				return;

			try {
				Response response =  FMSApplication.getInstance()
						.sharedHttpClient().newCall(request).execute();



				if (Thread.currentThread().isInterrupted())
					return;


				if (response != null) {

					// The callback receives every non-null response whatever its status code, and
					// it runs on this background thread.
					callback.invoke(response);
				} else {
					if(errorCallback!=null)
						errorCallback.invoke("bad request");
				}
			} catch (Exception e) {
				e.printStackTrace();
				if(errorCallback!=null)
					errorCallback.invoke(e.getMessage());
			}
		}

		protected FMSRestRequestAsynchronousSender(Request request,
				FMSRestRequestCallback callback) {
			this.errorCallback = null;
			this.request = request;
			this.callback = callback;
		}
		protected FMSRestRequestAsynchronousSender(Request request,
												   FMSRestRequestCallback callback,FMSRestRequestErrorCallback errorCallback) {
			this.request = request;
			this.callback = callback;
			this.errorCallback = errorCallback;
		}
	}

	private static class FMSRestRequestSynchronousSender {

		private final Request request;


		public Response start() {

			if (Thread.currentThread().isInterrupted())
				return null;

			try {
				Response response =  FMSApplication.getInstance()
						.sharedHttpClient().newCall(request).execute();


				if (Thread.currentThread().isInterrupted())
					return null;

				return response;

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;

		}



		protected FMSRestRequestSynchronousSender(Request request
				) {
			this.request = request;

		}
	}

}
