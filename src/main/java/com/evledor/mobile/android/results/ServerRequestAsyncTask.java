package com.evledor.mobile.android.results;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.evledor.mobile.android.datastore.DataManager;
import com.evledor.mobile.android.menu.DataChangeListeningActivity;
import com.evledor.mobile.android.setn.AppSettings;
import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.LogHelper;
import com.evledor.mobile.android.util.Logger;
import com.evledor.mobile.android.util.BaseCheckedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/**
 * Abstract class to handle different data requests.
 * 
 * Each class should implement {@link ServerRequestAsyncTask#buildDataUrl(boolean)} to establish the unique 
 * data url for the request.
 */
public abstract class ServerRequestAsyncTask extends AsyncTask<Void, Void, ServerRequestResult> {
    private static final String TAG = ServerRequestAsyncTask.class.getSimpleName();
    
    /**
     * Taken from the runtime class, so each subclass logs under its own simplified name;
     * runRequest() also uses it as the worker thread's name.
     */
    private String taskName = Logger.simplifyClassName( this.getClass().getName());
    
    //
    // member variables that can safely be cleared
    //
    private String errorMessage;
    private boolean loginRequested;
    /**
     * Set to true only by notifyAndComplete() and cleared by cleanup(); ensureComplete() throws
     * while it is false.
     */
    protected boolean completed;
    private RequestKind requestType;
    // records whether the task was requested implicitly or explicitly
    private RequestOrigin trigger;
    
    //
    // protected member variables
    //
    protected String dataUrl;
    /**
     * Holds -1 before a status is read, -2 after a socket timeout and -4 once an error message was
     * recorded; otherwise it is the HTTP status.
     */
    protected int responseCode;
    
    //
    // references to Runnables
    //
    protected Runnable preToastTask = new PreToastTask(this);
    protected Runnable waitTask = new ToastTask(this);

    // weak reference to the activity waiting for this task to complete
    private WeakReference<DataChangeListeningActivity> activityRef;

    /**
     * Performs the server request on the background thread; see {@link #runRequest(Void...)}.
     */
    @Override
    protected ServerRequestResult doInBackground(Void... params) {
        return runRequest(params);
    }

    /**
     * AsyncTask runs this on the main thread; completeWithResult() catches and logs Exception, so
     * a failing handler does not propagate from here.
     */
    @Override
    protected void onPostExecute(ServerRequestResult result){
        completeWithResult( result);
    }
    

    /**
     * Leaves the error message as "" rather than null, because doUpdate() calls length() on it.
     */
    private void reset() {
        setErrorMessage("");
        loginRequested = false;
        completed = false;
        
        // These are only defaults. The base constructor runs before a subclass constructor body,
        // so values set there are kept.
        setRequestType(RequestKind.OTHER);
        setTrigger(RequestOrigin.IMPLICIT);
    }
    
    /**
     * Implement in sub-classes if they require additional clean-up <u>beyond</u> class defaults ...
     */
    protected void cleanup() {
        // should be safe to call multiple times ...
        disconnectActivity();
        // Null, not "". This runs after onPostExecute, and an AsyncTask cannot be executed twice,
        // so doUpdate() is not expected to read it again through execute().
        errorMessage = null;
        dataUrl = null;
        loginRequested = false;
        completed = false;
    }
    
    /**
     * Constructor
     */
    public ServerRequestAsyncTask() {
        reset();
    }
    
//////////////////////////////// Activity connection/disconnection ////////////////////////////////    
    
    /**
     * Called by the activity when it wants this task to notify it on completion.
     * If the activity is started again, it will want to re-connect.
     * @param activity The object to be notified.
     */
    public void connectToActivity( DataChangeListeningActivity activity) {
        // Clears any previous activity first, so passing null leaves the task disconnected rather
        // than keeping the old one.
        disconnectActivity();
        
        if( activity == null) {
            Logger.logWarning( TAG, "connectToActivity -- owner should not be null! use disconnectFromActivity() to disconnect instead");
        } else {
            // Weak, so a task that outlives its activity does not keep it from being collected;
            // getConnectedActivity() may then return null.
            activityRef = new WeakReference<DataChangeListeningActivity>( activity);
            Logger.logInfo( TAG, "Connected to Activity");
        }
    }
    

