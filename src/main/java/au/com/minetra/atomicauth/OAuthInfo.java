/*
 * Builds an OAuth header from the store's current token on every call, as type, space, token, for
 * example "Bearer abc".
 */
package au.com.minetra.atomicauth;

import au.com.minetra.atomicauth.model.AccessToken;

class OAuthInfo implements IAuthInfo {
	private final ITokenStore store;

	OAuthInfo(ITokenStore tokenStore) {
		this.store = tokenStore;
	}

	@Override
	public String getAuthorizationHeaderValue() {
		AccessToken accessToken = store.getToken();
		return accessToken.getTokenType() + " " + accessToken.getAccessToken();
	}
}
