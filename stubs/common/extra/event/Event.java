package common.extra.event;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the analytics SDK's event types: EventParams keeps its params in order.
 */
public class Event {

    public static class EventParams {

        private final Map<String, String> params = new LinkedHashMap<>();

        public EventParams put(String key, String value) {
            params.put(key, value);
            return this;
        }

        @Override
        public String toString() {
            return params.toString();
        }
    }
}