    /**
     * Called by the activity when it no longer wants this task to notify it on completion.
     */
    public void disconnectActivity() {
        // Safe to repeat, which matters because both the activity and cleanup() call this.
        if( activityRef != null) {
            activityRef.clear();
            activityRef = null;
        }
        
        // we cannot tell if this call is being made by the owning Activity or by cleanup()
        Logger.logInfo( TAG, getTaskName() + " -- Disconnected from Activity (ignore duplicate messages)");
    }

    /**
     * Get the Activity waiting for this task to complete.
     * @return The interested activity; or null if there is none.
     */
    public DataChangeListeningActivity getConnectedActivity() {
        DataChangeListeningActivity activity = null;
        if( activityRef != null) {
            activity = activityRef.get();
        }
        
        // Null covers never connected, disconnected, and an activity already collected; every
        // caller must check for it.
        if( activity == null) {
            Logger.logInfo( TAG, "getConnectedActivity() -- not connected");        
        }
        
        return activity;
    }
    
    
    /**
     * Return the relevant error message to pass to the user.
     *
     * @return String describing the error for the response code; empty for a success code.
     */
    protected String getErrorMessageFromResponseCode(int responseCode){
        String error = "";
        if( LoadDataResult.isSuccessCode(responseCode)){
            Logger.logInfo(TAG, getTaskName() + ".getErrorMessageFromResponseCode() -- returning: "+ error);
        } else {
            // Generic message for any non-success code without its own text below.
            error = "Cannot connect to EvleDor.";
            if( 500 == responseCode){
                error = "The server is unable to handle your request at this time, please try again later.";
            } else if( -3 == responseCode){
                error = "Expected data was not available, please try again later";
            }
            Logger.logInfo(TAG, getTaskName() + ".getErrorMessageFromResponseCode() -- returning: "+ error);
        }
        return error;
    }

    /**
     * Designate the kind of request this task makes.
     * 
     * @param type  See RequestKind.
     */
    protected void setRequestType( RequestKind type){
        requestType = type;
        return;
    }
    
    /**
     * Designate whether the task was requested implicitly or explicitly.
     * 
     * @param reason  See RequestOrigin.
     */
    public void setTrigger( RequestOrigin reason) { 
        trigger = reason;
    } 

    
    /**
     * Override this method to provide a specialized read timeout value for any requests.
     * 
     * @return      Read timeout in milliseconds; 30000 by default.
     */
    protected int getReadTimeoutMillis() {
        // Read timeout applies to each blocking read, not to the whole download.
        return 30000;
    }
    
    /**
     * Override this method to provide a specialized connect timeout value for any requests.
     * 
     * @return  Connect timeout in milliseconds; 15000 by default.
     */
    protected int getConnectTimeoutMillis() {
        return 15000;
    }
    
    /**
     * Supports verbose logging throughout life cycle. 
     * @return Unique name given to the task class; otherwise takes the default class name
     */
    public String getTaskName() {
        return this.taskName ;
    }
    
    /**
     * Ensure we have a clean string to deal with; a null error message causes a lot of work for
     * callers.
     * 
     * @param errorMessage
     */
    public void setErrorMessage(String errorMessage) {
        // Null becomes "" so appendError() and the length check in doUpdate() never see null.
        this.errorMessage = errorMessage == null ? "" : errorMessage;
    }
    
    public void appendError( String msg) {
        // Null or empty messages are dropped. A bare new InterruptedException() has a null
        // message, so an interrupt alone records no error and does not lead to code -4.
        if( null == msg || 0 >= msg.length()) {
            Logger.logInfo(TAG, getTaskName() + ".updateError -- error message was null or empty!");
            return;
        }
        
        // Appended with no separator, so several errors run together in one string.
        errorMessage += msg;
        return;
    }    
    
    public String getErrorMessage() {
        return errorMessage;
    }
    
    /**
     * Actually set the read timeout value on our connection to the server.
     * Default implementation is simply 
     * <p>
     *     httpConn.setReadTimeout( timeoutMillis);
     * <p>
     * @param timeoutMillis The timeout value to be used.
     */
    public void applyReadTimeout( HttpURLConnection httpConn, int timeoutMillis) {
        httpConn.setReadTimeout( timeoutMillis);
    }

