/*
 * Runs the subscription check as an activity. It reads the stored billing state from AppSettings,
 * then launches child activities to check billing availability (request 5), buy an item (request
 * 2) or consume one (request 4), and reacts to their results in onActivityResult, which may loop
 * back into checkInit. The buyLaunched, consumeLaunched and billingCheckPending flags stop the
 * same child from being launched twice in one pass. processAndReturn clears all three and ends
 * most paths by finishing with the current market and subscription state. Static helpers answer
 * entitlement and billing questions from AppSettings and map SKU names to Product objects.
 */
package com.evledor.tracker.bill;

import android.content.Intent;
import android.os.Bundle;

import com.evledor.cycletracker.R;
import com.evledor.helper.AlertCallback;
import com.evledor.helper.Alerter;
import com.evledor.helper.AppStoreHelper;
import com.evledor.mobile.android.billing.Entitlements;
import com.evledor.mobile.android.billing.ItemState;
import com.evledor.mobile.android.setn.AppSettings;
import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.Logger;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.tracker.AppConfig;
import com.evledor.tracker.MainActivity;
import com.evledor.tracker.bill.products.AnnualSubscription;
import com.evledor.tracker.bill.products.Product;
import com.evledor.tracker.bill.products.QuarterlySubscription;
import com.evledor.tracker.bill.products.TestPurchasedProduct;
import com.evledor.tracker.bill.products.TestSubscription;

public class SubscriptionManager extends PWSharedSettings {

    /**
     * These four are static, so every instance shares them, and static checkSetup reads one of
     * them. onActivityResult clears all four before handling each result, then sets only the one
     * or two that its branch decides.
     */
    private static boolean consumed         = false;
    private static boolean owned            = false;
    private static boolean freshlyPurchased = false;
    private static boolean buyCanceled      = false;
    /**
     * True from the moment a CheckBillingAvailable activity is started until processAndReturn
     * clears it. checkSetupDone uses it to choose between waiting and finishing at once.
     */
    private boolean billingCheckPending     = false;
    /**
     * buyLaunched and consumeLaunched record that checkInit already started a buy or consume child
     * in this pass. A later call to checkInit in the same pass then finishes instead of launching
     * it again.
     */
    private boolean buyLaunched             = false;
    private boolean consumeLaunched         = false;
    /**
     * Set to true when setup finds the market available, or from the extra returned by request 5.
     */
    private boolean marketAvailable       = false;
    // set when the billing check returns an unexpected result code
    private boolean fellThrough = false;
    
    /**
     * Read by onResume: while this is false, each resume runs checkSetupDone.
     */
    private boolean requestsProcessed = false;
    
    /**
     * Bundle kept from onRestoreInstanceState. When it is set, onSaveInstanceState hands it to the
     * superclass in place of the outState it was given.
     */
    private Bundle  savedBundle = null;
    
    /**
     * Latch for logInfo: once it is true, that method logs nothing more for the life of this
     * instance.
     */
    private boolean debugToastShown = false;

