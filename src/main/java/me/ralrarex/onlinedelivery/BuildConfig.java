package me.ralrarex.onlinedelivery;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "me.ralrarex.onlinedelivery";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 75;
    public static final String VERSION_NAME = "1.5";
}
