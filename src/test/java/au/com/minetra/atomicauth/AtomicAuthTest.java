/*
 * Runs AtomicAuth end to end against a MockWebServer. Each test builds Retrofit through
 * AtomicAuth.Builder with an in-memory store preloaded with the token "first", a provider that
 * renews with a settable token and counts its calls, and a list that collects failure reasons.
 * Calls go through Api's annotated methods, and the tests check the Authorization header the
 * server received, how many requests reached it, and the store, counters and failure list
 * afterwards. Every request needs a queued MockResponse, because MockWebServer answers strictly in
 * queue order.
 */
package au.com.minetra.atomicauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import au.com.minetra.atomicauth.annotation.Authentication;
import au.com.minetra.atomicauth.annotation.Credentials;
import au.com.minetra.atomicauth.callback.DeferredRestCallback;
import au.com.minetra.atomicauth.example.Example.MemoryTokenStore;
import au.com.minetra.atomicauth.model.AccessToken;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;

public class AtomicAuthTest {
	/**
	 * One method per authentication mode; the mock answers every path alike, so the paths only
	 * tell the recorded requests apart.
	 */
	interface Api {
		@GET("basic")
		@Authentication(Authentication.Type.BASIC)
		@Credentials(username = "user", password = "pass")
		Call<ResponseBody> basic();

		@GET("basic-without-credentials")
		@Authentication(Authentication.Type.BASIC)
		Call<ResponseBody> basicWithoutCredentials();

		@GET("oauth")
		@Authentication(Authentication.Type.OAUTH)
		Call<ResponseBody> oauth();

		@GET("plain")
		Call<ResponseBody> plain();

		@GET("none")
		@Authentication(Authentication.Type.NONE)
		Call<ResponseBody> none();

		@GET("token")
		Call<AccessToken> token();
	}

	/**
	 * Renews with a set token and counts what the authenticator asks of it.
	 */
	private static final class TestAuthProvider implements IAuthProvider {
		Retrofit retrofit;
		ITokenStore tokenStore;
		/**
		 * Null by default, which is how failedRenewalLogsOut makes renewal fail.
		 */
		AccessToken renewed;
		int refreshes;
		int logouts;

		@Override
		public Promise<AccessToken, String, Void> login(String username, String password) {
			// No test logs in through the provider; setUp fills the store directly.
			throw new UnsupportedOperationException();
		}

		@Override
		public void setup(Retrofit retrofit, ITokenStore tokenStore) {
			this.retrofit = retrofit;
			this.tokenStore = tokenStore;
		}

		@Override
		public boolean isLoggedIn() {
			return tokenStore.hasToken();
		}

		@Override
		public AccessToken refreshAccessToken(IAuthFailureCallback authFailureCallback) {
			refreshes++;
			return renewed;
		}

		@Override
		public void logout() {
			logouts++;
		}
	}

	/**
	 * JUnit makes a new instance for each test, so the server, store, provider counters and
	 * failure list all start fresh.
	 */
	private final MockWebServer server = new MockWebServer();
	private final MemoryTokenStore tokenStore = new MemoryTokenStore();
	private final TestAuthProvider authProvider = new TestAuthProvider();
	private final List<String> failures = new ArrayList<>();
	private Retrofit retrofit;
	private Api api;

