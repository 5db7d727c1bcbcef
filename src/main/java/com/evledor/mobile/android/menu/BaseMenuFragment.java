package com.evledor.mobile.android.menu;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evledor.mobile.android.setn.AppSettings;
import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.mobile.android.setn.SettingsException;
import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.Logger;
import com.evledor.mobile.android.util.NoMessageException;
import com.evledor.tracker.AppConfig;
import com.evledor.tracker.TrackerFragmentActivityBase;

/**
 * Base Menu Fragment.  Configures the action bar and menu for the hosting activity.
 */
public abstract class BaseMenuFragment extends Fragment {
    /** TAG for logger. */
    private static final String TAG = BaseMenuFragment.class.getSimpleName();

    /** unique handler. */
    private Handler handler;

    /** home off by default. */
    private boolean homeEnabled = false;

    /** back disabled by default. */
    private boolean backEnabled = false;

    /** Regular hosting activity. */
    private Object host;

    /** Data hosting activity. */
    private DataChangeListeningActivity dataActivity;

    /** short name for the class. */
    private String className;

    /** Setup is done?. */
    private boolean setupDone = false;

    public BaseMenuFragment() {
        // Computed once here and returned unchanged by getClassName().
        className = Logger.simplifyClassName(getClass().getName());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);


        Logger.logInfo(TAG, getClassName() + " -- in onAttach");

        try {
            this.host = activity;
        } catch (ClassCastException e) {
            throw new IllegalStateException(activity.getClass().getSimpleName() + " does not implement contract interface for " + getClass().getSimpleName(), e);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        Logger.logInfo(TAG, getClassName() + " -- in onDetach");

        // clear host
        this.host = null;
        // Both references are cleared so the fragment keeps no activity after detach.
        this.dataActivity = null;
    }

    /**
     * Get host.
     *
     * @return Raw host object
     */
    public final Object getHostObject() {
        // Null before onAttach and after onDetach.
        return this.host;
    }


    /**
     * Get short (non-package) base name for this class.
     *
     * @return Returns the name for this class
     */
    public String getClassName() {
        return className;
    }

    /**
     * Return creator handler.
     */
    public Handler getHandler() {
        // created lazily on first use
        if (handler == null) {
            // The Handler binds to the Looper of the thread of the first call, which must have one
            // or construction throws.
            handler = new Handler();
        }
        return handler;
    }

    /**
     * Reset settings state and, in test mode, configure the action bar for this fragment.
     */
    public void configureMenuBar() {
        // The settings reset and prefs reload run on every call; only the action bar setup depends
        // on testMode.
        AppSettings.getInstance().resetReady();
        PWSharedSettings.loadPrefs();

        if (AppConfig.testMode) {
            Logger.logInfo(TAG, "onShow -- configuring menu bar for fragment. Back button enabled? " + backEnabled + " ; Home button enabled? " + homeEnabled);
            // Empty title and null summary, so the summary stays hidden unless the layout already
            // has text.
            ActionBarHelper.configureActionBarForFragment(this,
                                                          "",          // title
                                                          null,        // summary
                                                          homeEnabled, // show home
                                                          backEnabled, // can go back
                                                          getClassName() + ".onShow()");
        }

    } // end of onShow

    /**
     * onHidden: do nothing by default.
     */
    public void onHidden() {
    }

    /**
     * Notify the fragment that its 'hidden' visibility state has changed.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.logInfo(TAG, "onHiddenChanged -- hidden? " + hidden);

        // Each unhide runs configureMenuBar again, which resets settings each time.
        if (hidden) {
            onHidden();
        } else {
            configureMenuBar();
        }
    }

    /**
     * Return layout ID.
     */
    protected abstract int getLayoutId();

    /**
     * Tell whether the menu is enabled show by default.
     */
    protected abstract boolean isMenuEnabled();

    /**
     * Fragment Setup Helper.
     */
    protected void setupFragment(View rootView) {
        // Throws SettingsException when settings report ready; otherwise marks setup as done.
        if (AppSettings.getInstance().isReady()) {
            String msg = "ERROR: fragment needs to be contained in an activity that loads settings!";
            Logger.logDebug(TAG, msg);
            throw new SettingsException(msg);
        }

        // configure fragment as 'setup' so that future calls will work
        setupDone = true;
    }

    /**
     * Ensure setup occurred.
     */
    private void checkSetup() throws BaseRuntimeException {
        // An override of setupFragment that skips the super call leaves this false and fails
        // here.
        if (!setupDone) {
            throw new NoMessageException(TAG
                                         + ".setupFragment() ["
                                         + getClassName()
                                         + "] was not called. "
                                         + "Did you forget to call super.setupFragment() ?");
        }
    }

    /**
     * Called when the view is destroyed; does nothing by default.
     */
    protected void releaseViews() {
    }

    private void initView(View v) {
        // Setup must run before the check, which relies on the flag it sets.
        setupFragment(v);

        // ensure setup method was called; prevents erroneous implementations from
        // proceeding!
        checkSetup();
    }

    /**
     * Called when the Fragment view is being created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        // The hosting activity must be a DataChangeListeningActivity, or the cast after initView
        // throws ClassCastException.
        Logger.logVerbose(TAG, getClassName() + ".onCreateView -- starting...");

        View view = inflater.inflate(getLayoutId(), container, false);

        // initialize the view
        initView(view);

        // save reference to the hosting activity
        this.dataActivity = (DataChangeListeningActivity) getActivity();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.logInfo(TAG, getClassName() + ".onActivityCreated...");

        super.onActivityCreated(savedInstanceState);

        // Outside test mode only d(false) runs, and the menu flags stay false.
        if (AppConfig.testMode) {
            applyMenuState(isMenuEnabled());
        } else {
            setHasOptionsMenu(false);
        }
    }


    @Override
    public void onDestroyView() {
        Logger.logInfo(TAG, getClassName() + ".onDestroyView -- starting...");

        // Subclass release runs before super, while the views still exist.
        releaseViews();

        super.onDestroyView();

    }

    private void setMenuFlags(boolean useMenu) {
        // Home and back are always switched together.
        homeEnabled = useMenu;
        backEnabled = useMenu;
    }

    private void enableMenuItems(boolean visible) {
        Logger.logInfo(TAG, "enableFragmentMenuItems? " + visible);
        // The menu refresh runs after d(visible).
        setHasOptionsMenu(visible);

        // actually change them
        refreshMenu();
    }

    /**
     * Ask the hosting activity to refresh its menu.
     */
    private void refreshMenu() {
        try {

            Logger.logInfo(TAG, getClassName() + " -- refreshMenuForFragment: requesting refresh");
            // A null activity throws NullPointerException, which is caught below; an activity of
            // another type throws ClassCastException, which is not caught.
            TrackerFragmentActivityBase activity = (TrackerFragmentActivityBase) getActivity();
            activity.refreshMenuForActivity();
            Logger.logInfo(TAG, " - refresh successful");
        } catch (NullPointerException e) {
            Logger.logWarning(TAG, "refreshMenuForFragment -- getActivity() returned null! Refresh probably failed?");

        }

    }

    private void showMenuAndEnable() {
        // The menu bar is configured before the items are enabled.
        configureMenuBar();
        enableMenuItems(true);
    }

    private void applyMenuState(boolean setting) {
        // The flags must be set first, because configureMenuBar reads them.
        setMenuFlags(setting);
        showMenuAndEnable();
    }
}
