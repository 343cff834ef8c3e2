package au.com.minetra.atomicauth;

/**
 * Ensures information is available to extract the authorisation header to send to the server.
 */
interface IAuthInfo {
	/**
	 * Read on every request and sent as the Authorization header value.
	 */
	String getAuthorizationHeaderValue();
}
