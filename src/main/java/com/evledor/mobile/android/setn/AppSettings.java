/*
 * Holds the app's settings as static fields behind a single instance returned by getInstance, so
 * every caller reads and writes the same values. Most values have a no-argument getter that passes
 * strictMode to a getter taking a strict flag. That getter checks readiness against the pending
 * flag before returning the field. Change-tracking setters compare the new value with the stored
 * one. On a difference they store it, add a deduplicated key to changedKeys, log it and set
 * needsSaving; on a match they only log at verbose level. hasUnsavedChanges and getChangedKeys
 * expose what changed since resetDirtyState last ran.
 */
package com.evledor.mobile.android.setn;

import android.content.Context;

import com.evledor.billing.Purchase;
import com.evledor.helper.UserAgentHelper;
import com.evledor.mobile.android.billing.ItemState;
import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.Logger;
import com.evledor.mobile.android.util.NoMessageException;

import java.util.ArrayList;

/**
 * Singleton holding the application settings in memory.
 * Every setter that changes a value records its key and marks the settings as needing to be saved.
 */
public class AppSettings extends SettingsFlags
{

  /**
   * Passed as the strict argument by every no-argument getter.
   */
  private static boolean strictMode   = true ;

  /**
   * Starts as "ANDR_TRK" from the constructor; setUserAgent replaces that value with a generated
   * agent.
   */
  private static String userAgent ;
  private static String userId ;
  private static String sessionId ;
  /**
   * The constructor sets "new", which isValidDeviceId rejects, so a fresh instance has no valid
   * device id.
   */
  private static String deviceId ;
  private static RegistrationState deviceState ;

  /**
   * Raw purchase JSON; the FromPurchaseJson getters parse it again on every call.
   */
  private static String purchaseJson ;
  private static long purchaseTime ;
  private static long trialEndTime ;

  /**
   * Kept as an ItemState code and turned back into an ItemState on each read.
   */
  private static int billingState ;
  private static long billingLastChecked ;

  private static long subscriptionExpiry ;

  private static boolean marketAvailable ;

  private static String trackingId ;
  private static boolean trackingEnabled ;
  private static long trackingRate ;

  /**
   * The constructor sets -2, the value isClubIdValid treats as no club.
   */
  private static int clubId ;
  /**
   * The constructor sets -1, the value isValidRaceId treats as no race.
   */
  private static int raceId ;
  /**
   * The constructor sets -1, the value isValidDivisionId treats as no division.
   */
  private static int divisionId ;
  private static long raceStartTime ;
  private static long raceEndTime ;

  private static String trackingText ;

  private static String name ;

  private static int serviceVersion ;

  private static boolean expiryAllowed ;


  /**
   * Store any key that changes...
   */
  private static ArrayList changedKeys = new ArrayList() ;


  /**
   * Set while the app settings are marked as not ready.
   */
  private static boolean pending ;


  /**
   * Dirty State -- Flag which knows if any 'value' has been changed since the last save operation.
   */
  private static boolean needsSaving ;


  /**
   * @return <code>true</code> if there have been changes and <code>false</code> otherwise.
   */
  public boolean hasUnsavedChanges()
  {
    return needsSaving ;
  }


  /**
   * Resets dirty state to <code>false</code>
   *
   * @see #setLoaded(boolean)
   */
  public void resetDirtyState()
  {
    // Clearing the flag, the loaded state and the key list together starts a fresh change batch;
    // dirtyMarked is not touched here.
    needsSaving = false ;

    // loaded is not declared in this class, so it comes from SettingsFlags or a superclass of it.
    setLoaded( false ) ;

    clearChangedKeys() ;
  }


  /**
   * Use to mark the app settings as loaded in memory, ready for use.
   *
   * @param b The flag value indicating load state.
   */
  public void setLoaded( boolean b )
  {
    loaded = b ;
  }


  /**
   * Indicates if all ready for application settings use.
   *
   * @return <code>true</code> if available for use; <code>false</code> otherwise.
   */
  public boolean isReady()
  {
    return !pending ;
  }


  /**
   * Marks app settings as being pending.
   *
   * @see #resetReady()
   */
  public void markNotReady()
  {
    pending = true ;
  }


  /**
   * Marks app settings as available for use.
   */
  private void setReady()
  {
    pending = false ;
  }

  
  /**
   * Marks app settings as ready again.
   *
   * @see #markNotReady()
   */
  public void resetReady()
  {
    setReady() ;
  }


  /**
   * Returns the settings keys which have changed.
   *
   * @return The names of the settings keys that have changed.
   * 
   * @see #clearChangedKeys()
   */
  public ArrayList getChangedKeys() 
  {
    // Returns the list object itself, so a caller holding it sees later additions and the clearing
    // done by clearChangedKeys.
    return changedKeys ;
  }


