package uy.com.telratro.mainbanking;

/**
 * A request of the page still waiting for its answer: the activity that sends it and the page's
 * callback id.
 */
public class PendingRequest {

	public final MainActivity activity;
	/**
	 * Sent back in the answer so the page can match it to its callback.
	 */
	public final long requestId;

	public PendingRequest(MainActivity activity, long requestId) {
		this.activity = activity;
		this.requestId = requestId;
	}

}
