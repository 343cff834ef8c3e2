/*
 * Decides, when OkHttp reports a 401, whether the request can be retried with a renewed OAuth
 * token. The request's method is looked up in MethodCache, and only OAuth methods go on. A 401 on
 * a retry, an empty store or a null renewal each go through fail(), which always returns null, so
 * OkHttp hands the 401 back to the caller.
 */
package au.com.minetra.atomicauth;

import au.com.minetra.atomicauth.model.AccessToken;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * Called by OkHttp on each 401. Renews the token of an OAuth endpoint through the {@link IAuthProvider} and retries
 * the request once with it; when that is not possible the user is logged out and the 401 reaches the caller.
 */
final class AtomicAuthenticator implements Authenticator {
	private final ITokenStore tokenStore;
	private final IAuthProvider authProvider;
	private final IAuthFailureCallback authFailureCallback;

	AtomicAuthenticator(ITokenStore tokenStore, IAuthProvider authProvider, IAuthFailureCallback authFailureCallback) {
		this.tokenStore = tokenStore;
		this.authProvider = authProvider;
		this.authFailureCallback = authFailureCallback;
	}

	@Override
	public Request authenticate(Route route, Response response) {
		// Only OAuth tokens can be renewed; any other 401 is the caller's to handle.
		IAuthInfo info = MethodCache.get(Identify.request(response.request()));
		if (!(info instanceof OAuthInfo)) {
			return null;
		}

		// A 401 on the retry means the renewed token was refused too.
		if (response.priorResponse() != null) {
			return fail("Renewed token was refused.");
		}

		if (!tokenStore.hasToken()) {
			return fail("No token to renew.");
		}

		// Blocks the OkHttp thread handling the 401 until the provider answers. The provider may
		// report its own reason through the callback, and fail() then reports a second one.
		AccessToken token = authProvider.refreshAccessToken(authFailureCallback);
		if (token == null) {
			return fail("Token could not be renewed.");
		}

		// The retry skips application interceptors, so the header is set here; header() replaces the refused one.
		return response.request().newBuilder()
				.header("Authorization", token.getTokenType() + " " + token.getAccessToken())
				.build();
	}

	/**
	 * The token is cleared before logout and the callback, so a callback that checks the store
	 * already finds it empty.
	 */
	private Request fail(String reason) {
		tokenStore.invalidateToken();
		authProvider.logout();
		authFailureCallback.onAuthFailure(reason);
		return null;
	}
}
