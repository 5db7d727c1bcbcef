/*
 * Launches the app so it can be looked at by hand; it checks nothing. It starts the server, builds
 * the activity named by the activity system property, and draws its window into a bitmap saved as
 * target/screen.png. It then prints every shown text view. Native graphics mode and the fixed
 * screen qualifiers give the drawing real pixels at a set size.
 */
package com.evledor.tracker;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the host does: the server stand-in, then TrackerApp and a launcher activity
 * (MainCycleActivity, or the one named by -Dactivity=WebActivity|MapActivity), lets the first run
 * finish, writes target/screen.png and prints the screen's texts. Not a *Test class:
 * run with mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "MainCycleActivity");
        Activity activity;
        if ("MainCycleActivity".equals(name)) {
            // MainCycleActivity goes through firstRun, which also starts the server and waits for
            // registration and the club list.
            activity = TestSupport.firstRun();
        } else {
            TestSupport.server();
            // Any other name is taken as a class in this package. Class.forName throws if no such
            // class exists, and asSubclass throws ClassCastException if it is not an Activity.
            activity = Robolectric.buildActivity(Class.forName("com.evledor.tracker." + name).asSubclass(Activity.class)).setup().get();
        }
        TestSupport.settle();
        View root = activity.getWindow().getDecorView();
        // A zero width or height here makes createBitmap throw IllegalArgumentException.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // Quality 100 has no effect for PNG, which is lossless.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(name + " started; screenshot " + root.getWidth() + "x" + root.getHeight() + " -> target/screen.png");
        print(root);
    }

    /**
     * Walks the view tree depth-first. A TextView's text is printed only when it and all its
     * ancestors are visible. Subclasses such as Button and EditText count as TextViews.
     */
    private static void print(View v) {
        if (v instanceof TextView && v.isShown()) {
            System.out.println("text: " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i));
            }
        }
    }
}
