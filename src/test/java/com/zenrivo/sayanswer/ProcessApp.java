package com.zenrivo.sayanswer;

import com.torsazo.speech.SpeechClient;
import com.torsazo.speech.SpeechService;
import com.zenrivo.sayanswer.helper.QuizHelper;
import com.zenrivo.sayanswer.util.SimpleHttpClient;

import java.lang.reflect.Field;

/**
 * The app in a new process under Robolectric: the sandbox keeps statics between tests, so the
 * app's and the SDK's singletons are cleared before App starts, and App's bind of SpeechService
 * creates and connects the real service, as the system does.
 */
public class ProcessApp extends App {

    @Override
    public void onCreate() {
        try {
            // Cleared before super.onCreate, so App starts with empty singletons even though the
            // sandbox kept them.
            clear(QuizHelper.class, "instance", null);
            clear(SimpleHttpClient.class, "instance", null);
            clear(SpeechClient.class, "instance", null);
            // SpeechService's flags are set back to false.
            clear(SpeechService.class, "ready", false);
            clear(SpeechService.class, "paused", false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The property is set only around super.onCreate, so only App's own bind creates the real
        // service. The finally clears it even if onCreate throws.
        System.setProperty("robolectric.bindRealServices", "true");
        try {
            super.onCreate();
        } finally {
            System.clearProperty("robolectric.bindRealServices");
        }
    }

    /**
     * Static fields only: set with a null target throws NullPointerException for an instance
     * field.
     */
    static void clear(Class<?> c, String name, Object value) throws ReflectiveOperationException {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
