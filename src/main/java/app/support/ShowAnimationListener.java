/*
 * Handles the end of a show animation: applies the header style from the given JSON item, hides
 * the splash view and reports success with no payload for the request id.
 */
package app.support;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.google.gson.JsonObject;

import uy.com.telratro.mainbanking.MainActivity;

public class ShowAnimationListener extends AnimatorListenerAdapter {
    public final MainActivity activity;
    public final JsonObject item;
    public final long requestId;

    public ShowAnimationListener(MainActivity activity, JsonObject item, long requestId) {
        this.activity = activity;
        this.item = item;
        this.requestId = requestId;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        activity.applyHeaderStyle(item, true);
        activity.splashView.setVisibility(View.GONE);
        // Success is sent only after the splash view is hidden.
        activity.sendSuccess(requestId, null);
    }
}
