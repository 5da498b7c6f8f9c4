package com.soldevio.bodytracker;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.soldevio.bodytracker.pulse";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String FLAVOR = "pulse";
    public static final int VERSION_CODE = 87;
    public static final String VERSION_NAME = "4.0.7";
}
