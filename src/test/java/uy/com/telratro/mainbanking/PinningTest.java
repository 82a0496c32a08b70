/*
 * Tests the certificate pinning hash. The getHashForSSLPinning message is answered with the
 * SHA-256 of the bundled certificate, computed on another thread, and CertificatePinTask reports a
 * trust failure for a certificate from an unknown issuer. The first test swaps the async task
 * executor for a single worker thread, so it can show that the message handler returned before
 * hashing began.
 */
package uy.com.telratro.mainbanking;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.support.CertificatePinTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PinningTest extends AppTest {

	@Test
	public void getHashForSslPinningSendsTheCertificatesSha256() throws Exception {
		X509Certificate certificate;
		try (InputStream in = new FileInputStream("src/main/res/raw/certificate.pem")) {
			certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		StringBuilder hash = new StringBuilder();
		// The expected hash is the SHA-256 of the certificate's DER encoding, written as two-digit
		// lowercase hex pairs joined by colons, such as 0a:ff:3c.
		for (byte b : MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded())) {
			hash.append(hash.length() == 0 ? "" : ":").append(String.format("%02x", b));
		}

		// The worker starts hashing only once the message has been handled, or after 2 s if the
		// handler waits for it.
		CountDownLatch handled = new CountDownLatch(1);
		boolean[] handlerWaited = {false};
		ExecutorService worker = Executors.newSingleThreadExecutor();
		ShadowPausedAsyncTask.overrideExecutor(task -> worker.execute(() -> {
			try {
				// await returns false on timeout, so handlerWaited becomes true only when the two
				// seconds run out.
				handlerWaited[0] = !handled.await(2, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			task.run();
		}));
		send("getHashForSSLPinning", "{\"callbackId\":70}");
		// The latch is released only after send returns; if send blocked on the hash, the worker
		// would sit in await until the timeout.
		handled.countDown();
		worker.shutdown();
		assertTrue(worker.awaitTermination(10, TimeUnit.SECONDS));
		// Runs the reply that the finished task posted back to the main thread.
		idle();
		assertFalse("the main thread waited for the hash", handlerWaited[0]);
		assertEquals(callback("successCallback", 70, "{\"result\":\"" + hash + "\"}"), script());
	}

	@Test
	public void aCertificateFromAnUnknownIssuerGivesTheErrorMessage() {
		final Resources resources = activity.getResources();
		// The wrapper hands out resources whose openRawResource(int) opens the unknown-issuer PEM
		// from the test classpath, so the task reads that certificate instead of the bundled one.
		Context context = new ContextWrapper(activity) {
			@Override
			public Resources getResources() {
				return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
					@Override
					public InputStream openRawResource(int id) {
						return PinningTest.class.getResourceAsStream("/unknown_issuer.pem");
					}
				};
			}
		};

		// doInBackground is called directly on the test thread, with no executor, and its returned
		// message is checked as it is.
		String result = new CertificatePinTask().doInBackground(context);
		assertTrue(result, result.startsWith("Failed to find a trusted cert that signed "));
	}

}
