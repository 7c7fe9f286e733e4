/*
 * Helpers shared by the reading-screen tests: they reset the ads' static state, open a book as a
 * user would, poll the main looper until a condition holds, and reach the app's preferences file.
 * openBook builds MainActivity and clicks the button labelled with the title. It then starts
 * StudyActivity from the intent that click produced. settle and findAll let tests wait for, and
 * then find, views the app adds later.
 */
package com.melvotia.Iraqclass6pdf;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared steps of the tests: waiting for the app's worker threads, and the app's saved state. */
final class TestSupport {
    private TestSupport() {}

    /**
     * Each test is a new start of the app, but Robolectric keeps the app's static fields from test
     * to test, and a test may end before the ads' initialisation has posted its completion. The
     * ads' once-per-process state is cleared so that every test initialises them anew.
     */
    static void freshProcess() throws ReflectiveOperationException {
        // Reflection is needed because these are private static fields; setting both to false
        // makes the next AdsManager begin initialisation again.
        for (String name : new String[]{"sdkInitStarted", "sdkReady"}) {
            Field field = AdsManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setBoolean(null, false);
        }
        // The list is cleared in place, so the object the app holds stays the same but carries
        // nothing left from the previous test.
        Field pending = AdsManager.class.getDeclaredField("pendingManagers");
        pending.setAccessible(true);
        ((List<?>) pending.get(null)).clear();
    }

    /** Runs the main looper until the condition holds, giving the worker threads time. */
    static void settle(BooleanSupplier condition) {
        // Makes up to 400 tries with a 10 ms sleep between them, about four seconds of real time
        // plus the looper work, before failing.
        for (int i = 0; i < 400; i++) {
            // idle runs only the tasks already due on the paused main looper. Posts from worker
            // threads arrive during the sleeps and run on the next try.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test rather than being swallowed.
                throw new AssertionError(e);
            }
        }
        // A last check after the loop lets a condition met during the final sleep still pass.
        assertTrue("the app did not reach the awaited state", condition.getAsBoolean());
    }

    /** Saves the state of an app whose first-use grace is over, so ads show. */
    static void pastGrace() {
        // An endTime of 0 is the earliest possible end, so any current time lies past it, and
        // timerSet records that the timer was already started.
        prefs().edit().putBoolean("timerSet", true).putLong("endTime", 0L).apply();
    }

    /**
     * The app's preferences file, which tests read and write directly, for example the time an
     * interstitial was last shown.
     */
    static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }

    /** Starts the main screen, taps the book's button and starts the screen it asks for. */
    static ActivityController<StudyActivity> openBook(String title) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup books = main.findViewById(R.id.buttonContainer);
        // Every button whose text equals the title is clicked. If none matches, nothing is started
        // and getNextStartedActivity returns null.
        for (View view : children(books)) {
            if (view instanceof android.widget.Button
                    && ((android.widget.Button) view).getText().toString().equals(title)) {
                view.performClick();
            }
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        // setup runs create, start, post-create, resume and visible, so the returned screen is
        // already showing.
        return Robolectric.buildActivity(StudyActivity.class, intent).setup();
    }

    static List<View> children(ViewGroup group) {
        List<View> views = new ArrayList<>();
        // Lists only the direct children, in index order.
        for (int i = 0; i < group.getChildCount(); i++) views.add(group.getChildAt(i));
        return views;
    }

    @SuppressWarnings("unchecked")
    static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The root itself is included, and the search goes depth first, so matches come in
        // pre-order.
        if (type.isInstance(root)) found.add((T) root);
        if (root instanceof ViewGroup) {
            for (View child : children((ViewGroup) root)) found.addAll(findAll(child, type));
        }
        return found;
    }
}
