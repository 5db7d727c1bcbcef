/*
 * Static helpers that read device and build facts, show toasts, pick the VM type, get the web user
 * agent and lock the screen orientation. Build properties come straight from android.os.Build.
 * Version name and code are read through the package manager of TrackerApp's application context,
 * and each falls back to "0" on failure. sanitizeVersionName builds on getVersionName, and
 * getVmType relies on stripSecondaryDots to turn the VM version into a decimal. Of the four public
 * toast methods, three pick a ToastType and go through makeToast, which applies the AppConfig
 * checks; showBetterToast calls BetterToast directly.
 */
package com.evledor.mobile.android.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.evledor.helper.AppStoreHelper;
import com.evledor.tracker.AppConfig;
import com.evledor.tracker.TrackerApp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Random;

public final class DeviceUtils {
   private final static String TAG = "Utils";

   private static Random random = new Random();

   public static String getOsVersion() {
      return android.os.Build.VERSION.RELEASE;
   }

   public static String getModel() {
      return android.os.Build.MODEL;
   }

   public static String getProduct(){
      return android.os.Build.PRODUCT;
   }

   public static String getManufacturer(){
      return android.os.Build.MANUFACTURER;
   }

   public static String getDisplay(){
      return android.os.Build.DISPLAY;
   }

   /**
    * Always true, so isNotSupported always returns false.
    */
   public static boolean isSupported() {
      return true;
   }

   public static boolean isNotSupported() {
      return !isSupported();
   }

   /**
    * Makes a toast string (message) and displays it
    *
    * @param type - TOAST_ERROR and TOAST_DEBUG are only shown if enabled in AppConfig
    * @param msg  - if null or empty, the toast will NOT be displayed
    */
   private static void makeToast(Context appContext, String msg, ToastType type) {
      // The context check comes first, so a null context is logged with the message and nothing is
      // shown, even if the message is also null.
      if (null == appContext) {
         Logger.logWarning(TAG, "makeToast -- context was null! Unable to display toast message: " + msg);
      } else if (null != msg && 0 != msg.length()) {
         // The spaces are added before the DBG prefix, so every toast shown through this method
         // ends with three no-break spaces.
         msg += "\u00a0\u00a0\u00a0"; // appending a &nbsp; to avoid having icon be so close to text
         switch (type) {
            case TOAST_DEBUG:
               msg = "DBG: " + msg;
               // Debug toasts depend on AppConfig.mockMarket, not logEnabled; for example "x" is
               // shown as "DBG: x" plus the spaces, and only when mockMarket is true.
               if (AppConfig.mockMarket) {
                  Toast.makeText(appContext, msg, Toast.LENGTH_LONG).show();
               }
               break;
            case TOAST_ERROR:
               // Error toasts show only when AppConfig.logEnabled is true; otherwise nothing is
               // shown or logged.
               if (AppConfig.logEnabled) {
                  Toast.makeText(appContext, msg, Toast.LENGTH_LONG).show();
               }
               break;
            case TOAST_MESSAGE:
               Toast.makeText(appContext, msg, Toast.LENGTH_LONG).show();
               break;
            case BETTERTOAST_MESSAGE:
               BetterToast.makeBetterText(appContext, msg, Toast.LENGTH_LONG).show();
               break;
            // TOAST_UNKNOWN ends up here, so it is only logged.
            default:
               Logger.logDebug(TAG, "makeToast -- unknown ToastType! Message was: " + msg);
               break;
         }
      } else {
         Logger.logWarning(TAG, "makeToast -- message was null or empty");
      }
   }

   public static void showToast(Context appContext, String msg) {
      makeToast(appContext, msg, ToastType.TOAST_MESSAGE);
   }

   public static void showErrorToast(Context appContext, String msg) {
      makeToast(appContext, msg, ToastType.TOAST_ERROR);
   }

   public static void showDebugToast(Context appContext, String msg) {
      makeToast(appContext, msg, ToastType.TOAST_DEBUG);
   }

   /**
    * This does not use makeToast, so there is no null-context or empty-message check, no appended
    * spaces and no AppConfig condition; how long the toast stays is left to BetterToast.showFor
    * with AppConfig.delayMillis.
    */
   public static void showBetterToast(Context appContext, String msg) {
      BetterToast betterToast;
      betterToast = BetterToast.makeBetterText(appContext, msg, Toast.LENGTH_SHORT);
      BetterToast.showFor(betterToast, AppConfig.delayMillis);
   }

