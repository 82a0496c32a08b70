/*
 * Checks how pending files from the page become shared files and the intents that offer them. The
 * page hands base64 data to the nativeBridge JavaScript interface, then sends openPdf, openImage
 * or share. The activity writes the data to a file under the cache directory, exposes it through
 * ShareProvider and starts a chooser. When no app can view the file, it answers errorCallback
 * instead. installFor adds fake apps, so each test controls what resolves, and displayName reads
 * back the name the provider gives the file.
 */
package uy.com.telratro.mainbanking;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.util.Base64;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import app.support.ShareCleanupTask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FilesTest extends AppTest {

	/**
	 * Mixes printable characters with a high byte, 0xff, so the Base64 round trip into the file
	 * must keep every byte.
	 */
	public static final byte[] content = {'%', 'P', 'D', 'F', '-', 1, 2, (byte) 0xff};
	/**
	 * NO_WRAP keeps the text on one line, as a value from the page would be.
	 */
	public static final String base64 = Base64.encodeToString(content, Base64.NO_WRAP);

	/** FileProvider keeps each authority's folders for the process; each test has its own. */
	@Before
	public void forgetTheLastTestsFolders() {
		// JUnit runs this after AppTest.startApp, so the cache is cleared after the activity
		// starts but before any file is shared.
		ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
	}

	/**
	 * The object the page reaches as nativeBridge. The tests call its setters directly instead of
	 * through JavaScript.
	 */
	public MainActivity.JsBridge nativeBridge() {
		return (MainActivity.JsBridge) shadowOf(activity.webView).getJavascriptInterface("nativeBridge");
	}

	/**
	 * Adds an activity com.<name> whose filter accepts action and type in the DEFAULT category, so
	 * implicit intents for that pair resolve to it.
	 */
	public void installFor(String action, String type, String name) {
		ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
		ComponentName component = new ComponentName("com." + name, "com." + name + ".Main");
		packageManager.addActivityIfNotPresent(component);
		try {
			IntentFilter filter = new IntentFilter(action, type);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			packageManager.addIntentFilterForActivity(component, filter);
		} catch (IntentFilter.MalformedMimeTypeException e) {
			// A bad MIME type is a mistake in the test itself, so it fails at once.
			throw new AssertionError(e);
		}
	}

	/** The display name the provider gives the file, which must exist. */
	public String displayName(Uri uri) {
		// Shared files live in a "files" folder of the cache directory, named by the URI's last
		// segment.
		File file = new File(new File(activity.getCacheDir(), "files"), uri.getLastPathSegment());
		assertTrue(file.exists());
		try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
			cursor.moveToFirst();
			return cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
		}
	}

	@Test
	public void openPdfWritesThePendingPdfAndOffersAViewer() {
		// No PDF viewer is installed yet, so the request answers errorCallback with null.
		nativeBridge().setPdfForNextOpenPdfOperation(base64);
		send("openPdf", "{\"callbackId\":40,\"fileName\":\"estado\"}");
		assertEquals(callback("errorCallback", 40, "null"), script());

		installFor(Intent.ACTION_VIEW, "application/pdf", "pdf");
		// The data: URL prefix is accepted as well as bare base64.
		nativeBridge().setPdfForNextOpenPdfOperation("data:application/pdf;base64," + base64);
		send("openPdf", "{\"callbackId\":41,\"fileName\":\"estado.pdf\"}");

		Intent view = chosen();
		assertEquals("application/pdf", view.getType());
		assertEquals("estado.pdf", displayName(view.getData()));
		assertEquals(callback("successCallback", 41, "null"), script());
		// The pending PDF is used once and then cleared.
		assertNull(activity.pendingPdf);
	}

	@Test
	public void openImageOffersViewersAndSharersAsTheyResolve() {
		nativeBridge().setImageForNextOpenImageOperation(base64);
		send("openImage", "{\"callbackId\":42,\"fileName\":\"comprobante\"}");
		assertEquals(callback("errorCallback", 42, "null"), script());

		installFor(Intent.ACTION_VIEW, "image/*", "viewer");
		nativeBridge().setImageForNextOpenImageOperation(base64);
		send("openImage", "{\"callbackId\":43,\"fileName\":\"comprobante\"}");
		Intent view = chosen();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// A name without an extension gets ".png".
		assertEquals("comprobante.png", displayName(view.getData()));
		assertEquals(callback("successCallback", 43, "null"), script());

		installFor(Intent.ACTION_SEND, "image/*", "sharer");
		nativeBridge().setImageForNextOpenImageOperation(base64);
		send("openImage", "{\"callbackId\":44,\"fileName\":\"comprobante.png\"}");
		// With a sharer also installed, the chooser offers a send intent and lists the viewer app
		// as an extra initial intent.
		Intent chooser = started();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		Parcelable[] viewers = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		assertEquals(1, viewers.length);
		assertEquals("com.viewer", ((Intent) viewers[0]).getComponent().getPackageName());
	}

	@Test
	public void shareSendsTheMessageSubjectAndPendingImage() {
		nativeBridge().setImageForNextShareOperation(base64);
		send("share", "{\"type\":\"multimediaItem\",\"data\":{\"title\":\"Promo\",\"subtitle\":\"Julio\",\"body\":\"Cuotas\",\"url\":\"https://banco.example/p\"}}");

		Intent share = chosen();
		// A multimediaItem joins title and subtitle with one newline, then body and url each after
		// a blank line. The title is also the subject, and it names the image, which becomes
		// "Promo.png".
		assertEquals("Promo\nJulio\n\nCuotas\n\nhttps://banco.example/p", share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Promo", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("image/*", share.getType());
		Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("Promo.png", displayName(image));

		// No image is pending for this share, so it goes out as text/plain, and with no title
		// there is no subject.
		send("share", "{\"type\":\"generic\",\"data\":{\"body\":\"Hola\"}}");
		share = chosen();
		assertEquals("Hola", share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("text/plain", share.getType());
		assertFalse(share.hasExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void shareMessagesFollowTheirContentType() {
		// Coordinates are written with six decimals, so 13.7 becomes 13.700000.
		assertEquals("Sucursal\n\nCalle 1\n\nhttps://maps.google.com/maps?q=13.700000,-89.200000",
				MainActivity.buildShareMessage(activity, com.google.gson.JsonParser.parseString(
						"{\"title\":\"Sucursal\",\"address\":\"Calle 1\",\"latitude\":13.7,\"longitude\":-89.2}").getAsJsonObject(), "pointOfInterest"));
		assertEquals("Pago\n\nAprobado",
				MainActivity.buildShareMessage(activity, com.google.gson.JsonParser.parseString(
						"{\"title\":\"Pago\",\"result\":\"Aprobado\"}").getAsJsonObject(), "transactionResult"));
		// A content type not handled here gives no message (null).
		assertNull(MainActivity.buildShareMessage(activity, new com.google.gson.JsonObject(), "other"));
	}

	@Test
	public void theProviderDescribesItsFilesAndTheCleanupForgetsThem() throws Exception {
		// Writes the decoded bytes to a new file in the cache folder and returns its content URI.
		Uri uri = ShareProvider.createSharedFile(activity, "recibo.pdf", base64);
		File file = new File(new File(activity.getCacheDir(), "files"), uri.getLastPathSegment());
		assertEquals("content://sv.com.cuscatlan.shareProvider/files/" + file.getName(), uri.toString());
		assertArrayEquals(content, java.nio.file.Files.readAllBytes(file.toPath()));

		try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
			assertEquals(Arrays.asList(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, "_data", "mime_type"),
					Arrays.asList(cursor.getColumnNames()));
			cursor.moveToFirst();
			assertEquals("recibo.pdf", cursor.getString(0));
			// The size column is null and _data holds no value. mime_type matches what the
			// resolver reports for the URI.
			assertTrue(cursor.isNull(1));
			assertNull(cursor.getString(2));
			assertEquals(activity.getContentResolver().getType(uri), cursor.getString(3));
		}

		// The cleanup both deletes the file and drops its display name from the provider's map.
		new ShareCleanupTask(activity, new ArrayList<>(Arrays.asList(uri))).run();
		assertFalse(file.exists());
		assertFalse(ShareProvider.displayNames.containsKey(uri));
	}

}
