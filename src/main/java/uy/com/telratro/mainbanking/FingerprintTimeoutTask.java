package uy.com.telratro.mainbanking;

/**
 * Reports the timeout with the dialog's tag, if a callback was given, then calls R(false) as
 * finishWithResult does.
 */
public class FingerprintTimeoutTask implements Runnable {

	public final NativeCallbacks.NativeCallback callback;
	public final NativeCallbacks dialog;

	public FingerprintTimeoutTask(NativeCallbacks dialog, NativeCallbacks.NativeCallback callback) {
		this.dialog = dialog;
		this.callback = callback;
	}

	@Override
	public void run() {
		if (callback != null) {
			callback.onTimeout(dialog.g.get("tag"));
		}

		dialog.R(false);
	}

}