   public static String getVersionName() {
      // This value is returned unchanged when the package lookup throws; the finally block logs
      // whatever value results.
      String versionName = "0";

      try {
         final Context ctx = TrackerApp.getAppContext();
         final String pkgName = ctx.getPackageName();

         versionName = ctx.getPackageManager().getPackageInfo(pkgName, 0).versionName;
      } catch (Exception ex) {
         Logger.logInfo(TAG, "Problem getting version name", ex);
      } finally {
         Logger.logInfo(TAG, "getVersionNameFromManifest -- versionName = " + versionName);
      }

      return versionName;
   }

   public static String getVersionCode() {
      // On failure this stays 0 and is returned as the string "0".
      int versionCode = 0;

      try {
         final Context ctx = TrackerApp.getAppContext();
         final String pkgName = ctx.getPackageName();

         versionCode = ctx.getPackageManager().getPackageInfo(pkgName, 0).versionCode;
      } catch (Exception ex) {
         Logger.logInfo(TAG, "Problem getting version code", ex);
      } finally {
         Logger.logInfo(TAG, "getVersionCodeFromManifest -- versionCode = " + versionCode);
      }

      return String.valueOf(versionCode);
   }

   /*
   Requires proper format of versionName in Manifest in order to work.
   */
   public static String sanitizeVersionName() {
      // This default is returned when an exception other than the validation failure occurs before
      // versionName is reassigned.
      final String digitsAndPeriods = "0.0";
      String versionName = digitsAndPeriods;

      try {
         final int maxNumPartsGoogle = 3;
         final int maxNumPartsOther =4; // example: 1.2.3.4
         // The first part has no leading zero and each later part is exactly one digit, so "1.2.3"
         // passes but "1.10" fails; Google allows 2 to 4 parts in total, other stores 2 to 5.
         final String regexGoogle = "^[1-9]([0-9])*(\\.[0-9]{1}){1," + maxNumPartsGoogle + "}$"; // format v.x.y.z
         final String regexOther = "^[1-9]([0-9])*(\\.[0-9]{1}){1," + maxNumPartsOther + "}$"; // format v.x.y.z.w

         DeviceUtils.getVersionCode();
         final String manifestVersionName = DeviceUtils.getVersionName();

         // AppStoreHelper decides the pattern, so the same name can pass for one store and fail
         // for another, for example "1.2.3.4.5".
         String regex = (AppStoreHelper.isAppStoreGoogle() ? regexGoogle : regexOther);
         // A mismatch throws BaseRuntimeException, which the first catch logs and rethrows to the
         // caller instead of returning the default.
         if (!manifestVersionName.matches(regex)) {
            final String errMsg = "sanitizeVersionName -- versionName (in Manifest) is invalid. Only digits and periods allowed; in pattern V.X.Y.Z";
            Logger.logDebug(TAG, errMsg);
            throw new BaseRuntimeException(errMsg);
         }

         // Clip any build suffix; such as 1.0.0+2104: must be only 1.0.0
         String clipped = manifestVersionName.split("[+]")[0];
         versionName = clipped.substring(0, Math.min(7, clipped.length()));

         // REMOVE Z if it is a zero
         final String r = String.valueOf(0);
         int len = versionName.length();
         boolean done = false;
         // Each pass drops a trailing ".0" while more than one dot remains, so at least "X.Y" is
         // kept: "1.2.0" becomes "1.2", "1.0.0" becomes "1.0", and "1.0.2" stays unchanged.
         while (!done) {
            String last = versionName.substring(len - 1, len);
            boolean isLastAZero = (r.equals(last));

            if (isLastAZero && versionName.indexOf(".") != versionName.lastIndexOf(".")) {
               // chop the trailing ".0"
               versionName = versionName.substring(0, len - 2);
               len -= 2;
            } else {
               done = true;
            }
         }
      } catch (BaseRuntimeException bx) {
         Logger.logDebug(TAG, "problem in sanitizeVersionName()", bx);
         throw bx;
      } catch (Exception ex) {
         // Other exceptions are logged and swallowed, and the last value assigned to versionName
         // is returned.
         Logger.logDebug(TAG, "problem in sanitizeVersionName()", ex);
      }

      Logger.logInfo(TAG, "sanitizeVersionName -- returning: " + versionName);
      return versionName;
   }

   /**
    * Strip dots after the first dot
    */
   public static String stripSecondaryDots(String s) {
      // With no dot the string is returned unchanged; otherwise the first dot is kept and later
      // dots are removed, so "2.1.0" becomes "2.10".
      int fdot = s.indexOf(".");
      if (-1 < fdot) {
         s = s.substring(0, fdot + 1) + s.substring(fdot+1).replaceAll("\\.","");
      }
      return s;
   }