  /**
   * Clears any previously saved settings keys which have changed previously.
   */
  public void clearChangedKeys()
  {
    changedKeys.clear() ;
  }


  /**
   * Adds a settings key (messageKey) which has changed.
   *
   * @param messageKey The key name that has changed.
   */
  private void addChangedKey( String messageKey )
  {
    // Keeps each key once, in first-change order; two setUserId calls with different values still
    // leave a single "setUserId" entry.
    if ( !changedKeys.contains( messageKey ) )
    {
      changedKeys.add( messageKey ) ;
    }
  }


  /**
   * Logs <i>logMsgTag</i> with a standard message indicating same value passed in previous context.
   *
   * @param logMsgTag The tag text to include in message.
   */
  private void logSameValue( String logMsgTag )
  {
    // Logged at verbose level only, so repeated same-value sets produce no change record.
    Logger.logVerbose( "PWSettingsSingleton", logMsgTag + " -- New value matches previous value!" ) ;

  }



  // ---- typical SET methods ----------------------------------//


  private static boolean dirtyMarked = false ;

    /**
   * Marks the settings as needing to be saved.
   *
   * <br>
   *     -- sets <code>dirtyMarked</code> to <code>true</code>
   *     -- adds '<code>(setDirtyNeedsSavingFlag)</code>' to <code>changedKeys</code> collection.
   *     -- sets <code>needsSaving</code> to <code>true</code>
   */
  public void setDirtyNeedsSavingFlag()
  {
    dirtyMarked = true ;

    // A pseudo-key in parentheses, so getChangedKeys also reports a forced save request next to
    // the real setting keys.
    addChangedKey( "(setDirtyNeedsSavingFlag)" ) ;
    Logger.logInfo( "PWSettingsSingleton", "(setDirtyNeedsSavingFlag)(" + dirtyMarked + ")" ) ;

    needsSaving = true ;
  }


  /******************************************************************************************************************/


  // User Settings Strings ---

  public String getSessionId()
  {
    return getSessionId( strictMode ) ;
  }


  /**
   * Passing false skips the readiness check; setUserAgent reads the device id this way.
   */
  public String getSessionId( boolean strict )
  {
    if ( strict && isReady() )
    {
      throw new SettingNotLoadedException( "getSessionId" ) ;
    }

    return sessionId ;
  }


  public void setSessionId( String newSessionId )
  {
            // When both the current and the new value are null, the first test fails and the else
            // branch runs, so setSessionId(null) on a null id still records a change.
            if ( sessionId != null && sessionId.equals( newSessionId) )
            {
              logSameValue( "setSessionId" ) ;
            }
            else
            {
              sessionId = newSessionId ;

              // Recorded as "*setSessionId*" with asterisks, and getChangedKeys returns that exact
              // string.
              addChangedKey( "*" + "setSessionId" + "*") ;

              Logger.logInfo( "PWSettingsSingleton", "setSessionId(" + sessionId + ")" ) ;

              needsSaving = true ;
            }
  }


  public String getDeviceId()
  {
    return getDeviceId( strictMode ) ;
  }


  public String getDeviceId( boolean strict )
  {
    if ( strict && isReady() )
    {
      throw new SettingNotLoadedException( "getDeviceId" ) ;
    }

    return deviceId ;
  }


  public void setDeviceId( String newDeviceId )
  {
        // Special handling for null value -- assign 'new' if null.
        if ( newDeviceId == null ) newDeviceId = "new" ;

        // Null was mapped to "new" just above, so setDeviceId(null) on a fresh instance matches
        // the stored "new" and changes nothing.
        if ( deviceId != null && deviceId.equals( newDeviceId ) )
        {
          logSameValue( "setDeviceId" ) ;
        }
        else
        {
          deviceId = newDeviceId ;

          addChangedKey( "setDeviceId" ) ;

          Logger.logInfo( "PWSettingsSingleton", "setDeviceId(" + deviceId + ")" ) ;

          needsSaving = true ;
        }
  }

  public static boolean isDeviceIdValid()
  {
    // Checks the stored field, so it reflects the last value given to setDeviceId or the
    // constructor's "new".
    return isValidDeviceId( deviceId ) ;
  }

  public static boolean isValidDeviceId( String id )
  {
    // Needs a non-null, non-empty id other than "new" that is at most 255 characters long; "new"
    // itself or a 256-character id returns false.
    return (( id != null )

              && (id.length() > 0 )
              && !"new".equals( id )
              && id.length() < 256
           ) ;
  }


  public RegistrationState getDeviceState()
  {
    return getDeviceState( strictMode  ) ;
  }


  public RegistrationState getDeviceState( boolean strict )
  {
    if ( strict && isReady() )
    {
      throw new SettingNotLoadedException( "getDeviceStateId" ) ;
    }

    return deviceState ;
  }


