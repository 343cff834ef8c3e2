package au.com.minetra.atomicauth;

import au.com.minetra.atomicauth.model.AccessToken;

import org.jdeferred.Promise;

import retrofit2.Retrofit;

/**
 * Provides authentication for accessing endpoints. Interface is responsible for all the specifics of authentication
 * such as storing and retrieving credentials, random salt values, etc. To ensure these mechanisms are not part of the
 * call structure for endpoints. It can ensure that the correct tokens are returned, logging in if needed, and also
 * providing refresh capabilities if necessary.
 */
public interface IAuthProvider {
	/**
	 * Perform a Login to authenticate the current user, to be used to identify the running app. Providing any needed
	 * credentials to the method. Must not attempt to refresh tokens and should only be used for the initial login.
	 * Implementers must provide the existing refresh token to the {@link ITokenStore} to ensure it is not
	 * intentionally invalidated.
	 */
	Promise<AccessToken, String, Void> login(String username, String password);

	/**
	 * Used to setup the {@link IAuthProvider} against the system that is backing it. Will be done as part of the
	 * {@link AtomicAuth.Builder#build()} to ensure configuration is complete.
	 * @param retrofit Retrofit client that is configured for the endpoints implementing custom authentication being used.
	 * @param tokenStore The tokenStore to use to store the returned device token.
	 */
	void setup(Retrofit retrofit, ITokenStore tokenStore);

	/**
	 * Used to determine whether the user is deemed logged in to the application. Just in case there is some mechanism
	 * that is hidden but available to route to login if the stored token does not exist or is null.
	 */
	boolean isLoggedIn();

	/**
	 * When an authentication exception occurs, will be called to update the access with a new token when refreshing
	 * is possible. The token store also has a refresh token so the request can request a refresh token if needed.
	 *
	 * @param authFailureCallback A callback that will be used on receiving a failure from a backing system.
	 * @return An updated token if successful, null otherwise.
	 */
	AccessToken refreshAccessToken(IAuthFailureCallback authFailureCallback);

	/**
	 * When there is an issue with the authorisation. Will be used to resolve the authorisation issue.
	 */
	void logout();
}
