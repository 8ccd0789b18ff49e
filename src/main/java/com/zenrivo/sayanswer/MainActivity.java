/*
 * Builds a card list backed by CardAdapter and registers itself with the QuizHelper singleton, so
 * any quiz change redraws the list. On Android 6 and later it asks for microphone and calendar
 * permissions, and it opens the overlay settings screen when drawing over other apps is not yet
 * allowed. The floating service is started from onResume rather than onCreate, so it starts only
 * once the overlay permission is held.
 */
package com.zenrivo.sayanswer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.zenrivo.sayanswer.adapter.CardAdapter;
import com.zenrivo.sayanswer.helper.QuizHelper;
import com.zenrivo.sayanswer.service.FloatService;

/**
 * Shows today's quiz cards and starts the floating answer button once overlays are allowed.
 */
public class MainActivity extends Activity implements QuizHelper.OnQuizChangeListener {

    private CardAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new CardAdapter(this);
        recyclerView.setAdapter(mAdapter);
        // mAdapter is assigned above before this registration, because onQuizChanged uses it as
        // soon as the helper calls back.
        QuizHelper.getInstance().setOnQuizChangeListener(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Runtime permissions exist only from Android 6, which is why this whole block is
            // behind the version check; request code 0 is not read anywhere in this class.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, 0);
            if (!Settings.canDrawOverlays(this)) {
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on return from the overlay settings screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) {
            // Below Android 6 the overlay permission comes with installation, so the service
            // starts at once; calling startService on a running service delivers another start
            // rather than creating a second instance.
            startService(new Intent(this, FloatService.class));
        }
    }

    @Override
    public void onQuizChanged() {
        // Redraws every card, since the listener gives no hint of which quiz changed.
        mAdapter.notifyDataSetChanged();
    }
}