  public void setDeviceState( RegistrationState newState )
  {
    // Special handling for null value -- assign default of RegistrationState.INVALID if null.
    if ( newState == null ) newState = RegistrationState.INVALID ;

    // Null became INVALID above, so setDeviceState(null) on a fresh instance, whose state is
    // already INVALID, only logs the same-value message.
    if ( deviceState != null && deviceState.equals( newState ) )
    {
      logSameValue( "setDeviceIdState" ) ;
    }
    else
    {
      deviceState = newState ;

      addChangedKey( "setDeviceIdState" ) ;

      Logger.logInfo( "PWSettingsSingleton", "setDeviceIdState(" + deviceState + ")" ) ;

      needsSaving = true ;
    }
  }


  public String getUserAgent()
  {
    return getUserAgent( strictMode  ) ;
  }


  public String getUserAgent( boolean strict )
  {
    if ( strict && isReady() )
    {
      throw new SettingNotLoadedException( "getUserAgent" ) ;
    }

    // A value equal to the default from the constructor means setUserAgent has not run since
    // construction, because that setter never stores the default.
    if ( "ANDR_TRK".equals( userAgent ) )
    {
      Logger.logWarning( "PWSettingsSingleton", "WARNING: getUserAgent returning PREF_USER_AGENT_DEFAULT!" ) ;
    }

    return userAgent ;
  }


  // Setting the default user agent generates a device-specific one instead.
  public void setUserAgent( String newUserAgent, Context context )
  {
    // Null is treated like the default, so both end up in the generation branch below.
    if ( newUserAgent == null ) newUserAgent = "ANDR_TRK" ;

    if ( "ANDR_TRK".equals( newUserAgent ) )
    {
      String deviceToAppend = getDeviceId( false ) ; // Avoid strict mode check here, just get the settings value...

      // Tests the same stored device id just read. With the constructor's "new" the helper
      // receives null instead of the placeholder.
      if ( !isDeviceIdValid() )
      {
        Logger.logDebug( "PWSettingsSingleton", "WARNING: deviceId is not valid." ) ;

        deviceToAppend = null ;
      }

      // Builds the agent from the Android context, the fixed label "CycleTracker" and the device
      // id or null.
      newUserAgent = UserAgentHelper.getUserAgent( context, "CycleTracker", deviceToAppend ) ;

      Logger.logVerbose( "PWSettingsSingleton", "Tried to set default userAgent -- generated this userAgent instead: "
                                          + newUserAgent ) ;
    }

    // The comparison runs after any substitution, so regenerating an agent equal to the stored one
    // records no change.
    if ( userAgent != null && userAgent.equals( newUserAgent ) )
    {
      logSameValue( "setUserAgent" ) ;
    }
    else
    {
      userAgent = newUserAgent ;

      addChangedKey( "setUserAgent" ) ;

      Logger.logInfo( "PWSettingsSingleton", "setUserAgent(" + userAgent + ")" ) ;

      needsSaving = true ;
    }
  }


  public String getUserId()
  {
    return getUserId( strictMode ) ;
  }


  public String getUserId( boolean strict )
  {
    if ( strict && isReady() )
    {
      throw new SettingNotLoadedException( "getUserId" ) ;
    }

    return userId ;
  }


  public void setUserId( String newUserId )
  {
        if ( userId != null && userId.equals( newUserId ) )
        {
          logSameValue( "setUserId" ) ;
        }
        else
        {
          userId = newUserId ;

          addChangedKey( "setUserId" ) ;

          Logger.logInfo( "PWSettingsSingleton", "setUserId(" + userId + ")" ) ;

          needsSaving = true ;
        }
  }


  /******************************************************************************************************************/


  // Trial / Subscription

  public long getTrialEndTime()
  {
    return getTrialEndTime( strictMode );
  }


  public long getTrialEndTime( boolean strict )
  {
    if ( strict && isReady() )
    {
      throw new SettingNotLoadedException( "getTrialEndTime" ) ;
    }

    return trialEndTime ;
  }

  public void setTrialEndTime2( long trialEnd )
  {
    // Unlike the other setters there is no same-value check, so every call records the key and
    // marks the settings as needing to be saved.
    trialEndTime = trialEnd ;

    addChangedKey( "setTrialEndTime" ) ;

    String expiryKind = " <<< EXPIRED" ;

    // Only the log suffix depends on this; a time earlier than the current clock is labelled
    // EXPIRED.
    if ( trialEndTime < System.currentTimeMillis() )
    {
      expiryKind = " <<< EXPIRED" ;
    }
    else
    {
      expiryKind = "" ;
    }

    Logger.logInfo( "PWSettingsSingleton", "setTrialEndTime(" + trialEndTime + ")" + expiryKind ) ;

    needsSaving = true ;
  }


  public String getPurchaseJson()
  {
    return getPurchaseJson( strictMode  ) ;
  }


