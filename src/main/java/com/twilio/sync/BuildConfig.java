package com.twilio.sync;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.twilio.sync";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "2.0.2-03bbb6de4";
}
