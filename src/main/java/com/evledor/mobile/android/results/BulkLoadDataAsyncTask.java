package com.evledor.mobile.android.results;

import com.evledor.mobile.android.datastore.DataManager;
import com.evledor.mobile.android.menu.DataChangeListeningActivity;
import com.evledor.mobile.android.util.BaseCheckedException;
import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.InvalidStateException;
import com.evledor.mobile.android.util.JSONUtils;
import com.evledor.mobile.android.util.Logger;
import com.evledor.mobile.android.util.StringException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class BulkLoadDataAsyncTask extends ServerRequestAsyncTask {
	
	private static final String	TAG			= BulkLoadDataAsyncTask.class.getSimpleName();

	private JSONArray			keyTimestamps	= null;
	private ArrayList			requestedKeys	= null;
	private ArrayList			responseKeys	= null;
	private ArrayList			responses		= null;
	
	private int					oldRequestCount	= 0;
	

	/**
	 * @see ServerRequestAsyncTask#runRequest(Void...)
	 */
	@Override
	protected ServerRequestResult runRequest(Void... params) {
		return loadAllResponses(params);
	}
		
	/**
	 * @see ServerRequestAsyncTask#doUpdate()
	 */
	@Override
	public ServerRequestResult doUpdate() {
		return requestLogin();
	}

	/**
	 * Reset this instance to be completely empty (0's, empty lists, etc).
	 */
	private void ensureComplete() {
		oldRequestCount = 0;
		keyTimestamps = new JSONArray();
		requestedKeys = new ArrayList();
		responseKeys = new ArrayList();
		responses = new ArrayList();
	}

	@Override
	protected void cleanup() {
		try {

			oldRequestCount = 0;
			JSONUtils.cleanupJSONArray(keyTimestamps);
			keyTimestamps = null;
			
			if (requestedKeys != null) {
				requestedKeys.clear();
				requestedKeys = null;
			}

			if (responseKeys != null) {
				responseKeys.clear();
				responseKeys = null;
			}

			BulkRequestResult next;
			int len = (responses != null) ? responses.size() : 0;
			
			// Each result is reset before the list is cleared and released.
			for (int idx = 0; (idx < len); idx++) {
				next = (BulkRequestResult)responses.get(idx);
				next.reset();
			}

			if (responses != null) {
				responses.clear();
				responses = null;
			}

		} catch (Exception ex) {
			Logger.logDebug(TAG, "problem in cleanup", ex);
		} finally {
			// The base cleanup runs even when this cleanup throws.
			super.cleanup();
		}
	}

	private void addRequestedKey(String key) {
		// Duplicates are dropped, so the request limit counts each key once.
		if (requestedKeys.contains(key) == false) {
			Logger.logInfo(TAG, "addKeyToRequestedList -- Adding this key: " + key);
			requestedKeys.add(key);
		}
	}

	private void addRequestedKeys(ArrayList keys) {
		if (keys != null) {
			final int len = keys.size();
			for (int idx = 0; (idx < len); idx++) {
				addRequestedKey((String)keys.get(idx));
			}
		}
	}
	
	protected ArrayList reset() {
		return requestedKeys;
	}

	private void addResponseKey(String key) {
		if (responseKeys.contains(key) == false) {
			Logger.logInfo(TAG, "addKeyToResponseList -- Adding this key: " + key);
			responseKeys.add(key);
		}
	}
	
	private void updateResponseKeys(JSONObject dataObj) {
		if (dataObj == null) {
			Logger.logInfo(TAG, "updateResponseKeys -- dataObj is null");

		} else {
			try {
				final Iterator it = dataObj.keys();
				while (it.hasNext()) {
					addResponseKey((String)it.next());
				}
			} catch (Exception ex) {
				Logger.logDebug(TAG, "problem in updateResponseKeys", ex);
			}			
		}
	}
	
	/** 
	 * This constructor provides all of the keys and timestamps that this task knows about.
	 * @param keys
	 * @param timestamps
	 */
	public BulkLoadDataAsyncTask(JSONArray keys, JSONArray timestamps) {
		// The lists are created before validation, so a null or mismatched argument leaves an
		// empty but usable task instead of null fields.
		ensureComplete();
		try {
			final int len = keys.length();
			
			// sanitize data...
			if (len != timestamps.length()) {
				// This is caught below and only logged, leaving keyTimestamps and requestedKeys
				// empty.
				throw(new BaseRuntimeException(TAG + " -- <ctor> called with improper arguments. keys & timestamps must have the same number of items!"));
			}

			String key = null;
			long timestamp = 0;
			for (int idx = 0; (idx < len); idx++) {
				// keyTimestamps is one flat array of alternating key and timestamp, e.g. keys
				// ["a","b"] with timestamps [10,20] give ["a",10,"b",20]; a missing or non-numeric
				// timestamp becomes 0.
				key = keys.getString(idx);
				timestamp = timestamps.optLong(idx, 0L);
				// send the timestamp as a long number, not a quoted string
				keyTimestamps.put(key).put(timestamp);
				addRequestedKey(key);
			}
			
		} catch (Exception ex) {
			Logger.logDebug(TAG, "Problem in <ctor> [2]", ex);
		}
	}
	
	private BulkRequestResult getLastResponse() {
		// null until a response has been added, e.g. when the first request throws
		return responses.isEmpty() ? null : (BulkRequestResult)responses.get(responses.size()-1);
	}
	
	/**
	 * Check whether more requests have been made to the server than there are requested keys,
	 * so that the request loop cannot go on forever.
	 */
	private boolean isRequestLimitExceeded() {
		// oldRequestCount has already been incremented for the request just sent, so with 3
		// requested keys and none added, at most 4 requests go out. Keys added from "remaining"
		// lists raise this limit.
		boolean rc = oldRequestCount > requestedKeys.size();	// can be == for specials		
		return rc;
	}
	
	/** 
	 * Builds up the appropriate "get" (the post data) for the next request. 
	 */
	private String getKeyTimestamps() {
		String rc = null;
		
		// The first request sends every key with its timestamp; later requests send only the keys
		// the previous chunked response listed as remaining.
		if (oldRequestCount == 0) {
			// everything is included for the initial request...
			rc = keyTimestamps.toString();
			
		} else {
			BulkRequestResult lastResponse = getLastResponse();
			if (isRequestLimitExceeded()) {
				Logger.logWarning(TAG, "getKeyTimestamps -- we are trying to make more requests than there are keys, something is wrong!");
				throw(new InvalidStateException("BulkLoadDataAsyncTask - Attempting to make more requests to server than there are keys!"));
			}
			
			// only request the keys that the last response reported as remaining...
			if ((lastResponse != null) && (lastResponse.isChunked() == true)) {
				JSONArray result = null;
				
				try {
					JSONArray remainingKeys = new JSONArray();
					JSONArray remaining = lastResponse.getRemaining();
					final int len = remaining.length();

					boolean delayFound = false;
					// remaining is just the keys for this request
					for (int idx = 0; (idx < len); idx++) {
						String nextKey = remaining.getString(idx);
						
						// skip past the first "delay" key
						if ((delayFound == false) && (nextKey.startsWith("delay"))) {
							delayFound = true;
							continue;
						}

						// find the original timestamp...
						final int size = keyTimestamps.length();
						String next = null;
						
						for (int jdx = 0; (jdx < size); jdx++) {
							// Only even indices hold keys; the timestamp for the key at jdx is
							// read from jdx+1.
							if ((jdx % 2) == 0) {
								next = keyTimestamps.getString(jdx);
								if ((next != null) && (next.equals(nextKey))) {
									remainingKeys.put(next).put(keyTimestamps.optLong(jdx+1, 0L));
								}
							}
						}
					}
					
					result = remainingKeys;
					rc = result.toString();
					
				} catch (Exception ex) {
					Logger.logDebug(TAG, "problem in getKeyTimestamps", ex);
				}
			} else {
				// rc stays null here, and no post data is built for this request.
				Logger.logDebug(TAG, "getKeyTimestamps -- called more than once, but lastResponse is null, or not chunked!");
			}
		} 
		
		// The count rises even when building the post data failed, so failed attempts still count
		// toward the request limit.
		oldRequestCount++;
		
		return rc;
	}
	

	/** @see ServerRequestAsyncTask#getUserAgentPrefix() */
	@Override
	protected String getUserAgentPrefix() {
		return "Android Bulk Update-";
	}
	
	/** @see ServerRequestAsyncTask#getReadTimeoutMillis() */
	@Override 
	protected int getReadTimeoutMillis() {
		return 60000;
	}

	/** @see ServerRequestAsyncTask#getConnectTimeoutMillis() */
	@Override 
	protected int getConnectTimeoutMillis() {
		return 60000;
	}
	
	/**
	 * Create a URL with no query.
	 * @param path
	 * @param liveSite
	 * @return
	 */
	private String buildUrl(String path, boolean liveSite) {
		return "https://iphone.seabreeze.example" + path;
	}
	

	/**
	 * Encode the data url with no query. Server expects simple text fields, no query.
	 * @param liveSite
	 * @return
	 */
	private String encodePostUrl(boolean liveSite) {
		String rc = buildUrl("/smartPhone/data/", liveSite);
		Logger.logVerbose(TAG, "encodePOSTUrl [" + getTaskName() + "] (liveSite=" + liveSite + "): " + rc);
		return rc;
	}
		
	/**
	 * The smart phone uses a POST.
	 * @see ServerRequestAsyncTask#buildDataUrl(boolean)
	 */
	@Override
	protected String buildDataUrl(boolean liveSite) {
	 return encodePostUrl(liveSite);
	}
		
	/**
	 * Read the contents of the given stream into a string, or return null.
	 * @param isp
	 * @return
	 */
	private String readContentsFromStream(InputStream isp) {
		String rc = null;
		
		BufferedInputStream bsp = null;
		
		try {
			bsp = new BufferedInputStream(isp);
			// The buffer starts at 204800 bytes and grows by 204800 each time it fills, e.g. a
			// 500000-byte reply ends in a 614400-byte buffer.
			byte[] buffer = new byte[204800];			
			int count = 0;
			int offset = 0;
			
			while ((count = bsp.read(buffer, offset, buffer.length - offset)) != -1) {
				offset += count;
				if (offset == buffer.length) {
					buffer = Arrays.copyOf(buffer, buffer.length + 204800);
					Logger.logInfo(TAG, "loadContentsFromStream -- expanding buffer, now: " + buffer.length);
				}
			}

			// Text is only produced when the stream reached its end; a read exception leaves rc
			// null. Bytes are decoded with the platform default charset.
			if (count == -1) {
				rc = new String(buffer, 0, offset);
			}
			
		} catch (Exception ex) {
			Logger.logDebug(TAG, "problem in loadContentsFromStream", ex);				
		} finally {
			try {
				if (bsp != null) {
					bsp.close();
				}
			} catch (IOException ex) {
			}			
		}
		
		return rc;
	}
	
	/** Send one bulk data request to the server and process its reply into the returned result. **/
	public BulkRequestResult requestLogin() {
		HttpURLConnection conn = null;
		// This result is returned even when the request fails; failures are recorded through
		// appendError, not through the return value.
		BulkRequestResult rc = new BulkRequestResult(false, null);
		InputStream responseStream = null;
		String response = null;
				
		try {
			Logger.logInfo(TAG, "doUpdate [" + getTaskName() + "] -- starting...");
			
			// Interruption is checked before connecting, after sending and after processing, so a
			// cancelled task stops at the next of these points.
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
					
			// init response values
			responseCode = -1;
						
			String dataURL = buildDataUrl(true);
			if ((dataURL == null) || (dataURL.length() == 0)) {
				throw new BaseCheckedException("Unable to compute data url");
			}
			
			Logger.logVerbose(TAG, "doUpdate -- connecting to: " + dataURL);		
			addUserAgent();
			conn = (HttpURLConnection)new URL(dataURL).openConnection();
			applyReadTimeout(conn, getReadTimeoutMillis());
			applyConnectTimeout(conn, getConnectTimeoutMillis());
			conn.setUseCaches(false); 
			conn.setDoOutput(true);	// required for setting the "post" data
			conn.setRequestMethod("POST");	
			
			addSessionCookie(conn);

			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");	

			String jsonStr = getKeyTimestamps();
			if (jsonStr == null) {
				throw new BaseCheckedException("Unable to compute post data");
			}
			rc.setRequestKeys(jsonStr);	// keep track of keys requested
			
			Logger.logInfo(TAG, "doUpdate -- json is:\n\t" + jsonStr);	
			String get = "get=" + URLEncoder.encode(jsonStr, "UTF-8");

			// The fixed length must equal the bytes the PrintWriter writes. URL-encoded text is
			// ASCII, so under an ASCII-compatible default charset the byte count equals the
			// character count.
			conn.setFixedLengthStreamingMode(get.getBytes().length);
			PrintWriter printWriter = new PrintWriter(conn.getOutputStream());
			printWriter.print(get);
			printWriter.close();
			
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}

			responseCode = conn.getResponseCode();
			rc.setResponseCode(responseCode);
			
			if (HttpURLConnection.HTTP_OK == responseCode) { 
				if (Logger.isEnabled()) {
					StringBuilder sb = new StringBuilder(500); 
					
					// reset() only returns the requested-key list; it clears nothing.
					sb.append("req: ").append(reset().toString());
					String requestVars = sb.toString();
					
					Logger.logInfo(TAG, getTaskName() + ".doUpdate {" + requestVars + "} -- got valid response code...");
				}

				responseStream = conn.getInputStream();
				if (responseStream instanceof GZIPInputStream) {
					Logger.logInfo(TAG, getTaskName() + ".doUpdate -- encoded with gzip...");
				}

				if (responseStream == null) {
					Logger.logInfo(TAG, "input stream was null!");
				} else {
					try {
						long start = System.currentTimeMillis();
						response = readContentsFromStream(responseStream);
						long end = System.currentTimeMillis();
						
						long totalTime = end - start;
						Logger.logInfo(TAG, "doUpdate -- reading reply size [" + response.length() + "] took (ms): " + totalTime);
					} catch (Throwable th) {
						Logger.logVerbose(TAG, "problem reading reply", th);
					}
				}
			} else {
				Logger.logVerbose(TAG, "doUpdate -- Unexpected result code was: " + responseCode);
				// A non-200 code is recorded as an error by the catch below, and processResponse is
				// skipped.
				throw new StringException("Cannot connect to Seabreeze.");
			} 

			processResponse(response, rc);

			if (response == null) {
				Logger.logVerbose(TAG, "doUpdate -- No reply! (Expected for a LocationUpdateAsyncTask)");
			}
			
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}

		} catch (RuntimeException ex) {
			appendError(getTaskName() + " -- runtime exception in doUpdate");
			Logger.logDebug(TAG, "RuntimeException", ex);
			throw ex;
		} catch (SocketTimeoutException ex) {
			Logger.logDebug(TAG, "NetworkTimeout", ex);
			appendError(ex.getMessage());
		} catch (InterruptedException ex) {
			Logger.logDebug(TAG, "InterruptedException", ex);
			appendError(ex.getMessage());
			// Thread.interrupted() cleared the flag; it is set again so callers can still see the
			// interruption.
			Thread.currentThread().interrupt();
		} catch (StringException ex) {
			Logger.logDebug(TAG, "BadResponseException", ex);
			appendError(ex.getMessage());
		} catch (BaseCheckedException ex) {
			Logger.logDebug(TAG, "PWException", ex);
			appendError(ex.getMessage());
		} catch (UnknownHostException ex) {
			Logger.logDebug(TAG, "UnknownHostException: (networking down?)", ex);
			appendError(ex.getMessage());
		} catch (Exception ex) {
			Logger.logDebug(TAG, "Exception", ex);
			appendError(ex.getMessage());
		} catch (Throwable th) {
			Logger.logDebug(TAG, "Throwable", th);
			appendError(th.getMessage());
		} finally {
			try {
				if (responseStream != null) {
					responseStream.close();
				}
			} catch (IOException ex) {
				Logger.logDebug(TAG, "problem closing input stream in BulkLoadDataAsyncTask.doUpdate", ex);
			}

			if (conn != null) {
				conn.disconnect();
			}
		}

		Logger.logInfo(TAG, "doUpdate -- needs login?: " + rc.getLoginNeeded());

		String errMsg = getErrorMessage();
		// The prefix is added only when at least one error was appended during this request.
		if (errMsg.length() > 0) {
			setErrorMessage("Data fetch failed: " + errMsg);
		}

		return rc;
	}
	
	/** @see ServerRequestAsyncTask#processData(ServerRequestResult) */
	@Override
	protected void processData(ServerRequestResult result) {
		if ((result instanceof BulkRequestResult) == false) {
			Logger.logWarning(TAG, "processData -- Warning: processing a regular ServerRequestResult!");
			super.processData(result);
			return;
		}
		
		Logger.logInfo(TAG, "processData -- processing a BulkServerRequestResult!");
		BulkRequestResult bulkResult = (BulkRequestResult)result;
		
		JSONObject dataObj = bulkResult.getDataObj();
		if (dataObj == null) {
			Logger.logInfo(TAG, "processData [" + getTaskName() + "] -- dataObj is null. Nothing more to do.");
			
		} else {
			updateResponseKeys(dataObj);
			JSONObject timestampObj = bulkResult.getTimestamps();
			// Server-supplied timestamps are stored with the data when present; otherwise the data
			// is added without them.
			if (timestampObj != null) {
				DataManager.addDataFromJSONWithTimestamp(dataObj, timestampObj);
			} else {
				DataManager.addDataFromJSON(dataObj);
			}
		}
	}
	
	
	/**
	 * Kick off all requests from the server and return the last exchange that has data to return (could be a 
	 * 'partial response' type of error, though).
	 * @param params
	 * @return
	 */
	protected BulkRequestResult loadAllResponses(Void... params) {
		boolean complete = false;
		
		Logger.logInfo(TAG, "doInBackground [" + getTaskName() + "]...");			        
		try {
			while (complete == false) {
				BulkRequestResult bulkResponse = requestLogin();
				
				if (bulkResponse != null) {
					// parse the data, such that it is translated into local 
					// data structures.
					bulkResponse.parseReceivedData();
					
					JSONArray remainingKeys = bulkResponse.getRemaining();
					if (remainingKeys != null) {
						ArrayList keysList = JSONUtils.toStringList(remainingKeys);
						// Remaining keys join the requested list, which also raises the request
						// limit.
						addRequestedKeys(keysList);
						keysList.clear();
					}
					
					// Every response is kept, even an empty one, because the next request reads
					// its remaining keys from the last entry.
					responses.add(bulkResponse);	// add empty responses to mark our request progress
										
					// A false result from postProcess ends the loop whether or not more chunks
					// remain.
					if (postProcess(bulkResponse) == false) {
						complete = true;	// stop if long running process requests us to.
						
					} else {
						// stop once more requests were made than there are keys, or when the
						// response is not chunked
						complete = isRequestLimitExceeded();
						if (complete == false) {
							if (bulkResponse.isChunked() == false) {
								complete = true;	// we're done, there are no more responses for which we can request
							} else {
								complete = false;   // continue loading data into bulk requests
							}
						}
					}

					Logger.logInfo(TAG, "doUpdate [" + getTaskName() + "]... more to do? " + (!complete));			        
					
				} else {
					Logger.logDebug(TAG, "doUpdate [" + getTaskName() + "] -- response was null! Finishing...");
					complete = true;
				}				
			}
			Logger.logInfo(TAG, "doUpdate [" + getTaskName() + "]... done");			        

			Logger.logInfo(TAG, "doInBackground() [" + getTaskName() + "]... done");			        
			
		} catch (Throwable th) {
			Logger.logVerbose(TAG, "doInBackground -- caught 'throwable'", th);
		}
		
		return getLastResponse();
	}
	
	@Override
	protected void handleResult(ServerRequestResult result) {
		notifyAndComplete();
	}
		
	private int findErrorCode() {
		int rc = 0;
		
		if (responses != null) {
			final int len = responses.size();
			BulkRequestResult next;
			for (int idx = 0; (idx < len); idx++) {
				next = (BulkRequestResult)responses.get(idx);
				// The first response reporting an error supplies the code; 0 means no error was
				// found.
				if (next.isErrorReported()) {
					rc = next.getResponseCode();
					break;
				}
			}
		}
		
		return rc;
	}
	
	/** @see ServerRequestAsyncTask#reportAnyError */
	@Override 
	protected void reportAnyError() {
		int responseCode = findErrorCode();
		
		// A code of 0 means nothing is reported and no activity is asked to start a server task.
		if (responseCode != 0) {			
			DataChangeListeningActivity activity = getConnectedActivity();
			if (activity != null) {
				activity.notifyError(this, getErrorMessageFromResponseCode(responseCode));
			}
		}
	}
}
