/*
 * A process-wide singleton facade that binds to SpeechService and forwards TTS, recognition and
 * silence-control calls to it. Each call that needs the service goes through runWhenReady. At
 * state 3 it runs at once, at -1 it throws, and otherwise it is queued and replayed in order after
 * onServiceConnected has pushed the stored Bundle, hotword control and pending keyword maps into
 * the service. Each recognition starter copies the shared recognizerParams template, sets the
 * input type, checks for a listener, and leaves recognizer type and task type to the queued task.
 * Every state change is sent as a broadcast intent. Text search uses a new SearchClient per call
 * and does not need the service.
 */
package com.torsazo.speech;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.torsazo.speech.annotation.BasicApi;
import com.torsazo.speech.annotation.OfflineRecognizerApi;
import com.torsazo.speech.annotation.OnlineRecognizerApi;
import com.torsazo.speech.annotation.OnlineSemanticApi;
import com.torsazo.speech.location.SpeechLocation;
import com.torsazo.speech.offline.contact.ContactBean;
import com.torsazo.speech.onebox.QueryParam;
import com.torsazo.speech.online.recognizer.OnlineRecognizerFactory;
import com.torsazo.speech.tts.TTSRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

import speech.ContactManager;
import speech.HotwordControl;
import speech.Logger;
import speech.QueueInputStream;
import speech.SearchClient;
import speech.SpeechConfig;
import speech.VoiceSessionLogger;

@BasicApi
public class SpeechClient {

    private static final String LOG_TAG = "[SpeechSDK]" + SpeechClient.class.getSimpleName();

    /**
     * Init settings and, while no service is bound, the contact list; it is guarded by its own
     * monitor and handed to service.initialize on every connection.
     */
    private final Bundle params;

    /**
     * The shared template that setters change; each start copies it, so a change affects only
     * starts made after it.
     */
    private final RecognizerParams recognizerParams = new RecognizerParams();

    /**
     * Drained into the service and cleared on each connection, under the map's own lock.
     */
    private final Map<String, String[]> pendingKeywords;

    private final Map<String, String[]> pendingPageSpecific;

    /**
     * FIFO queue of calls made before the service was ready; onServiceConnected runs and removes
     * them in order.
     */
    private final Queue<Runnable> pendingTasks;

    /**
     * When non-null, submitted to the service on each connection.
     */
    private volatile HotwordControl hotwordControl = null;

    // 0 idle, 1 binding, 2 connected, 3 ready, -1 failed
    private volatile int state = 0;

    private static SpeechClient instance;

    private SpeechService service;

    private Context context;

    /**
     * Tells onServiceDisconnected whether the unbind was deliberate; set true by unInit and reset
     * to false by each bind.
     */
    private boolean stopped = false;

    @BasicApi
    public static synchronized SpeechClient getInstance() {
        // The static synchronized method ensures that concurrent first calls still create only one
        // instance.
        if (null == instance) {
            instance = new SpeechClient();
        }
        return instance;
    }

    @BasicApi
    public void init(Context context, String appKey) {
        // The public entry point turns online recognition on and offline recognition off.
        initInternal(context, appKey, true, false);
    }

    @OfflineRecognizerApi
    public void initInternal(Context context, String appKey, boolean onlineEnabled,
                             boolean offlineEnabled) {
        // Written under the Bundle's monitor because syncStateWithService reads it under the same
        // lock when a connection arrives.
        synchronized (params) {
            params.putString("params_key_appkey", appKey);
            params.putBoolean("params_key_enable_online", onlineEnabled);
            params.putBoolean("params_key_enable_offline", offlineEnabled);
        }

        // Must be set before binding, since bindSpeechService builds its intent and binds with
        // this context.
        this.context = context;
        // Acts only from state 0, so a second init while bound updates params without rebinding,
        // and the new values reach the service only on the next connection. If bindService fails,
        // setState(-1) throws out of init and the session logger is not initialised.
        bindSpeechService();

        VoiceSessionLogger.init(this.context);
    }

    @BasicApi
    public synchronized void enableAutoSyncContacts() {
        Logger.debug(LOG_TAG, "enableAutoSyncContacts");
        // context is set only by initInternal, so this throws until init has been called.
        if (null == context) {
            throw new RuntimeException(
                    "SpeechClient is not init, please init client first");
        }
        ContactManager.init(context);
        ContactManager.getInstance().startAutoSync();
    }

