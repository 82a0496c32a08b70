/*
 * A TimerTask that deletes shared files from the app cache's files directory and forgets their
 * display names. Each entry in uris is matched to a file by the text after its last slash. Its
 * name is removed from ShareProvider.displayNames, under ShareProvider.lock, only when that file
 * was actually deleted.
 */
package app.support;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.TimerTask;

import uy.com.telratro.mainbanking.ShareProvider;

public class ShareCleanupTask extends TimerTask {
    public final ArrayList uris;
    public final Context context;

    @Override
    public void run() {
        ShareProvider.cleanupTimer = null;
        File cacheDir = new File(context.getCacheDir(), "files");
        // A missing cache directory skips every deletion. Example: an entry ending in
        // a/b/report.pdf targets files/report.pdf.
        if (cacheDir.isDirectory()) for (Object next : uris) {
            String filePath = next.toString();
            File target = new File(cacheDir, filePath.substring(filePath.lastIndexOf("/") + 1));
            if (target.delete()) {
                synchronized (ShareProvider.lock) {
                    ShareProvider.displayNames.remove(next);
                }
            }
        }
    }

    public ShareCleanupTask(Context context, ArrayList uris) {
        this.context = context;
        this.uris = uris;
    }
}
