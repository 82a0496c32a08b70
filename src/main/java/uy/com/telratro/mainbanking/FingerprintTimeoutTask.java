package uy.com.telratro.mainbanking;

/**
 * Reports the successful scan with the dialog's tag, if a callback was given, then dismisses the
 * dialog as finishWithResult does.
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
			callback.onSuccess(dialog.getArguments().get("tag"));
		}

		dialog.dismiss();
	}

}
