package com.elvitor.easylife;

/**
 * Build constants fixed at compile time; every field is static final, so callers always read the
 * values written here.
 */
public final class BuildInfo {

    /**
     * Is this build a debug build ?
     */
    public static final boolean DEBUG = Boolean.parseBoolean("true");

    /**
     * The build type
     */
    public static final String buildType = "release";

    /**
     * The application id
     */
    public static final String applicationId = "com.elvitor.easylife";

    /**
     * The version name
     */
    public static final String versionName = "1.5.1";

    /**
     * The version code
     */
    public static final int versionCode = 64;

}
