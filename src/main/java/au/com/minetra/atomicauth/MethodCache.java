package au.com.minetra.atomicauth;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides the ability to store requests and look them up. The {@link AtomicCallAdapterFactory} registers the
 * request with this class when the call is adapted, before {@link AtomicInterceptor} intercepts it.
 */
final class MethodCache {
	/**
	 * Static, so shared by every Retrofit built; a later registration for the same key replaces
	 * the earlier one.
	 */
	private static final Map<Integer, IAuthInfo> methods = new HashMap<>();

	static void register(int identifier, IAuthInfo info) {
		methods.put(identifier, info);
	}

	static IAuthInfo get(int identifier) {
		return methods.get(identifier);
	}
}