    @Override
    protected void releaseResources() {
        setContentView(R.layout.activity_purchase);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if( savedBundle != null ) {
            Logger.logInfo("SubsMgr", "onSaveInstanceState -- saving out bundle: " + savedBundle.toString());
            super.onSaveInstanceState(savedBundle);
        }
        else {
            Logger.logInfo("SubsMgr", "onSaveInstanceState -- saving their bundle: " + outState.toString());
            super.onSaveInstanceState(outState);
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        
        // A null bundle leaves any earlier savedBundle in place.
        if( savedInstanceState != null ) {
            Logger.logInfo("SubsMgr", "onRestoreInstanceState -- restoring this bundle: " + savedInstanceState.toString());
            savedBundle = savedInstanceState;
        }
        else 
            Logger.logInfo("SubsMgr", "onRestoreInstanceState -- bundle was null");
    }
    
    @Override
    protected void onResume() {
        Logger.logInfo("SubsMgr", "onResume(" + this.getTag() + ")...");
        
        super.onResume();

        if( ! this.requestsProcessed ) {
            this.checkSetupDone();
        }
        
        Logger.logInfo("SubsMgr", "onResume(" + this.getTag() + ")... done.");
    }
    
    protected void checkSetupDone() {
        
        // With no billing check in flight there is no result to wait for, so the activity finishes
        // at once and reports whatever market and subscription state is stored. While a check is
        // pending, the request 5 branch of onActivityResult finishes the flow instead.
        if( ! billingCheckPending ) {
            Logger.logWarning("SubsMgr", "SubscriptionManger.processRequests -- " +
                     "nothing further to do; calling processAndReturn(false)" );
            processAndReturn( false );
        }
        else if( billingCheckPending ) {
            Logger.logWarning("SubsMgr", "SubscriptionManger.processRequests -- " +
                    "waiting for result from checkBillingAvailable()" );
        }
    }
    
    @Override
    protected void setup() {
        super.setup();
        // RESULT_CANCELED is the default result. Only returnToMain replaces it with RESULT_OK, so
        // the caller sees canceled if this activity finishes any other way.
        setResult( RESULT_CANCELED );
        
        // checkReset reads the stored market availability. When it is false, a stored UNAVAILABLE
        // state ends the flow without another billing check, and any other state goes to
        // initializeBilling. When it is true, checkInit acts on the stored billing state directly.
        if( ! checkReset() ) {
            if( inBillingState( ItemState.UNAVAILABLE ) ) {
                
                Logger.logInfo("SubsMgr", "Market and billing states are _both_ unavailable. Not trying to initialize billing again!");
                processAndReturn( false );
            }
            else initializeBilling();
        }
        else {
            Logger.logInfo("SubsMgr", "Billing already initialized -- calling updateSubscription...");
            marketAvailable = true;
            checkInit(); // this will process and return if necessary
        }
        
        Logger.logInfo("SubsMgr", "setup - ... done!");
    }
    
    
    private void initializeBilling() {
        
        AppSettings as = AppSettings.getInstance();
        ItemState billingState = as.getBillingState();
        
        Logger.logInfo("SubsMgr", "initialBilling()... should hopefully only be called once!");
        // A CheckBillingAvailable activity is launched only in the UNKNOWN state with no check
        // already in flight. Every other case only logs and returns without finishing the
        // activity.
        if( ItemState.UNKNOWN == billingState ) {
            if( ! this.billingCheckPending ) {
              Logger.logInfo("SubsMgr", "UNKNOWN billing state... launching CheckBillingAvailable activity.");
              checkBillingAvailable();  // sets billingCheckPending
            }
            else 
                Logger.logWarning("SubsMgr", "CheckBillingAvailable activity launched, but BillingState still: " + billingState);
        }
        else
            Logger.logWarning("SubsMgr", "initializeBilling() -- billingState not UNKNOWN: " + billingState.toString());
    }
    
    
    
/***
 * checkInit() Acts on the current billing state: consumes a purchased item, asks the user
 * to buy a subscription when one is available or consumed, or returns to the caller.
 */
    public void checkInit() {
    
        AppSettings as = AppSettings.getInstance();
        ItemState billingState = as.getBillingState();
        
        // This local shadows the field of the same name and is used only in the log line below.
        boolean marketAvailable = checkReset();
        Logger.logInfo("SubsMgr", "updateSubscription -- current billing state: " + billingState.toString() + " -- marketAvailable? " + marketAvailable );
        
        // At most one of these is true for a given state. UNKNOWN and UNAVAILABLE leave all three
        // false and are handled separately below.
        boolean available   = ( ItemState.AVAILABLE == billingState );
        boolean consumed    = ( ItemState.CONSUMED == billingState );
        boolean purchased   = ( ItemState.PURCHASED == billingState );
        
        // UNKNOWN only logs here and does not call processAndReturn, so the activity stays open.
        if( ItemState.UNKNOWN == billingState ) {
            Logger.logWarning("SubsMgr", "updateSubscription -- billing state is: " + billingState.toString() + " it shouldn't be!");
        }
        else {
            if( ! available && ! consumed ) {
                
                // On the first pass in the PURCHASED state, this starts ExpireSubscription for the
                // fixed test SKU as request 4. Its result comes back through onActivityResult,
                // which may call checkInit again. On that later pass consumeLaunched is already
                // set, so the flow finishes as received.
                if( purchased ) {  
                    if( ! this.consumeLaunched ) {
                        Logger.logInfo("SubsMgr", "PURCHASED billingState ... launching ConsumeSubscription activity.");
                        consumeIap( "android.test.purchased" );
                        return; //EXIT!
                    } 
                    else 
                        Logger.logInfo("SubsMgr", "Originally in PURCHASED billingState  ... ConsumeSubscription activity launched, but BillingState still: " + billingState);
                    if( purchased ) {
                        processAndReturn( true );
                        return;                     // EXIT!
                    }
                }
                else if( ItemState.UNAVAILABLE == billingState ) {
                    Logger.logWarning("SubsMgr", "UNAVAILABLE billingState  ... Nothing to do.");     // don't prompt to buy sub
                }                
                else {
                    // Reached by any billing state other than UNKNOWN, AVAILABLE, CONSUMED,
                    // PURCHASED and UNAVAILABLE.
                    throw new BaseRuntimeException(
                            "SubscriptionManager.updateSubscription -- unknown billingState: " + billingState);
                }
            }
            else {
                // AVAILABLE or CONSUMED: ask the user to buy a subscription
                if( ! this.buyLaunched ) {
                    Logger.logInfo("SubsMgr", "AVAILABLE or CONSUMED billingState ... launching BuySubscription activity.");
                    // The message text depends only on whether the stored state is CONSUMED. After
                    // the alert is shown, this method returns without finishing the activity, and
                    // SubscriptionCallback handles what comes next.
                    String detail;
                    if( consumed ) {
                        detail = "Your previous yearly subscription appears to have expired."
                            + " We will now contact the Google Play Store to confirm this."
                            + " You may be required to purchase a new one.";
                    }
                    else {
                        detail = "You don't appear to have a current subscription."
                            + " We will now contact the Google Play Store to confirm this."
                            + " You may be required to purchase one.";
                    }

                    showAlert("Subscription Required", detail, 
                            new SubscriptionCallback(this));

                    Logger.logInfo("SubsMgr", "about to return from updateSubscription");
                    return;    // EXIT!
                } 
                else 
                    Logger.logInfo("SubsMgr", "AVAILABLE or CONSUMED billingState ... BuySubscription activity launched, but BillingState still: " + billingState);
            }
            
            // Reached for UNAVAILABLE, or when a buy or consume was already launched in this pass
            // and the stored state did not move on. The flow then ends reported as not received.
            processAndReturn( false );
        }
    }

    
    private void setFreshlyPurchased(boolean freshlyPurchased) { this.freshlyPurchased = freshlyPurchased; }
    
    /***
     * 
     * checkSetup() Was the last purchase newly bought from Google's PlayStore?
     * 
     * @return true if this is a brand new subscription/consumable, bought at Google's PlayStore
     */
    public static boolean checkSetup() {
        
        // Returns the value set from the bought extra of a buy result. Because it is cleared at
        // the start of every onActivityResult, it can only be true between a successful request 2
        // result and the next result.
        Logger.logInfo("SubsMgr", "isFreshlyPurchased -- returning: " + freshlyPurchased);
        return freshlyPurchased;
    }
    
    
    
    private void setOwned(boolean value) { this.owned = value; }

    private void setConsumed(boolean value)  { this.consumed = value; }

    private void setBuyCanceled(boolean value) { this.buyCanceled = value; }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        Logger.logInfo("SubsMgr", "onActivityResult -- resultCode = " + resultCode );
        
        // Substitutes an empty Intent so the super call and the later data.getExtras() calls get a
        // non-null object. An empty Intent carries no extras, which the buy and consume branches
        // treat as a not-received finish.
        if( data == null ) {
            Logger.logWarning("SubsMgr", "onActivityResult -- data (Intent) was null! Did child activity crash, or exit abnormally?");
            data = new Intent();    // just so we continue our function as usual
        }
        
        super.onActivityResult(requestCode, resultCode, data);

        Bundle extras;
        boolean forceExpiry;
        
        //the following will get set in each case
        setFreshlyPurchased( false );
        setConsumed( false );
        setOwned( false );
        setBuyCanceled( false );
        
        // Request codes match the launchers below: 5 comes from checkBillingAvailable, 2 from
        // buyIap and 4 from consumeIap. Codes 0 and 6 are handled here, but none of this class's
        // methods launch them.
        switch( requestCode ) {
        case 0:     // main activity
            Logger.logInfo("SubsMgr", "Main Activity returned a result!");
            Logger.logInfo("SubsMgr", "now calling updateSubscription...");
            // A result from the main activity just re-evaluates the stored billing state.
            checkInit();    // this will process and return if necessary
            
            return;
        case 5:     // check billing available
            
            if (resultCode == RESULT_OK) {
                Logger.logInfo("SubsMgr", "onActivityResult -- TRC_CHECK_BILLING_AVAILABLE_ACTIVITY -- returned 'RESULT_OK'");
                
                extras = data.getExtras();
                
                // On RESULT_OK the child must report the market as available. A missing or false
                // extra is thrown as an error.
                marketAvailable = extras.getBoolean("com.evledor.tracker.market.available", false);
                if( ! marketAvailable ) {
                    throw new BaseRuntimeException("CheckBillingActivity failed to set 'MARKET_AVAILABLE'");
                }
                
                checkInit();    // this will process and return if necessary
                checkInit();    // this will process and return if necessary
                
                processAndReturn( true );
                return; // EXIT!
            }
            else if (resultCode == RESULT_CANCELED) {
                Logger.logInfo("SubsMgr", "onActivityResult -- TRC_CHECK_BILLING_AVAILABLE_ACTIVITY -- returned 'RESULT_CANCELED'");
                
                logInfo("Google Play Store", "This device is currently unable to use in-app purchases.");
                
                processAndReturn( false );
                return; // EXIT!
            }
            else fellThrough = true;
            
            break;
            
        case 2:     // buy subscription
            if (resultCode == RESULT_OK) {
                Logger.logInfo("SubsMgr", "onActivityResult -- TRC_BUY_SUBSCRIPTION_ACTIVITY -- returned 'RESULT_OK'");
                
                extras = data.getExtras();
                if( extras == null ) {
                    Logger.logInfo("SubsMgr", "onActivityResult -- TRC_BUY_SUBSCRIPTION_ACTIVITY " +
                            "returned without 'extras'... EXITING!");
                    logDebug("Buy Subscription:", "no 'extras' returned!");
                    processAndReturn( false );
                    return; //EXIT!
                }
                
                // Exactly one of bought and owned must be true: bought marks a new store purchase
                // and owned marks a SKU that was already held. Both true or both false throw.
                boolean bought  = extras.getBoolean("com.evledor.tracker.sku.bought", false);
                boolean owned   = extras.getBoolean("com.evledor.tracker.sku.owned", false);
                
                if( owned == bought )
                    throw new BaseRuntimeException("SubcriptionManager.Logic problem; owned and bought are the same");
                
                this.setOwned( owned );
                this.setFreshlyPurchased( bought );
                
                String iapPurchased = null;
                if ( checkSetup() ) { //Reminder: means "FreshlyPurchased"
                    iapPurchased = "Your purchase was successful" + " (newly purchased from Google's PlayStore)";
                } 
                else {
                    iapPurchased = "Your purchase was successful";
                }
                logInfo("Purchase", iapPurchased );
                
                processAndReturn( true );
                return; // EXIT!
            }
            else if (resultCode == RESULT_CANCELED) {
                Logger.logInfo("SubsMgr", "onActivityResult -- TRC_BUY_SUBSCRIPTION_ACTIVITY -- returned 'RESULT_CANCELED'");
                logInfo("Purchase", "The purchase was canceled");
                // Only this branch sets buyCanceled. The flow still finishes through
                // processAndReturn like any other not-received result.
                this.setBuyCanceled( true );
                processAndReturn( false );
                return; // EXIT!
            }
            
            break;
                    
        case 4:     // consume subscription
        case 6:     // forced expiry
            // Requests 4 and 6 share this handling. Request 6 differs only in never going back to
            // checkInit.
            forceExpiry = ( requestCode == 6 );
            if (resultCode == RESULT_OK) {
                Logger.logInfo("SubsMgr", "onActivityResult -- TRC(" + requestCode + ") -- returned 'RESULT_OK'");
                
                extras = data.getExtras();
                if( extras == null ) {
                    Logger.logInfo("SubsMgr", "onActivityResult -- TRC(" + requestCode + ") -- returned without 'extras'... EXITING!");
                    logDebug("Consume/Expire Subscription:", "no 'extras' returned!");
                    processAndReturn( false );
                    return; //EXIT!
                }
                
                String  sku     = extras.getString("com.evledor.tracker.sku.name");
                boolean owned   = extras.getBoolean("com.evledor.tracker.sku.owned", false);
                boolean consumed= extras.getBoolean("com.evledor.tracker.sku.consumed", false);
                // consumed counts only when the SKU is also owned. For example, owned=false with
                // consumed=true becomes consumed=false and is reported as not owned.
                if( owned && consumed ) consumed = true;
                else                    consumed = false;
                
                this.setConsumed( consumed );
                
                if ( ! owned ) {
                    logInfo("Consumption Check", "You didn't own this SKU, so couldn't use it: " + sku);
                } else if( consumed ) {
                    logInfo("Consumption Check", "Your purchase has been used up - SKU: " + sku);
                } else if( owned && ! consumed ) {
                    logInfo("Consumption Check", "Your purchase is still current - SKU: " + sku);
                } else {
                    logInfo("Consumption Check", "There was a problem using this purchase  - SKU: " + sku);
                }
                
                // For request 4, a used-up or unowned SKU sends the flow back to checkInit to act
                // on the stored billing state again. A still-current SKU, or any request 6 result,
                // finishes as received.
                if( ! forceExpiry ) {
                    if( consumed || ! owned ) {
                        Logger.logInfo("SubsMgr", "onActivityResult -- Try to buy another subscription");
                        checkInit();    // this will process and return if necessary
                        return; // EXIT!
                    }
                }
                else {
                    Logger.logVerbose("SubsMgr", "onActivityResult -- Forced Expiry. NOT trying to buy another subscription");
                }
                processAndReturn( true );
                return; // EXIT!
            }
            else if (resultCode == RESULT_CANCELED) {
                Logger.logInfo("SubsMgr", "onActivityResult -- TRC_COMSUME_SUBSCRIPTION_ACTIVITY -- returned 'RESULT_CANCELED'");
                logInfo("Subscription", "The purchase was canceled");
                
                processAndReturn( false );
                return; // EXIT!
            }
            
            // Unexpected result codes for requests 2, 4 and 6 break here and reach the
            // not-received finish at the bottom, as does the default case.
            break;

        default:
            Logger.logWarning("SubsMgr", "onActivityResult -- unknown requestCode value: " + requestCode);
        }
        
        Logger.logWarning("SubsMgr", "WARNING: fell throught to processAndReturn() at bottom of onActivityResult(). Was this situation handled correctly?");
        processAndReturn( false );
    }
    
    
    private boolean checkBillingAvailable() {
        
        // Cleared first so the flag and the return value reflect only this call. Both are true
        // only when the check was actually started as request 5 on the Google store.
        billingCheckPending = false;
        
        if( AppStoreHelper.isAppStoreGoogle() ) {
            
            Intent checkBillingActivity = new Intent(getApplicationContext(), CheckBillingAvailable.class);
            startActivityForResult(checkBillingActivity, 5);
            billingCheckPending = true; 
        }
        else {
            Logger.logWarning("SubsMgr", "WARNING: checkBillingAvailable -- Billing not enabled &/or AppStore is not Google ***");
        }
        return( billingCheckPending );
    }

    
    boolean buyIap(String iapName) {
        
        buyLaunched = false; // on init, then set to true if actually launched anything
       
        if( AppStoreHelper.isAppStoreGoogle() ) {
        
            Intent buyIAPActivity = new Intent(getApplicationContext(), BuySubscription.class);
            
            // A random five-character id goes with each buy request, along with the SKU name when
            // one is given. A null name still launches the buy, just without the SKU extra.
            String unique = StringUtils.randomString( 5 );
            buyIAPActivity.putExtra("com.evledor.tracker.unique_id", unique);
            
            if( iapName != null ) buyIAPActivity.putExtra("com.evledor.tracker.sku.name", iapName);
            else Logger.logWarning("SubsMgr", "IAPManger.buyIAP -- No name given for iap!");
            
            startActivityForResult(buyIAPActivity, 2);
            buyLaunched = true; // we actually launched the activity
        }
        else {
            Logger.logWarning("SubsMgr", "WARNING: buyIAP -- Billing not enabled &/or AppStore is not Google ***");
        }
        return( this.buyLaunched );
    }

