package com.pelralin.app;

public final class BuildConfig {
    public static final String STORE_CHANNEL = "direct";

    public static final String SKU_PRO = "pro";
    public static final String SKU_MAX = "max";

    public static final int VERSION_CODE = 25;
    public static final String VERSION_NAME = "1.0.25";

    public static final String FLAVOR = "direct";
    public static final String APPLICATION_ID = "com.pelralin.app";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String BAZAAR_RSA_PUBLIC_KEY = "";
    public static final String MYKET_RSA_PUBLIC_KEY = "";
}