    /**
     * Actually set the connection timeout value on our connection to the server.
     * Default implementation is simply 
     * <p>
     *     httpConn.setConnectTimeout( timeoutMillis);
     * <p>
     * @param timeoutMillis The timeout value to be used.
     */
    public void applyConnectTimeout( HttpURLConnection httpConn, int timeoutMillis) {
        httpConn.setConnectTimeout( timeoutMillis);
    }
    
    /**
     * Add a portion of the HTTP header that contains our session-id.
     * @param httpConn  The connection to add the cookie header to
     */
    public void addSessionCookie( HttpURLConnection httpConn) {
        String sessionId = AppSettings.getInstance().getSessionId();
        if( null == sessionId || 0 >= sessionId.length()) {
            return;
        }
        
        // addRequestProperty adds a Cookie header rather than replacing one. With id "abc" the
        // header is "sessionid=abc".
        httpConn.addRequestProperty( "Cookie", "sessionid="+ sessionId);
        return;
    }
    
    /**
     * If sub-class wishes to prefix it's useragent with a custom prefix
     * @return the prefix to be prepended to the "getUserAgentSuffix()" string; if this is null or empty
     * then no prefixing will be done. Default value is "Android Server Update-"
     */
    protected String getUserAgentPrefix() {
        return "Android Server Update-";
    }

    /**
     * The suffix appended to the useragent prefix.
     * 
     * @return the suffix to be added.  The default value is the application's useragent from AppSettings.
     **/
    protected String getUserAgentSuffix() {
        return AppSettings.getInstance().getUserAgent();
    }

    /**
     * Add application specific useragent details to the request.
     * Format is as follows: useragentPrefix + useragentSuffix; if the suffix is empty the default
     * useragent is left in place.
     */
    public void addUserAgent() {
        String prefix = getUserAgentPrefix();
        if( null == prefix || 0 >= prefix.length()) {
            // Null becomes "" so the concatenation below never yields "null...".
            prefix = "";
        }
        
        String suffix = getUserAgentSuffix();
        // With no suffix, http.agent is left as it is, which may still hold the value a previous
        // task set.
        if( null == suffix || 0 >= suffix.length()) {
            String msg = getTaskName() + "addUserAgent -- did not add useragent to request! Default useragent will be used instead";
            Logger.logWarning(TAG,  msg);
            return;
        }
        String newUserAgent = prefix + suffix;
        // http.agent is a process-wide system property, so it applies to every later
        // HttpURLConnection, not just this task. A prefix "Android Server Update-" and suffix
        // "abc" give "Android Server Update-abc".
        Properties props = System.getProperties();
        props.put("http.agent", newUserAgent);
        
        return;
    }
    
    /**
     * Processes the response received from the server.
     *
     * <p>Handles the JSON data received from the server and sets the login requirement and the data
     * from it. It also handles parse errors and empty responses, so the login requirement is always set.</p>
     *
     * @param response the JSON data as a string.
     * @param currentResult the result that stores the login requirement and the other data.
     *
     * @return true if the response was processed (or was empty), false otherwise.
     */
    protected boolean processResponse(String response, ServerRequestResult currentResult) {
        boolean result = true;
        // An empty reply counts as success and leaves the login flag as the constructor set it.
        if(response == null || response.length() == 0){
            // We might be in the situation of having no data to process, but not having to request
            // a login?
            Logger.logWarning(TAG,"processResponse() -- empty or null response! Hope that is what you were expecting!");
            return result;
        }

        boolean authNeeded = false;
        result = false;
        try{
            final JSONObject jsonObj = new JSONObject(response);
            // A missing "needsLogin" key means no login is needed.
            authNeeded = jsonObj.optBoolean("needsLogin", false);

            currentResult.setLoginNeeded(authNeeded);
            currentResult.setData(jsonObj);
            // If this throws, setData() has already been applied, but the finally block still
            // forces a login.
            currentResult.parseReceivedData();
            result = true;
        } catch (Exception e) {
            Logger.logDebug(TAG,"processResponse - problem parsing JSON", e );
        } finally {
            // in case of an error, we always claim a login requirement!
            if(!result){
                // Any parse failure forces loginNeeded true, overriding a false value read from
                // the JSON.
                currentResult.setLoginNeeded(true);
            } else {
                currentResult.setLoginNeeded(authNeeded);
            }
        }
        return result;
    }
    
    
    /**
     * Called once the connection has been made, before the response code is read; sub-classes
     * may override this to let the application know a request is in progress.
     */
    protected void notifyRequestInitiated() {
        Logger.logInfo(TAG, "notifyRequestInitiated...");
    }
    
    
    /**
     * Records the response code on this task and in the result.
     *
     * @param code The code to record
     * @param result The object to store with; may be null
     */
    private void recordResponseCode(int code, ServerRequestResult result) {
        // Keeps the task field and the result in step. A null result updates only the field.
        this.responseCode = code;
        if(result != null){
            result.setResponseCode(code);
        }
    } 
    
