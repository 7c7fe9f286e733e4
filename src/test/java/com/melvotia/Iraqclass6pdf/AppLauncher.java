/*
 * Creates MainActivity through its full lifecycle and pumps the main looper for about half a
 * second of real time. It then lays the decor view out at 1080 x 1920 px, draws it into a bitmap
 * saved as PNG and prints every non-empty text in the view tree. Native graphics mode is what
 * makes draw produce real pixels.
 */
package com.melvotia.Iraqclass6pdf;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android does, in Robolectric (the app's host here), writes the main screen to
 * target/screen.png and prints the texts of its views, those of the hidden tabs too. Not a test: run it with the README's start
 * command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Let the ads initialise and the first loads answer.
        for (int i = 0; i < 20; i++) {
            // Sleeping lets work on other threads post its results, and idle then runs them on the
            // main thread, twenty times over.
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        // No real window sizes the views, so measure and layout are called by hand with exact
        // specs before drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder is missing.
        File out = new File("target/screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen written to " + out.getAbsolutePath());
        printTexts(root, "");
    }

    private static void printTexts(View view, String indent) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        // Tab labels are read from the TabLayout's tab list, and the early return means its child
        // views are not walked.
        if (view instanceof com.google.android.material.tabs.TabLayout) {
            com.google.android.material.tabs.TabLayout tabs = (com.google.android.material.tabs.TabLayout) view;
            for (int i = 0; i < tabs.getTabCount(); i++) System.out.println(indent + "[tab] " + tabs.getTabAt(i).getText());
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Visibility is never checked, so texts in gone views such as the hidden tabs' lists
            // print too.
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i), indent);
        }
    }
}