    private boolean consumeIap(String iapName) {
        
        consumeLaunched = true;
        
        if( AppStoreHelper.isAppStoreGoogle() ) {
            Intent consumeIAPActivity = new Intent(getApplicationContext(), ExpireSubscription.class);
            
            // The SKU name is the only extra, and the result comes back through onActivityResult
            // as request 4.
            consumeIAPActivity.putExtra("com.evledor.tracker.sku.name", iapName);
            
            startActivityForResult(consumeIAPActivity, 4);
            consumeLaunched = true;
        }
        else {
            Logger.logWarning("SubsMgr", "WARNING: consumeIAP -- Billing not enabled &/or AppStore is not Google ***");
        }
        return( this.consumeLaunched );
    }
    
    private void processAndReturn( boolean receiptReceived ) {
        
        // receiptReceived only goes to the log. The result the caller sees is worked out again by
        // returnToMain from stored settings.
        Logger.logInfo("SubsMgr", "processAndReturn -- success? " + receiptReceived);
        
        Logger.logInfo("SubsMgr", "resetting launch flags");
        // Clearing all three launch flags lets a later pass through checkInit launch its children
        // again.
        this.billingCheckPending = false;
        this.buyLaunched  = false;
        this.consumeLaunched = false;
        this.returnToMain();
    }
    