    /**
     * Default implementation of the request so that a consistent approach is used
     * by each sub-class of this class.  Sub-classes need to
     * implement {@link #buildDataUrl(boolean)} to create the correct url string.
     * Additionally - sub-classes may override {@link #notifyRequestInitiated()} as needed.
     *
     * @return The result of the request; its response code is -2 on a timeout and -4 when an error
     * message was recorded.
     */
    @SuppressLint("NewApi")
    public ServerRequestResult doUpdate() {
        InputStream isr = null;
        HttpURLConnection readRequestConnection = null;

        // Created before the try block so every exit path returns a non-null result carrying the
        // initial login flag.
        ServerRequestResult currentResult = new ServerRequestResult( loginRequested, null);
        responseCode = -1;

            try {
                Logger.logInfo( TAG, "doUpdate [" + getTaskName() + "] -- starting...");

                // check if the thread was interrupted before we get too into the request cycle
                if( Thread.interrupted()) {
                    // Thread.interrupted() also clears the flag. AsyncTask.cancel(true) interrupts
                    // this thread.
                    throw new InterruptedException();
                }

                AppSettings.getInstance();
                String requestUrl = buildDataUrl( true);
                // A null or empty URL is an error, which ends with code -4. Exceptions from
                // buildDataUrl() reach the generic catch and end the same way.
                if( null == requestUrl || 0 == requestUrl.length()){
                    final String msg = "Unable to compute data url";
                    throw new BaseCheckedException( msg);
                }

                // record the URL to be used
                dataUrl = requestUrl;

                // Must come before openConnection so the agent is in place when the request is
                // sent.
                addUserAgent();
                readRequestConnection = (HttpURLConnection) new URL( requestUrl).openConnection();
                // Timeouts, method, caching and headers must all be set before connect();
                // HttpURLConnection rejects them afterwards.
                applyReadTimeout( readRequestConnection, getReadTimeoutMillis());
                applyConnectTimeout( readRequestConnection, getConnectTimeoutMillis());

                readRequestConnection.setRequestMethod( "GET");

                // dont cache our requests
                readRequestConnection.setUseCaches(false);

                addSessionCookie( readRequestConnection);

                Logger.logInfo( TAG, "doUpdate  [" + getTaskName() + "] -- connecting...");
                readRequestConnection.connect();
                // check if the thread was interrupted before we proceed
                if( Thread.interrupted()) {
                    throw new InterruptedException();
                }

                notifyRequestInitiated();

                // getResponseCode() blocks until the status line arrives and is subject to the
                // read timeout.
                recordResponseCode( readRequestConnection.getResponseCode(), currentResult);

                // Only 200 is accepted; any other status, including other 2xx codes, becomes an
                // error. A 404 ends as "Data fetch failed: Unexpected HTTP response from server:
                // 404" with code -4.
                if( 200 != responseCode) {
                    Logger.logVerbose( TAG, "doUpdate -- Unexpected result code was: " + responseCode);
                    throw new BaseCheckedException( "Unexpected HTTP response from server: " + responseCode);
                }
                Logger.logInfo( TAG, "doUpdate [" + getTaskName() + "] -- got valid response code...");

                isr = readRequestConnection.getInputStream();

                // Only logged; the stream is read the same way either way.
                if( isr instanceof GZIPInputStream){
                    Logger.logInfo(TAG, getTaskName() + ".doUpdate -- encoded with gzip..." );
                }

                StringBuilder sb = new StringBuilder();
                BufferedReader reader = new BufferedReader( new InputStreamReader( isr, "UTF-8"), 8192);

                String line = null;
                // readLine() drops line terminators. JSON does not rely on raw newlines, so
                // joining lines keeps it parseable.
                while ((line = reader.readLine()) != null){
                    sb.append(line);
                }
                reader.close();

                String response = sb.toString();
                Logger.logInfo( TAG, "doUpdate [" + getTaskName() + "] -- finished reading server response...");

                // Parse failures surface only as loginNeeded on the result, not as an error
                // message, so responseCode stays 200.
                processResponse( response, currentResult);

                if( null == response){
                    Logger.logVerbose( TAG, "doUpdate -- No reply! (Expected for a LocationUpdateAsyncTask)");
                }
                
                // A late interrupt leaves the parsed data in the result and, having no message,
                // records no error.
                if( Thread.interrupted()) {
                    throw new InterruptedException();
                }
            } catch (SocketTimeoutException e) {
                Logger.logDebug(TAG, "NetworkTimeout; are you using a proxy that is requesting permission to use a connection?", e);
                // Caught before IOException, its superclass, and no error is appended, so -4 below
                // does not overwrite -2.
                recordResponseCode( -2, currentResult);
            } catch (InterruptedException ex) {
                Logger.logInfo(TAG, "InterruptedException", ex);
                appendError( ex.getMessage());
            } catch (IOException e) {
                Logger.logDebug(TAG, "IOException", e);
                appendError( e.getMessage());
            } catch (BaseCheckedException e) {
                Logger.logDebug(TAG, "BaseCheckedException", e);
                appendError( e.getMessage());
            } catch (Exception e){
                Logger.logDebug(TAG, "Exception", e);
                appendError( e.getMessage());
            } finally {
                // the reader has normally closed the stream already, but better to be safe ...
                if( null != isr){
                    try{
                        isr.close();
                    } catch (IOException e) {
                        Logger.logDebug(TAG, "problem closing input stream in ServerRequestAsyncTask.doUpdate", e);
                    }
                }

                // close the connection
                if (null != readRequestConnection){
                    readRequestConnection.disconnect();
                }
            }

        Logger.logInfo(TAG, "doUpdate -- needs login?: " + currentResult.getLoginNeeded());
        String errorDetails = getErrorMessage();
        // Any recorded error replaces the HTTP status in the result with -4.
        if( 0 < errorDetails.length()) {
            setErrorMessage( "Data fetch failed: " + errorDetails);
            recordResponseCode( -4, currentResult);
        }
        return currentResult;
    }

