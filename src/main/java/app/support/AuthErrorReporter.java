/*
 * A Runnable that turns an authentication error code into a short name and passes it to the
 * owner's finishWithResult.
 */
package app.support;

import uy.com.telratro.mainbanking.NativeCallbacks;

public class AuthErrorReporter implements Runnable {
    public final NativeCallbacks owner;
    public final int code;

    @Override
    public void run() {
        // Maps the authentication error code to the name reported to the owner.
        String errorCode;
        switch (code) {
            case 5:
                errorCode = "systemCancel";
                break;
            case 7:
                errorCode = "touchIDLockout";
                break;
            default:
                errorCode = "generic";
                break;
        }
        // Every code other than 5 and 7 becomes generic.
        owner.finishWithResult(errorCode);
    }

    public AuthErrorReporter(NativeCallbacks owner, int code) {
        this.owner = owner;
        this.code = code;
    }
}