   /**
    * Returns the type of Virtual Machine we are using when running.
    */
   public static VmType getVmType() {
      VmType vmType = VmType.DALVIK;
      String vmVersion = System.getProperty("java.vm.version");
      vmVersion = DeviceUtils.stripSecondaryDots(vmVersion);

      // The stripped string must parse as a decimal; otherwise BigDecimal throws
      // NumberFormatException, which is not caught here.
      BigDecimal bdVersion = new BigDecimal(vmVersion);

      // Versions below 2.0 count as Dalvik: "1.6.0" becomes 1.60, which is lower, while "2.1.0"
      // becomes 2.10 and counts as ART.
      if (-1 == bdVersion.compareTo(new BigDecimal("2.0"))) {
         Logger.logVerbose(TAG, "Using DALVIK; vmVersion: " + vmVersion);
      } else {
         Logger.logVerbose(TAG, "Using ART; vmVersion: " + vmVersion);
         vmType = VmType.ART;
      }
      return vmType;
   }

   /**
    * Return the user agent for the current OS being used.
    */
   @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
   public static String getUserAgent(Context context) {
      String userAgent = null;
      // API 17 and later use the static default user agent, which needs no WebView.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
         userAgent = WebSettings.getDefaultUserAgent(context);
      } else {
         try {
            Constructor<?> constructor = null;
            Class<?> webSettingsClassicClass = Class.forName("android.webkit.WebSettingsClassic");
            // Below API 17 the hidden WebSettingsClassic class is built through its declared
            // (Context, WebViewClassic) constructor, made accessible, with a null WebViewClassic,
            // only so its user agent string can be read.
            constructor = webSettingsClassicClass.getDeclaredConstructor(new Class<?>[]{Context.class, Class.forName("android.webkit.WebViewClassic")});
            constructor.setAccessible(true);
            Method getUserAgent = webSettingsClassicClass.getMethod("getUserAgentString");
            userAgent = (String) getUserAgent.invoke(constructor.newInstance(context, null));
         } catch (Exception e) {
            // Any reflection failure, such as the class being absent, falls back to building a
            // WebView and reading its settings.
            userAgent = new WebView(context).getSettings().getUserAgentString();
         }
      }
      return userAgent;
   }


   /**
    * Lock the screen to whatever its current orientation is.
    *
    * @param aActivity Current activity
    */
   public static void lockScreenOrientation(Activity aActivity) {
      WindowManager windowManager = (WindowManager) aActivity.getSystemService(Context.WINDOW_SERVICE);
      Display display = windowManager.getDefaultDisplay();
      Configuration configuration = aActivity.getResources().getConfiguration();
      // Rotation is measured from the display's natural orientation, while
      // configuration.orientation is the current one; a landscape configuration at 0 or 180
      // degrees, or portrait at 90 or 270, means the device is naturally landscape.
      int rotation = display.getRotation();
      int orientation = configuration.orientation;

      // Search for the natural position of the device
      if ((orientation == Configuration.ORIENTATION_LANDSCAPE && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) ||
              (orientation == Configuration.ORIENTATION_PORTRAIT && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)))) {
         // natural position is 'Landscape'
         Logger.logInfo(TAG, "lockScreenOrientation - natural position is 'Landscape'");

         // For a naturally landscape device, rotation 270 locks PORTRAIT and 90 locks
         // REVERSE_PORTRAIT; a value outside the four constants requests nothing.
         switch (rotation) {
            case Surface.ROTATION_0:
               aActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
               break;
            case Surface.ROTATION_90:
               aActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
               break;
            case Surface.ROTATION_180:
               aActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
               break;
            case Surface.ROTATION_270:
               aActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
               break;
         }
      } else {
         // natural position is 'Portrait'
         Logger.logInfo(TAG, "lockScreenOrientation - natural position is 'Portrait'");

         // For a naturally portrait device each rotation maps directly, for example 90 locks
         // LANDSCAPE and 180 locks REVERSE_PORTRAIT.
         switch (rotation) {
            case Surface.ROTATION_0:
               aActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
               break;
            case Surface.ROTATION_90:
               aActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
               break;
            case Surface.ROTATION_180:
               aActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
               break;
            case Surface.ROTATION_270:
               aActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
               break;
         }
      }
   }
}