    /**
     * Configuring whether a pre-request toast message should be shown.  The default behavior is
     * to not display.
     * 
     * <p>This is used in the {@link PreToastTask} run() method.
     * 
     * @return  Boolean value representing whether Toast is enabled.
     */
    protected boolean shouldShowPreToast() {
        return false;
    }
    
    /**
     * Override in sub-class if necessary, specially if a login is not necessary.
     * 
     * @return False by default
     */
    protected boolean isLoginOptional() {
        return false;
    }
    
    /**
     * Performs the common tasks described for the {@link ServerRequestAsyncTask#doUpdate()}
     * method and then calls postProcess() on the result. 
     * @param params    See description doInBackground
     * @return  See description doInBackground
     */
    protected ServerRequestResult runRequest(Void... params) {
        final String msgLocation = "doInBackground";
        
        String savedThreadName = null;
        try {
            // Pool threads are reused, so the name is restored afterwards, but only if the old one
            // could be read.
            savedThreadName = Thread.currentThread().getName();
            Thread.currentThread().setName( this.getTaskName());
        } catch( Exception ex) {
            Logger.logDebug(TAG, msgLocation + " [" + getTaskName() + "] -- unable to set thread name", ex);
        }
        
        Logger.logInfo( TAG, msgLocation + " [" + getTaskName() + "]...");

        boolean success = false;
        // Returned with its login flag set only if doUpdate() itself throws; this method never
        // returns null.
        ServerRequestResult serverResult = new ServerRequestResult(true, null);
        try {
            // Perform a request to the server for data
            serverResult = doUpdate();

            // now process what was received
            success = postProcess( serverResult);
            Logger.logInfo(TAG, msgLocation + "() [" + getTaskName() + "]... success? " + success);
        } catch( Throwable t) {
            LogHelper.forwardDebug(TAG, "problem in doInBackground [" + getTaskName() + "]", t);
        }
        
        if( savedThreadName != null) {
            try {
                Thread.currentThread().setName( savedThreadName);
            } catch( Exception ex) {
                Logger.logDebug(TAG, msgLocation + " [" + getTaskName() + "] -- unable to restore thread name", ex);
            }
        }
        
        return serverResult;
    }
    
