package au.com.minetra.atomicauth;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provides the ability to store requests and look them up. The {@link AtomicCallAdapterFactory} registers the
 * request with this class when the call is adapted, before {@link AtomicInterceptor} intercepts it.
 */
final class MethodCache {
	/**
	 * Static, so shared by every Retrofit built; a later registration for the same key replaces
	 * the earlier one. Concurrent, as calls are adapted and executed on several threads at once.
	 */
	private static final Map<Integer, IAuthInfo> methods = new ConcurrentHashMap<>();

	static void register(int identifier, IAuthInfo info) {
		methods.put(identifier, info);
	}

	static IAuthInfo get(int identifier) {
		return methods.get(identifier);
	}
}
