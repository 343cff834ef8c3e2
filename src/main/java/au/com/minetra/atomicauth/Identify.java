package au.com.minetra.atomicauth;

import okhttp3.Request;

/**
 * Used to uniquely identifying the request. This will not guarantee uniqueness between two points in time because it
 * doesn't base the hashcode on the system nanoTime or account for headers, but it can access all the needed information
 * in the request object.
 */
final class Identify {
	static int request(Request request) {
		// Key is the hash of the URL followed by the method, so requests sharing both also share
		// one key.
		return (request.url() + request.method()).hashCode();
	}
}