    @BasicApi
    public String getContactNameByNumber(String pNumber) {
        if (null == ContactManager.getInstance()) {
            throw new RuntimeException(
                    "No contacts info is synced, Should first call enableAutoSyncContacts()");
        }
        return ContactManager.getInstance().findContactName(pNumber);
    }

    @BasicApi
    public List<ContactBean> getContactsByName(String pName) {
        if (null == ContactManager.getInstance()) {
            throw new RuntimeException(
                    "No contacts info is synced, Should first call enableAutoSyncContacts()");
        }
        return ContactManager.getInstance().searchContacts(pName);
    }

    @BasicApi
    public void setClientListener(String sessionId,
                                  SpeechClientListener listener) {
        synchronized (recognizerParams) {
            // sessionId is ignored: the listener goes on the shared template and applies to every
            // later start, while runs already started keep the listener they copied.
            recognizerParams.listener = listener;
        }
    }

    @OnlineRecognizerApi
    public void setRemoteVadParams(String sessionId, int pVadTimeout,
                                   int pMaxDuration) {
        // sessionId is unused; these are process-wide SpeechConfig values, not per-session ones.
        SpeechConfig.setVadTimeout(pVadTimeout);
        SpeechConfig.setVadMaxDuration(pMaxDuration);
    }

    @BasicApi
    public void setLocationString(String sessionId, String location) {
        synchronized (recognizerParams) {
            // Sets both the parsed location on the template and the global default string.
            recognizerParams.location = SpeechLocation.parse(location);
            SpeechConfig.setDefaultLocation(location);
        }
    }

    @OnlineRecognizerApi
    public void setQaControlParam(String sessionId, QaControlParam param) {
        synchronized (recognizerParams) {
            recognizerParams.qaParam = param;
        }
    }

    @OfflineRecognizerApi
    public void setContactList(String[] contacts) {
        synchronized (params) {
            // Sends the contacts to a connected service directly; otherwise they are kept in
            // params, which initialize delivers on the next connection.
            if (service != null) {
                service.setContacts(contacts);
            } else {
                params.putStringArray("params_key_contact_list", contacts);
            }
        }
    }

    @BasicApi
    public void startTTS(TTSRequest pTTSRequest) {
        startTTS(pTTSRequest, null);
    }