    private void showAlert(String title, String message, AlertCallback pCallback) {
        
        Logger.logInfo("SubsMgr", "about to put up an alert...");
        Alerter.show(this, title, message, true, pCallback);
        
    }

    @Override
    public void logInfo(String title, String msg) {

        // Nothing is shown to the user. With mockMarket set, only the first message of this
        // activity is logged, and later calls do nothing.
        if( AppConfig.mockMarket && ! debugToastShown) {
            Logger.logWarning("SubsMgr", "*** SHOW_SUBMGR_DEBUG_TOASTS is off, but SHOW_DEBUG_TOASTS = true !!!");
            debugToastShown = true;
            Logger.logInfo("SubsMgr", "dbgToast:- [title]=" + title + " ; [msg]=" + msg);
        }
    }
    
/***
 * 
 *  static Entitlements checkCleanup()
 * 
 * @return the entitlements saved in AppSettings for the current purchase. This is just a
 *          boiled-down version of what is stored there.
 */
    public static Entitlements checkCleanup() {
        
        AppSettings as = AppSettings.getInstance();
        // This object comes back with its initial values unchanged when isReady() returns true, or
        // when the stored SKU is null or maps to no known Product.
        Entitlements e = new Entitlements(false, false, false, false, false,null);
        
        if( as.isReady() ) {
            Logger.logWarning("SubsMgr", "getSkuInfoForCurrentPurchase -- prefs not loaded yet!");
        }
        else {
            // A stored purchase JSON of exactly "{}" means no purchase, and any other string
            // counts as purchased.
            e.purchased = ! "{}".equals( as.getPurchaseJson() );
                    
            ItemState is = as.getBillingState();
            // acknowledged is true only while the stored billing state is PURCHASED.
            e.acknowledged = ( ItemState.PURCHASED == is );
            
            String sku = as.getSkuFromPurchaseJson();
            if( null != sku ) {
                Product p = SubscriptionManager.findIap( sku );
                if( null != p ) {
                    // Consumable products set pending; otherwise promotional ones set
                    // autoRenewing, so at most one of the two is set here. Test-only products also
                    // set trial, and receipt holds the SKU name itself.
                    if( p.isConsumable() ) e.pending = true;
                    else if( p.isPromotional() ) e.autoRenewing = true;
                    
                    if( p.isTestOnly() ) e.trial = true;
                    
                    e.receipt = sku;
                }
            }
        } 

        return e;
    }
    
    
    private static String describeSku(Entitlements e) {
        String detail = "** Unknown **";
        
        // pending is tested after autoRenewing, so it wins if both are set, and trial only appends
        // a suffix. For example, pending with trial gives "Subscription | TEST", and no flags give
        // "** Unknown **".
        if( e.autoRenewing ) {
            detail = "Regular";
        }
        
        if( e.pending ) {   // be careful to check order
            detail = "Subscription";
        }
        
        if( e.trial ) {
            detail += " | TEST";
        }
        
        return detail;
    }

