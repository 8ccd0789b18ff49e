package com.zenrivo.sayanswer.helper;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import com.zenrivo.sayanswer.AppRun;
import com.zenrivo.sayanswer.MainActivity;
import com.zenrivo.sayanswer.ProcessApp;
import com.zenrivo.sayanswer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(application = ProcessApp.class)
public class QuizHelperTest {

    @Test
    public void subscriptionOfAnotherDayIsNotShown() throws Exception {
        AppRun.startConfigServer();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        RuntimeEnvironment.getApplication().getSharedPreferences("quiz", Context.MODE_PRIVATE).edit()
                .putString("day", new SimpleDateFormat("yy-MM-dd").format(yesterday.getTime()))
                .putString("content", "com.example.quizhour-Quiz Hour Live-12:30,").commit();

        MainActivity activity = AppRun.launch(3).get();
        TextView subscribe = (TextView) AppRun.card(activity, 0).findViewById(R.id.tv_subscribe);
        assertEquals("Subscribe", subscribe.getText().toString());
    }
}
