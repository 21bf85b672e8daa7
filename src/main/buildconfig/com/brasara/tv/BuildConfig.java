package com.brasara.tv;

/** Compile-time configuration. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.brasara.tv";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "0.3.0";

    /** Stream URL played by default. */
    public static final String DEFAULT_STREAM_URL =
            "${stream.url}";

    /** Base URL of the management UI. */
    public static final String MANAGEMENT_URL =
            "${management.url}";

    /** When true, shows the diagnostics overlay. */
    public static final boolean SHOW_DEBUG_OVERLAY = false;
}
