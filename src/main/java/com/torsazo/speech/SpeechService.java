/*
 * Hosts on-device speech work as a bound Android service: recognition, hotword and offline grammar
 * setup, user-info upload and speech synthesis. Clients bind through SpeechBinder and call the
 * public methods, and most of them queue a Runnable on one single-thread executor, so work runs in
 * the order it was submitted. initialize must be queued before startRecognition, because
 * readParams sets appKey, the enable flags and workFolder that later tasks read. The static
 * appContext, ready and paused fields are shared through static getters, and appContext is null
 * outside the onCreate to onDestroy span.
 */
package com.torsazo.speech;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.text.TextUtils;

import com.google.common.io.Files;
import com.torsazo.speech.tts.TTSRequest;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import speech.DnnVadConfig;
import speech.NamedThreadFactory;
import speech.ConnectionExperimentStarter;
import speech.HotwordControl;
import speech.LogTrackHelper;
import speech.OfflineModelManager;
import speech.MappingTables;
import speech.UserInfoUploader;
import speech.TTSPlayer;
import speech.SpeechConfig;
import speech.Logger;
import speech.ServerConfig;
import speech.ServiceTimeSync;
import speech.ZipUtils;
import speech.OfflineTts;
import speech.RecognitionDispatcher;

public class SpeechService extends Service {
    private final static String TAG = "[SpeechSDK]" + SpeechService.class.getSimpleName();
    /**
     * Starts as the external storage root and can be replaced by readParams; initHotword,
     * initOfflineRecognizer and initDnnVad append a trailing separator before building subpaths.
     */
    private static String workFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
    private static volatile boolean ready = false;
    private static volatile boolean paused = false;
    private static Context appContext;

    /**
     * Its one thread serializes every queued task, so the fields below are written from that
     * thread; pause, resume, synthesize and onDestroy run on the caller's thread instead.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("init", Process.THREAD_PRIORITY_FOREGROUND));
    private final RecognitionDispatcher taskDispatcher = new RecognitionDispatcher();


    private UserInfoUploader userInfoUploader;

    /**
     * The three lists are kept so that applyVocabulary can rebuild with all of them when only one
     * changes; an empty array from readParams leaves the old value in place.
     */
    private volatile String[] contactList = null;
    private volatile String[] appList = null;
    private volatile String[] voiceActionList = null;

    private String appKey = null;
    private boolean onlineEnabled = false;
    private boolean offlineEnabled = false;
    private volatile boolean dnnVadEnabled = false;
    private volatile boolean modelLoaded = false;
    private ConnectionExperimentStarter initializer;

    public SpeechService() {
    }

    public static Context getContext() {
        return appContext;
    }

    public static boolean isReady() {
        return ready;
    }

    public static boolean isPaused() {
        return paused;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info(TAG, "onStartCommand " + "startid:" + startId);
        // The system will not recreate the service after killing it; the service is meant to live
        // through bindings.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.info(TAG, "onBind(Intent intent)");
        // Each bind returns a fresh binder, but every one hands back this same service instance.
        return new SpeechBinder();
    }

    @Override
    public void onRebind(Intent intent) {
        Logger.info(TAG, "onRebind(Intent intent)");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.info(TAG, "onUnbind(Intent intent)");
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        Logger.info(TAG, "onCreate");
        super.onCreate();
        // Set before LogTrackHelper and the time sync so code reaching getContext during setup
        // sees a value.
        appContext = this;
        LogTrackHelper.init(getApplicationContext());
        initTimeService();
    }