    @BasicApi
    public void startTTS(final TTSRequest pTTSRequest,
                         final TTSListener pTTSListener) {
        // Queued until the service is ready; the one-argument overload passes a null listener.
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                Logger.info(LOG_TAG, "run startTTS");
                service.synthesize(pTTSRequest, pTTSListener);
            }
        });
    }

    @BasicApi
    public void stopTTS() {
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                Logger.info(LOG_TAG, "run stopTTS");
                service.stopSynthesis();
            }
        });
    }

    @OnlineRecognizerApi
    public void startTextSearch(String pInput, SearchListener pSearchListener) {
        // Runs without the service or init state; each overload builds a "text" query carrying the
        // current version code, and only the later two add extra info and pInfo.
        QueryParam param = new QueryParam();
        param.keyword = pInput;
        param.queryType = "text";
        param.versionCode = SpeechConfig.getVersionCode();
        new SearchClient().searchQaSimple(param, pSearchListener);
    }

    @OnlineRecognizerApi
    public void startTextSearch(String pInput, String pInfo,
                                SearchListener pSearchListener) {
        QueryParam param = new QueryParam();
        param.keyword = pInput;
        param.queryType = "text";
        param.versionCode = SpeechConfig.getVersionCode();
        new SearchClient().searchQa(param, SpeechConfig.getExtraInfo(), pInfo,
                pSearchListener);
    }

    @OnlineRecognizerApi
    public void startTextSearch(String pInput, String pInfo,
                                QaControlParam controlParam, SearchListener pSearchListener) {
        QueryParam param = new QueryParam();
        param.keyword = pInput;
        param.queryType = "text";
        param.versionCode = SpeechConfig.getVersionCode();
        new SearchClient().searchQaWithControl(param, SpeechConfig.getExtraInfo(),
                pInfo, controlParam, pSearchListener);
    }

    @OnlineSemanticApi
    public void startTextSemantic(String pInput, SearchListener pSearchListener) {
        new SearchClient().searchSemantic(pInput, pSearchListener);
    }

    @BasicApi
    public void unInit() {
        Logger.info(LOG_TAG, "unInit");
        unbindSpeechService();
    }

    @BasicApi
    public boolean isReady() {
        // Needs both a bound service and the ready state; state 2 (connected but not yet synced)
        // still reports false.
        return (null != service) && (3 == state);
    }

    @OfflineRecognizerApi
    @OnlineRecognizerApi
    public synchronized void stopRecognizer(final String sessionId) {
        Logger.debug(LOG_TAG, "stopRecognizer()");
        // Reentrant: this synchronized method calls runWhenReady, which locks the same client
        // monitor.
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                Logger.info(LOG_TAG, "run stopRecognizer()");
                service.stop(sessionId);
            }
        });
    }

    @OfflineRecognizerApi
    @OnlineRecognizerApi
    public synchronized void cancelReconizer(final String sessionId) {
        Logger.debug(LOG_TAG, "cancelReconizer()");
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                Logger.info(LOG_TAG, "run cancelReconizer()");
                service.cancel(sessionId);
            }
        });
    }

    //
    // ASR functionality
    //

    @OnlineRecognizerApi
    public synchronized void startAsrRecognizer(String sessionId) {
        // The copy is taken under the template's lock so concurrent setters cannot leave it
        // half-updated; later setter calls do not affect this session.
        synchronized (recognizerParams) {
            RecognizerParams localParams = new RecognizerParams(recognizerParams);
            localParams.inputType = RecognizerParams.InputType.Record;
            doStartAsr(sessionId, localParams);
        }
    }

    @OnlineRecognizerApi
    public synchronized void startAsrRecognizerWithQueue(String sessionId,
                                                         BlockingQueue<byte[]> queue) {
        synchronized (recognizerParams) {
            RecognizerParams localParams = new RecognizerParams(recognizerParams);
            localParams.inputType = RecognizerParams.InputType.Data;
            // Wraps the caller's byte[] queue as the input stream; the short[] audioQueue field is
            // cleared later by the task.
            localParams.inputStream = new QueueInputStream(queue);
            doStartAsr(sessionId, localParams);
        }
    }

    private void doStartAsr(final String sessionId,
                            final RecognizerParams localParams) {
        Logger.debug(LOG_TAG, "startAsrRecognizer");
        // Checked in the caller's thread before queueing, so a missing listener throws at once
        // even while the service is still binding.
        if (null == localParams.listener) {
            throw new RuntimeException(
                    "start Recognizer without a listener");
        }
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                Logger.info(LOG_TAG, "run startAsrRecognizer");
                synchronized (recognizerParams) {
                    // Set inside the task, on the session's private copy, so these values hold at
                    // whatever time the queued call finally runs.
                    localParams.recognizerType = OnlineRecognizerFactory.RecognizerType.ASR;
                    localParams.taskType = RecognitionTaskType.ONLINE;
                    localParams.audioQueue = null;
                    service.startRecognition(sessionId, localParams);
                }
            }
        });
    }

    @OnlineRecognizerApi
    public synchronized void startVoiceInput(String sessionId) {
        synchronized (recognizerParams) {
            RecognizerParams localParams = new RecognizerParams(recognizerParams);
            localParams.inputType = RecognizerParams.InputType.Record;
            doStartVoiceInput(sessionId, localParams);
        }
    }

    @OnlineRecognizerApi
    public synchronized void startVoiceInputWithQueue(
            String sessionId, BlockingQueue<byte[]> queue) {
        synchronized (recognizerParams) {
            RecognizerParams localParams = new RecognizerParams(recognizerParams);
            localParams.inputType = RecognizerParams.InputType.Data;
            localParams.inputStream = new QueueInputStream(queue);
            doStartVoiceInput(sessionId, localParams);
        }
    }

    private void doStartVoiceInput(final String sessionId,
                                   final RecognizerParams localParams) {
        Logger.debug(LOG_TAG, "startVoiceInput");
        if (null == localParams.listener) {
            throw new RuntimeException(
                    "start Recognizer without a listener");
        }
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                Logger.info(LOG_TAG, "run startVoiceInput");
                localParams.recognizerType = OnlineRecognizerFactory.RecognizerType.VOICE_INPUT;
                localParams.taskType = RecognitionTaskType.ONLINE;
                localParams.audioQueue = null;
                service.startRecognition(sessionId, localParams);
            }
        });
    }

    //
    // ASR functionality
    //

    //
    // Semantic functionality
    //

    @OnlineSemanticApi
    public synchronized void startSemanticRecognizer(String sessionId) {
        synchronized (recognizerParams) {
            RecognizerParams localParams = new RecognizerParams(recognizerParams);
            localParams.inputType = RecognizerParams.InputType.Record;
            doStartSemantic(sessionId, localParams);
        }
    }

    @OnlineSemanticApi
    public synchronized void startSemanticRecognizerWithQueue(
            String sessionId, BlockingQueue<byte[]> queue) {
        synchronized (recognizerParams) {
            RecognizerParams localParams = new RecognizerParams(recognizerParams);
            localParams.inputType = RecognizerParams.InputType.Data;
            localParams.inputStream = new QueueInputStream(queue);
            doStartSemantic(sessionId, localParams);
        }
    }

    private void doStartSemantic(final String sessionId,
                                 final RecognizerParams localParams) {
        Logger.debug(LOG_TAG, "startSemanticRecognizer");
        if (null == localParams.listener) {
            throw new RuntimeException(
                    "start Recognizer without a listener");
        }
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                Logger.debug(LOG_TAG, "run startSemanticRecognizer");
                localParams.recognizerType = OnlineRecognizerFactory.RecognizerType.SEMANTIC;
                localParams.taskType = RecognitionTaskType.ONLINE;
                localParams.audioQueue = null;
                service.startRecognition(sessionId, localParams);
            }
        });
    }

    //
    // Semantic functionality
    //

    //
    // Onebox functionality
    //

    @OnlineRecognizerApi
    public synchronized void startOneboxRecognizer(String sessionId) {
        // A null keyword reaches doStartOnebox as the copy's keyword, replacing any keyword on the
        // template.
        startOneboxRecognizer(sessionId, null);
    }

    @OnlineRecognizerApi
    public synchronized void startOneboxRecognizer(String sessionId,
                                                   String keyWord) {
        synchronized (recognizerParams) {
            RecognizerParams localParams = new RecognizerParams(recognizerParams);
            localParams.keyword = keyWord;
            localParams.inputType = RecognizerParams.InputType.Record;
            doStartOnebox(sessionId, localParams);
        }
    }

    @OnlineRecognizerApi
    public synchronized void startOneboxRecognizerWithQueue(
            String sessionId, String keyWord, BlockingQueue<byte[]> queue) {
        synchronized (recognizerParams) {
            RecognizerParams localParams = new RecognizerParams(recognizerParams);
            localParams.keyword = keyWord;
            localParams.inputType = RecognizerParams.InputType.Data;
            localParams.inputStream = new QueueInputStream(queue);
            doStartOnebox(sessionId, localParams);
        }
    }

    private void doStartOnebox(final String sessionId,
                               final RecognizerParams localParams) {
        Logger.debug(LOG_TAG, "startOneboxRecognizer");
        if (null == localParams.listener) {
            throw new RuntimeException(
                    "start Recognizer without a listener");
        }
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                Logger.debug(LOG_TAG, "run startOneboxRecognizer");
                localParams.recognizerType = OnlineRecognizerFactory.RecognizerType.ONEBOX;
                localParams.taskType = RecognitionTaskType.ONLINE;
                localParams.audioQueue = null;
                service.startRecognition(sessionId, localParams);
            }
        });
    }

    //
    // OneBox functionality
    //

    private void bindSpeechService() {
        Logger.info(LOG_TAG, "doBindSpeechService");
        // Only acts from idle. It moves to state 1, and sends that broadcast, before binding. A
        // false result from bindService sets -1, which throws, so stopped is cleared only when the
        // bind was accepted.
        if (state == 0) {
            setState(1);
            Intent i = new Intent(context, SpeechService.class);
            if (!context.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE)) {
                setState(-1);
            }
            stopped = false;
        }
    }

    private void unbindSpeechService() {
        // Unbinds once binding has begun; unbinding a pending bind cancels it.
        if (state > 0) {
            Logger.info(LOG_TAG, "doUnbindSpeechServie");
            context.unbindService(serviceConnection);
            Intent i = new Intent(context, SpeechService.class);
            // The service is also stopped and the reference dropped; with stopped true, a later
            // disconnect callback resets to idle instead of rebinding.
            context.stopService(i);
            service = null;
            setState(0);
            stopped = true;
        }
    }

    /**
     * Order matters: params go first through initialize, then the hotword task, keywords and
     * page-specific words, and state becomes 3 only after all of them, so replayed tasks see a
     * fully set up service. Without a service it sets -1, which throws.
     */
    private void syncStateWithService() {
        if (service != null) {
            synchronized (params) {
                service.initialize(params);
            }
            synchronized (this) {
                if (hotwordControl != null) {
                    service.submitTask(hotwordControl);
                }
            }
            synchronized (pendingKeywords) {
                for (Map.Entry<String, String[]> entry : pendingKeywords.entrySet()) {
                    service.setKeywords(entry.getKey(), entry.getValue());
                }
                pendingKeywords.clear();
            }
            synchronized (pendingPageSpecific) {
                for (Map.Entry<String, String[]> entry : pendingPageSpecific.entrySet()) {
                    service.setPageSpecific(entry.getKey(), entry.getValue());
                }
                pendingPageSpecific.clear();
            }
            setState(3);
        } else {
            setState(-1);
        }
    }

    /**
     * The broadcast goes out before the failure check, so receivers still learn of state -1 before
     * the RuntimeException reaches the caller.
     */
    private void setState(int newState) {
        state = newState;
        if (context != null) {
            Logger.info(
                    LOG_TAG,
                    "send broadcast :com.torsazo.streaming.speechclient.action.STATE_CHANGED"
                            + " ,extras:" + state);
            Intent i = new Intent("com.torsazo.streaming.speechclient.action.STATE_CHANGED");
            i.putExtra("com.torsazo.streaming.speechclient.extra.STATE", state);
            context.sendBroadcast(i);
        }
        if (state == -1) {
            throw new RuntimeException("Init speech failed");
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.info(LOG_TAG,
                    "onServiceDisconnected ComponentName: " + name);
            // Cleared first so that runWhenReady and isReady stop using the old service.
            service = null;
            // An unexpected disconnect rebinds at once and queues calls until the service is back;
            // only a deliberate unInit drops the queued tasks.
            if (stopped) {
                synchronized (SpeechClient.this) {
                    pendingTasks.clear();
                }
                setState(0);
            } else {
                setState(1);
                Intent i = new Intent(context, SpeechService.class);
                context.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Logger.info(LOG_TAG,
                    "onServiceConnected ComponentName: " + name);
            // The cast expects the binder that SpeechService returns to a bind from the same
            // process.
            SpeechService.SpeechBinder speechBinder = (SpeechService.SpeechBinder) binder;
            service = (SpeechService) speechBinder.getService();
            setState(2);
            syncStateWithService();
            // Drains while holding the client monitor. Because state is already 3, a runWhenReady
            // call made meanwhile waits for the lock and then runs directly after the queued
            // tasks. For example, startTTS called at state 1 is queued, the connection moves the
            // state to 2 and then 3, and the TTS call runs here.
            if (3 == state) {
                synchronized (SpeechClient.this) {
                    while (!pendingTasks.isEmpty()) {
                        pendingTasks.poll().run();
                    }
                }
            }
        }
    };

    private SpeechClient() {
        params = new Bundle();
        pendingKeywords = new HashMap<String, String[]>();
        pendingPageSpecific = new HashMap<String, String[]>();
        pendingTasks = new ConcurrentLinkedQueue<Runnable>();
    }

    @BasicApi
    public String getErrorDescription(int code) {
        // Returns null while no service is bound rather than throwing.
        return null != service ? service.getErrorMessage(code) : null;
    }

    /**
     * 开关本地断句功能
     *
     * @param enable boolean 是否启动本地断句功能
     */
    @BasicApi
    public synchronized void enableLocalSilence(final boolean enable) {
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                Logger.info(LOG_TAG, "run enableLocalSilence");
                // Local silence detection is switched by resuming or pausing the service; the call
                // is queued like the others until ready.
                if (enable) {
                    service.resume();
                } else {
                    service.pause();
                }
            }
        });
    }

    @BasicApi
    public synchronized void enableRemoteSilence(boolean enable) {
        // Changes only the template, so it takes effect for starts made afterwards.
        if (enable) {
            recognizerParams.remoteSilence = true;
        } else {
            recognizerParams.remoteSilence = false;
        }
    }

    /**
     * A failed state throws to the caller; idle, binding and connected states all queue the task.
     */
    private synchronized void runWhenReady(Runnable task) {
        // Holds the client lock that replay drains under, so a task is never added after draining.
        if (3 == state) {
            task.run();
        } else if (-1 == state) {
            throw new RuntimeException("Speech Client state is failed");
        } else {
            pendingTasks.add(task);
        }
    }
}
