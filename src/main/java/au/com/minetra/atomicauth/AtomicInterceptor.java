/*
 * Adds an Authorization header to outgoing requests whose URL-and-method key was registered by
 * AtomicCallAdapterFactory; other requests pass through unchanged.
 */
package au.com.minetra.atomicauth;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

class AtomicInterceptor implements Interceptor {
	@Override
	public Response intercept(Interceptor.Chain chain) throws IOException {
		Request request = chain.request();

		IAuthInfo info = MethodCache.get(Identify.request(request));
		if (info != null) {
			// The header value is asked for at send time, so an OAuth request carries whatever
			// token the store holds at that moment.
			request = request.newBuilder()
					.addHeader("Authorization", info.getAuthorizationHeaderValue())
					.build();
		}

		return chain.proceed(request);
	}
}