  public String getPurchaseJson( boolean strict )
  {
    if ( strict && isReady() )
    {
      throw new SettingNotLoadedException( "getPurchaseJson" ) ;
    }

    return purchaseJson ;
  }


  public void setPurchaseJsonFromPurchase( Purchase purchase )
  {
    // A null purchase stops here before either field is touched.
    if ( purchase == null )
    {
      throw new BaseRuntimeException( "PWSettingsSingleton.setPurchaseJsonFromPurchase called with NULL!") ;
    }

    // Set Purchase JSON + Time...

    setPurchaseJson2( purchase.getPurchaseJson() ) ;

    // The stored purchase time is the device clock at this call, not the time inside the JSON;
    // getPurchaseTimeFromPurchaseJson reads the latter.
    long purchaseTime = System.currentTimeMillis() ;

    // Runs after the JSON update, and each setter marks the settings as needing to be saved on its
    // own.
    setPurchaseTime2( purchaseTime ) ;
  }


  public void setPurchaseJson2( String newPurchaseJson )
  {
    // Rejecting null means purchaseJson can't be set back to null through this setter.
    if ( newPurchaseJson == null )
    {
      throw new BaseRuntimeException( "PWSettingsSingleton.setPurchaseJson called with NULL!" ) ;
    }

    if ( purchaseJson != null && purchaseJson.equals( newPurchaseJson ) )
    {
      logSameValue( "setPurchaseJson" ) ;
    }
    else
    {
      purchaseJson = newPurchaseJson ;

      addChangedKey( "setPurchaseJson" ) ;

      Logger.logInfo( "PWSettingsSingleton", "setPurchaseJson(" + purchaseJson + ")" ) ;

      needsSaving = true ;
    }

  }


  public String getOrderIdFromPurchaseJson()
  {
    String orderId = null ;
    String tag = "getOrderIdFromPurchaseJson -- " ;

    try
    {
      // Nothing is cached; the stored JSON is parsed on each call.
      Purchase purchase = new Purchase( purchaseJson ) ;
      orderId = purchase.getOrderId() ;
    }
    catch ( Exception ex )
    {
      // Any exception from parsing is logged at debug level and the method returns null.
      Logger.logDebug( "PWSettingsSingleton", "PWSettingsSingleton." + tag + "Problem parsing purchase json" ) ;
    }

    return orderId ;
  }


  public String getSkuFromPurchaseJson()
  {
    String sku = null ;
    String tag = "getSkuFromPurchaseJson -- " ;

    try
    {
      Purchase purchase = new Purchase( purchaseJson ) ;
      sku = purchase.getProductId() ;
    }
    catch ( Exception ex )
    {
      // As with the order id, any parsing failure yields null.
      Logger.logDebug( "PWSettingsSingleton", "PWSettingsSingleton." + tag + "Problem parsing purchase json" ) ;
    }

    return sku ;
  }


  public long getPurchaseTimeFromPurchaseJson()
  {
    // -1 is returned when parsing fails, which tells it apart from a real purchase time.
    long t = -1 ;
    String tag = "getPurchaseTimeFromPurchaseJson -- " ;

    try
    {
      Purchase purchase = new Purchase( purchaseJson ) ;
      t = purchase.getPurchaseTime() ;
    }
    catch ( Exception ex )
    {
      // A failed parse leaves t at -1.
      Logger.logDebug( "PWSettingsSingleton", "PWSettingsSingleton." + tag + "Problem parsing purchase json" ) ;
    }

    return t ;
  }


  public long getPurchaseTime()
  {
    return getPurchaseTime( strictMode ) ;
  }


  public long getPurchaseTime( boolean strict )
  {
    if ( strict && isReady() )
    {
      throw new SettingNotLoadedException( "getPurchaseTime" ) ;
    }

    return purchaseTime ;
  }


  public void setPurchaseTime2( long newPurchaseTime )
  {
    // Exact long comparison; a time one millisecond later counts as a change.
    if ( purchaseTime == newPurchaseTime )
    {
      logSameValue( "setPurchaseTime" );
    }
    else
    {
      purchaseTime = newPurchaseTime ;

      addChangedKey( "setPurchaseTime" );

      Logger.logInfo( "PWSettingsSingleton", "setPurchaseTime(" + purchaseTime + ")" );

      needsSaving = true;
    }
  }


  public ItemState getBillingState()
  {
    return getBillingState( strictMode ) ;
  }


  public ItemState getBillingState( boolean strict )
  {
    if ( strict && isReady() )
    {
      throw new SettingNotLoadedException( "getBillingState" ) ;
    }

    // The stored int is converted on each read, so the caller receives an ItemState, not the raw
    // code.
    return ItemState.fromCode( billingState ) ;
  }