    /**
     * Syncs once now and again 30 seconds later on the main looper; both steps are skipped when
     * LogTrackHelper reports the build as not trackable.
     */
    private void initTimeService() {
        if (!LogTrackHelper.isTrackable()) {
            Logger.info(TAG, "abort to init time service because this version can not track");
            return;
        }
        ServiceTimeSync.syncServiceTime();

        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ServiceTimeSync.syncServiceTime();
            }
        }, 30000);
    }

    @Override
    public void onDestroy() {
        Logger.info(TAG, "onDestroy");
        // Cancels on the main thread rather than through the executor, so it takes effect without
        // waiting behind queued tasks.
        taskDispatcher.cancel();
        // Queued tasks still run, then the "init" thread ends.
        executor.shutdown();
        if (userInfoUploader != null) {
            userInfoUploader.unregisterReceiver();
            userInfoUploader = null;
        }
        appContext = null;
        super.onDestroy();
    }

    public void submitTask(final HotwordControl task) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                taskDispatcher.process(task);
            }
        });
    }

    /**
     * Returns true once the task is queued; the checks below run later on the executor, and an
     * exception thrown there is held in the Future that submit returns, which is dropped here, so
     * the caller never sees it.
     */
    public boolean startRecognition(String sessionId, final RecognizerParams params) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (appKey == null) {
                    throw new RuntimeException("appkey should not be null!");
                }
                // Example: with online off and offline on, an ONLINE task throws; with online on
                // and offline off, an OFFLINE or CONTACT task throws; with both off, every task
                // throws.
                if ((!onlineEnabled && !offlineEnabled) ||
                        (!onlineEnabled && params.taskType == RecognitionTaskType.ONLINE) ||
                        (!offlineEnabled && (params.taskType == RecognitionTaskType.OFFLINE
                                || params.taskType == RecognitionTaskType.CONTACT))) {

                    throw new RuntimeException("enable online " + onlineEnabled + "enable offline " + offlineEnabled);
                }

                // These online fields are filled whenever online is enabled, even for offline task
                // types.
                if (onlineEnabled) {
                    params.networkType = ServerConfig.getNetworkType();
                    Logger.info(TAG, "network speed is " + params.networkType);
                    params.appKey = appKey;
                    params.partialResult = true;
                }
                SpeechService.this.taskDispatcher.start(params);
            }
        });
        return true;
    }


    public void cancel(String sessionId) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                taskDispatcher.cancel();
            }
        });
    }

    public void stop(String sessionId) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                taskDispatcher.stop();
            }
        });
    }

    /**
     * Order matters: readParams sets the flags and workFolder used next, and the native recognizer
     * library is loaded before the offline model and grammars are prepared.
     */
    public boolean initialize(final Bundle params) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                readParams(params);
                initHotword();
                if (offlineEnabled) {
                    System.loadLibrary("torsazo_recognizer");
                    initOfflineRecognizer();
                    applyVocabulary(contactList, appList, voiceActionList, true);
                }
            }
        });
        return true;
    }

    /**
     * The stored list and the grammar change only when offline is enabled, while the uploader is
     * told in both cases.
     */
    public void setContacts(final String[] contacts) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (offlineEnabled) {
                    contactList = contacts;
                    applyVocabulary(contactList, appList, voiceActionList, true);
                }
                updateContacts(contacts);
            }
        });
    }

    /**
     * Ignored entirely unless offline recognition was enabled by initialize.
     */
    public void setKeywords(final String pageId, final String[] keywords) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (offlineEnabled) {
                    updateKeywords(pageId, keywords);
                }
            }
        });
    }

    public void setPageSpecific(final String pageId, final String[] peculiarWords) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (offlineEnabled) {
                    updatePageSpecific(pageId, peculiarWords);
                }
            }
        });
    }

    /**
     * When called from readParams, this task queues behind the running initialize task, so the
     * contact and app updates in readParams reach an uploader only if one already existed.
     */
    public void initUserInfoUploader() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (!SpeechConfig.isGlobalRom()) {
                    userInfoUploader = new UserInfoUploader(SpeechService.this);
                }
            }
        });
    }

    /**
     * Runs on the caller's thread through the shared TTSPlayer, not through the executor.
     */
    public void synthesize(TTSRequest request, TTSListener listener) {
        TTSPlayer.getInstance(this).play(request, listener);
    }

    public void stopSynthesis() {
        TTSPlayer.getInstance(this).stop();
    }

    /**
     * Maps known codes to localized resource strings; any other code yields a fixed English text
     * instead of throwing.
     */
    public String getErrorMessage(int errorCode) {
        String errorMessage;
        switch (errorCode) {
            case ErrorCode.SERVER_ERROR:
                errorMessage = getString(R.string.error_code_system_error);
                break;
            case ErrorCode.NETWORK_ERROR:
                errorMessage = getString(R.string.error_code_network_error);
                break;
            case ErrorCode.NO_NETWORK:
                errorMessage = getString(R.string.error_code_no_network);
                break;
            case ErrorCode.AUDIO_ERROR:
                errorMessage = getString(R.string.error_code_device_error);
                break;
            case ErrorCode.NO_SPEECH:
                errorMessage = getString(R.string.error_code_no_speech);
                break;
            case ErrorCode.LONG_SPEECH:
                errorMessage = getString(R.string.error_code_long_speech);
                break;
            case ErrorCode.BEGIN_SILENCE_LONG:
                errorMessage = getString(R.string.error_code_silence_too_long);
                break;
            case ErrorCode.NETWORK_TOO_SLOW:
                errorMessage = getString(R.string.error_code_network_slow);
                break;
            default:
                errorMessage = "no such error code";
                break;
        }
        return errorMessage;
    }

    /**
     * Only flips the static flag that isPaused reports; nothing here stops running tasks.
     */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    /**
     * Expects workFolder to end with a separator already, which initHotword ensures; a missing
     * file throws, and initHotword catches that.
     */
    private void loadHotword(String modelFileName) {
        String path = workFolder + "/hotword/" + modelFileName;
        if (!(new File(path)).exists()) {
            throw new RuntimeException("no such model " + modelFileName + " found!");
        }
        SpeechConfig.setHotwordModelPath(path);
        Logger.debug(TAG, "hotword model " + SpeechConfig.getHotwordModelPath());
    }

    private void initHotword() {
        // Example: "/sdcard" becomes "/sdcard/", so "hotword" is appended as a subfolder.
        if (!workFolder.endsWith(File.separator)) {
            workFolder = workFolder + File.separatorChar;
        }
        try {
            // A missing or unsupported hotword library is only logged, and setup goes on to
            // extract the model.
            System.loadLibrary("hotword");
        } catch (Throwable e) {
            Logger.info(TAG, "hotword lib load error or not supported");
        }
        try {
            // Extracts the bundled hotword archive, then picks the model file named product + "_"
            // + flavor for the app key, for example "p_f" under workFolder/hotword.
            ZipUtils.unzipRawResource(this, R.raw.hotword, workFolder + "hotword");
            loadHotword(SpeechConfig.getProductName(SpeechConfig.getAppKey())
                    + "_" + SpeechConfig.getFlavor(SpeechConfig.getAppKey()));
        } catch (Exception e) {
            Logger.info(TAG, "set default hotword model fail", e);
        }
    }

    private void initOfflineRecognizer() {
        if (!workFolder.endsWith(File.separator)) {
            workFolder = workFolder + File.separatorChar;
        }
        Logger.info(TAG, "the folder is " + workFolder + "torsazo_recognizer");
        OfflineModelManager.getInstance().setModelDir(workFolder + "torsazo_recognizer");
        try {
            int id;
            // The first matching mode wins: global, then vehicle, then home, otherwise the default
            // model.
            if (SpeechConfig.isGlobalRom()) {
                id = R.raw.model_global;
            } else if (SpeechConfig.isVehicle()) {
                id = R.raw.model_auto;
            } else if (SpeechConfig.isHome()) {
                id = R.raw.model_home;
            } else {
                id = R.raw.model;
            }
            // The model cache is cleared only when unzipRawResource returns true.
            if (ZipUtils.unzipRawResource(this, id, workFolder + "torsazo_recognizer")) {
                OfflineModelManager.getInstance().clearCache();
            }
        } catch (IOException e) {
            // A failed extraction may leave a partial folder, so it is removed before failing; the
            // RuntimeException stops the initialize task before applyVocabulary runs.
            File model = new File(workFolder + "torsazo_recognizer");
            if (model.exists()) {
                // Children come before their folder, so each folder is empty when deleted.
                for (File f : Files.fileTraverser().depthFirstPostOrder(model)) {
                    f.delete();
                }
            }
            Logger.error(TAG, "Can't extract offline model files!");
            throw new RuntimeException("Can't extract offline model files!");
        }
        try {
            // Offline TTS is optional; any load or init error, native link errors included, is
            // logged and ignored.
            System.loadLibrary("tts");
            OfflineTts.init(getFilesDir().getAbsolutePath());
        } catch (Throwable e) {
            Logger.info(TAG, "TTS offline load error or not supported");
        }
    }

    /**
     * Absent booleans read as false; an empty work folder keeps the current one, and null or empty
     * arrays keep the earlier lists.
     */
    private void readParams(Bundle params) {
        appKey = params.getString("params_key_appkey");
        onlineEnabled = params.getBoolean("params_key_enable_online");
        offlineEnabled = params.getBoolean("params_key_enable_offline");
        String tempPath = params.getString("params_key_work_folder");
        if (!TextUtils.isEmpty(tempPath)) {
            workFolder = tempPath;
        }
        boolean enableUserInfo = params.getBoolean("params_key_enable_user_info_upload", false);
        if (enableUserInfo) {
            initUserInfoUploader();
        }

        String[] contacts = params.getStringArray("params_key_contact_list");
        if (contacts != null && contacts.length > 0) {
            contactList = contacts;
            updateContacts(contacts);
        }

        String[] apps = params.getStringArray("params_key_app_list");
        if (apps != null && apps.length > 0) {
            appList = apps;
            updateApps(appList);
        }

        String[] voiceActions = params.getStringArray("params_key_voiceaction_list");
        if (voiceActions != null && voiceActions.length > 0) {
            voiceActionList = voiceActions;
        }

        // Must come before initHotword, which reads the app key back from SpeechConfig to choose
        // the hotword model.
        SpeechConfig.setAppKey(appKey);

        // initDnnVad uses workFolder, so the folder read above must already be set.
        boolean enableDnnVad = params.getBoolean("params_key_enable_dnn_vad");
        if (enableDnnVad) {
            initDnnVad();
        }

        initializer = new ConnectionExperimentStarter(appContext);
        initializer.start();
    }

    private void updateContacts(String[] contacts) {
        if (userInfoUploader != null) {
            userInfoUploader.setContacts(contacts);
        }
    }

    private void updateApps(String[] apps) {
        if (userInfoUploader != null) {
            userInfoUploader.setApps(apps);
        }
    }

    /**
     * needsRebuild receives the full contact list, and only the compile step sees the capped copy;
     * the final argument is passed through unchanged.
     */
    private void applyVocabulary(String[] contacts, String[] apps, String[] voiceActions, boolean system) {
        // Integer division truncates, so for example 5.9 MB is logged as 5 MB.
        Logger.info(TAG, "getNativeHeapAllocatedSize " + Debug.getNativeHeapAllocatedSize() / 1024 / 1024 + " MB");
        Logger.verbose(TAG, "Contacts: " + Arrays.toString(contacts));
        Logger.verbose(TAG, "Apps: " + Arrays.toString(apps));
        Logger.verbose(TAG, "VoiceActions: " + Arrays.toString(voiceActions));
        String[] systemOptions = MappingTables.controlAliases.keySet().toArray(new String[]{});
        Logger.verbose(TAG, "System options: " + Arrays.toString(systemOptions));
        if (OfflineModelManager.getInstance().needsRebuild(contacts, apps, voiceActions, systemOptions, system)) {
            // 需要限制联系人数量
            if (contacts != null && contacts.length > 2000) {
                // Example: 2500 contacts keep indices 0 to 1999.
                contacts = Arrays.copyOfRange(contacts, 0, 2000);
            }
            boolean succ = OfflineModelManager.getInstance().compileGeneralGrammar(contacts, apps, voiceActions);
            // The && skips the contacts compile when the general compile failed, and both models
            // load only when both compiles succeed.
            succ = succ && OfflineModelManager.getInstance().compileContactsGrammar(contacts);
            if (succ) {
                OfflineModelManager.getInstance().loadGeneralModel();
                OfflineModelManager.getInstance().loadContactsModel();
            }
        }
    }

    /**
     * A null or empty keyword list is skipped, and the page's model loads only after its grammar
     * compiles.
     */
    private void updateKeywords(final String pageId, final String[] keywords) {
        Logger.verbose(TAG, "Keywords: " + Arrays.toString(keywords));
        if (keywords != null && keywords.length != 0 &&
                OfflineModelManager.getInstance().compileMultiKeywordsGrammar(pageId, keywords)) {
            OfflineModelManager.getInstance().loadMultiKeywordModel(pageId);
        }
    }

    /**
     * Same pattern as updateKeywords, but for the page-specific grammar and model.
     */
    private void updatePageSpecific(final String pageId, final String[] peculiarWords) {
        Logger.verbose(TAG, "PageSpecific: " + Arrays.toString(peculiarWords));
        if (peculiarWords != null && peculiarWords.length != 0 &&
                OfflineModelManager.getInstance().compilePageSpecificGrammar(pageId, peculiarWords)) {
            OfflineModelManager.getInstance().loadPageModel(pageId);
        }
    }

    private void initDnnVad() {
        // Not guarded, so a load failure propagates out of readParams and ends the initialize
        // task.
        System.loadLibrary("torsazo_vad");
        // unzip
        if (!workFolder.endsWith(File.separator)) {
            workFolder = workFolder + File.separatorChar;
        }
        try {
            ZipUtils.unzipRawResource(this, R.raw.vadconfig, workFolder + "vadconfig");
            DnnVadConfig.load(workFolder + "vadconfig");
            // Set only after the config has been extracted and loaded.
            dnnVadEnabled = true;
        } catch (IOException e) {
            throw new RuntimeException("Can't extract dnn vad config files!");
        }
    }

    /**
     * Clients cast getService's result back to SpeechService to call its public methods.
     */
    public class SpeechBinder extends Binder {
        public Service getService() {
            return SpeechService.this;
        }
    }
}
