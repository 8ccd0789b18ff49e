/*
 * Started service that draws a floating microphone button over other apps. A tap toggles speech
 * recognition through SpeechClient, and a drag moves the button. Every SpeechClient call uses the
 * same client name, taken from Build.MODEL. Results and errors arrive as listener callbacks and
 * are posted to the main thread through AsynchronousHandler into run. run resets the button and
 * shows the answer in a second overlay at the bottom of the screen. mIsRecording and mIsShowAnswer
 * track what is active, so that onDestroy stops recognition and removes exactly the windows that
 * are attached.
 */
package com.zenrivo.sayanswer.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivo.sayanswer.App;
import com.zenrivo.sayanswer.R;
import com.zenrivo.sayanswer.util.AsynchronousHandler;
import com.torsazo.speech.SpeechClient;
import com.torsazo.speech.SpeechClientListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FloatService extends Service implements SpeechClientListener, AsynchronousHandler.AsynchroCallback {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand can be called again for each start; init adds the button only once.
        init();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Ends a running recognition, so no answer window comes after destroy, unregisters this
        // service and takes its overlays away.
        if (mActionView != null) {
            if (mIsRecording) {
                SpeechClient.getInstance().cancelReconizer(clientName);
            }
            SpeechClient.getInstance().setClientListener(clientName, null);
            // WindowManager throws when asked to remove a view that is not attached, so the answer
            // view is removed only when mIsShowAnswer says it is on screen.
            mWindowManager.removeView(mActionView);
            if (mIsShowAnswer) {
                mWindowManager.removeView(mAnswerView);
            }
        }
        super.onDestroy();
    }

    private String TAG = "FloatService";
    /**
     * Key under which this service registers its listener and drives recognition; every
     * SpeechClient call here passes it.
     */
    private String clientName = Build.MODEL;

    private ImageView mActionView;

    private WindowManager.LayoutParams mButtonLayoutParams;

    private WindowManager.LayoutParams mAnswerLayoutParams;
    private View mAnswerView;
    private TextView mAnswerTextView;

    private WindowManager mWindowManager;

    /**
     * Raw touch position and button position captured on ACTION_DOWN; a drag places the button at
     * these positions plus the finger's offset.
     */
    private float mDownX, mDownY;
    private int mTouchSlop, mDownParamX, mDownParamY;
    /**
     * mIsRecording follows the button icon; mIsShowAnswer is true while the answer view is
     * attached to the window manager.
     */
    private boolean mIsRecording, mIsShowAnswer;

    private void init() {
        // mActionView doubles as the "already set up" flag, so a repeated start command adds no
        // second button or listener.
        if (mActionView == null) {
            mTouchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
            mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

            mButtonLayoutParams = getDefaultLayoutParams();
            // FLAG_LAYOUT_NO_LIMITS lets the button be dragged partly past the screen edges.
            mButtonLayoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            mButtonLayoutParams.x = 0;
            // Starts at the left edge, one third of the way down App.instance.height.
            mButtonLayoutParams.y = (App.instance.height / 3);

            initActionView();
            mWindowManager.addView(mActionView, mButtonLayoutParams);

            // Registered only after the button is on screen, so callbacks never come in before the
            // view exists.
            SpeechClient.getInstance().setClientListener(clientName, this);
        }
    }

    private void initActionView() {
        mActionView = new ImageView(this);
        mActionView.setImageResource(R.mipmap.ic_start_recoder);
        mActionView.setOnTouchListener(new View.OnTouchListener() {

            private boolean isClicked;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw coordinates are relative to the screen, so they stay steady while
                        // the window moves; coordinates relative to the view would shift under the
                        // finger.
                        mDownX = event.getRawX();
                        mDownY = event.getRawY();
                        mDownParamX = mButtonLayoutParams.x;
                        mDownParamY = mButtonLayoutParams.y;
                        isClicked = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float moveX = event.getRawX();
                        float moveY = event.getRawY();

                        float dx = moveX - mDownX;
                        float dy = moveY - mDownY;
                        // The offset is measured from the down point, not from the last move, so
                        // no error builds up. Example: with a slop of 8, a move of dx 5 and dy 3
                        // is still a tap, while a move of dx 20 places the button at mDownParamX +
                        // 20 and cancels the tap until the next ACTION_DOWN.
                        if ((Math.abs(dx) > mTouchSlop) || (Math.abs(dy) > mTouchSlop)) {
                            isClicked = false;
                            mButtonLayoutParams.x = mDownParamX + (int) dx;
                            mButtonLayoutParams.y = mDownParamY + (int) dy;
                            mWindowManager.updateViewLayout(mActionView, mButtonLayoutParams);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // A gesture the system cancels is no tap.
                        if (isClicked && event.getAction() == MotionEvent.ACTION_UP) {
                            toggleRecordingState();
                        }
                        break;
                }
                // Consuming every event keeps the DOWN, MOVE and UP events of one gesture coming
                // to this listener.
                return true;
            }
        });
    }

    /**
     * Flips the flag, the icon and the recognizer together, so all three stay in step.
     */
    private void toggleRecordingState() {
        if (mIsRecording) {
            mIsRecording = false;
            mActionView.setImageResource(R.mipmap.ic_start_recoder);
            SpeechClient.getInstance().stopRecognizer(clientName);
        } else {
            mIsRecording = true;
            mActionView.setImageResource(R.mipmap.ic_stop_recoder);
            SpeechClient.getInstance().startOneboxRecognizer(clientName);
        }
    }

    private int getOverlayLayoutParamsType() {
        int type;
        // TYPE_APPLICATION_OVERLAY is used from Android O onward; older versions get
        // TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        } else {
            type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        return type;
    }

    private WindowManager.LayoutParams getDefaultLayoutParams() {
        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath, and FLAG_NOT_TOUCH_MODAL
        // passes touches outside the overlay through to it.
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                getOverlayLayoutParamsType(), flags, PixelFormat.RGBA_8888);
        layoutParams.dimAmount = 0.4f;
        // With LEFT | TOP gravity, x and y are offsets from the top-left corner, which the drag
        // math relies on.
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        return layoutParams;
    }

    /**
     * Prefers clientData.data.params: its "information" text, or else one "key:value" line per
     * name-card entry, for example [{key:"Name",value:"X"}] gives "Name:X\n". Only when params is
     * absent does it fall back to languageOutput.displayText, and otherwise it returns "". When
     * params is present but holds neither field, the result is "", and languageOutput is not
     * tried.
     */
    private String getShowText(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            JSONObject dataGroupObject = jsonObject.optJSONObject("clientData");
            if (dataGroupObject != null) {
                JSONObject dataObject = dataGroupObject.optJSONObject("data");
                JSONObject paramsObject = null;
                if (dataObject != null) {
                    paramsObject = dataObject.optJSONObject("params");
                }
                if (paramsObject != null) {
                    StringBuilder stringBuilder = new StringBuilder();
                    String information = paramsObject.optString("information");
                    // optString returns "" for a missing key, so fall back to the name card then
                    if (information == null || information.isEmpty()) {
                        JSONArray namecardArray = paramsObject.optJSONArray("namecard");
                        if (namecardArray != null && namecardArray.length() > 0) {
                            for (int i = 0; i < namecardArray.length(); i++) {
                                // getJSONObject throws for an element that is not an object; the
                                // catch below then makes the result "".
                                JSONObject itemObject = namecardArray.getJSONObject(i);
                                String key = itemObject.optString("key");
                                String value = itemObject.optString("value");
                                stringBuilder.append(key).append(":").append(value).append("\n");
                            }
                        }
                    } else {
                        stringBuilder.append(information).append("\n");
                    }
                    return stringBuilder.toString();
                }
            }

            JSONObject languageObject = jsonObject.optJSONObject("languageOutput");
            if (languageObject != null) {
                return languageObject.optString("displayText");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }


    @Override
    public void onStartRecord() {
        Log.e(TAG, "onStartRecord");
    }

    @Override
    public void onSpeechDetected() {

    }

    @Override
    public void onNoSpeechDetected() {

    }

    @Override
    public void onRemoteSilenceDetected() {

    }

    @Override
    public void onLocalSilenceDetected() {

    }

    @Override
    public void onVolume(double v) {

    }

    @Override
    public void onPartialTranscription(String s) {

    }

    @Override
    public void onFinalTranscription(String s) {

    }

    @Override
    public void onResult(String s) {
        Log.e(TAG, "onResult:" + s);
        // what 0 marks a result and carries the text as obj; run handles it on the main thread,
        // where the overlay views must be touched.
        AsynchronousHandler.doMainThreadAsynchronousJob(this, 0, s);
    }

    @Override
    public void onError(int i) {
        Log.e(TAG, "onError:" + i);
        // what 1 marks an error and carries no payload.
        AsynchronousHandler.doMainThreadAsynchronousJob(this, 1);
    }

    @Override
    public void run(int what, int arg1, int arg2, Object obj) {
        // A result or an error ends the recording, so the button is flipped back first, unless a
        // tap has already stopped it.
        if (mIsRecording) {
            toggleRecordingState();
        }
        // Any value other than 1 is treated as a result.
        if (what != 1) {
            String result = (String) obj;
            // The answer view is inflated once and reused. Its close button detaches the view and
            // clears mIsShowAnswer, so the next result attaches it again.
            if (mAnswerView == null) {
                // Inflated with no parent, so the size and position come from mAnswerLayoutParams,
                // not from the layout's root attributes.
                mAnswerView = LayoutInflater.from(this).inflate(R.layout.layout_answer_float, null, false);
                mAnswerLayoutParams = getDefaultLayoutParams();
                mAnswerLayoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                mAnswerLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

                mAnswerTextView = (TextView) mAnswerView.findViewById(R.id.tv_desc);
                mAnswerView.findViewById(R.id.ic_close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mWindowManager.removeView(mAnswerView);
                        mIsShowAnswer = false;
                    }
                });
            }
            mAnswerTextView.setText(getShowText(result));
            // Adding a view that is already attached throws, so the view is only added when it is
            // not showing; otherwise just its text is updated.
            if (!mIsShowAnswer) {
                mWindowManager.addView(mAnswerView, mAnswerLayoutParams);
                mIsShowAnswer = true;
            }
        }
    }
}
