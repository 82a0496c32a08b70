/*
 * Writes base64 content to a cache file and serves it through this FileProvider under the
 * authority package name plus .shareProvider. createSharedFile stores the original file name for
 * each content URI in a static map guarded by lock. query returns that name as the display name,
 * with a null size.
 */
package uy.com.telratro.mainbanking;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import androidx.core.content.FileProvider;

import app.support.VirtualColumnCursor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;

public class ShareProvider extends FileProvider {

	public static final Object lock = new Object();
	public static final HashMap<Uri, String> displayNames = new HashMap<Uri, String>();

	public static Timer cleanupTimer;
	public static final Random random = new Random();

	public static Uri createSharedFile(Context context, String fileName,
			String base64Data) throws IOException {

		File sharedDir = new File(context.getCacheDir(), "files");
		sharedDir.mkdirs();

		int extIdx = fileName.lastIndexOf(".");
		// A name without a dot, or whose only dot comes first such as .hidden, gets .tmp;
		// report.pdf keeps .pdf.
		String extension = extIdx > 0 ? fileName.substring(extIdx) : ".tmp";

		// nextInt can be negative, so names like -42.pdf occur, and a repeated number overwrites
		// the earlier file.
		File sharedFile = new File(sharedDir, random.nextInt() + extension);
		sharedFile.deleteOnExit();

		int idx = base64Data.indexOf("base64,");
		// Data URLs are accepted. For data:text/plain;base64,SGk= decoding starts 7 characters
		// after the match, at SGk=.
		idx = idx == -1 ? 0 : idx + 7;

		byte[] base64DataBytes = base64Data.getBytes();
		byte[] data = Base64.decode(base64DataBytes, idx,
				base64DataBytes.length - idx, Base64.DEFAULT);

		FileOutputStream out = new FileOutputStream(sharedFile, false);
		try {
			out.write(data);
			out.flush();
		} finally {
			out.close();
		}

		Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".shareProvider", sharedFile);

		synchronized (lock) {
			displayNames.put(uri, fileName);
		}

		return uri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] {
				OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, 1);

		synchronized (lock) {
			// A URI not created by createSharedFile in this process gets a null display name.
			String displayName = displayNames.get(uri);

			cursor.addRow(new Object[] { displayName, null });
		}

		return new VirtualColumnCursor(cursor, getType(uri));
	}

}
