/*
 * Builds and sends named tracking events to an EventListener. TrackBuilderFactory fixes the
 * listener, module and environment and hands out SimpleTrackBuilder instances. build checks module
 * and environment, lets each subclass add properties through the fillProperties chain, and names
 * the event module_environment_type. Private constructors keep every builder subclass and every
 * TrackEvent inside this class.
 */
package speech;

import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.Locale;

public class TrackEvent {
    private final EventListener dispatcher;
    private String eventName;
    private EventProperties properties;

    private TrackEvent(
        @NonNull EventListener dispatcher, String eventName, EventProperties properties) {
        this.dispatcher = dispatcher;
        this.eventName = eventName;
        this.properties = properties;
    }

    /**
     * Logs, then hands the name and properties to the listener given at construction.
     */
    public void send() {
        Logger.debug("CommonTrack", "Track event: %s, props %s", eventName, properties);
        dispatcher.onEvent(eventName, properties);
    }

    public static class TrackBuilderFactory {

        private final EventListener dispatcher;
        private final String module;
        private final String environment;

        private TrackBuilderFactory(EventListener dispatcher, String module, String environment) {
            this.dispatcher = dispatcher;
            this.module = module;
            this.environment = environment;
        }

        public static TrackBuilderFactory create(
            @NonNull EventListener dispatcher, @Nullable String module,
            @Nullable String environment) {
            return new TrackBuilderFactory(dispatcher, module, environment);
        }

        public SimpleTrackBuilder toSimpleBuilder() {
            // The cast is needed because setModule and setEnvironment are declared to return
            // TrackBuilder; the object is still the SimpleTrackBuilder created here.
            return ((SimpleTrackBuilder) new SimpleTrackBuilder(dispatcher)
                .setModule(module)
                .setEnvironment(environment));
        }
    }

    public abstract static class TrackBuilder {

        private final EventListener dispatcher;

        private String module;

        private String environment;

        private EventProperties extraProperties;

        private TrackBuilder(@NonNull EventListener dispatcher) {
            this.dispatcher = dispatcher;
        }

        public TrackBuilder setModule(String module) {
            this.module = module;
            return this;
        }

        public TrackBuilder setEnvironment(String environment) {
            this.environment = environment;
            return this;
        }

        public TrackBuilder setExtraProperties(EventProperties extraProperties) {
            this.extraProperties = extraProperties;
            if (extraProperties != null) {
                for (String key : extraProperties.keySet()) {
                    // The _ta_ prefix belongs to keys the subclasses add, such as _ta_category and
                    // _ta_key, so extra properties can never collide with them.
                    if (key.startsWith("_ta_")) {
                        throw new IllegalArgumentException(
                            "prefix _ta_ of property key " + key + " is preserved");
                    }
                }
            }
            return this;
        }

        protected abstract String eventType();

        @CallSuper
        protected void fillProperties(EventProperties properties) {
            if (extraProperties != null) {
                properties.putAll(extraProperties);
            }
        }

        public TrackEvent build() {
            // TextUtils.isEmpty covers both null and "", so a builder from a factory created with
            // a null module fails here.
            if (TextUtils.isEmpty(module) || TextUtils.isEmpty(environment)) {
                throw new IllegalArgumentException(
                    "module and environment can not be empty when track");
            }
            EventProperties properties = new EventProperties();
            fillProperties(properties);
            // With module "player" and environment "prod", a SimpleTrackBuilder yields
            // "player_prod_simple"; Locale.US keeps the formatting independent of the device
            // locale.
            String eventName = String.format(
                Locale.US, "%s_%s_%s", module, environment, eventType());
            return new TrackEvent(dispatcher, eventName, properties);
        }

        public void track() {
            // Throws from build, before anything is sent, when module or environment is empty.
            build().send();
        }
    }

    public abstract static class CategoryTrackBuilder extends TrackBuilder {
        /**
         * Written as _ta_category only when non-null.
         */
        private String category;

        private CategoryTrackBuilder(@NonNull EventListener dispatcher) {
            super(dispatcher);
        }

        @CallSuper
        @Override
        protected void fillProperties(EventProperties properties) {
            super.fillProperties(properties);
            if (category != null) {
                properties.putValue("_ta_category", category);
            }
        }
    }

    public static class SimpleTrackBuilder extends CategoryTrackBuilder {

        private String key;

        private SimpleTrackBuilder(@NonNull EventListener dispatcher) {
            super(dispatcher);
        }

        @Override
        protected String eventType() {
            // Third part of the event name built in build.
            return "simple";
        }

        public SimpleTrackBuilder setKey(String key) {
            this.key = key;
            return this;
        }

        @CallSuper
        @Override
        protected void fillProperties(EventProperties properties) {
            super.fillProperties(properties);
            // _ta_key is added only when setKey received a non-null key.
            if (this.key != null) {
                properties.putValue("_ta_key", this.key);
            }
        }
    }
}