  public void setBillingState2( int newState )
  {
    if ( billingState == newState )
    {
      logSameValue( "setBillingState" ) ;
    }
    else
    {
      billingState = newState ;

      addChangedKey( "setBillingState" ) ;

      // The log shows the enum form of the new code, not the bare number.
      Logger.logInfo( "PWSettingsSingleton", "setBillingState(" + ItemState.fromCode( billingState ).toString() + ")" ) ;

      needsSaving = true ;
    }
  }


  public void setBillingState3( ItemState itemState )
  {
    // A null itemState fails here with a NullPointerException when its code field is read.
    setBillingState2( itemState.code ) ;
  }


  public long getBillingLastChecked()
  {
    return getBillingLastChecked( strictMode ) ;
  }


  public long getBillingLastChecked( boolean strict )
  {
    if ( strict && isReady() )
    {
      throw new SettingNotLoadedException( "getBillingLastChecked" ) ;
    }

    return billingLastChecked ;
  }


  public void setBillingLastChecked2( long newLastChecked )
  {
    if ( billingLastChecked == newLastChecked )
    {
      logSameValue( "setBillingLastChecked" ) ;
    }
    else
    {
      billingLastChecked = newLastChecked ;

      addChangedKey( "setBillingLastChecked" ) ;

      Logger.logInfo( "PWSettingsSingleton", "setBillingLastChecked(" + billingLastChecked + ")" ) ;

      needsSaving = true ;
    }
  }


  public long getSubscriptionExpiry()
  {
    return getSubscriptionExpiry( strictMode ) ;
  }


  public long getSubscriptionExpiry( boolean strict )
  {
    if ( strict && isReady() )
    {
      throw new SettingNotLoadedException( "getSubscriptionExpiry" ) ;
    }

    return subscriptionExpiry ;
  }


  public void setSubscriptionExpiry2( long newExpiry )
  {
    if ( subscriptionExpiry == newExpiry )
    {
      logSameValue( "setSubscriptionExpiry" ) ;
    }
    else
    {
      subscriptionExpiry = newExpiry ;

      String expiryKind = " <<< EXPIRED" ;

      // As in setTrialEndTime2, this test only picks the log suffix.
      if ( subscriptionExpiry < System.currentTimeMillis() )
      {
        expiryKind = " <<< EXPIRED" ;
      }
      else
      {
        expiryKind = "" ;
      }

      addChangedKey( "setSubscriptionExpiry" ) ;

      Logger.logInfo( "PWSettingsSingleton", "setSubscriptionExpiry(" + subscriptionExpiry + ")" + expiryKind ) ;

      needsSaving = true ;
    }
  }


  public boolean isMarketAvailable()
  {
    return isMarketAvailable( strictMode ) ;
  }


  public boolean isMarketAvailable( boolean strict )
  {
    if ( strict && isReady() )
    {
      throw new SettingNotLoadedException( "getMarketAvailable" ) ;
    }

    return marketAvailable ;
  }


  public void setMarketAvailable2( boolean newMarketAvailable )
  {
    if ( marketAvailable == newMarketAvailable )
    {
      logSameValue( "setMarketAvailable" ) ;
    }
    else
    {
      marketAvailable = newMarketAvailable ;

      addChangedKey( "setMarketAvailable" ) ;

      Logger.logInfo( "PWSettingsSingleton", "setMarketAvailable(" + marketAvailable + ")" ) ;

      needsSaving = true ;
    }
  }


  /******************************************************************************************************************/


  // Tracking


  public String getTrackingId()
  {
    return getTrackingId( strictMode ) ;
  }


  public String getTrackingId( boolean strict )
  {
    if ( strict && isReady() )
    {
      throw new SettingNotLoadedException( "getTrackingId" ) ;
    }

    // Reading has a side effect: a null or empty id is replaced by "new" through setTrackingId.
    // That records the key and marks the settings as needing to be saved.
    if ( trackingId == null || trackingId.length() == 0 )
    {
      setTrackingId( "new" );
    }

    return trackingId ;
  }


  public void setTrackingId( String newTrackingId )
  {
    // A null new id when the stored id is also null takes the else branch and is recorded.
    if ( trackingId != null && trackingId.equals( newTrackingId ) )
    {
      logSameValue( "setTrackingId" ) ;
    }
    else
    {
      trackingId = newTrackingId ;

      addChangedKey( "setTrackingId" ) ;

      Logger.logInfo( "PWSettingsSingleton", "setTrackingId(" + trackingId + ")" ) ;

      needsSaving = true ;
    }
  }


