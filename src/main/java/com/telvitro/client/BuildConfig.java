package com.telvitro.client;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.telvitro.client.mu3";
    public static final String VERSION_NAME = "1.27";
    public static final int VERSION_CODE = 42;
    public static final String FLAVOR = "realDevice";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final boolean ENABLE_LOGS = false;
    public static final String DATA_ZIP_URLS = "https://data1.example/app/data.zip,https://data2.example/app/data.zip";
    public static final String DATA_VERSION = "20261113-0334-625459b0";
    public static final String TARGET_PROFILE = "realDevice";
}