    public static boolean inBillingState( ItemState billingState ) {
        boolean is = false;
        
        AppSettings as = AppSettings.getInstance();
        // Answers false whenever isReady() returns true. Otherwise it compares the stored billing
        // state with the argument using ==.
        if( as.isReady() ) {
            Logger.logWarning("SubsMgr", "inBillingState -- prefs not loaded yet!");
        }
        else {
            if( billingState == as.getBillingState() ) 
                is = true;
            else
                is = false;
            
            Logger.logInfo("SubsMgr", "inBillingState(" + billingState.toString() + ")? -- " + is);
        }
        
        return is;
    }

    public static boolean checkReset() {
        boolean ma = false;
        
        AppSettings as = AppSettings.getInstance();
        // Uses the same isReady() gate as inBillingState: a true isReady() gives false, and
        // otherwise the stored market flag is returned.
        if( as.isReady() ) {
            Logger.logWarning("SubsMgr", "marketAvailable -- prefs not loaded yet!");
        } 
        else {
            ma = as.isMarketAvailable();
            Logger.logVerbose("SubsMgr", "marketAvailable? -- " + ma);
        }
        
        return ma;
    }

    public static boolean hasValidSubscription() {
        boolean isValid = false;        
        boolean isExpired = false;
        
        AppSettings as = AppSettings.getInstance();
        if( as.isReady() ) {
            Logger.logWarning("SubsMgr", "hasValidSubscription -- prefs not loaded yet!");
        } 
        else {
            // Valid only when isActive() holds, pending is set, and the current time in
            // milliseconds is not past the stored expiry. For example, expiry 1000 with now 1500
            // counts as expired, so the answer is false. With pending unset, the expiry is never
            // read and the answer is false.
            Entitlements e = checkCleanup();
            isValid = e.isActive();
            isExpired = e.pending ? 
                    System.currentTimeMillis() > as.getSubscriptionExpiry() : false;
                    
            if( isValid && e.pending && ! isExpired )
                isValid = true;
            else
                isValid = false;
            
            // These lines only log why the answer may be false; they do not change it.
            if( ! e.purchased) Logger.logInfo("SubsMgr", "hasValidSubscription? --> no valid Json!");
            if( ! e.acknowledged) Logger.logInfo("SubsMgr", "hasValidSubscription? --> not in purchased state!");
            
            if( ! e.pending ) {
                Logger.logInfo("SubsMgr", "hasValidSubscription? --> SKU type: " + describeSku(e) );
            }
            
            
            Logger.logVerbose("SubsMgr", "hasValidSubscription? -- " + isValid);
        }
        
        return isValid;
    }

    
    
