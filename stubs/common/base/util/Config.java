package common.base.util;

/**
 * Stand-in for the common library's config: the builder sets the debug flag.
 */
public class Config {

    static boolean debug;

    public static class Builder {

        public Builder setDebug(boolean debug) {
            Config.debug = debug;
            return this;
        }
    }
}
