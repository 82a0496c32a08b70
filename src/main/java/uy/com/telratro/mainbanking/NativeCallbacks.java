package uy.com.telratro.mainbanking;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;
import androidx.fragment.app.DialogFragment;

import app.support.AuthErrorReporter;

import sv.com.cuscatlan.R;

/**
 * Fingerprint prompt built on FingerprintManager. The attached context must implement
 * NativeCallback. At most one result is reported per dialog.
 */
@TargetApi(23)
public class NativeCallbacks extends DialogFragment implements DialogInterface.OnShowListener {


	public interface NativeCallback {
		public void onError(String result, Object tag);
		public void onSuccess(Object tag);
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
			if (!isAdded()) {
				return;
			}

			statusView.setTextColor(getResources().getColor(R.color.hint_color, null));
			statusView.setText(getResources().getString(R.string.fingerprint_dialog_top_container_status_hint));
			iconView.setImageResource(R.drawable.fingerprint_icon);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fingerprint_dialog, container, false);
		Dialog dialog = getDialog();

		// Touches outside do not close the dialog. It ends through cancel, fallback, a system
		// dismissal or a successful scan.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setTitle(getArguments().getString("title"));

		TextView description = view.findViewById(R.id.fingerprint_dialog_top_container_description);
		description.setText(getArguments().getString("description"));

		Button buttonCancel = view.findViewById(R.id.fingerprint_dialog_buttons_container_cancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finishWithResult("userCancel");
			}
		});

		// The fallback button stays hidden unless "showFallback" is true.
		if (getArguments().getBoolean("showFallback")) {
			Button buttonFallback = view.findViewById(R.id.fingerprint_dialog_buttons_container_enter_password);
			buttonFallback.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finishWithResult("userFallback");
				}
			});

			buttonFallback.setVisibility(View.VISIBLE);
		}

		iconView = view.findViewById(R.id.fingerprint_dialog_top_container_icon);
		statusView = view.findViewById(R.id.fingerprint_dialog_top_container_status);

		return view;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
		listener = (NativeCallback) context;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The sensor is always stopped before "systemCancel" is reported. If a result was already
		// sent, listener is null and nothing is reported a second time.
		super.onDismiss(dialog);

		stopAuthentication();
		finishWithResult("systemCancel");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set here because onCreateDialog later builds the dialog with this theme.
		setStyle(STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), getTheme());
		dialog.setOnShowListener(this);
		dialog.setOnDismissListener(this);

		return dialog;
	}

	@Override
	public void onShow(final DialogInterface dialog) {
		// Listening starts only once the dialog is actually visible.
		startAuthentication();
	}

	private void startAuthentication() {
		FingerprintDialogCallback state = callbackState;

		if (state.helper == null) {
			state.helper = FingerprintManagerCompat.from(context);
		}

		// A new cancellation is made only after stopAuthentication has cleared the old one, so a
		// repeated onShow does not start a second authenticate.
		if (state.cancellation == null) {
			CancellationSignal cancellation = new CancellationSignal();
			state.cancellation = cancellation;
			FingerprintManagerCompat helper = state.helper;

			// No crypto object, flags 0 and no handler, so callbacks arrive on the main looper.
			// With no fingerprint hardware nothing listens, and the dialog ends only by the user or
			// a dismissal.
			helper.authenticate(null, 0, cancellation, state, null);
		}
	}

	private void stopAuthentication() {
		FingerprintDialogCallback state = callbackState;
		CancellationSignal cancellation = state.cancellation;

		if (cancellation != null) {
			state.cancelled = true;

			cancellation.cancel();

			// Cleared so the next startAuthentication builds a fresh signal.
			state.cancellation = null;
		}
	}

	public final void finishWithResult(String result) {
		NativeCallback taken = listener;
		// listener is cleared before the call, so a later dismissal or success report cannot report
		// a second result.
		listener = null;

		if (taken != null) {
			taken.onError(result, getArguments().get("tag"));
		}
		dismiss();
	}

	public final void showError(CharSequence error) {
		iconView.setImageResource(R.drawable.error_icon);
		statusView.setText(error);
		statusView.setTextColor(getResources().getColor(R.color.warning_color, null));
		statusView.removeCallbacks(resetStatusRunnable);
		// The error stays visible for 1.6 s. Removing the pending reset first restarts that delay
		// when errors arrive back to back.
		statusView.postDelayed(resetStatusRunnable, 1600);
	}

	public class FingerprintDialogCallback extends FingerprintManagerCompat.AuthenticationCallback {

		public FingerprintManagerCompat helper;
		public CancellationSignal cancellation;
		public boolean cancelled;

		@Override
		public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
			// The listener is taken here, so the dismissal that follows the success report sends
			// nothing more.
			NativeCallback taken = listener;
			listener = null;
			statusView.post(new FingerprintTimeoutTask(NativeCallbacks.this, taken));
		}

		@Override
		public void onAuthenticationError(int errMsgId, CharSequence errString) {
			// Errors that follow stopAuthentication's cancellation are not reported.
			if (!cancelled) {
				showError(errString);
				statusView.postDelayed(new AuthErrorReporter(NativeCallbacks.this, errMsgId), 1600);
			}
		}

		@Override
		public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
			showError(helpString);
		}

	}
}
