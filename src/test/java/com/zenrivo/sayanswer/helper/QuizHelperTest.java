/*
 * Tests two behaviours behind the quiz list: a subscription saved on another day is not shown as
 * subscribed, and two requests to one URL through the shared HTTP client both get their callback.
 * Both tests run with ProcessApp and the local config server. The second test drives the main
 * looper itself until both callbacks arrive or five seconds pass.
 */
package com.zenrivo.sayanswer.helper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.CalendarContract;
import android.widget.TextView;

import com.zenrivo.sayanswer.App;
import com.zenrivo.sayanswer.AppRun;
import com.zenrivo.sayanswer.MainActivity;
import com.zenrivo.sayanswer.ProcessApp;
import com.zenrivo.sayanswer.R;
import com.zenrivo.sayanswer.util.SimpleHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import stubs.provider.CalendarStubProvider;

@RunWith(RobolectricTestRunner.class)
@Config(application = ProcessApp.class)
public class QuizHelperTest {

    @Test
    public void subscriptionOfAnotherDayIsNotShown() throws Exception {
        AppRun.startConfigServer();
        Robolectric.setupContentProvider(CalendarStubProvider.class, CalendarContract.AUTHORITY);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Before the activity starts, saves a subscription in the "quiz" preferences with
        // yesterday's date in yy-MM-dd form and content naming the 12:30 Quiz Hour Live game.
        // commit writes it synchronously, so the launch sees it.
        RuntimeEnvironment.getApplication().getSharedPreferences("quiz", Context.MODE_PRIVATE).edit()
                .putString("day", new SimpleDateFormat("yy-MM-dd").format(yesterday.getTime()))
                .putString("content", "com.example.quizhour-Quiz Hour Live-12:30,").commit();

        ActivityController<MainActivity> controller = AppRun.launch(3);
        TextView subscribe = (TextView) AppRun.card(controller.get(), 0).findViewById(R.id.tv_subscribe);
        // The first card must still read Subscribe because the saved day is not today.
        assertEquals("Subscribe", subscribe.getText().toString());

        // A subscription today does not bring yesterday's back.
        AppRun.card(controller.get(), 1).findViewById(R.id.tv_subscribe).performClick();
        // After card 1 is subscribed today, a new process reloads everything. Only today's card 1
        // may come back subscribed, not yesterday's card 0.
        controller.pause().stop().destroy();
        AppRun.newProcess();
        MainActivity relaunched = AppRun.launch(3).get();
        assertEquals("Subscribe", ((TextView) AppRun.card(relaunched, 0).findViewById(R.id.tv_subscribe)).getText().toString());
        assertEquals("Subscribed", ((TextView) AppRun.card(relaunched, 1).findViewById(R.id.tv_subscribe)).getText().toString());
    }

    @Test
    public void twoRequestsToOneUrlBothHearBack() throws Exception {
        AppRun.startConfigServer();
        // Appends the app's package name directly to the config base URL, with no separator added.
        String url = System.getProperty("sayanswer.config.url") + App.instance.getPackageName();
        final List<String> heard = new ArrayList<String>();
        // Both requests are issued back to back before the main looper runs, so both callbacks are
        // pending at once.
        for (final String name : new String[]{"first", "second"}) {
            SimpleHttpClient.getInstance().request(url, null, new SimpleHttpClient.HttpCallback() {
                @Override
                public void onFailure(String url, String msg) {
                    heard.add(name + " failed");
                }

                @Override
                public void onSuccess(String url, String result) {
                    heard.add(name);
                }
            }, false);
        }
        // Polls the paused main looper for up to five seconds so callbacks posted to it run; a
        // failure also counts as heard and then shows in the assertion.
        long deadline = System.currentTimeMillis() + 5000;
        while (heard.size() < 2 && System.currentTimeMillis() < deadline) {
            ((ShadowPausedLooper) Shadow.extract(Looper.getMainLooper())).poll(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Sorted because the two callbacks may arrive in either order.
        Collections.sort(heard);
        assertEquals(Arrays.asList("first", "second"), heard);
    }
}
