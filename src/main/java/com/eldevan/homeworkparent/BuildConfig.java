package com.eldevan.homeworkparent;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.eldevan.homeworkparent";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 20;
    public static final String VERSION_NAME = "1.19";
    public static final String BUILD_TIME = "20261114-1140";
}
