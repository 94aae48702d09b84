package com.lanvotia.anyaudioguide;

/** Build settings of the app (release values: no debug preset, no Apple client, no admin id). */
public final class BuildConfig {
    private BuildConfig() {}

    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 2820;
    public static final String VERSION_NAME = "3.0.2820";
    public static final String API_BASE_URL = "";
    public static final String APPLE_WEB_CLIENT_ID = "";
    public static final boolean USE_SIMLI = false;
    public static final long SUPER_ADMIN_USER_ID = -1L;
    public static final String DEBUG_AUTH_EMAIL = "";
    public static final String DEBUG_AUTH_PASSWORD = "";
}
