/*
 * Singleton that loads the quiz list from a remote JSON config, keeps it in memory and records
 * subscriptions in the "quiz" SharedPreferences. Getting the instance the first time builds it,
 * and the constructor starts the request through init. onSuccess then rebuilds mQuizzes, and
 * filterData marks the quizzes subscribed today and tells the listener. subscribe adds a calendar
 * event and then appends the quiz's key to the stored list for the current day. A single listener
 * field is kept, so each call to setOnQuizChangeListener replaces the one before.
 */
package com.zenrivo.sayanswer.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrivo.sayanswer.App;
import com.zenrivo.sayanswer.data.Quiz;
import com.zenrivo.sayanswer.util.CalendarUtil;
import com.zenrivo.sayanswer.util.SimpleHttpClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuizHelper implements SimpleHttpClient.HttpCallback {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile QuizHelper instance;

    private SharedPreferences mPreferences;
    private ArrayList<Quiz> mQuizzes;

    private OnQuizChangeListener mChangeListener;

    private QuizHelper() {
        mPreferences = App.instance.getSharedPreferences("quiz", Context.MODE_PRIVATE);
        mQuizzes = new ArrayList<>();
        init();
    }

    public static QuizHelper getInstance() {
        if (instance == null) {
            synchronized (QuizHelper.class) {
                if (instance == null) {
                    instance = new QuizHelper();
                }
            }
        }
        return instance;
    }

    public void setOnQuizChangeListener(OnQuizChangeListener onQuizChangeListener) {
        mChangeListener = onQuizChangeListener;
    }

    public Quiz getItem(int position) {
        // Returns null for a position at or beyond the size; a negative position still throws from
        // ArrayList.
        return position < mQuizzes.size() ? mQuizzes.get(position) : null;
    }

    public int getCount() {
        return mQuizzes.size();
    }

    /**
     * Parses the quiz's "HH:mm" start time on today's date, in the default time zone, to get the
     * event time in epoch milliseconds. For a start time of "20:00" this is today at 20:00.
     */
    public boolean subscribe(Context context, Quiz quiz) {
        if (!quiz.isSubscribe()) {
            // Only the two-digit date is kept; the "day" key lets filterData drop yesterday's
            // subscriptions.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yy-MM-dd");
            String day = simpleDateFormat.format(new Date());
            SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yy-MM-dd HH:mm");
            String startTime = quiz.getStartTime();
            try {
                long ctime = dateTimeFormat.parse(day + " " + startTime).getTime();
                if (!CalendarUtil.addCalendarEvent(context, quiz.getTitle(), quiz.getApp(), ctime)) {
                    return false;
                }
                // The flag is set only after the calendar accepts the event, so on failure the
                // quiz stays unsubscribed and can be tried again.
                quiz.setSubscribe(true);

                // Subscriptions are appended as comma-ended keys to one string, which starts empty
                // again on a new day.
                String content = day.equals(mPreferences.getString("day", "")) ? mPreferences.getString("content", "") : "";
                content += getSubscriptionKey(quiz);
                // The day and the content are written together with apply(), which saves to disk
                // in the background.
                mPreferences.edit().putString("day", day).putString("content", content).apply();
                return true;
            } catch (ParseException e) {
            }
        }
        // Returns false when the quiz is already subscribed, its start time does not parse or the
        // calendar refuses the event.
        return false;
    }

    private void filterData() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yy-MM-dd");
        String day = simpleDateFormat.format(new Date());

        // When no content is stored for today, no quiz is marked, so subscriptions last only for
        // the day they were made.
        String lastDay = mPreferences.getString("day", "");
        if (lastDay.equals(day)) {
            String content = mPreferences.getString("content", "");
            for (Quiz quiz : mQuizzes) {
                // A plain substring test, so the match depends on the key format built by
                // getSubscriptionKey.
                if (content.contains(getSubscriptionKey(quiz))) {
                    quiz.setSubscribe(true);
                }
            }
        }
        // The listener is told whether or not any quiz matched.
        if (mChangeListener != null) {
            mChangeListener.onQuizChanged();
        }
    }

    private String getSubscriptionKey(Quiz quiz) {
        // Example: package "com.a.b", title "Q" and start time "20:00" give "com.a.b-Q-20:00,".
        // The trailing comma ends each entry in the stored string.
        return quiz.getPackageName() + "-" + quiz.getTitle() + "-" + quiz.getStartTime() + ",";
    }

    private void init() {
        // The base URL comes from the system property sayanswer.config.url, or a built-in default,
        // and the app's package name is added to it.
        String url = System.getProperty("sayanswer.config.url", "https://config.example/config/v1.0/android/") + App.instance.getPackageName();
        // Passes this as the callback, so the reply comes back through onSuccess or onFailure.
        SimpleHttpClient.getInstance().request(url, null, this, false);
    }

    @Override
    public void onFailure(String url, String msg) {

    }

    @Override
    public void onSuccess(String url, String result) {
        try {
            // Clearing first makes each response replace the list rather than add to it. The new
            // Quiz objects start unsubscribed, and filterData marks them again from the stored
            // keys.
            mQuizzes.clear();

            JSONObject object = new JSONObject(result);
            JSONArray jsonArray = object.optJSONArray("game_list");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject itemObject = jsonArray.getJSONObject(i);
                    JSONArray itemArray = itemObject.optJSONArray("games");
                    if (itemArray != null) {
                        for (int j = 0; j < itemArray.length(); j++) {
                            JSONObject obj = itemArray.getJSONObject(j);
                            Quiz quiz = new Quiz();
                            // App-level fields come from the outer entry and per-game fields from
                            // the inner one, so each game becomes its own Quiz that carries its
                            // app's details.
                            quiz.setApp(itemObject.optString("app"));
                            quiz.setDownUrl(itemObject.optString("downUrl"));
                            quiz.setInviteCode(itemObject.optString("inviteCode"));
                            quiz.setPackageName(itemObject.optString("packageName"));
                            quiz.setTitle(itemObject.optString("title"));

                            quiz.setBonus(obj.optString("bonus"));
                            String time = obj.optString("startTime");
                            // Keeps the "HH:mm" part that subscribe parses, for example "20:00:00"
                            // becomes "20:00"; shorter values pass through unchanged.
                            if (time != null && time.length() > 5) {
                                time = time.substring(0, 5);
                            }
                            quiz.setStartTime(time);
                            mQuizzes.add(quiz);
                            filterData();
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Quizzes added before a malformed entry stay in the list.
            e.printStackTrace();
        }
    }


    /**
     * Implemented by whoever needs to refresh after filterData has run.
     */
    public interface OnQuizChangeListener {

        void onQuizChanged();

    }
}