    public static boolean isTestUser() {
        
        // Always returns false.
        boolean yes = false;
        
        Logger.logInfo("SubsMgr", "isTestUser? -- " + yes);
        
        return yes;
    }

    
    
    /***
     * 
     *  public static Product findIap(String iapName)
     * 
     * @param iapName   A SKU for a desired Product object (subscription, purchase, consume, etc.)
     * @return the Product that matches, or null if there is none
     */
        public static Product findIap(String iapName) {
            // Passing false means an unknown or null SKU gives null rather than the
            // TestPurchasedProduct fallback.
            return resolveIap(iapName, false);  // no default for subs
        }

        
        private static Product makeIapFromName(String iapName) {
            
            Product result = null;    // just use null if not found

            if( iapName != null ) {
                Logger.logInfo("SubsMgr", "makeIAPFromName -- trying to make a: " + iapName );
                
                // Candidates are tried in a fixed order: quarterly, test-purchased, test, then
                // annual. The first whose matchesSku accepts the name wins, and a null name skips
                // them all.
                Product qSub = new QuarterlySubscription();
                if( qSub.matchesSku( iapName ) ) result = qSub;
                else {
                    Product ptSub = new TestPurchasedProduct();
                    if( ptSub.matchesSku( iapName ) ) result = ptSub;
                    else {
                        Product tSub  = new TestSubscription();
                        if( tSub.matchesSku( iapName ) ) result = tSub;
                        else {
                            Product yrSub = new AnnualSubscription();
                            if( yrSub.matchesSku( iapName ) ) result = yrSub;
                        }
                    }
                }
            }
            //NOTE null returned if no match
            
            return result;
            
        }

