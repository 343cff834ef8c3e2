package au.com.minetra.atomicauth;

import java.util.concurrent.Executor;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.CallAdapter;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Designed to separate the details of authentication from the implementation of the interface defining the endpoints
 * that need to be accessed. {@link ITokenStore} provides the mechanism to cache and obtain OAuth Tokens. {@link IAuthProvider}
 * is the only class that has access to establish and authenticate access to a REST endpoint. Endpoints are configured
 * to use a specific authentication mechanism through use of the {@link au.com.minetra.atomicauth.annotation.Authentication}
 * annotation.
 */
public final class AtomicAuth {
	/**
	 * AtomicAuth Builder class wrapping the AtomicAuth object. Mostly wrapping the standard Retrofit Builder to allow
	 * choosing configuration but providing a means to configure the new authentication system.
	 */
	public static final class Builder {
		private final Retrofit.Builder builder = new Retrofit.Builder();

		/**
		 * If set, this client is copied through newBuilder() and extended with the auth
		 * interceptor and authenticator, so its own settings are kept.
		 */
		private OkHttpClient okHttpClient;
		private Call.Factory okHttpCallFactory;

		private ITokenStore tokenStore;
		private IAuthProvider authProvider;
		private IAuthFailureCallback authFailureCallback;

		public Builder client(OkHttpClient client) {
			okHttpClient = client;
			return this;
		}

		public Builder callFactory(Call.Factory factory) {
			okHttpCallFactory = factory;
			return this;
		}

		public Builder baseUrl(String baseUrl) {
			builder.baseUrl(baseUrl);
			return this;
		}

		public Builder baseUrl(HttpUrl baseUrl) {
			builder.baseUrl(baseUrl);
			return this;
		}

		public Builder addConverterFactory(Converter.Factory factory) {
			builder.addConverterFactory(factory);
			return this;
		}

		public Builder addCallAdapterFactory(CallAdapter.Factory factory) {
			builder.addCallAdapterFactory(factory);
			return this;
		}

		public Builder callbackExecutor(Executor executor) {
			builder.callbackExecutor(executor);
			return this;
		}

		public Builder validateEagerly(boolean validateEagerly) {
			builder.validateEagerly(validateEagerly);
			return this;
		}

		/**
		 * Sets the OAuth Token store. Required.
		 * @param tokenStore Contains the cached token if present, as well as invalidates the store if deemed necessary.
		 */
		public Builder tokenStore(ITokenStore tokenStore) {
			this.tokenStore = tokenStore;
			return this;
		}

		/**
		 * Sets the underlying Authentication System being used. Required.
		 * @param authProvider Communicating with the endpoints responsible for establishing authorisation to the system.
		 */
		public Builder authProvider(IAuthProvider authProvider) {
			this.authProvider = authProvider;
			return this;
		}

		public Builder authFailureCallback(IAuthFailureCallback callback) {
			authFailureCallback = callback;
			return this;
		}

		public Retrofit build() {
			// Token store and auth provider are both required, so build() fails at once without
			// either rather than at the first request.
			if (tokenStore == null) {
				throw new IllegalStateException("Token Store required.");
			}

			if (authProvider == null) {
				throw new IllegalStateException("Auth Provider required.");
			}

			// A no-op default means the authenticator always receives a non-null callback.
			if (authFailureCallback == null) {
				authFailureCallback = new IAuthFailureCallback() {
					@Override
					public void onAuthFailure(String failureReason) {
						// Ignore
					}
				};
			}

			// Wraps calls on methods annotated with @Authentication so their auth info is
			// registered before their requests run.
			addCallAdapterFactory(new AtomicCallAdapterFactory(tokenStore));

			// newBuilder() leaves the passed client untouched; the auth-aware client is a separate
			// instance.
			OkHttpClient.Builder clientBuilder = okHttpClient != null ? okHttpClient.newBuilder() : new OkHttpClient.Builder();
			OkHttpClient okHttp = clientBuilder
					.addInterceptor(new AtomicInterceptor())
					.authenticator(new AtomicAuthenticator(tokenStore, authProvider, authFailureCallback)).build();

			// This client replaces any call factory already set on the Retrofit builder, so every
			// call runs through the interceptor and authenticator.
			builder.callFactory(okHttp);

			Retrofit retrofit = builder.build();
			// Runs after build() so the provider receives the fully configured Retrofit, including
			// the auth-aware client.
			authProvider.setup(retrofit, tokenStore);

			return retrofit;
		}
	}
}