    /**
     * Hook called before post-processing; does nothing by default.
     */
    protected void beforePostProcess(){
    }
    
    /**
     * Asks the connected activity to request a login; the task is first removed from the
     * activity's server tasks.
     */
    private void requestLogin(){
        Logger.logVerbose(TAG, "processLogin [" + getTaskName() + "] -- request a login!");
        DataChangeListeningActivity interestedActivity = getConnectedActivity();
        if(  interestedActivity != null) {
            // The task leaves the activity's server tasks before the activity is asked to check
            // setup.
            DataChangeListeningActivity.removeServerTask(this);
            interestedActivity.checkSetupDone();
        } else {
            // With no activity, the login request is only logged and is lost.
            Logger.logWarning(TAG, "No listener for task (" + getTaskName() + ") to request login from!!");
        }
    }
    
    /**
     * Override to specify how the JSON data from the server is to be processed.
     * <p>
     * When the "dataT" timestamp object is absent, the data is added directly to the DataManager;
     * otherwise it is added together with the timestamp object.</p>
     * The data received from the server updates the {@link DataManager}.
     *
     * @param result the result holding the data received from the server.
     */
    protected void processData( ServerRequestResult result ) {
        final String msgLocation = "processData";
        final JSONObject data = result.getData();
        if( data != null) {
            Logger.logInfo(TAG, msgLocation + " [" + getTaskName() + "] -- update for DataManager...");
            // A "dataT" that exists but is not a JSON object yields null here, so the data is
            // added without a timestamp.
            JSONObject dataTimeStamp = data.optJSONObject("dataT");
            if(dataTimeStamp == null){
                DataManager.addDataFromJSON(data);
            } else{
                DataManager.addDataFromJSONWithTimestamp(data, dataTimeStamp);
            }
        }
    }
    
    /**
     * Calls processData() and logs any exception it throws.
     * @param result The result to process
     */
    private void processDataFromResponse( ServerRequestResult result){
        final String msgLocation = "processDataFromResponse";
        Logger.logInfo( TAG,  msgLocation + " [" + getTaskName() + "] -- response to process...");
        try{
            processData( result);
        } catch ( Exception e) {
            // Swallowed, so postProcess() still reports success after a processing failure.
            Logger.logDebug(TAG, msgLocation + " [" + getTaskName() + "] -- Problem processing the data object", e);
        }
    }
    
    /**
     * Parse what data was received from the server: requests a login if one was requested,
     * otherwise processes the data if there is any.
     *
     * @param result the result holding the data received from the server.
     *
     * @return true if post-processing succeeded, false otherwise.
     */
     protected boolean postProcess( ServerRequestResult result) {
        final String msgLocation = "postProcess";
        boolean passedChain = true;
        
        // remember state at start
        boolean isLoginRequested = loginRequested;
        boolean success = false;
        Logger.logInfo(TAG, msgLocation + " [" + getTaskName() + "]...");
        try{
            if( null != result){
                beforePostProcess();
                
                // The parse result gates only the login branch; data is processed whether or not
                // parsing succeeded.
                boolean parsed = result.serverRequestsLogin( true);
                
                if(!isLoginRequested && parsed){
                    requestLogin();
                } else if( result.hasData()){
                    processDataFromResponse( result);
                } else {
                    Logger.logDebug(TAG, msgLocation + " [" + getTaskName() + "] ... no login requested, and no data!");
                    // Neither a login nor data means failure.
                    passedChain = false;
                }
                success = passedChain;
            } else {
                Logger.logVerbose(TAG,  msgLocation + " [" + getTaskName() + "] ... server response was null!");
            }
        } catch(Throwable ex){
            Logger.logVerbose(TAG, msgLocation + " -- caught 'throwable'", ex);
        }
        Logger.logInfo( TAG, msgLocation + " [" + getTaskName() + "] ... success? " + success);
        return success;
    }
     
