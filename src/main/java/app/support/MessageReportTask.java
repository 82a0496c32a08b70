/*
 * A Runnable that reports the stored message as an error for the pending request's id.
 */
package app.support;

import uy.com.telratro.mainbanking.PendingRequest;

public class MessageReportTask implements Runnable {
    public final PendingRequest holder;
    public final String message;

    public MessageReportTask(PendingRequest holder, String message) {
        this.holder = holder;
        this.message = message;
    }

    @Override
    public void run() {
        holder.activity.sendError(holder.requestId, message);
    }
}
