package net.obdefen.myojiSengokuEn;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "net.obdefen.myojiSengokuEn";
    public static final String BUILD_TYPE = "release";
    // Field from default config.
    public static final String VERSION_NAME = "2.0.2";
    // Field from default config.
    public static final int VERSION_CODE = 11;
}