     /**
      * Hook called at the end of notifyAndComplete(); does nothing by default.
      */
     protected void afterNotify() {
         return;
     }
     
     /**
      * Sub-classes must override this to report errors to the user; the default throws.
      */
     protected void reportAnyError() {
         // Because notifyAndComplete() calls this, a subclass that does not override it stops
         // notification before checkCleanup(). The exception reaches completeWithResult(), which
         // logs it and skips ensureComplete(); cleanup still runs.
         throw new BaseRuntimeException( getTaskName() +
         ".reportAnyError -- override in subclass!");
     }

     /**
      * Tells the connected activity that the request has finished, and marks the task completed.
      */
     protected void notifyAndComplete() {
         // Set first, so an override that calls super passes ensureComplete() even if notification
         // fails.
         completed = true; // mark as completed, no matter what else could follow ...
         
         DataChangeListeningActivity callback = getConnectedActivity();
         if(  callback != null) {
             try {
                 Logger.logInfo( TAG, "Notifying listening activity... [" + getTaskName() + "]");
                 // Order matters: errors are reported, then cleanup is checked, then completion is
                 // announced.
                 reportAnyError();
                 callback.checkCleanup();
                 callback.notifyUpdateCompleted( this);
             } finally {
                 // always detach this task from the activity
                 DataChangeListeningActivity.removeServerTask(this);
             }
         } else {
             // afterNotify() still runs when no activity is connected.
             Logger.logInfo( TAG, "There is no listening activity... (or login request may already have been made)");
         }

         afterNotify();
         return;
     }
     
     /**
      * Checks that notifyAndComplete() has marked this task as completed.
      *
      * @throws BaseRuntimeException if the task was not marked as completed.
      */
     private void ensureComplete() 
     throws BaseRuntimeException
     {
         if( !completed) {
             throw new BaseRuntimeException( "ServerRequestAsyncTask.complete() [" + getTaskName() + 
                     "] was not called. Did you forget to call super.complete()" + " or super.notifyAndComplete() ?");
         }
     }
     
     /**
      * Handles the server's response and completes the task's remaining steps.
      *
      * <p>Called by the async task once the server request has finished. It logs according to the
      * result and calls the other methods that complete the task.</p>
      *
      * @param serverResult the server's response, including whether the request succeeded.
      */
     protected void handleResult( ServerRequestResult serverResult) {
         // A null result still completes the task, so the activity is notified either way.
         if( serverResult != null) {
             Logger.logInfo(TAG, "Processed response for task (" + getTaskName() + ") from this url: " + this.dataUrl);
         } else {
             Logger.logVerbose(TAG, "serverResult was null!");
         }
         
         // Overrides of handleResult() must still reach this, or ensureComplete() throws.
         notifyAndComplete();
     }
     
     /**
      * Called from onPostExecute (this.onPostExecute())
      * Handles the result of the server request after the async task has finished.
      *
      * <p>It is called from the task's {@link #onPostExecute} to handle the server request's result.
      * It makes sure every remaining step runs, and handles any exception raised on the way.</p>
      *
      * @param result the result received from the server request.
      */
     protected void completeWithResult( ServerRequestResult result) {
         // 1. ensure *something* occurs in the handleResult
         try {
            // Only Exception is caught here; an Error propagates and skips cleanup.
            handleResult( result);
            
            // 2. ensure the handler completed as expected
            ensureComplete();
         } catch( Exception ex) {
             LogHelper.forwardDebug(TAG, "Problem in onPostExecute [" + getTaskName() + "]", ex);
         }
         
         // 3. clean up
         try { 
             // Runs even after a failed handler, disconnecting the activity and nulling the error
             // message and URL.
             cleanup();
         } catch( Exception ex) {
             LogHelper.forwardDebug(TAG, "Problem in cleanup [" + getTaskName() + "]", ex);
         }
         
         return;
     }

     /**
      * Every class that extends {@link ServerRequestAsyncTask} implements this to build the URL of its request.
      *
      * @param protocol request flag; doUpdate() passes true.
      * @return the full URL for the HTTP request.
      * @throws Exception if the URL can't be built.
      */
     protected abstract String buildDataUrl(boolean protocol) throws Exception;

    
}
