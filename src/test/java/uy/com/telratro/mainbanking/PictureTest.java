/*
 * Tests takePicture and selectPicture: the camera permission, the capture or pick intents started
 * for a result, and what the page is sent when the result comes back. Results are fed back with
 * receiveResult on the intent the activity started. assertSentJpeg checks a success reply by
 * decoding its image field from Base64 and reading the bytes that open a JPEG.
 */
package uy.com.telratro.mainbanking;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PictureTest extends AppTest {

	/** Checks that the page was sent a JPEG image. */
	public void assertSentJpeg(long callbackId) {
		// The expected call with an empty result marks where the result begins. All of it but its
		// final character must open the sent script. What follows, minus the sent script's own
		// final character, is parsed as the JSON result.
		String prefix = callback("successCallback", callbackId, "");
		String sent = script();
		assertTrue(sent, sent.startsWith(prefix.substring(0, prefix.length() - 1)));
		JsonObject result = JsonParser.parseString(sent.substring(prefix.length() - 1, sent.length() - 1)).getAsJsonObject();
		byte[] jpeg = Base64.decode(result.get("image").getAsString(), Base64.DEFAULT);
		// A JPEG stream always begins with 0xff 0xd8, so this shows the image was re-encoded
		// whatever format it came in.
		assertEquals((byte) 0xff, jpeg[0]);
		assertEquals((byte) 0xd8, jpeg[1]);
	}

	public static Bitmap redSquare() {
		// A small solid red bitmap gives the camera result and the picked file a real image to
		// encode.
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		return bitmap;
	}

	@Test
	public void takePictureAsksForTheCameraAndSendsTheShotAsJpeg() {
		send("takePicture", "{\"callbackId\":50,\"frontCamera\":true}");
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(callback("errorCallback", 50, "\"deviceCameraAccessNotAuthorized\""), script());

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		installFor(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.camera");
		send("takePicture", "{\"callbackId\":51,\"frontCamera\":true}");
		// The capture intent is wrapped in a chooser, so the result has to be delivered against
		// that chooser.
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		Intent capture = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// frontCamera true puts the value 1 in the capture intent's camera facing extra.
		assertEquals(1, capture.getIntExtra("android.intent.extras.CAMERA_FACING", 0));

		// The camera returns its bitmap in the data extra.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("data", redSquare()));
		assertSentJpeg(51);

		send("takePicture", "{\"callbackId\":52}");
		chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		// A cancelled capture is not an error: the page gets success with null.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		assertEquals(callback("successCallback", 52, "null"), script());
	}

	/**
	 * Native graphics mode lets the picked PNG file be decoded into real pixels.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void selectPictureSendsThePickedImageOrAnError() throws Exception {
		send("selectPicture", "{\"callbackId\":53}");
		assertEquals(callback("errorCallback", 53, "\"generic\""), script());

		File picked = new File(activity.getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			redSquare().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		installFor(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), "com.gallery");
		send("selectPicture", "{\"callbackId\":54}");
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertSentJpeg(54);

		send("selectPicture", "{\"callbackId\":55}");
		pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		// A URI to a file that does not exist gives the generic error.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(picked.getParent(), "missing.png"))));
		assertEquals(callback("errorCallback", 55, "\"generic\""), script());

		File notAnImage = new File(activity.getCacheDir(), "notes.txt");
		try (FileOutputStream out = new FileOutputStream(notAnImage)) {
			out.write("not an image".getBytes());
		}
		send("selectPicture", "{\"callbackId\":57}");
		pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		// A file that cannot be decoded as an image also gives the generic error.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notAnImage)));
		assertEquals(callback("errorCallback", 57, "\"generic\""), script());

		send("selectPicture", "{\"callbackId\":56}");
		pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		// A result code that is neither OK nor cancelled gives the generic error here, unlike a
		// cancelled capture.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_FIRST_USER, null);
		assertEquals(callback("errorCallback", 56, "\"generic\""), script());
	}

}
