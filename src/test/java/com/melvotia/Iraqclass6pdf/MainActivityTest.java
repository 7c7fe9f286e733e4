/*
 * Runs MainActivity and AboutActivity in Robolectric and checks the main screen's tabs and lists,
 * where native ads and the banner appear, and the first-use grace with no ads. It also covers
 * notes favourites, tab switching, the disclaimer banner, sister-app links, the about screen's
 * intents and the rewarded-ad offer. Every test starts from TestSupport.freshProcess, and
 * pastGrace is called before start wherever ads must load. Started intents are read back one at a
 * time with getNextStartedActivity, and the main looper is advanced by hand to run delayed work.
 */
package com.melvotia.Iraqclass6pdf;

import static com.melvotia.Iraqclass6pdf.TestSupport.children;
import static com.melvotia.Iraqclass6pdf.TestSupport.findAll;
import static com.melvotia.Iraqclass6pdf.TestSupport.pastGrace;
import static com.melvotia.Iraqclass6pdf.TestSupport.prefs;
import static com.melvotia.Iraqclass6pdf.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.libraries.ads.mobile.sdk.banner.AdView;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void freshProcess() throws ReflectiveOperationException {
        TestSupport.freshProcess();
    }

    /**
     * setup runs the activity through create, start and resume and makes it visible, so its views
     * exist and its listeners are set.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Rows are either Buttons or LinearLayouts whose first child is the Button; any other view,
     * such as a native ad, adds no name.
     */
    private static List<String> texts(List<View> views) {
        List<String> names = new ArrayList<>();
        for (View view : views) {
            View button = view instanceof LinearLayout ? ((LinearLayout) view).getChildAt(0) : view;
            if (button instanceof Button) names.add(((Button) button).getText().toString());
        }
        return names;
    }

    @Test
    public void mainScreenShowsTabsAndFilledLists() {
        MainActivity activity = start();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("الكتب", tabs.getTabAt(0).getText());
        assertEquals("الملازم", tabs.getTabAt(1).getText());
        assertEquals("التطبيقات", tabs.getTabAt(2).getText());
        assertTrue(((ViewGroup) activity.findViewById(R.id.buttonContainer)).getChildCount() > 0);
        assertTrue(((ViewGroup) activity.findViewById(R.id.mlazemButtonContainer)).getChildCount() > 0);
        // The apps list must have exactly eleven rows, while the other two lists are only checked
        // to be non-empty.
        assertEquals(11, ((ViewGroup) activity.findViewById(R.id.appsButtonContainer)).getChildCount());
    }

    @Test
    public void bookListHasAButtonPerPdfWithAdSlotsAndOpensTheBook() {
        pastGrace();
        MainActivity activity = start();
        ViewGroup books = activity.findViewById(R.id.buttonContainer);
        // Four books plus two native ads make six rows, with the ads at indices 3 and 5. The names
        // are compared as a set, so their order is not checked.
        settle(() -> findAll(books, NativeAdView.class).size() == 2);

        List<View> rows = children(books);
        assertEquals(6, rows.size());
        assertEquals(new HashSet<>(Arrays.asList("الرياضيات", "العلوم", "القراءة", "تالف")),
                new HashSet<>(texts(rows)));
        assertTrue(rows.get(3) instanceof NativeAdView);
        assertTrue(rows.get(5) instanceof NativeAdView);

        // The banner lands in the ad container.
        AdView banner = findAll(activity.findViewById(R.id.AdContainer), AdView.class).get(0);
        settle(() -> banner.getChildCount() > 0);

        Button first = (Button) rows.get(0);
        first.performClick();
        // The click starts StudyActivity with an assetFileName extra made of files/, the button
        // text and .pdf.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(StudyActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("files/" + first.getText() + ".pdf", intent.getStringExtra("assetFileName"));
    }

    @Test
    public void noAdIsRequestedDuringTheFirstUseGrace() {
        MainActivity activity = start();
        settle(() -> !findAll(activity.findViewById(R.id.AdContainer), AdView.class).isEmpty());
        // Without pastGrace the grace period is in force. The banner view is added, but after five
        // seconds of looper time it still has no ad child, the book list holds only its four
        // buttons and the offer stays hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AdView banner = findAll(activity.findViewById(R.id.AdContainer), AdView.class).get(0);
        assertEquals(0, banner.getChildCount());
        assertEquals(4, ((ViewGroup) activity.findViewById(R.id.buttonContainer)).getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.noADcontainer).getVisibility());
        // The grace end time must lie more than seven minutes ahead, leaving slack under the eight
        // minutes for the time the test itself took.
        assertTrue(prefs().getLong("endTime", 0) > System.currentTimeMillis() + 7 * 60_000);

        // Once the eight minutes are over, the next screen loads ads.
        prefs().edit().putLong("endTime", System.currentTimeMillis() - 1).apply();
        MainActivity later = start();
        ViewGroup books = later.findViewById(R.id.buttonContainer);
        settle(() -> findAll(books, NativeAdView.class).size() == 2);
    }

    @Test
    public void notesStarSavesAFavouriteThatFloatsToTheTop() {
        MainActivity activity = start();
        ViewGroup notes = activity.findViewById(R.id.mlazemButtonContainer);
        List<String> before = texts(children(notes));
        assertEquals(3, before.size());
        String last = before.get(2);

        ((LinearLayout) notes.getChildAt(2)).getChildAt(1).performClick();
        // Child 1 of a notes row is its star, and tapping the third row's star makes that note the
        // first row.
        assertEquals(last, texts(children(notes)).get(0));
        // Favourites are stored in the mlazem_favorites set as file names, the label plus .pdf.
        // Each star's drawable is filled or outline according to membership.
        assertTrue(prefs().getStringSet("mlazem_favorites", new HashSet<>()).contains(last + ".pdf"));
        ImageButton star = (ImageButton) ((LinearLayout) notes.getChildAt(0)).getChildAt(1);
        assertEquals(R.drawable.ic_star_filled, shadowOf(star.getDrawable()).getCreatedFromResId());
        ImageButton other = (ImageButton) ((LinearLayout) notes.getChildAt(1)).getChildAt(1);
        assertEquals(R.drawable.ic_star_outline, shadowOf(other.getDrawable()).getCreatedFromResId());

        // The favourite stays on top after a restart, and a second tap removes it.
        MainActivity again = start();
        ViewGroup notesAgain = again.findViewById(R.id.mlazemButtonContainer);
        assertEquals(last, texts(children(notesAgain)).get(0));
        ((LinearLayout) notesAgain.getChildAt(0)).getChildAt(1).performClick();
        // The second tap removes the name, leaving the set empty.
        assertTrue(prefs().getStringSet("mlazem_favorites", new HashSet<>()).isEmpty());
    }

    @Test
    public void tappingATabShowsOnlyItsList() {
        MainActivity activity = start();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        View files = activity.findViewById(R.id.filesScrollView);
        View notes = activity.findViewById(R.id.mlazemScrollView);
        View apps = activity.findViewById(R.id.appsScrollView);

        // Each tab selection must leave exactly one of the three scroll views visible and set the
        // other two to GONE.
        tabs.getTabAt(2).select();
        assertEquals(Arrays.asList(View.GONE, View.GONE, View.VISIBLE),
                Arrays.asList(files.getVisibility(), notes.getVisibility(), apps.getVisibility()));
        tabs.getTabAt(1).select();
        assertEquals(Arrays.asList(View.GONE, View.VISIBLE, View.GONE),
                Arrays.asList(files.getVisibility(), notes.getVisibility(), apps.getVisibility()));
        tabs.getTabAt(0).select();
        assertEquals(Arrays.asList(View.VISIBLE, View.GONE, View.GONE),
                Arrays.asList(files.getVisibility(), notes.getVisibility(), apps.getVisibility()));
    }

    @Test
    public void disclaimerOpensTheMinistrySiteAndHidesForGoodAfterTenMinutes() {
        Intent site = new Intent(Intent.ACTION_VIEW, Uri.parse("https://mohesr.gov.iq/"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Registering a handler for the site's ACTION_VIEW intent gives the package manager an app
        // that resolves it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(site, browser);

        MainActivity activity = start();
        View banner = activity.findViewById(R.id.disclaimerBanner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        assertEquals(site.getData(), shadowOf(activity).getNextStartedActivity().getData());

        // Ten minutes of looper time hides the banner. A newly started activity keeps it hidden,
        // so the state outlives the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(View.GONE, start().findViewById(R.id.disclaimerBanner).getVisibility());
    }

    @Test
    public void sisterAppsOpenTheStoreAndShareWithAnAnalyticsEvent() {
        MainActivity activity = start();
        LinearLayout row = (LinearLayout) ((ViewGroup) activity.findViewById(R.id.appsButtonContainer)).getChildAt(0);
        // Child 0 of an app row opens that app's store page. Child 1 shares through a chooser
        // whose wrapped intent's text ends with the same address.
        row.getChildAt(0).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.melvotia.Iraqclass2pdf",
                shadowOf(activity).getNextStartedActivity().getDataString());

        row.getChildAt(1).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("https://play.google.com/store/apps/details?id=com.melvotia.Iraqclass2pdf"));
        // The share also logs a Firebase Analytics share event naming the app and its package,
        // which is read here from the log tag.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.equals(
                "share {content_type=other_app_share, item_name=ثاني ابتدائي, package_name=com.melvotia.Iraqclass2pdf}")));

        // With no app to open the store, a toast says so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // After checkActivities(true), startActivity throws ActivityNotFoundException for intents
        // no app resolves, and the app turns that into a toast.
        row.getChildAt(0).performClick();
        assertEquals("تعذر فتح المتجر", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutButtonAndTextOpenTheAboutScreen() {
        MainActivity activity = start();
        activity.findViewById(R.id.aboutButton).performClick();
        assertEquals(AboutActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.aboutText).performClick();
        assertEquals(AboutActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutScreenLinksAndBack() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.privacyPolicyButton).performClick();
        // Each about link starts its intent. The privacy button opens the policyLink string, the
        // source link opens the same site the disclaimer opens, and the address sends a SENDTO
        // intent to mailto plus the developer_email string.
        assertEquals(about.getString(R.string.policyLink), shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.sourceLink).performClick();
        assertEquals("https://mohesr.gov.iq/", shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.developerEmail).performClick();
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + about.getString(R.string.developer_email), mail.getDataString());

        // Once unresolved intents throw, the privacy button must still end in a toast rather than
        // a crash.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        about.findViewById(R.id.privacyPolicyButton).performClick();
        assertNotNull(ShadowToast.getTextOfLatestToast());

        about.findViewById(R.id.backButton).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void watchingTheRewardedAdBuysSixAdFreeHours() {
        pastGrace();
        MainActivity activity = start();
        View offer = activity.findViewById(R.id.noADcontainer);
        // The offer shows on the one-second tick after the rewarded ad is ready.
        settle(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return offer.getVisibility() == View.VISIBLE;
        });

        // Declining leaves the offer and the ads as they were.
        activity.findViewById(R.id.noADtext).performClick();
        // The offer's text opens the same dialog as the container, and the negative button only
        // dismisses it.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, offer.getVisibility());
        assertFalse(RewardManager.hasActiveRewardedTime(activity));

        offer.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the positive button and one idle the reward is granted, so the offer hides and the
        // countdown shows.
        shadowOf(Looper.getMainLooper()).idle();
        TextView countdown = activity.findViewById(R.id.countdownText);
        assertEquals(View.GONE, offer.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.countdownContainer).getVisibility());
        // Six hours less the moments already passed, shown in whole hours and minutes, reads 5h
        // 59m.
        assertEquals("⏱ 5h 59m", countdown.getText().toString());
        // The app reads the wall clock; moving the saved end time stands for three hours passing.
        prefs().edit().putLong("endTime", System.currentTimeMillis() + Duration.ofMinutes(150).toMillis()).apply();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // 150 minutes less the one-second tick is just under 2h 30m, which truncates to 2h 29m.
        assertEquals("⏱ 2h 29m", countdown.getText().toString());

        // While the ad-free time runs, a new screen requests no ads.
        MainActivity later = start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // A screen started while ad-free time runs adds no native ads to the book list, and every
        // banner stays empty after five seconds.
        assertTrue(findAll(later.findViewById(R.id.buttonContainer), NativeAdView.class).isEmpty());
        for (AdView banner : findAll(later.findViewById(R.id.AdContainer), AdView.class)) {
            assertEquals(0, banner.getChildCount());
        }
    }
}
