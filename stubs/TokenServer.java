/*
 * Stand-in for the caller's OAuth 2 server, for running the example: a token endpoint and one protected endpoint,
 * kept in memory. JDK only; binds 127.0.0.1.
 *
 * java stubs/TokenServer.java PORT TTL_SECONDS CLIENT:SECRET USER:PASSWORD [USER:PASSWORD...]
 *
 * POST /oauth/token  Basic CLIENT:SECRET; grant_type=password (username, password) or refresh_token (refresh_token)
 * GET  /me           Bearer access token issued less than TTL seconds ago
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TokenServer {
	private static final SecureRandom RANDOM = new SecureRandom();

	/** Who an access token was issued to, and when. */
	private record Issued(String username, long millis) {
	}

	private final long ttlMillis;
	private final String clientHeader;
	private final Map<String, String> passwords = new HashMap<>();
	private final Map<String, Issued> accessTokens = new ConcurrentHashMap<>();
	/** Unspent refresh token to its user. */
	private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();

	TokenServer(long ttlSeconds, String client, String[] users) {
		this.ttlMillis = ttlSeconds * 1000;
		this.clientHeader = "Basic " + Base64.getEncoder().encodeToString(client.getBytes(StandardCharsets.UTF_8));
		for (String user : users) {
			String[] parts = user.split(":", 2);
			passwords.put(parts[0], parts[1]);
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 4) {
			System.err.println("Usage: java stubs/TokenServer.java PORT TTL_SECONDS CLIENT:SECRET USER:PASSWORD [USER:PASSWORD...]");
			System.exit(2);
		}
		String[] users = new String[args.length - 3];
		System.arraycopy(args, 3, users, 0, users.length);
		TokenServer server = new TokenServer(Long.parseLong(args[1]), args[2], users);

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		http.createContext("/oauth/token", server::token);
		http.createContext("/me", server::me);
		http.start();
		System.out.println("Token server listening on http://127.0.0.1:" + http.getAddress().getPort() + "/");
	}

	private void token(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			send(exchange, 405, error("invalid_request", "POST required."));
			return;
		}
		if (!clientHeader.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			// This 401 carries no WWW-Authenticate header, unlike an OAuth 2 token endpoint, which
			// must send one when Basic client authentication fails; a client that reads that
			// header gets nothing here.
			send(exchange, 401, error("invalid_client", "Client authentication failed."));
			return;
		}

		Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String grantType = form.getOrDefault("grant_type", "");
		String username = null;
		if (grantType.equals("password")) {
			String password = passwords.get(form.get("username"));
			if (password != null && password.equals(form.get("password"))) {
				username = form.get("username");
			}
		} else if (grantType.equals("refresh_token")) {
			// Removing it spends it: a refresh token is good for one renewal.
			username = refreshTokens.remove(form.getOrDefault("refresh_token", ""));
		} else {
			send(exchange, 400, error("unsupported_grant_type", "Grant type must be password or refresh_token."));
			return;
		}

		if (username == null) {
			send(exchange, 400, error("invalid_grant", grantType.equals("password")
					? "Invalid username or password." : "Refresh token is unknown or already used."));
			return;
		}

		String accessToken = newToken();
		String refreshToken = newToken();
		accessTokens.put(accessToken, new Issued(username, System.currentTimeMillis()));
		refreshTokens.put(refreshToken, username);
		send(exchange, 200, "{\"access_token\":\"" + accessToken + "\",\"token_type\":\"Bearer\",\"refresh_token\":\""
				+ refreshToken + "\",\"expires_in\":" + ttlMillis / 1000 + "}");
	}

	private void me(HttpExchange exchange) throws IOException {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		Issued issued = header != null && header.startsWith("Bearer ") ? accessTokens.get(header.substring(7)) : null;
		if (issued == null || System.currentTimeMillis() - issued.millis() >= ttlMillis) {
			// No WWW-Authenticate Bearer header is set on this 401, unlike an OAuth 2 protected
			// resource, so a client here has only the status and the JSON body to go on.
			send(exchange, 401, error("invalid_token", "Access token is missing, unknown or expired."));
			return;
		}
		send(exchange, 200, "{\"username\":\"" + issued.username() + "\"}");
	}

	private static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			String[] parts = pair.split("=", 2);
			if (parts.length == 2) {
				form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static String newToken() {
		byte[] bytes = new byte[24];
		RANDOM.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	private static String error(String code, String description) {
		return "{\"error\":\"" + code + "\",\"error_description\":\"" + description + "\"}";
	}

	private static void send(HttpExchange exchange, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		// Only Content-Type is set, so token responses here lack the Cache-Control no-store header
		// that OAuth 2 requires on responses carrying tokens.
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