  public static boolean isTrackingIdValid()
  {
    boolean result = false ;

    // The same basic rules as isValidDeviceId: non-null, non-empty, not "new" and under 256
    // characters.
    if (( trackingId != null )

          && (trackingId.length() > 0 )
          && !"new".equals( trackingId )
          && trackingId.length() < 256
       )
    {
      result = true ;
    }

    if ( result )
    {
      // The id past the first character must be a positive integer.
      String id = trackingId.substring( 1 ) ;

      // A single-character id such as "R" leaves an empty remainder and fails here.
      if ( id.length() > 0 )
      {
        try
        {
          // For "R42" the remainder "42" parses to 42 and is accepted. "R0" gives 0 and "R-5"
          // gives -5, and both are rejected by the next line.
          int value = Integer.parseInt( id ) ;
          result = value > 0 ;
        }
        catch (  NumberFormatException e )
        {
          // A non-numeric remainder such as "abc" or one too large for an int ends up here and
          // returns false.
          Logger.logDebug( "PWSettingsSingleton", "trackingIdValid -- unable to convert 'id' to integer!" ) ;

          result = false ;
        }
      }
      else
      {
        result = false ;
      }
    }

    return result ;
  }


  public boolean isTrackingEnabled()
  {
    return isTrackingEnabled( strictMode ) ;
  }


  public boolean isTrackingEnabled( boolean strict )
  {
    if ( strict && isReady() )
    {
      throw new SettingNotLoadedException( "getTrackingEnabled" ) ;
    }

    return trackingEnabled ;
  }


  public void setTrackingEnabled( boolean enabled )
  {
    // Delegate --- defaults log to TRUE
    setTrackingEnabled( enabled, true ) ;
  }


  /**
   * With log false the value still changes, but no key is recorded and needsSaving stays
   * unchanged. The same-value message is logged whatever log is.
   */
  public void setTrackingEnabled( boolean newEnabled, boolean log )
  {
    if ( trackingEnabled == newEnabled )
    {
      logSameValue( "setTrackingEnabled" ) ;
    }
    else
    {
      trackingEnabled = newEnabled ;

      // Guards all three steps, so an unlogged change will not show up in getChangedKeys.
      if ( log )
      {
        addChangedKey( "setTrackingEnabled" ) ;

        Logger.logInfo( "PWSettingsSingleton", "setTrackingEnabled(" + trackingEnabled + ")" ) ;

        needsSaving = true ;
      }
    }
  }


  public long getTrackingRate()
  {
    return getTrackingRate( strictMode  ) ;
  }


  public long getTrackingRate( boolean strict )
  {
    if ( strict && isReady() )
    {
      throw new SettingNotLoadedException( "getTrackingRate" ) ;
    }

    return trackingRate ;
  }


  public void setTrackingRate( long newRate )
  {
    setTrackingRate( newRate, true ) ;
  }


  public void setTrackingRate( long newRate, boolean log )
  {
    if ( trackingRate == newRate )
    {
      // Here the log flag also suppresses the same-value message, unlike setTrackingEnabled.
      if ( log ) logSameValue( "setTrackingRate" ) ;
    }
    else
    {
      // As in setTrackingEnabled, with log false the new rate is kept but is not flagged for
      // saving.
      trackingRate = newRate ;

      if ( log )
      {
        addChangedKey( "setTrackingRate" ) ;

        Logger.logInfo( "PWSettingsSingleton", "setTrackingRate(" + trackingRate + ")" ) ;

        needsSaving = true ;
      }
    }
  }


  /******************************************************************************************************************/


  // Racing


  public int getClubId()
  {
    return getClubId( strictMode ) ;
  }


  public int getClubId( boolean strict )
  {
    if ( strict && isReady() )
    {
      throw new SettingNotLoadedException( "getClubId" ) ;
    }

    return clubId ;
  }


  public void setClubId( int newClubId )
  {
    if ( clubId == newClubId )
    {
      logSameValue( "setClubId" ) ;
    }
    else
    {
      clubId = newClubId ;

      addChangedKey( "setClubId" ) ;

      Logger.logInfo( "PWSettingsSingleton", "setClubId(" + clubId + ")" ) ;

      needsSaving = true ;
    }
  }


  public static boolean isClubIdValid( int id )
  {
    // Only -2 counts as no club; 0, -1 and every other int count as valid.
    return -2 != id ;
  }


  public static boolean hasClubId()
  {
    // Checks the stored field, so it is false on a fresh instance whose clubId is -2.
    return isClubIdValid( clubId ) ;
  }


  public int getRaceId()
  {
    return getRaceId( strictMode ) ;
  }


  public int getRaceId( boolean strict )
  {
    if ( strict && isReady() )
    {
      throw new SettingNotLoadedException( "getRaceId" ) ;
    }

    return raceId ;
  }


  public void setRaceId( int newRaceId )
  {
    if ( raceId == newRaceId )
    {
      logSameValue( "setRaceId" ) ;
    }
    else
    {
      raceId = newRaceId ;

      addChangedKey( "setRaceId" ) ;

      Logger.logInfo( "PWSettingsSingleton", "setRaceId(" + raceId + ")" ) ;

      needsSaving = true ;
    }
  }


