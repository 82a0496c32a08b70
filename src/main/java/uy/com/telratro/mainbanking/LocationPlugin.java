package uy.com.telratro.mainbanking;

/**
 * The getCurrentLocation request that a LocationHelper answers.
 */
public class LocationPlugin extends PendingRequest implements LocationHelper.LocationCallback {

	/**
	 * requestId is the page's callback id, which the location answer carries back.
	 */
	public LocationPlugin(MainActivity activity, long requestId) {
		super(activity, requestId);
	}

}
