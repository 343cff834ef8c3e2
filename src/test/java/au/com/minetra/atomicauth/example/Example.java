/*
 * Logs a user in with a password, then fetches the OAuth-protected /me. main builds Retrofit with
 * AtomicAuth, whose builder hands the Retrofit and the MemoryTokenStore to TokenProvider.setup.
 * login posts the password grant and stores the token when its promise resolves, and the GET to
 * /me then sends that token. When /me answers 401, the authenticator calls refreshAccessToken,
 * which posts the refresh grant synchronously and stores the new token for the retry.
 */
package au.com.minetra.atomicauth.example;

import au.com.minetra.atomicauth.AtomicAuth;
import au.com.minetra.atomicauth.IAuthFailureCallback;
import au.com.minetra.atomicauth.IAuthProvider;
import au.com.minetra.atomicauth.ITokenStore;
import au.com.minetra.atomicauth.annotation.Authentication;
import au.com.minetra.atomicauth.annotation.Credentials;
import au.com.minetra.atomicauth.callback.DeferredRestCallback;
import au.com.minetra.atomicauth.model.AccessToken;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * The caller's part of using AtomicAuth: logs in with a password, then reads the OAuth protected {@code /me}.
 * Arguments: base URL, username, password.
 */
public final class Example {
	/**
	 * The token endpoint, authenticated with the client id and secret.
	 */
	interface TokenService {
		/**
		 * Both token calls authenticate with the client's BASIC credentials rather than the user's
		 * token, so they work with an empty store and are never renewed themselves; they share one
		 * path and differ only in their grant fields.
		 */
		@FormUrlEncoded
		@POST("oauth/token")
		@Authentication(Authentication.Type.BASIC)
		@Credentials(username = "example", password = "secret")
		Call<AccessToken> login(@Field("grant_type") String grantType, @Field("username") String username,
				@Field("password") String password);

		@FormUrlEncoded
		@POST("oauth/token")
		@Authentication(Authentication.Type.BASIC)
		@Credentials(username = "example", password = "secret")
		Call<AccessToken> refresh(@Field("grant_type") String grantType, @Field("refresh_token") String refreshToken);
	}

	/**
	 * The protected endpoint, authenticated with the stored token.
	 */
	interface UserService {
		/**
		 * OAUTH makes the library send the stored token and lets the authenticator renew it on a
		 * 401.
		 */
		@GET("me")
		@Authentication(Authentication.Type.OAUTH)
		Call<ResponseBody> me();
	}

	/**
	 * Keeps the token in memory only.
	 */
	public static final class MemoryTokenStore implements ITokenStore {
		/**
		 * volatile so that a token stored on one thread, by the login promise or by a renewal, is
		 * seen by requests made on other threads.
		 */
		private volatile AccessToken token;

		@Override
		public AccessToken getToken() {
			return token;
		}

		@Override
		public void storeToken(AccessToken token) {
			this.token = token;
		}

		@Override
		public boolean hasToken() {
			return token != null;
		}

		@Override
		public void invalidateToken() {
			token = null;
		}
	}

	/**
	 * Gets tokens from the token endpoint with the password and refresh token grants.
	 */
	static final class TokenProvider implements IAuthProvider {
		private TokenService tokenService;
		private ITokenStore tokenStore;

		@Override
		public void setup(Retrofit retrofit, ITokenStore tokenStore) {
			this.tokenService = retrofit.create(TokenService.class);
			this.tokenStore = tokenStore;
		}

		@Override
		public Promise<AccessToken, String, Void> login(String username, String password) {
			DeferredObject<AccessToken, String, Void> deferred = new DeferredObject<>();
			// Registered before the call is enqueued, so the token is stored before any done
			// callback the caller adds later runs.
			deferred.done(tokenStore::storeToken);
			tokenService.login("password", username, password).enqueue(new DeferredRestCallback<>(deferred));
			return deferred.promise();
		}

		@Override
		public boolean isLoggedIn() {
			return tokenStore.hasToken();
		}

		@Override
		public AccessToken refreshAccessToken(IAuthFailureCallback authFailureCallback) {
			try {
				// Runs on the OkHttp thread handling the 401. getToken() is non-null here because
				// the authenticator checks hasToken() before asking for a renewal.
				Response<AccessToken> response = tokenService.refresh("refresh_token",
						tokenStore.getToken().getRefreshToken()).execute();
				if (response.isSuccessful()) {
					// Stored before returning so later requests read the new token; the
					// authenticator puts the returned token on the retry.
					tokenStore.storeToken(response.body());
					return response.body();
				}
				// The authenticator reports its own reason after this, so a failed renewal prints
				// two failure lines.
				authFailureCallback.onAuthFailure("Refresh refused with HTTP " + response.code());
			} catch (IOException e) {
				authFailureCallback.onAuthFailure(e.getMessage());
			}
			return null;
		}

		@Override
		public void logout() {
			// Only clears the store; on a failed renewal the authenticator has already invalidated
			// it before calling this.
			tokenStore.invalidateToken();
		}
	}

	public static void main(String[] args) throws Exception {
		TokenProvider provider = new TokenProvider();
		Retrofit retrofit = new AtomicAuth.Builder()
				.baseUrl(args[0])
				.addConverterFactory(GsonConverterFactory.create())
				.tokenStore(new MemoryTokenStore())
				.authProvider(provider)
				.authFailureCallback(reason -> System.out.println("Authentication failed: " + reason))
				.build();

		Promise<AccessToken, String, Void> login = provider.login(args[1], args[2]);
		// Blocks main until the login call settles; without this wait the GET could run with an
		// empty store.
		login.waitSafely();
		if (login.isRejected()) {
			// The promise is already rejected, so fail() runs its callback at once, before the
			// exit.
			login.fail(reason -> System.out.println("Login refused: " + reason));
			System.exit(1);
		}

		try {
			Response<ResponseBody> me = retrofit.create(UserService.class).me().execute();
			// Any renewal happens inside execute(), so a 401 here means the renewal failed or its
			// token was refused as well.
			System.out.println(me.isSuccessful() ? me.body().string() : "GET /me refused with HTTP " + me.code());
		} finally {
			// OkHttp's dispatcher threads would otherwise keep the program alive for a minute.
			((OkHttpClient) retrofit.callFactory()).dispatcher().executorService().shutdown();
		}
	}
}
