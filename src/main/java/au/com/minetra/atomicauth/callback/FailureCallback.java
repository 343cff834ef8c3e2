package au.com.minetra.atomicauth.callback;

/**
 * Common callback used for rest interface, to obtain the details if the method fails but for some reason cannot respond
 * with proper message.
 * @param <Result> Error result that at least an error message should be retrievable from.
 */
public interface FailureCallback<Result> {
	/**
	 * A failure has occurred to the method. Usually must be parsed following a HTTP failure.
	 * @param error The response body for the failure, or null if it cannot be obtained.
	 */
	void failure(Result error);
}
