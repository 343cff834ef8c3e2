package au.com.minetra.atomicauth;

import au.com.minetra.atomicauth.annotation.Credentials;

/**
 * Simple class to convert and store the credentials as a Base64 encoded String to avoid having to encode them each time
 * a request is sent to a Basic Authentication protected endpoint. Will be used whenever {@link #getAuthorizationHeaderValue()}
 * is called, implicitly.
 */
class BasicAuthInfo implements IAuthInfo {
	private final String credentials;

	BasicAuthInfo(Credentials annotation) {
		// Encoded once here; for example "user" and "pass" give "Basic dXNlcjpwYXNz".
		this.credentials = okhttp3.Credentials.basic(annotation.username(), annotation.password());
	}

	@Override
	public String getAuthorizationHeaderValue() {
		return credentials;
	}
}
