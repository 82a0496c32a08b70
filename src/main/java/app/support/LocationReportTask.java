/*
 * A Runnable that wraps a latitude and longitude pair in a JSON object and sends it, through the
 * pending request's activity, as the success result for that request's id.
 */
package app.support;

import com.google.gson.JsonObject;

import uy.com.telratro.mainbanking.PendingRequest;

public class LocationReportTask implements Runnable {
    public final PendingRequest holder;
    public final double latitude, longitude;

    public LocationReportTask(PendingRequest holder, double latitude, double longitude) {
        this.holder = holder;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public void run() {
        JsonObject location = new JsonObject();
        location.addProperty("latitude", latitude);
        location.addProperty("longitude", longitude);
        holder.activity.sendSuccess(
                holder.requestId,
                location
        );
    }
}
