package au.com.minetra.atomicauth;

import au.com.minetra.atomicauth.model.AccessToken;

/**
 * Mechanism for storing the token that should be used in requests to ensure endpoints with OAuth requirements can be
 * reached.
 */
public interface ITokenStore {
	/**
	 * Gets the current active token. Does not perform any maintenance of the token to determine whether it is in date,
	 * or whether the user is logged in. That should be checked prior to this call using {@link #hasToken()}.
	 * @return The current active token, null if and only if {@link #hasToken()} returns false.
	 */
	AccessToken getToken();

	/**
	 * Stores the current active token. Should only be used by implementers of {@link IAuthProvider} from the
	 * callback to {@link IAuthProvider#login(String, String)} or {@link IAuthProvider#refreshAccessToken(IAuthFailureCallback)}.
	 * @param token The token to store.
	 */
	void storeToken(AccessToken token);

	/**
	 * Checks whether a token is present in the store.
	 * @return true if a token is present, false if {@link #getToken()} should return null.
	 */
	boolean hasToken();

	/**
	 * Marks the token as invalid, will result in {@link #hasToken()} to return false.
	 */
	void invalidateToken();
}
