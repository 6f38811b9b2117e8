package com.talsaro.iptvapp;

public final class BuildConfig {

    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "com.nexplay.tv";

    public static final String BUILD_TYPE = "release";

    public static final int VERSION_CODE = 2;

    public static final String VERSION_NAME = "1.1";

    public static final String SUPABASE_PUBLISHABLE_KEY =
            "YOUR_SUPABASE_PUBLISHABLE_KEY";

    public static final String SUPABASE_URL =
            "https://backend.example";
}
