package com.zenrivo.sayanswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zenrivo.sayanswer.helper.QuizHelper;
import com.zenrivo.sayanswer.service.FloatService;
import com.zenrivo.sayanswer.util.SimpleHttpClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.IOException;

import stubs.server.QuizConfigServer;

/**
 * Runs the app under Robolectric as a phone would (the application is ProcessApp): the stand-in
 * config server behind {@code sayanswer.config.url}, the launcher activity, FloatService.
 */
public final class AppRun {

    public static final File GAMES = new File("stubs/data/games.json");
    private static QuizConfigServer configServer;

    private AppRun() {
    }

    /** Starts the stand-in config server once and points the setting at it. */
    public static synchronized void startConfigServer() throws IOException {
        // The server is created only once; the property is set on every call, so each caller
        // leaves with it pointing at this server.
        if (configServer == null) {
            configServer = new QuizConfigServer(GAMES);
        }
        System.setProperty("sayanswer.config.url", configServer.getBaseUrl());
    }

    /**
     * The quiz list of a new process (see ProcessApp): its singletons start empty, while the
     * application's preferences stay.
     */
    public static void newProcess() throws Exception {
        // Only these singletons are cleared; SharedPreferences are left alone, so subscriptions
        // saved before survive the relaunch.
        ProcessApp.clear(QuizHelper.class, "instance", null);
        ProcessApp.clear(SimpleHttpClient.class, "instance", null);
    }

    /**
     * Launches the launcher activity with overlays allowed and waits until its list shows the
     * given number of cards.
     */
    public static ActivityController<MainActivity> launch(int cards) {
        // Set before setup, so the activity already sees overlays allowed when it is created.
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView recyclerView = (RecyclerView) controller.get().findViewById(R.id.recycler_view);
        long deadline = System.currentTimeMillis() + 10000;
        // poll waits up to 50 ms for work posted from other threads, and idle then runs what is
        // due. After 10 s the loop gives up and the assertion below reports the count.
        while (recyclerView.getChildCount() < cards && System.currentTimeMillis() < deadline) {
            ((ShadowPausedLooper) Shadow.extract(Looper.getMainLooper())).poll(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(cards, recyclerView.getChildCount());
        return controller;
    }

    /** Runs the FloatService that the activity started: the host only records the intent. */
    public static FloatService startFloatService() {
        Intent intent;
        // Started services are taken in order, and others may come first. A null means
        // FloatService was never started.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull("FloatService was not started", intent);
        } while (!FloatService.class.getName().equals(intent.getComponent().getClassName()));
        // Flags 0 and start id 1 for the single start of this service.
        return Robolectric.buildService(FloatService.class, intent).create().startCommand(0, 1).get();
    }

    public static View card(MainActivity activity, int position) {
        RecyclerView recyclerView = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // The holder is null for a position that is not laid out, so this only works for visible
        // cards.
        return recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }
}
