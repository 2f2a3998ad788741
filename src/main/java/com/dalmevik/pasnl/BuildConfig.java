package com.dalmevik.pasnl;

public final class BuildConfig {
    public static final boolean ACCEPT_BUILD = false;

    public static final String APPLICATION_ID = "com.dalmevik.pasnl";

    public static final String BUILD_TYPE = "release";

    public static final boolean DEBUG = false;

    public static final boolean DEMO_BUILD = false;

    public static final int VERSION_CODE = 244;

    public static final String VERSION_NAME = "3.0.30";
}
