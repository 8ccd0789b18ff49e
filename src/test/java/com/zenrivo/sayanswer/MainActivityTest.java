/*
 * Checks the launcher activity's quiz cards under Robolectric, with ProcessApp as the application.
 * Each test first points the config setting at the local config server, then launches the activity
 * and waits for three cards. The tests read each card's title, description and invite code. They
 * subscribe into a calendar content provider and relaunch in a fresh process, copy an invite code
 * to the clipboard, and open another installed app registered through the package manager shadow.
 */
package com.zenrivo.sayanswer;

import static com.zenrivo.sayanswer.AppRun.card;
import static com.zenrivo.sayanswer.AppRun.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import stubs.provider.CalendarStubProvider;

@RunWith(RobolectricTestRunner.class)
@Config(application = ProcessApp.class)
public class MainActivityTest {

    /**
     * Runs before every test because launch needs the config URL property to reach the server;
     * AppRun reuses a server it has already started.
     */
    @Before
    public void setUp() throws Exception {
        AppRun.startConfigServer();
    }

    /**
     * Reads the text of a child view of a card; the id must belong to a TextView in that card or
     * the cast fails.
     */
    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void showsOneCardPerGame() {
        MainActivity activity = launch(3).get();
        // One row per card in list order: the title, the start time with the bonus, and the invite
        // code. The first two rows share a title and code but differ in time and bonus.
        String[][] expected = {
                {"Quiz Hour Live", "Starts 12:30 | Bonus 100000", "Invite code: QH2048"},
                {"Quiz Hour Live", "Starts 20:00 | Bonus 200000", "Invite code: QH2048"},
                {"Brain Rush Night", "Starts 21:15 | Bonus 50000", "Invite code: BR77"}};
        for (int i = 0; i < expected.length; i++) {
            View card = card(activity, i);
            assertEquals(expected[i][0], text(card, R.id.tv_title));
            assertEquals(expected[i][1], text(card, R.id.tv_desc));
            assertEquals(expected[i][2], text(card, R.id.tv_code));
        }
    }

    @Test
    public void subscribeAddsCalendarEventAndStaysAfterRelaunch() throws Exception {
        // Registers the calendar stub provider under the calendar authority before launch, so the
        // inserts made by the subscribe click and the queries below both reach it.
        Robolectric.setupContentProvider(CalendarStubProvider.class, CalendarContract.AUTHORITY);
        ActivityController<MainActivity> controller = launch(3);
        TextView subscribe = (TextView) card(controller.get(), 0).findViewById(R.id.tv_subscribe);
        assertEquals("Subscribe", subscribe.getText().toString());
        subscribe.performClick();
        assertEquals("Subscribed", subscribe.getText().toString());
        assertTrue(subscribe.isSelected());

        // Builds today at 12:30:00.000 local time, the start shown on card 0, to match the event's
        // DTSTART in milliseconds.
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 12);
        start.set(Calendar.MINUTE, 30);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Cursor events = RuntimeEnvironment.getApplication().getContentResolver().query(
                CalendarContract.Events.CONTENT_URI, new String[]{CalendarContract.Events._ID,
                        CalendarContract.Events.TITLE, CalendarContract.Events.DESCRIPTION,
                        CalendarContract.Events.DTSTART}, null, null, null);
        // One click must write exactly one event, and below exactly one reminder.
        assertEquals(1, events.getCount());
        events.moveToFirst();
        assertEquals("Quiz Hour Live", events.getString(1));
        assertEquals("Quiz Hour", events.getString(2));
        assertEquals(start.getTimeInMillis(), events.getLong(3));
        Cursor reminders = RuntimeEnvironment.getApplication().getContentResolver().query(
                CalendarContract.Reminders.CONTENT_URI,
                new String[]{CalendarContract.Reminders.EVENT_ID}, null, null, null);
        assertEquals(1, reminders.getCount());
        reminders.moveToFirst();
        // The reminder points at the inserted event through its EVENT_ID column.
        assertEquals(events.getLong(0), reminders.getLong(0));

        // Relaunch the same day in a new process: the list is loaded again, the preferences stay.
        controller.pause().stop().destroy();
        // Clears the quiz helper and HTTP client singletons so the next launch loads the list
        // again, while SharedPreferences survive as in a restarted process.
        AppRun.newProcess();
        MainActivity relaunched = launch(3).get();
        assertEquals("Subscribed", text(card(relaunched, 0), R.id.tv_subscribe));
        assertTrue(card(relaunched, 0).findViewById(R.id.tv_subscribe).isSelected());
        // The other game of the same app starts at another time and stays unsubscribed.
        assertEquals("Subscribe", text(card(relaunched, 1), R.id.tv_subscribe));
    }

    @Test
    public void copyPutsInviteCodeOnClipboard() {
        MainActivity activity = launch(3).get();
        // Card 2 is the third game, so its copy button should put BR77 on the clipboard and show a
        // toast.
        card(activity, 2).findViewById(R.id.tv_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("BR77", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Invite code copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openShowsOnlyForInstalledPackageAndLaunchesIt() {
        Application application = RuntimeEnvironment.getApplication();
        // Installs a package with a MAIN/LAUNCHER activity through the package manager shadow
        // before the launch, so the package is already present when the cards are bound.
        ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = "com.example.brainrush";
        packageManager.installPackage(packageInfo);
        ComponentName home = new ComponentName("com.example.brainrush", "com.example.brainrush.Home");
        packageManager.addActivityIfNotPresent(home);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(home, filter);

        MainActivity activity = launch(3).get();
        // Only the card of the installed game shows the Open action; the first two stay GONE.
        assertEquals(View.GONE, card(activity, 0).findViewById(R.id.tv_action).getVisibility());
        assertEquals(View.GONE, card(activity, 1).findViewById(R.id.tv_action).getVisibility());
        View open = card(activity, 2).findViewById(R.id.tv_action);
        assertEquals(View.VISIBLE, open.getVisibility());
        assertEquals("Open", ((TextView) open).getText().toString());
        open.performClick();
        // The click must start that package's launcher activity, which is read back from the
        // application shadow's queue of started activities.
        assertEquals(home, shadowOf(application).getNextStartedActivity().getComponent());
    }
}
