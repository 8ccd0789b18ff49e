/*
 * Builds a SpeechOptions record for one voice session. The session type chosen by the factory is
 * stamped on each added VoiceEvent together with the wall-clock time, and toSession copies the
 * collected events into the record's items. The event list is guarded by lock, while the setters
 * write straight into the single SpeechOptions that toSession returns each time.
 */
package speech;

import java.util.ArrayList;
import java.util.List;

public class VoiceSessionBuilder
{
  private List<VoiceEvent> events;
  private int sessionType;
  private SpeechOptions session;
  private final Object lock;

  private VoiceSessionBuilder(int sessionType)
  {
    this.lock = new Object();

    this.session = new SpeechOptions();
    this.sessionType = sessionType;
    this.events = new ArrayList();
  }

  public static VoiceSessionBuilder createType1() {
    return new VoiceSessionBuilder(1);
  }
  public static VoiceSessionBuilder createType3() {
    return new VoiceSessionBuilder(3);
  }
  public static VoiceSessionBuilder createType4() {
    return new VoiceSessionBuilder(4);
  }
  public static VoiceSessionBuilder createType5() {
    return new VoiceSessionBuilder(5);
  }
  public static VoiceSessionBuilder createType6() {
    return new VoiceSessionBuilder(6);
  }
  public static VoiceSessionBuilder createType7() {
    return new VoiceSessionBuilder(7);
  }
  public static VoiceSessionBuilder createType8() {
    return new VoiceSessionBuilder(8);
  }
  public static VoiceSessionBuilder createType0() {
    return new VoiceSessionBuilder(0);
  }
  public static VoiceSessionBuilder createType2() {
    return new VoiceSessionBuilder(2);
  }

  public VoiceSessionBuilder setCode(int value) {
    this.session.id = value;
    return this;
  }

  public VoiceSessionBuilder setProxyEnabled(boolean value) {
    this.session.enabled = value;
    return this;
  }

  public VoiceSessionBuilder setConnectionType(int connectionType) {
    this.session.flags = connectionType;
    return this;
  }

  /**
   * Types 1, 3 and 4 store the state in head, all other types in tail.
   */
  public VoiceSessionBuilder setNetworkState(NetworkState netState) {
    if ((this.sessionType == 1) || (this.sessionType == 3) || (this.sessionType == 4))
      this.session.head = netState;
    else {
      this.session.tail = netState;
    }
    return this;
  }

  public VoiceSessionBuilder addEvent(int event) {
    return addEventWithPayload(event, null);
  }

  public VoiceSessionBuilder addEventWithPayload(int event, byte[] payload) {
    synchronized (this.lock) {
      VoiceEvent voiceEvent = new VoiceEvent();
      voiceEvent.type = this.sessionType;
      voiceEvent.code = event;
      voiceEvent.timestampMs = System.currentTimeMillis();
      // A null payload keeps the empty default, so the event is written without field 4.
      if (null != payload) {
        voiceEvent.payload = payload;
      }

      this.events.add(voiceEvent);
    }

    return this;
  }

  public SpeechOptions toSession() {
    synchronized (this.lock) {
      // Rebuilt from the list on each call, so events added after an earlier call show up in the
      // same returned object.
      this.session.items = this.events.toArray(new VoiceEvent[this.events.size()]);
      return this.session;
    }
  }
}
