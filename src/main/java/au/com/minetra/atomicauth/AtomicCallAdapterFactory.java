/*
 * Lets each Retrofit service method declare how its requests are authenticated. When a method
 * carries @Authentication with BASIC or OAUTH, the adapter Retrofit would otherwise use is
 * wrapped. Each call it adapts is then registered in MethodCache, keyed by the request's URL and
 * HTTP method, along with the header source. AtomicInterceptor reads that entry when the request
 * is sent. Methods without the annotation, or marked NONE, get the next adapter unchanged.
 */
package au.com.minetra.atomicauth;

import au.com.minetra.atomicauth.annotation.Authentication;
import au.com.minetra.atomicauth.annotation.Credentials;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Retrofit;

/**
 * Used to setup and configure calls at the front, allowing determination of an authentication to use. Also used to
 * configure endpoint specific authentication that is required.
 */
final class AtomicCallAdapterFactory extends CallAdapter.Factory {
	private final ITokenStore tokenStore;

	AtomicCallAdapterFactory(ITokenStore tokenStore) {
		this.tokenStore = tokenStore;
	}

	@Override
	public CallAdapter<?, ?> get(final Type returnType, final Annotation[] annotations, final Retrofit retrofit) {
		Authentication authentication = findAnnotation(Authentication.class, annotations);
		if (authentication != null && authentication.value() != Authentication.Type.NONE) {
			// nextCallAdapter skips this factory, so the delegate is whichever adapter the later
			// factories would pick for this return type.
			CallAdapter<?, ?> adapter = retrofit.nextCallAdapter(this, returnType, annotations);
			if (adapter != null) {
				// The auth info is built once per method when the adapter is created, so a BASIC
				// method missing @Credentials fails then rather than on each call.
				IAuthInfo info = getAuthenticationInfo(authentication.value(), annotations);
				return new WrappedCallAdapter<>(adapter, info);
			}
		}

		return retrofit.nextCallAdapter(this, returnType, annotations);
	}

	private IAuthInfo getAuthenticationInfo(Authentication.Type authType, Annotation[] annotations) {
		switch (authType) {
			case BASIC:
				return getBasicAuthInfo(annotations);

			case OAUTH:
				return new OAuthInfo(tokenStore);
		}

		throw new IllegalStateException("Unrecognised Authentication type, was a new one created?");
	}

	private IAuthInfo getBasicAuthInfo(Annotation[] annotations) {
		Credentials credentials = findAnnotation(Credentials.class, annotations);
		if (credentials == null) {
			throw new IllegalStateException("Missing @Credentials annotation for @Authentication(BASIC)");
		}

		return new BasicAuthInfo(credentials);
	}

	@SuppressWarnings("unchecked")
	private <T extends Annotation> T findAnnotation(Class<T> desired, Annotation[] annotations) {
		for (Annotation annotation : annotations) {
			// Matches the exact annotation type, and the first match wins.
			if (desired == annotation.annotationType()) {
				return (T) annotation;
			}
		}

		return null;
	}

	private class WrappedCallAdapter<R, T> implements CallAdapter<R, T> {
		private final CallAdapter<R, T> adapter;
		private final IAuthInfo info;

		WrappedCallAdapter(CallAdapter<R, T> adapter, IAuthInfo info) {
			this.adapter = adapter;
			this.info = info;
		}

		@Override
		public Type responseType() {
			return adapter.responseType();
		}

		@Override
		public T adapt(Call<R> call) {
			// Registering at adapt time puts the entry in place before the request reaches the
			// interceptor. The key ignores headers and body, so two methods sharing a URL and HTTP
			// method share one entry, and the latest registration replaces the earlier one.
			MethodCache.register(Identify.request(call.request()), info);
			return adapter.adapt(call);
		}
	}
}
