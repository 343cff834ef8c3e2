package au.com.minetra.atomicauth.callback;

/**
 * Common callback used for rest interface for the successful case.
 * @param <Result> Success response body object.
 */
public interface SuccessCallback<Result> {
	/**
	 * The success state for the method. Will deliver the body object.
	 * @param result The result object contained in the response's body.
	 */
	void success(Result result);
}
