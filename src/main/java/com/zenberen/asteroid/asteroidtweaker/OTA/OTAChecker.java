/*
 * Asks an update server over HTTP GET whether a newer build exists, and reports the answer through
 * one OTACheckerClient callback. The constructor checks connectivity and starts the AsyncTask
 * itself, so creating the object is what sends the request. doInBackground fetches the body,
 * trying up to three times. onPostExecute then parses the pipe-separated reply on the UI thread
 * and calls exactly one client method. mRequestPending is true from construction until a callback
 * has been chosen, which lets the owner refuse to start a second request.
 */
package com.zenberen.asteroid.asteroidtweaker.OTA;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class OTAChecker extends AsyncTask<String, String, String> {

	private static final int MAX_RETRY = 3;
	
	/**
	 * Public so the owner can poll it. It is set true before the connectivity test and cleared on
	 * every path that ends the request, including the no-network path.
	 */
	public boolean mRequestPending = false;
	
	private static final String TAG = "Funky - OTAChecker";

	private static final int TIMEOUT_CONNECTION = 15000;
	private static final int TIMEOUT_SOCKET = 20000;

	
	public interface OTACheckerClient {
		public void noNetworkError();
		public void networkError();
		public void UnknownError();
		public void newUpdate(String newVersionNumber, String newVersionURL, String newVersionMD5, String newVersionFactory, long newVersionSize);
		public void upToDate();
		public void invalidRqsterror();
	}

	private OTACheckerClient mClient;

	/**
	 * param[0] must be the full request URL, and no other element is read. With no connected
	 * network, noNetworkError is called synchronously before the constructor returns, and no task
	 * is started.
	 */
	public OTAChecker(OTACheckerClient client, Context ctx, String... param) {
	    mClient = client;

	    mRequestPending = true;

		ConnectivityManager svc = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = svc.getActiveNetworkInfo();
		if (ni != null && ni.isConnected()) {
		    execute(param);
		}
		else {
		    mRequestPending = false;
		    mClient.noNetworkError();
		}
	}
		

	@Override
	protected String doInBackground(String... uri) {
		String responseString = null;
		
		// Set the timeout in milliseconds until a connection is established.
		// The default value is zero, that means the timeout in not used.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,
		        TIMEOUT_CONNECTION);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET);

		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		// Each attempt that throws is logged and retried, including a non-200 status turned into
		// an IOException below. After MAX_RETRY failures the loop ends with responseString still
		// null.
		for(int i=0; i < MAX_RETRY;i++){
			try {
				Log.i(TAG,"try number:"+i+" execute:"+uri[0]);
				HttpResponse response = httpclient.execute(new HttpGet(uri[0]));
				StatusLine statusLine = response.getStatusLine();
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					responseString = out.toString();
					return responseString;
				} else {
					// Closes the connection.
					response.getEntity().getContent().close();
					// Throwing here sends a non-200 reply down the same catch-and-retry path as a
					// transport failure.
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (ClientProtocolException e) {
				Log.w(TAG, "ClientProtocolException", e);
			} catch (IOException e) {
				Log.w(TAG, "IOException", e);
			}
		}
		
		return responseString;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		Log.i(TAG,"onPostExecute:"+result);

		// Null means every attempt failed, so the client sees a network error rather than a server
		// answer.
		if (result == null) {
			Log.e(TAG,"Connection Error:");
			mClient.networkError();
			mRequestPending = false;
		} else {
			try {
				// The first pipe-separated token is a status: 0 means the request was rejected, 2
				// means up to date, and 1 announces an update followed by its fields. Any other
				// token ends in UnknownError, and so does an empty reply, through the catch.
				StringTokenizer strtok = new StringTokenizer(result, "|");
				String tok = strtok.nextToken();
				if (tok.equals("0")) {
					/* ERROR */
					Log.e(TAG, "Error from server:" + result);
					mClient.invalidRqsterror();

				} else if (tok.equals("2")) {
					/* NO NEW UPDATE AVAILABLE */
					mClient.upToDate();
					Log.i(TAG, "Up to Date");
				} else if (tok.equals("1")){
					// At least five more tokens are needed: version, URL, MD5, size and factory,
					// in that order. For example "1|V2.3|u|m|1024|f" yields version "2.3" (every V
					// removed) and size 1024; any tokens past five are ignored.
					if(strtok.countTokens() >= 5){
						String newVersionNumber = strtok.nextToken().replace("V", "");
						String newVersionURL = strtok.nextToken();
						String newVersionMD5 = strtok.nextToken();
						String size = strtok.nextToken();
						String newVersionFactory = strtok.nextToken();
						// A non-numeric size throws NumberFormatException, which is caught below
						// as a malformed response, so newUpdate is never called with partial
						// fields.
						long newVersionSize = Long.parseLong(size);
						Log.i(TAG,"New Version Number:"+newVersionNumber);
						Log.i(TAG,"New Version URL:"+newVersionURL);
						Log.i(TAG,"New Version MD5:"+newVersionMD5);
						Log.i(TAG,"New Version Size:"+newVersionSize);
						Log.i(TAG,"New Version Refactoring:"+newVersionFactory);
						mClient.newUpdate(newVersionNumber, newVersionURL, newVersionMD5, newVersionFactory, newVersionSize);
					} else {
						Log.e(TAG, "Unknown Error:" + result);
						mClient.UnknownError();
					}
				} else {
					Log.e(TAG, "Unknown Error:" + result);
					mClient.UnknownError();
				}
			} catch (NoSuchElementException e) {
				Log.e(TAG,"Malformed Response:"+result, e);
				mClient.UnknownError();
			} catch (NumberFormatException e) {
				Log.e(TAG,"Malformed Response:"+result, e);
				mClient.UnknownError();
			}

			// Cleared only after the callback returns, so inside any callback from this branch the
			// request still counts as pending.
			mRequestPending = false;
		}
	}

}