  public static boolean isValidRaceId( int id )
  {
    // Only -1 counts as no race, so any other value, including -2 or 0, is valid.
    return -1 != id ;
  }


  public static boolean hasRaceId()
  {
    return isValidRaceId( raceId ) ;
  }


  public int getDivisionId()
  {
    return getDivisionId( strictMode ) ;
  }


  public int getDivisionId( boolean strict )
  {
    if ( strict && isReady() )
    {
      throw new SettingNotLoadedException( "getDivisonId" ) ;
    }

    return divisionId ;
  }


  public void setDivisionId( int newDivisionId )
  {
    if ( divisionId == newDivisionId )
    {
      logSameValue( "setDivisionId" ) ;
    }
    else
    {
      divisionId = newDivisionId ;

      addChangedKey( "setDivisionId" ) ;

      Logger.logInfo( "PWSettingsSingleton", "setDivisionId(" + divisionId + ")" ) ;

      needsSaving = true ;
    }
  }


  public static boolean isValidDivisionId( int id )
  {
    // Uses -1 like race ids, not -2 like club ids.
    return -1 != id ;
  }


  public static boolean hasDivisionId()
  {
    return isValidDivisionId( divisionId ) ;
  }

  /******************************************************************************************************************/


  // Name


  public String getName()
  {
    return getName( strictMode ) ;
  }


  public String getName( boolean strict )
  {
    if ( strict && isReady() )
    {
      throw new SettingNotLoadedException( "getName" ) ;
    }

    return name ;
  }


  public void setName( String newName )
  {
    // Special, null valued... --

    if ( newName == null ) newName = "" ;

    // newName is non-null here, so equals works even when name is still null; the first
    // setName("") therefore stores "" and records a change.
    if ( newName.equals( name ) )
    {
      logSameValue( "setName" ) ;
    }
    else
    {
      name = newName ;

      addChangedKey( "setName" ) ;

      Logger.logInfo( "PWSettingsSingleton", "setName(" + name + ")" ) ;

      needsSaving = true ;
    }
  }


  /******************************************************************************************************************/


  // Service Info


  public int getServiceVersion()
  {
    return  getServiceVersion( strictMode ) ;
  }


  public int getServiceVersion( boolean strict )
  {
    if ( strict && isReady() )
    {
      throw new SettingNotLoadedException( "getServiceVersion" ) ;
    }

    return serviceVersion ;
  }


  public void setServiceVersion( int newVersion )
  {
    // Delegate
    //
    setServiceVersion( newVersion, true ) ;
  }


  /**
   * Convenience method to deal with setting service version without save...
   *
   * @param newVersion New service version.
   * @param log Whether to record the change and mark the settings as needing to be saved.
   */
  public void setServiceVersion( int newVersion, boolean log )
  {
    // The same-value message is logged whatever log is; only the change path honours the flag.
    if ( newVersion == serviceVersion )
    {
      logSameValue( "setServiceVersion" ) ;
    }
    else
    {
      serviceVersion = newVersion ;

      if ( log )
      {
        addChangedKey( "setServiceVersion" ) ;

        Logger.logInfo( "PWSettingsSingleton", "setServiceVersion(" + serviceVersion + ")" ) ;

        needsSaving = true ;
      }
    }
  }


  /******************************************************************************************************************/


  // Race Start/End Times


  public long getRaceStartTime()
  {
    return getRaceStartTime( strictMode ) ;
  }


  public long getRaceStartTime( boolean strict )
  {
    if ( strict && isReady() )
    {
      throw new SettingNotLoadedException( "getRaceStartTime" ) ;
    }

    return raceStartTime ;
  }


  public void setRaceStartTime( long newStartTime )
  {
    setRaceStartTime( newStartTime, true ) ;
  }


  public void setRaceStartTime( long newStartTime, boolean log )
  {
    // As with the other setters that take a log flag, log false stores the time without recording
    // it or marking the settings dirty.
    if ( newStartTime == raceStartTime )
    {
      logSameValue( "setRaceStartTime" ) ;
    }
    else
    {
      raceStartTime = newStartTime ;

      if ( log )
      {
        addChangedKey( "setRaceStartTime" ) ;

        Logger.logInfo( "PWSettingsSingleton", "setRaceStartTime(" + raceStartTime + ")" ) ;

        needsSaving = true ;
      }
    }
  }


  public long getRaceEndTime()
  {
    return getRaceEndTime( strictMode ) ;
  }


  public long getRaceEndTime( boolean strict )
  {
    if ( strict && isReady() )
    {
      throw new SettingNotLoadedException( "getRaceEndTime" ) ;
    }

    return raceEndTime ;
  }


  public void setRaceEndTime( long newEndTime )
  {
    setRaceEndTime( newEndTime, true ) ;
  }


