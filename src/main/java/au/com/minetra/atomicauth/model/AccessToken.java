/*
 * Gson fills the fields straight from a token endpoint's JSON by their SerializedName keys. There
 * are no setters, so values come only from parsing, and any key missing from the JSON leaves its
 * field null.
 */
package au.com.minetra.atomicauth.model;

import com.google.gson.annotations.SerializedName;

/**
 * The OAuth token answer from a token endpoint, as parsed by Retrofit's Gson converter. The refresh token is kept so
 * the {@link au.com.minetra.atomicauth.IAuthProvider} can renew the access token from the store.
 */
public class AccessToken {
	@SerializedName("access_token")
	private String accessToken;

	@SerializedName("token_type")
	private String tokenType;

	/**
	 * Null when the endpoint sends no refresh token, as with the test's token() helper.
	 */
	@SerializedName("refresh_token")
	private String refreshToken;

	/**
	 * @return The token sent in the Authorization header.
	 */
	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * @return The scheme the access token is sent under, for example "Bearer".
	 */
	public String getTokenType() {
		return tokenType;
	}

	/**
	 * @return The token used to request a new access token.
	 */
	public String getRefreshToken() {
		return refreshToken;
	}
}
