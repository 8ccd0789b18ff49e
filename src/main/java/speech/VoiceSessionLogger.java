/*
 * Tracks at most one voice session at a time through a process-wide instance and reports it when
 * it ends. startSession picks a session type from the build configuration and logs start event 1
 * and the active network state. endSession adds event 12, passes the record to the listener if one
 * is set, and tracks it as a Base64-encoded protocol buffer under the key voice_session.
 * getInstance returns null until init has run.
 */
package speech;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;

public class VoiceSessionLogger
{
  private Context context;
  private static VoiceSessionLogger instance;
  private VoiceSessionBuilder currentSession;
  private SessionListener listener;

  /**
   * Only the first call creates the instance; contexts passed later are ignored.
   */
  public static void init(Context context)
  {
    synchronized (VoiceSessionLogger.class) {
      if (instance == null) {
        instance = new VoiceSessionLogger(context);
      }
    }
  }

  public static VoiceSessionLogger getInstance() {
    return instance;
  }

  private VoiceSessionLogger(Context context) {
    this.context = context;
  }

  /**
   * The checks run in order and the first true one wins; the three ROM variants use type 2 unless
   * debugEnabled is set. Calling this again replaces an unended session without reporting it.
   */
  public synchronized VoiceSessionBuilder startSession()
  {
    if (SpeechConfig.isGlobalRom()) {
        if(SpeechConfig.debugEnabled){
            this.currentSession = VoiceSessionBuilder.createType4();
        }else{
            this.currentSession = VoiceSessionBuilder.createType2();
        }
    } else if (SpeechConfig.isTaiwanRom()) {
        if(SpeechConfig.debugEnabled){
            this.currentSession = VoiceSessionBuilder.createType3();
        }else{
            this.currentSession = VoiceSessionBuilder.createType2();
        }
    } else if (SpeechConfig.isRom()) {
        if(SpeechConfig.debugEnabled){
            this.currentSession = VoiceSessionBuilder.createType1();
        }else{
            this.currentSession = VoiceSessionBuilder.createType2();
        }
    } else if (SpeechConfig.isGoogle()) {
      this.currentSession = VoiceSessionBuilder.createType5();
    } else if(SpeechConfig.isHome()) {
        this.currentSession = VoiceSessionBuilder.createType7();
    } else if(SpeechConfig.isVehicle()) {
        this.currentSession = VoiceSessionBuilder.createType6();
    } else if (SpeechConfig.isAssistant()) {
        this.currentSession = VoiceSessionBuilder.createType8();
    } else {
        this.currentSession = VoiceSessionBuilder.createType0();
    }

    this.currentSession.setCode(0).addEvent(1);
    recordNetworkState();
    return this.currentSession;
  }

  public synchronized VoiceSessionBuilder getCurrentSession() {
    return this.currentSession;
  }

  public synchronized void endSession() {
    // With no started session, or after an earlier endSession, only a warning is logged.
    if (this.currentSession == null) {
      Log.w("VoiceSessionLogger", "No voice session started");
    } else {
      this.currentSession.addEvent(12);

      if (this.listener != null) {
        this.listener.onSessionEnd(this.currentSession.toSession());
      }

      TrackEvent.TrackBuilderFactory eventBuilder = LogTrackHelper.createEvent();
      if (null != eventBuilder) {
        byte[] bytes = SpeechOptions.toByteArray(this.currentSession.toSession());
        EventProperties eventProperties = new EventProperties();
        // Base64.DEFAULT wraps the output with line breaks.
        eventProperties.put("voice_session_detail", Base64.encodeToString(bytes, Base64.DEFAULT));
        eventBuilder.toSimpleBuilder().setKey("voice_session").setExtraProperties(eventProperties).track();
      }

      // Cleared so that a later endSession cannot report the same session twice.
      this.currentSession = null;
    }
  }

  private void recordNetworkState() {
    ConnectivityManager cm = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);

    NetworkInfo info = cm.getActiveNetworkInfo();

    // With no active network, the session gets no network state at all.
    if (info == null) {
      return;
    }

    NetworkState state = new NetworkState();

    // Maps the six NetworkInfo states to 0–5. CONNECTING maps to 0, which NetworkState does not
    // write and which reads back as 0 anyway.
    if (info.getState() == NetworkInfo.State.CONNECTING) {
      state.state = 0;
    } else if (info.getState() == NetworkInfo.State.CONNECTED) {
      state.state = 1;
    } else if (info.getState() == NetworkInfo.State.SUSPENDED) {
      state.state = 2;
    } else if (info.getState() == NetworkInfo.State.DISCONNECTING) {
      state.state = 3;
    } else if (info.getState() == NetworkInfo.State.DISCONNECTED) {
      state.state = 4;
    } else if (info.getState() == NetworkInfo.State.UNKNOWN) {
      state.state = 5;
    }
    state.networkType = info.getType();
    state.subtype = info.getSubtype();
    this.currentSession.setNetworkState(state);
  }

  public static abstract interface SessionListener
  {
    public abstract void onSessionEnd(SpeechOptions session);
  }
}
