/*
 * Turns an AlertDialog button press into a JSON object holding the pressed button's index and
 * sends it as a success for the stored callback id.
 */
package app.support;

import android.content.DialogInterface;

import com.google.gson.JsonObject;

import uy.com.telratro.mainbanking.MainActivity;

public class ButtonClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final long callbackId;
    public final int buttonCount;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A zero callback id sends nothing.
        if (callbackId == 0) return;
        int index;
        // Negative is 0, neutral is 1 and positive is the last index: with three buttons positive
        // gives 2, and with one button it gives 0. Any other value of which becomes -1.
        switch (which) {
            case DialogInterface.BUTTON_NEUTRAL:
                index = 1;
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                index = 0;
                break;
            case DialogInterface.BUTTON_POSITIVE:
                index = buttonCount - 1;
                break;
            default:
                index = -1;
                break;
        }
        JsonObject result = new JsonObject();
        result.addProperty("buttonIndex", index);
        activity.sendSuccess(callbackId, result);
    }

    public ButtonClickListener(MainActivity activity, long callbackId, int buttonCount) {
        this.activity = activity;
        this.callbackId = callbackId;
        this.buttonCount = buttonCount;
    }
}
