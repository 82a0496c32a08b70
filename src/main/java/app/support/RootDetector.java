/*
 * Looks for a file by name under each directory in RootConstants.suPaths, and for installed
 * packages by name through the PackageManager; each check returns true when at least one match
 * exists.
 */
package app.support;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.List;

public class RootDetector {
    public final Context context;

    public RootDetector(Context context) {
        this.context = context;
    }

    /**
     * Checks every directory in suPaths without stopping early, and returns true if the file
     * exists in any of them.
     */
    public boolean hasFileInSystemDirs(String fileName) {
        boolean found = false;
        for (String path : RootConstants.suPaths) {
            boolean exists = new File(path, fileName).exists();
            if (exists) found = true;
        }
        return found;
    }

    /**
     * An empty list returns false.
     */
    public final boolean isAnyPackageInstalled(List<String> names) {
        boolean found = false;
        PackageManager pm = context.getPackageManager();
        for (String name : names) {
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // so a normal return counts as found. Every name is checked, even after a hit.
                pm.getPackageInfo(name, 0);
                found = true;
            } catch (PackageManager.NameNotFoundException ignore) { }
        }
        return found;
    }
}
