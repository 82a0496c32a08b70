/*
 * Holds fixed arrays of package names and file-system paths, grouped by kind, for the root checks
 * to compare against. The class keeps no other state and has no methods, so each check reads
 * whichever arrays it needs.
 */
package app.support;

/**
 * Well-known names the root checks look for.
 */
public class RootConstants {
    /**
     * Package-style names of the first group. Their order carries no meaning here.
     */
    public static final String[] rootAppPackages = {
            "com.noshufou.android.su",
            "com.noshufou.android.su.elite",
            "eu.chainfire.supersu",
            "com.koushikdutta.superuser",
            "com.thirdparty.superuser",
            "com.yellowes.su",
            "com.topjohnwu.magisk"
    };

    /**
     * A second package list, kept apart from rootAppPackages, so a check that wants both groups
     * must read each array.
     */
    public static final String[] dangerousAppPackages = {
            "com.koushikdutta.rommanager",
            "com.dimonvideo.luckypatcher",
            "com.chelpus.lackypatch",
            "com.ramdroid.appquarantine"
    };

    /**
     * Unlike suPaths, these carry no trailing slash, so each names a directory as it stands rather
     * than a prefix for a file name.
     */
    public static final String[] readOnlyPaths = {
            "/system",
            "/system/bin",
            "/system/sbin",
            "/system/xbin",
            "/vendor/bin",
            "/sbin",
            "/etc"
    };

    /**
     * Directories, each ending in "/" so that a file name can be appended directly.
     */
    public static final String[] suPaths = {
            "/data/local/",
            "/data/local/bin/",
            "/data/local/xbin/",
            "/sbin/",
            "/su/bin/",
            "/system/bin/",
            "/system/bin/.ext/",
            "/system/bin/failsafe/",
            "/system/sd/xbin/",
            "/system/xbin/",
            "/cache/",
            "/data/",
            "/dev/"
    };
}