  public void setRaceEndTime( long newEndTime, boolean log )
  {
    if ( newEndTime == raceEndTime )
    {
      logSameValue( "setRaceEndTime" ) ;
    }
    else
    {
      raceEndTime = newEndTime ;

      if ( log )
      {
        addChangedKey( "setRaceEndTime" ) ;

        Logger.logInfo( "PWSettingsSingleton", "setRaceEndTime(" + raceEndTime + ")" ) ;

        needsSaving = true ;
      }
    }
  }


  public void clearRaceTimes()
  {
    // Both calls use the logging overloads, so each time that differs from -1 records its key and
    // marks the settings as needing to be saved.
    setRaceStartTime( -1L ) ;
    setRaceEndTime( -1L ) ;
  }


  /******************************************************************************************************************/


  // Other ...


  public String getTrackingText()
  {
    return getTrackingText( strictMode  ) ;
  }


  public String getTrackingText( boolean strict )
  {
    if ( strict && isReady() )
    {
      throw new SettingNotLoadedException( "getTrackingText" ) ;
    }

    return trackingText ;
  }


  public void setTrackingText( String newText )
  {
    // Special, null valued...

    if ( newText == null ) newText = "" ;

    // Null was mapped to "" just above, so the equals call can't fail, and a null stored text
    // compares as different.
    if ( newText.equals( trackingText ) )
    {
      logSameValue( "setTrackingText" ) ;
    }
    else
    {
      trackingText = newText ;

      addChangedKey( "setTrackingText" ) ;

      Logger.logInfo( "PWSettingsSingleton", "setTrackingText(" + trackingText + ")" ) ;

      needsSaving = true ;
    }
  }


  public boolean isExpiryAllowed()
  {
    return isExpiryAllowed( strictMode ) ;
  }


  public boolean isExpiryAllowed( boolean strict )
  {
    if ( strict && isReady() )
    {
      throw new SettingNotLoadedException( "getExpiryAllowed" ) ;
    }

    return expiryAllowed ;
  }


  public void setExpiryAllowed2( boolean newExpiryAllowed )
  {
    if ( expiryAllowed == newExpiryAllowed )
    {
      logSameValue( "setExpiryAllowed" ) ;
    }
    else
    {
      // A plain boolean flip; the key is recorded only on an actual change.
      expiryAllowed = newExpiryAllowed ;

      addChangedKey( "setExpiryAllowed" ) ;

      Logger.logInfo( "PWSettingsSingleton", "setExpiryAllowed(" + expiryAllowed + ")" ) ;

      needsSaving = true ;
    }
  }

  /**
   * Constructor (private) to disable external construction.
   */
  private AppSettings()
  {
    super() ;

    // Assigned directly, not through setUserAgent, so no device-specific agent is generated during
    // construction.
    AppSettings.userAgent = "ANDR_TRK" ;

    // Goes through the setter, which records "*setSessionId*" and sets needsSaving;
    // resetDirtyState below undoes both.
    setSessionId( null ) ;

    // These direct assignments bypass the setters, so they add no keys and don't set needsSaving.
    AppSettings.deviceId                 = "new" ;
    AppSettings.deviceState              = RegistrationState.INVALID ;

    AppSettings.trackingId               = "new" ;

    AppSettings.clubId                   = -2 ;
    AppSettings.raceId                   = -1 ;
    AppSettings.divisionId               = -1 ;
    AppSettings.raceStartTime            = -1L ;
    AppSettings.raceEndTime              = 0L ;

    // Must come after the setSessionId call so that the key and dirty flag it left are discarded;
    // without it a fresh instance would report unsaved changes.
    resetDirtyState() ;

    // Clears pending so that isReady returns true once construction ends.
    setReady() ;
  }

  /**
   * Returns the application settings' instance.
   * @return The settings' instance.
   */
  public static AppSettings getInstance()
  {
    // instance is assigned when the class is initialized, so it is null here only if this runs
    // while the constructor itself is still executing.
    if ( instance == null )
    {
      throw new NoMessageException( "" +
                                    "PWSettingsSingleton.mSingleton is null!! " +
                                    "Is there nesting in <ctor>?"
                                  ) ;
    }

    return instance ;
  }

  /*------------------------------------------------------------------------------------------------------------------*/
  /*------------------------------------------- MEMBER DEFINITIONS -------------------------------------------------*/
  /*------------------------------------------------------------------------------------------------------------------*/

  // Singleton instance holder; declared after the static fields the constructor relies on,
  // so that those are initialized first.
  //
  private static final AppSettings instance = new AppSettings() ;

  /**
   * Code of RegistrationState.INVALID, which is 0.
   */
  public static final int INVALID_DEVICE_STATE   = RegistrationState.INVALID.code ;
  public static final int UNKNOWN_BILLING_STATE  = ItemState.UNKNOWN.code ;
}
