/*
 * A CountDownTimer that rewrites an AlertDialog's message with the seconds left on each tick; when
 * time runs out it reports a negative-button click to the listener and then dismisses the dialog.
 */
package app.support;

import android.content.DialogInterface;
import android.os.CountDownTimer;

import androidx.appcompat.app.AlertDialog;

import uy.com.telratro.mainbanking.MainActivity;

public class AlertCountdownTimer extends CountDownTimer {
    public final DialogInterface.OnClickListener listener;
    public final AlertDialog dialog;
    public final String messagePrefix;

    /**
     * Integer division truncates: with 4_999 ms left, the message shows the prefix followed by 4.
     */
    @Override
    public void onTick(long millisUntilFinished) {
        // Shows the remaining whole seconds after the prefix.
        dialog.setMessage(messagePrefix + millisUntilFinished / 1_000);
    }

    public AlertCountdownTimer(MainActivity activity, long millisInFuture, long countDownInterval, AlertDialog dialog, String messagePrefix, DialogInterface.OnClickListener listener) {
        super(millisInFuture, countDownInterval);
        this.dialog = dialog;
        this.messagePrefix = messagePrefix;
        this.listener = listener;
    }

    @Override
    public void onFinish() {
        // Running out of time is reported as BUTTON_NEGATIVE, and the dialog is dismissed only
        // after the listener has run.
        listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
        dialog.dismiss();
    }
}
