package speech;

import com.torsazo.speech.annotation.HotwordApi;

/**
 * Interface indicating the ability to release control over a component.
 */
@HotwordApi
public interface HotwordControl {
  /**
   * Release control over this component.
   */
  @HotwordApi
  void release();
}
