package common.sdk.manager;

import android.content.Context;

/**
 * Stand-in for the remote-config SDK: its config type is 0 until a test's own call to
 * {@link Config#setType(int)} changes it.
 */
public class SdkManager {

    private static final SdkManager INSTANCE = new SdkManager();

    private final Config config = new Config();

    public static SdkManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
    }

    public Config getConfig(Context context) {
        return config;
    }

    public static class Config {

        private int type;

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }
    }
}