	@Before
	public void setUp() throws Exception {
		server.start();
		// Stored before build, so every OAuth request starts out with "Bearer first".
		tokenStore.storeToken(token("first"));
		retrofit = new AtomicAuth.Builder()
				.baseUrl(server.url("/"))
				.addConverterFactory(GsonConverterFactory.create())
				.tokenStore(tokenStore)
				.authProvider(authProvider)
				.authFailureCallback(failures::add)
				.build();
		api = retrofit.create(Api.class);
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	private static AccessToken token(String accessToken) {
		// Built through Gson because AccessToken has no setters; with token_type Bearer the header
		// reads, for example, "Bearer first", and no refresh token is set.
		return new Gson().fromJson("{\"access_token\":\"" + accessToken + "\",\"token_type\":\"Bearer\"}",
				AccessToken.class);
	}

	private String authorization(Call<ResponseBody> call) throws Exception {
		// Queues a 200 so the call completes, then returns the header the server received for that
		// one request.
		server.enqueue(new MockResponse());
		call.execute();
		return server.takeRequest().getHeader("Authorization");
	}

	@Test
	public void buildRequiresStoreAndProviderAndSetsUpProvider() {
		try {
			// Leaving out either the store or the provider makes build() throw
			// IllegalStateException. The asserts below check that the setUp builder passed its
			// Retrofit and store to setup().
			new AtomicAuth.Builder().baseUrl("http://localhost/").authProvider(new TestAuthProvider()).build();
			fail("built without a token store");
		} catch (IllegalStateException expected) {
		}
		try {
			new AtomicAuth.Builder().baseUrl("http://localhost/").tokenStore(tokenStore).build();
			fail("built without an auth provider");
		} catch (IllegalStateException expected) {
		}

		assertSame(retrofit, authProvider.retrofit);
		assertSame(tokenStore, authProvider.tokenStore);
	}

	@Test
	public void basicSendsEncodedCredentials() throws Exception {
		assertEquals("Basic dXNlcjpwYXNz", authorization(api.basic()));
		try {
			api.basicWithoutCredentials();
			fail("BASIC without @Credentials was accepted");
		} catch (IllegalArgumentException e) {
			// Retrofit wraps what the call adapter factory throws.
			assertTrue(e.getCause() instanceof IllegalStateException);
		}
	}

	@Test
	public void oauthSendsStoredTokenOnEachRequest() throws Exception {
		assertEquals("Bearer first", authorization(api.oauth()));
		// The next header changes with the store, so the token is read for each request rather
		// than fixed at build time.
		tokenStore.storeToken(token("second"));
		assertEquals("Bearer second", authorization(api.oauth()));
	}

	@Test
	public void unannotatedAndNoneSendNoAuthorization() throws Exception {
		assertNull(authorization(api.plain()));
		assertNull(authorization(api.none()));
	}

	@Test
	public void refusedOauthIsRetriedWithRenewedToken() throws Exception {
		// The first 401 makes the authenticator renew once and retry. The server therefore sees
		// two requests, and execute() returns the retry's 200.
		authProvider.renewed = token("renewed");
		server.enqueue(new MockResponse().setResponseCode(401));
		server.enqueue(new MockResponse());

		assertEquals(200, api.oauth().execute().code());
		assertEquals("Bearer first", server.takeRequest().getHeader("Authorization"));
		assertEquals("Bearer renewed", server.takeRequest().getHeader("Authorization"));
		assertEquals(0, authProvider.logouts);
	}

	@Test
	public void failedRenewalLogsOut() throws Exception {
		// Renewal returns null.
		server.enqueue(new MockResponse().setResponseCode(401));
		// With renewed still null, renewal fails, so only one request reaches the server and its
		// 401 comes back as is.
		assertEquals(401, api.oauth().execute().code());
		assertEquals(1, server.getRequestCount());
		assertLoggedOut();

		// The renewed token is refused too.
		tokenStore.storeToken(token("first"));
		authProvider.renewed = token("renewed");
		server.enqueue(new MockResponse().setResponseCode(401));
		server.enqueue(new MockResponse().setResponseCode(401));
		assertEquals(401, api.oauth().execute().code());
		// The count adds up across both cases: 1 from the first case plus the original and the
		// retry here gives 3. The retry's 401 has a prior response, so there is no second renewal.
		assertEquals(3, server.getRequestCount());
		assertLoggedOut();
	}

	/**
	 * Each failure path must clear the store, log out once and report exactly one reason. The
	 * counters are reset so that the second case starts from zero.
	 */
	private void assertLoggedOut() {
		assertFalse(tokenStore.hasToken());
		assertEquals(1, authProvider.logouts);
		assertEquals(1, failures.size());
		authProvider.logouts = 0;
		failures.clear();
	}

	@Test
	public void refusedBasicIsNotRetried() throws Exception {
		server.enqueue(new MockResponse().setResponseCode(401));
		assertEquals(401, api.basic().execute().code());
		assertEquals(1, server.getRequestCount());
		// Stays 0 because the authenticator returns null before renewing for any method that is
		// not OAuth.
		assertEquals(0, authProvider.refreshes);
	}

	/**
	 * Sends the token call asynchronously and waits up to 5 seconds for DeferredRestCallback to
	 * settle the deferred. Callbacks added to the returned promise then run at once, in the order
	 * the tests add them.
	 */
	private Promise<AccessToken, String, Void> enqueue(MockResponse response) throws Exception {
		server.enqueue(response);
		DeferredObject<AccessToken, String, Void> deferred = new DeferredObject<>();
		api.token().enqueue(new DeferredRestCallback<>(deferred));
		deferred.waitSafely(5000);
		return deferred;
	}

	@Test
	public void deferredCallbackSettlesPromise() throws Exception {
		List<Object> results = new ArrayList<>();
		enqueue(new MockResponse().setBody("{\"access_token\":\"abc\"}"))
				.done(token -> results.add(token.getAccessToken()));
		enqueue(new MockResponse().setResponseCode(400).setBody("{\"error_description\":\"Bad grant.\"}"))
				.fail(results::add);
		enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
				.fail(results::add);
		enqueue(new MockResponse().setResponseCode(502).setBody("<html>Bad Gateway</html>"))
				.fail(results::add);

		assertEquals("abc", results.get(0));
		assertEquals("Bad grant.", results.get(1));
		// One entry per case: the parsed token, the error_description of a JSON 400, some non-null
		// message for the dropped connection, and null for a 502 whose body is not the JSON error.
		assertEquals(4, results.size());
		assertNotNull(results.get(2));
		assertNull(results.get(3));
	}
}
