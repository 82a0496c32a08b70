package app.support;

import android.content.DialogInterface;

import uy.com.telratro.mainbanking.MainActivity;

public class DismissListener implements DialogInterface.OnCancelListener {
    public final DialogInterface.OnClickListener delegate;
    public final int cancelMode;

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling is reported to the delegate as a positive click when cancelMode is 1, and as
        // a negative click otherwise.
        int which = cancelMode == 1 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE;
        delegate.onClick(dialog, which);
    }

    public DismissListener(MainActivity activity, DialogInterface.OnClickListener delegate, int cancelMode) {
        this.delegate = delegate;
        this.cancelMode = cancelMode;
    }
}
