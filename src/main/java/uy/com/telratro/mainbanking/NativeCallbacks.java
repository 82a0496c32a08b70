package uy.com.telratro.mainbanking;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import sv.com.cuscatlan.R;

/**
 * Fingerprint prompt built on FingerprintManager. The attached context must implement
 * NativeCallback. At most one result is reported per dialog.
 */
@TargetApi(23)
public class NativeCallbacks extends c0.c_2 implements DialogInterface.OnShowListener {


	public interface NativeCallback {
		public void onFingerprintResult(String result, Object tag);
		public void onTimeout(Object tag);
	}

	public Context context;
	public NativeCallback listener;
	public ImageView iconView;
	public TextView statusView;

	public FingerprintDialogCallback callbackState = new FingerprintDialogCallback();

	/**
	 * Restores the hint colour, text and icon after showError.
	 */
	public Runnable resetStatusRunnable = new Runnable() {
		@Override
		public void run() {
			// Only reset the status while the fragment is still attached
			if (!(s != null && k)) {
				return;
			}

			statusView.setTextColor(o().getColor(R.color.hint_color, null));
			statusView.setText(o().getString(R.string.fingerprint_dialog_top_container_status_hint));
			iconView.setImageResource(R.drawable.fingerprint_icon);
		}
	};

	@Override
	public View A(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fingerprint_dialog, container, false);
		Dialog dialog = a0;

		// Touches outside do not close the dialog. It ends through cancel, fallback, a system
		// dismissal or a timeout.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setTitle(g.getString("title"));

		TextView description = (TextView) view.findViewById(R.id.fingerprint_dialog_top_container_description);
		description.setText(g.getString("description"));

		Button buttonCancel = (Button) view.findViewById(R.id.fingerprint_dialog_buttons_container_cancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finishWithResult("userCancel");
			}
		});

		// The fallback button stays hidden unless "showFallback" is true.
		if (g.getBoolean("showFallback")) {
			Button buttonFallback = (Button) view.findViewById(R.id.fingerprint_dialog_buttons_container_enter_password);
			buttonFallback.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finishWithResult("userFallback");
				}
			});

			buttonFallback.setVisibility(View.VISIBLE);
		}

		iconView = (ImageView) view.findViewById(R.id.fingerprint_dialog_top_container_icon);
		statusView = (TextView) view.findViewById(R.id.fingerprint_dialog_top_container_status);

		return view;
	}

	@Override
	public void y(Context context) {
		super.y(context);
		this.context = context;
		listener = (NativeCallback) context;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The sensor is always stopped before "systemCancel" is reported. If a result was already
		// sent, listener is null and nothing is reported a second time.
		if (!b0) {
			R(true);
		}

		astop();
		finishWithResult("systemCancel");
	}

	@Override
	public void z(Bundle savedInstanceState) {
		super.z(savedInstanceState);

		// Set here because S later builds the dialog with W as its theme.
		V = 0;
		W = android.R.style.Theme_Material_Light_Dialog;
	}

	@Override
	public Dialog S(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(d(), W);
		dialog.setOnShowListener(this);
		dialog.setOnDismissListener(this);

		return dialog;
	}

	@Override
	public void onShow(final DialogInterface dialog) {
		// Listening starts only once the dialog is actually visible.
		astart();
	}

	private void astart() {
		FingerprintDialogCallback scb = callbackState;

		if (scb.helper == null) {
			scb.helper = new r.b_2(context);
		}

		// A new cancellation is made only after astop has cleared the old one, so a repeated
		// onShow does not start a second authenticate.
		if (scb.cancellation == null) {
			t.a_2 cancellation = new t.a_2();
			scb.cancellation = cancellation;
			r.b_2 helper = scb.helper;

			// With no FingerprintManager, nothing listens, and the dialog ends only by the user, a
			// dismissal or a timeout.
			if (Build.VERSION.SDK_INT >= 23) {
				FingerprintManager manager = r.b_2.b(helper.a);
				if (manager != null) {
					Object signal;
					synchronized (cancellation) {
						// The signal is created lazily under the lock. If stop already marked it
						// cancelled, the new signal is cancelled at once.
						if (cancellation.b == null) {
							CancellationSignal created = new CancellationSignal();
							cancellation.b = created;
							if (cancellation.a) {
								created.cancel();
							}
						}
						signal = cancellation.b;
					}
					// No crypto object, flags 0 and no handler, so callbacks arrive on the main
					// looper.
					manager.authenticate(null, (CancellationSignal) signal, 0, new r.a_2(scb), null);
				}
			}
		}
	}

	private void astop() {
		FingerprintDialogCallback scb = callbackState;
		t.a_2 cancellation = scb.cancellation;

		if (cancellation != null) {
			scb.cancelled = true;

			boolean cancelNow = false;
			Object signal = null;
			synchronized (cancellation) {
				// The flag is flipped under the lock, but cancel() runs outside it. notifyAll runs
				// even if cancel() throws.
				if (!cancellation.a) {
					cancellation.a = true;
					signal = cancellation.b;
					cancelNow = true;
				}
			}

			if (cancelNow) {
				try {
					if (signal != null) {
						((CancellationSignal) signal).cancel();
					}
				} finally {
					synchronized (cancellation) {
						cancellation.notifyAll();
					}
				}
			}

			// Cleared so the next astart builds a fresh signal.
			scb.cancellation = null;
		}
	}

	public final void finishWithResult(String result) {
		NativeCallback l = listener;
		// listener is cleared before the call, so a later dismissal or timeout cannot report a
		// second result.
		listener = null;

		if (l != null) {
			l.onFingerprintResult(result, g.get("tag"));
		}
		R(false);
	}

	public final void showError(CharSequence error) {
		iconView.setImageResource(R.drawable.error_icon);
		statusView.setText(error);
		statusView.setTextColor(o().getColor(R.color.warning_color, null));
		statusView.removeCallbacks(resetStatusRunnable);
		// The error stays visible for 1.6 s. Removing the pending reset first restarts that delay
		// when errors arrive back to back.
		statusView.postDelayed(resetStatusRunnable, 1600);
	}

	public class FingerprintDialogCallback extends r.b_2.a_2 {

		public r.b_2 helper;
		public t.a_2 cancellation;
		public boolean cancelled;

	}
}
