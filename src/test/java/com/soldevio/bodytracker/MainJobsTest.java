/*
 * Robolectric tests of the app's top-level flows: first run through the intro, the main screen's
 * tutorial, button menu and drawer, the back button sequence, the messages inbox, the report and
 * rate links, and Premium. Screens opened by a tap are checked through the intents they start,
 * read with started, or followed with next when the test goes on inside them. With no
 * subscription, locked categories lead to Premium; TestBilling.subscribe sets up a paid one before
 * a screen starts, and the same taps then open the real screens.
 */
package com.soldevio.bodytracker;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.android.billingclient.api.TestBilling;
import com.google.android.material.tabs.TabLayout;
import com.soldevio.bodytracker.model.TrackerLab;
import com.soldevio.bodytracker.settings.SettingsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainJobsTest extends AppTest {

    /**
     * Each call takes the next queued start from the activity's shadow, so intents are read in the
     * order they were started, and null means nothing more was started.
     */
    private static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstRunShowsTheIntroThenTheMainScreen() {
        IntroActivity intro = startApp();
        ViewPager2 pages = intro.findViewById(R.id.viewPager);
        RadioGroup dots = intro.findViewById(R.id.radio_group);
        // The intro has four pages, and dot ids run one above the page index: page 2 checks dot 3,
        // and checking dot 1 returns to page 0.
        assertEquals(4, pages.getAdapter().getItemCount());
        assertEquals(1, dots.getCheckedRadioButtonId());
        pages.setCurrentItem(2);
        idle();
        assertEquals(3, dots.getCheckedRadioButtonId());
        dots.check(1);
        idle();
        assertEquals(0, pages.getCurrentItem());

        // Start finishes the intro and opens the main screen on the pulse category; a second start
        // of the app then skips the intro.
        click(intro, R.id.btnStart);
        assertTrue(intro.isFinishing());
        MainActivity main = next(intro);
        idle(1000);
        assertEquals(app().getString(R.string.category_pulse), main.toolBarTitle.getText().toString());
        assertTrue(startApp() instanceof MainActivity);
    }

    @Test
    public void mainScreenWaitsForBillingThenShowsThePulseCategory() {
        prefs().setFirstRun(false);
        MainActivity main = startApp();
        idle(1000);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(androidx.core.view.GravityCompat.START));
        assertEquals(3, ((TabLayout) main.findViewById(R.id.tabLayout)).getTabCount());

        // the tutorial: six steps, each dismissed by a touch; the first marks the first tab, the second circles the button
        for (int step = 0; step < 6; step++) {
            // The tutorial overlay is the last child added to the decor view; drawing it onto a
            // shadowed canvas records its shapes for comparison with the highlighted view's window
            // rectangle.
            ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
            View overlay = decor.getChildAt(decor.getChildCount() - 1);
            assertTrue(overlay instanceof MaterialShowcaseView);
            Canvas canvas = new Canvas();
            overlay.draw(canvas);
            if (step == 0) {
                View tab = ((ViewGroup) ((ViewGroup) main.findViewById(R.id.tabLayout)).getChildAt(0)).getChildAt(0);
                assertEquals(place(tab), shadowOf(canvas).getLastDrawnRect().rect);
            } else if (step == 1) {
                View fab = main.findViewById(R.id.fab_menu);
                ShadowCanvas.CirclePaintHistoryEvent circle = shadowOf(canvas).getDrawnCircle(0);
                assertEquals(place(fab).centerX(), circle.centerX, 0.5f);
                assertEquals(place(fab).centerY(), circle.centerY, 0.5f);
                // The circle sits on the button's centre within half a pixel, with a radius of
                // half its larger side plus 48; a 56 by 56 button gives 28 + 48 = 76.
                assertEquals(Math.max(fab.getWidth(), fab.getHeight()) / 2f + 48, circle.radius, 0.5f);
            }
            // Each click dismisses the current step, and idle(1000) lets the next overlay appear
            // before the loop looks again.
            overlay.performClick();
            idle(1000);
        }
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        assertFalse(decor.getChildAt(decor.getChildCount() - 1) instanceof MaterialShowcaseView);

        // the button menu: pulse opens today's entry screen, a locked category opens Premium
        click(main, R.id.fab_menu);
        // After fab_menu opens, the pulse button starts the entry screen with category 2 and
        // today's date in the stored format, while weight, locked without a subscription, starts
        // Premium.
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab_pulse).getVisibility());
        click(main, R.id.fab_pulse);
        Intent entry = started(main);
        assertEquals(UpdateActivity.class.getName(), entry.getComponent().getClassName());
        assertEquals(2, entry.getIntExtra("category", -1));
        assertEquals(TrackerLab.todayDateToStore(), entry.getStringExtra("date"));
        click(main, R.id.fab_menu);
        click(main, R.id.fab_weight);
        assertEquals(PremiumActivity.class.getName(), started(main).getComponent().getClassName());

        // the drawer
        drawer.openDrawer(androidx.core.view.GravityCompat.START);
        idle(1000);
        click(main, R.id.drawer_item_settings);
        assertEquals(SettingsActivity.class.getName(), started(main).getComponent().getClassName());
        click(main, R.id.drawer_item_water);
        assertEquals(PremiumActivity.class.getName(), started(main).getComponent().getClassName());
        click(main, R.id.drawer_item_noads);
        assertEquals(PremiumActivity.class.getName(), started(main).getComponent().getClassName());
        click(main, R.id.drawer_item_share);
        Intent chooser = started(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("com.soldevio.bodytracker.pulse"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_item_noads).getVisibility());
    }

    @Test
    public void aLockedCategoryLeftOpenReopensAsThePulseCategoryWithItsTutorial() {
        prefs().setFirstRun(false);
        // Category 0 is locked without a subscription, so the started main screen finishes and a
        // new one opens on pulse with the tutorial overlay on top.
        prefs().setLastOpenCategory(0);
        MainActivity closing = startApp();
        idle(1000);
        assertTrue(closing.isFinishing());
        // the closing screen builds no tabs and leaves the tutorial to the new one
        assertEquals(View.VISIBLE, closing.findViewById(R.id.waitContainer).getVisibility());
        MainActivity main = next(closing);
        idle(1000);
        assertEquals(app().getString(R.string.category_pulse), main.toolBarTitle.getText().toString());
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        assertTrue(decor.getChildAt(decor.getChildCount() - 1) instanceof MaterialShowcaseView);
    }

    /** The view's rectangle in its window. */
    private static RectF place(View view) {
        // getLocationInWindow fills the top-left corner; adding width and height gives the
        // opposite corner, in the window coordinates the overlay draws in.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new RectF(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    @Test
    public void backEndsTheTutorialThenOffersRatingThenAsksForASecondPress() {
        prefs().setFirstRun(false);
        MainActivity main = startApp();
        idle(1000);
        // The first back press ends the tutorial, the second shows a dialog, the third, after it
        // is dismissed, asks for another press by toast, and the fourth starts the home screen.
        main.onBackPressed();
        idle(1000);
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        assertFalse(decor.getChildAt(decor.getChildCount() - 1) instanceof MaterialShowcaseView);

        main.onBackPressed();
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        ShadowAlertDialog.getLatestDialog().dismiss();
        main.onBackPressed();
        assertEquals(app().getString(R.string.str_press_back), ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        assertTrue(started(main).hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void messagesAppearAfterTheInstallDaysAndOpenTheirActions() {
        // Starting through the intro makes a fresh install with an empty inbox; the back press
        // first ends the tutorial.
        IntroActivity intro = startApp();
        click(intro, R.id.btnStart);
        MainActivity main = next(intro);
        idle(1000);
        main.onBackPressed();
        click(main, R.id.drawer_item_email);
        MessagesActivity inbox = next(main);
        assertEquals(View.VISIBLE, inbox.findViewById(R.id.noneContainer).getVisibility());
        assertEquals(app().getString(R.string.no_email), text(inbox, R.id.text_view_error));

        // three days after the install: the premium and the rate messages
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putLong("PREF_INSTALL_DATE", System.currentTimeMillis() - 3 * 24 * 3600 * 1000L).commit();
        click(main, R.id.drawer_item_email);
        inbox = next(main);
        RecyclerView list = inbox.findViewById(R.id.recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        list.getChildAt(1).performClick();
        MessageActivity rate = next(inbox);
        assertEquals(app().getString(R.string.rate_dialog_title), text(rate, R.id.textTitle));
        // Opening the rate message leaves the rate dialog flag unset; its first button opens the
        // market link for the package, its second the report screen.
        assertFalse(prefs().isRateDialog());
        click(rate, R.id.btnFirst);
        assertEquals(Uri.parse(app().getString(R.string.link_market, "com.soldevio.bodytracker.pulse")), started(rate).getData());
        click(rate, R.id.btnSecond);
        assertEquals(SendActivity.class.getName(), started(rate).getComponent().getClassName());

        list.getChildAt(0).performClick();
        MessageActivity premium = next(inbox);
        click(premium, R.id.btnFirst);
        assertEquals(PremiumActivity.class.getName(), started(premium).getComponent().getClassName());

        // Message id 4 is launched directly; its first button asks to ignore battery optimizations
        // for the app's package.
        MessageActivity battery = launch(new Intent(app(), MessageActivity.class).putExtra("id", 4));
        click(battery, R.id.btnFirst);
        Intent settings = started(battery);
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, settings.getAction());
        assertEquals("package:com.soldevio.bodytracker.pulse", settings.getDataString());
    }

    @Test
    public void reportGoesOutByMailAndRatingFallsBackToTheWebLink() {
        MainActivity main = mainScreen();
        click(main, R.id.drawer_item_report);
        SendActivity send = next(main);
        // A mail activity that handles mailto SENDTO is registered so send has a target; the
        // mail's text starts with the typed message and a blank line, then carries the package and
        // version details.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(new ComponentName("mail", "mail.Compose"));
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(new ComponentName("mail", "mail.Compose"),
                new IntentFilter(Intent.ACTION_SENDTO) {{ addDataScheme("mailto"); addCategory(Intent.CATEGORY_DEFAULT); }});
        ((TextView) send.findViewById(R.id.edit_message)).setText("The chart is empty");
        click(send, R.id.btn_send);
        Intent mail = started(send);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(app().getString(R.string.report_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("The chart is empty\n\n"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("com.soldevio.bodytracker.pulse.base 87 (4.0.7)"));

        // with no market app the rate row opens the web page
        shadowOf(app()).checkActivities(true);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(new ComponentName("web", "web.Browser"));
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(new ComponentName("web", "web.Browser"),
                new IntentFilter(Intent.ACTION_VIEW) {{ addDataScheme("https"); addCategory(Intent.CATEGORY_DEFAULT); }});
        click(main, R.id.drawer_item_rate);
        assertEquals(Uri.parse(app().getString(R.string.link_http, "com.soldevio.bodytracker.pulse")), started(main).getData());

        // With no active network, send shows the no-connection toast and starts nothing.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(send, R.id.btn_send);
        assertEquals(app().getString(R.string.str_no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertNull(started(send));
    }

    @Test
    public void premiumOffersNoPurchaseUnpaidAndAPaidSubscriptionUnlocksEverything() {
        MainActivity main = mainScreen();
        click(main, R.id.drawer_item_pro);
        PremiumActivity premium = next(main);
        idle(1000);
        // Unpaid, Premium shows the error panel; try again shows the wait panel, then the error
        // again, and nothing is started.
        assertEquals(View.VISIBLE, premium.findViewById(R.id.noneContainer).getVisibility());
        assertEquals(app().getString(R.string.wrong_error), text(premium, R.id.text_view_error));
        premium.findViewById(R.id.btn_try_again).performClick();
        assertEquals(View.VISIBLE, premium.findViewById(R.id.waitContainer).getVisibility());
        idle(1000);
        assertEquals(View.VISIBLE, premium.findViewById(R.id.noneContainer).getVisibility());
        assertNull(started(premium));

        // After a yearly subscription, a new main screen marks the user unlimited, hides the
        // no-ads row and opens weight's entry screen, while water finishes this screen after
        // storing 3 as the last open category.
        TestBilling.subscribe("com.soldevio.bodytracker.pulse." + app().getString(R.string.subscription_yearly));
        main = mainScreen();
        assertTrue(prefs().getIsUnlimited());
        assertEquals(View.GONE, main.findViewById(R.id.layout_item_noads).getVisibility());
        click(main, R.id.fab_menu);
        click(main, R.id.fab_weight);
        assertEquals(UpdateActivity.class.getName(), started(main).getComponent().getClassName());
        click(main, R.id.drawer_item_water);
        assertTrue(main.isFinishing());
        assertEquals(3, prefs().getLastOpenCategory());
    }
}