    public static Product resolveIap(String iapName, boolean useDefault) {

        Product product = makeIapFromName(iapName);

        // With useDefault, any name that matched nothing, null included, becomes a
        // TestPurchasedProduct. Without it, the caller gets null.
        if( product == null ) {
            if( useDefault ) {
                product = new TestPurchasedProduct();
                Logger.logVerbose("SubsMgr", "iapName(NULL) is not a purchasable IAP! -- making an '" + product.getSku() + "' instead...");
            }
            else
                Logger.logDebug("SubsMgr", "iapName(" + iapName + ") is not a purchasable IAP! -- returning null");
        }

        return product;

    }


    // return to main activity, reporting on both states, at this time.
    public void returnToMain() {
        // The Intent only carries extras back to the starting activity through setResult. Both
        // values are recomputed from AppSettings at this moment rather than taken from the fields,
        // and setResult must come before finish() for the caller to receive RESULT_OK.
        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        i.putExtra("com.evledor.tracker.market.available", SubscriptionManager.checkReset());
        i.putExtra("com.evledor.tracker.subscription.valid", SubscriptionManager.hasValidSubscription());
        
        setResult( RESULT_OK, i );
        this.finish();

        Logger.logInfo("SubsMgr", "SubscriptionManager started MainActivity, and finished");
    }

}
