/*
 * Fills an AppCompat action bar with a custom title view that shows a title and an optional
 * summary line. Callers enter through the fragment method, which finds the hosting activity, or
 * through the activity method, which fetches a layout inflater and the support action bar. Both
 * lead to one private routine that sets the home and up flags and builds the view. A missing
 * activity or a missing action bar is logged, and the call then does nothing. Each call inflates
 * and installs a new custom view, which replaces the previous one.
 */
package com.evledor.mobile.android.menu;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evledor.cycletracker.R;
import com.evledor.mobile.android.util.Logger;

/**
 * Helper class to configure the action bar with a custom title view.
 */
public class ActionBarHelper {


    /**
     * The cast assumes the host is an AppCompatActivity; a detached fragment gives null here,
     * which is logged and skipped rather than passed on.
     */
    public static void configureActionBarForFragment(Fragment fragment, String title, String summary, boolean canGoHome, boolean canGoBack, String caller) {
        Logger.logInfo("ActionBarHelper", "configureActionBarForFragment -- title=" + title + " ; summary=" + summary + " ; back=" + canGoBack + " ; from=" + caller);

        AppCompatActivity activity = (AppCompatActivity) fragment.getActivity();

        if (activity == null) {
            Logger.logWarning("ActionBarHelper", "*** Activity is null! Exiting without doing anything! ***");
        } else {
            configureActionBar(activity, title, summary, canGoHome, canGoBack, caller);
        }
    }

    public static void configureActionBar(AppCompatActivity activity, String title, String summary, boolean canGoHome, boolean canGoBack, String caller) {
        Logger.logInfo("ActionBarHelper",
                           "configureActionBar -- title=" + title + " ; summary=" + summary +  " ; home=" + canGoHome + " ; back=" + canGoBack + " ; from=" + caller);
        LayoutInflater inflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // getSupportActionBar() is null when the activity's theme provides no action bar;
        // setupActionBar checks for that before touching it.
        setupActionBar(activity.getSupportActionBar(), title, summary, canGoHome, canGoBack, inflator);
    }

    private static void setupActionBar(ActionBar actionBar, String title, String summary, boolean canGoHome, boolean canGoBack, LayoutInflater inflator) {
        if (actionBar == null) {
            Logger.logWarning("ActionBarHelper", "setupActionBar -- actionBar is null! Is the correct theme set?");
        } else {
            // handle support for Home and Up feature
            if (canGoHome) {
                Logger.logVerbose("ActionBarHelper", "Home icon on");
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
                // The up arrow depends on canGoBack only inside this branch; when canGoHome is
                // false it is forced off whatever canGoBack says.
                actionBar.setDisplayHomeAsUpEnabled(canGoBack); // adds the back arrow
                actionBar.setHomeAsUpIndicator(R.drawable.ic_ab_back_holo_light); // use our own back icon
            } // home
            else {
                Logger.logVerbose("ActionBarHelper", "Home icon off");
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setHomeButtonEnabled(false);
            }

            // allow title to be displayed
            actionBar.setDisplayShowTitleEnabled(true);

            // adjust string parameters to default to something non-null...
            if (title == null) title = "";
            // A null title or summary becomes the empty string, so setText and the length test
            // below never see null.
            if (summary == null) summary = "";

            // use custom view
            actionBar.setDisplayShowCustomEnabled(true);

            // inflate main custom view
            View customView = inflator.inflate(R.layout.actionbar_titleview, null);

            // set title info
            TextView titleView = (TextView) customView.findViewById(R.id.abs__action_bar_title);
            titleView.setText(title);

            // set summary info
            TextView summaryView = (TextView) customView.findViewById(R.id.abs__action_bar_subtitle);

            // The view was just inflated, so this is the layout's default visibility; comparing
            // against it avoids redundant visibility changes and log lines.
            int summaryViewVisibility = summaryView.getVisibility();

            // show the summary when there is something to show, otherwise hide it
            if ((summaryView.getText().length() > 0) || (summary.length() > 0)) {
                // change visibility of summary
                if (summaryViewVisibility != View.VISIBLE) {
                    Logger.logInfo("ActionBarHelper", "showing summary");
                    summaryView.setVisibility(View.VISIBLE);
                }
                summaryView.setText(summary);
            } else {
                // Reached only when the inflated text and the summary are both empty; GONE also
                // frees the row's space, unlike INVISIBLE.
                if (View.GONE != summaryViewVisibility) {
                    Logger.logInfo("ActionBarHelper", "hiding summary");
                    summaryView.setVisibility(View.GONE);
                }
            }

            // set custom view
            actionBar.setCustomView(customView);
        }
    }

}
