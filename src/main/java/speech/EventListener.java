/*
 * Callback that receives an event name and its optional properties map.
 */
package speech;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface EventListener {
    public void onEvent(@NonNull String eventName, @Nullable EventProperties properties);
}
