package app.support;

import android.content.DialogInterface;

import uy.com.telratro.mainbanking.MainActivity;

public class DismissListener implements DialogInterface.OnCancelListener {
    public final DialogInterface.OnClickListener delegate;
    public final int buttonCount;

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling is reported to the delegate as a positive click when the dialog has one
        // button, and as a negative click otherwise.
        int which = buttonCount == 1 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE;
        delegate.onClick(dialog, which);
    }

    public DismissListener(MainActivity activity, DialogInterface.OnClickListener delegate, int buttonCount) {
        this.delegate = delegate;
        this.buttonCount = buttonCount;
    }
}
