package x.com.net;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {

    public static final String LIBRARY_PACKAGE_NAME = "x.com.net";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
}
