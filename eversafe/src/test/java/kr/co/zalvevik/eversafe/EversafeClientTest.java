/*
 * Runs EversafeClient against a local JDK HttpServer on a free port. The server records each
 * request's method, raw path and body, then answers with whatever status the test last set. The
 * client is a singleton, so each test points it at this server over http and shuts it down
 * afterwards.
 */
package kr.co.zalvevik.eversafe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

public class EversafeClientTest {

	private HttpServer server;
	/**
	 * volatile because the server's handler thread writes method, path and body and reads status,
	 * while the test thread does the reverse.
	 */
	private volatile int status;
	private volatile String method, path, body;

	@BeforeEach
	void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			method = exchange.getRequestMethod();
			path = exchange.getRequestURI().getRawPath();
			try (InputStream in = exchange.getRequestBody()) {
				byte[] bytes = new byte[8192];
				int n, total = 0;
				// One read may return only part of the body, so the loop keeps filling the rest of
				// the buffer. It also stops once the 8192 bytes are full, because a zero-length
				// read returns 0.
				while ((n = in.read(bytes, total, bytes.length - total)) > 0) {
					total += n;
				}
				body = new String(bytes, 0, total, StandardCharsets.UTF_8);
			}
			// A length of -1 sends the status with no response body.
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		EversafeClient.getInstance().init("127.0.0.1", server.getAddress().getPort());
		// This server speaks plain http.
		EversafeClient.getInstance().setSchema("http");
	}

	@AfterEach
	void stop() {
		EversafeClient.getInstance().shutdown();
		server.stop(0);
	}

	@Test
	void verifySessionPostsEncodedIdAndBodyAndMapsStatus() throws Exception {
		EversafeClient client = EversafeClient.getInstance();
		status = 200;
		assertTrue(client.verifySession("a b.c", "token-1", "device-1"));
		assertEquals("POST", method);
		// getRawPath keeps the escapes, which shows the client escaped the space as %20 and also
		// the dot as %2E.
		assertEquals("/eversafe/verify/a%20b%2Ec", path);
		JSONObject json = (JSONObject) new JSONParser().parse(body);
		assertEquals("device-1", json.get("device_id"));
		assertEquals("token-1", json.get("session_token"));

		status = 401;
		// Status 401 maps to false, while 502 below throws IOException.
		assertFalse(client.verifySession("a b.c", "token-1", "device-1"));

		status = 502;
		assertThrows(IOException.class, () -> client.verifySession("a b.c", "token-1", "device-1"));
	}

	@Test
	void healthCheckGetsHealthPath() throws Exception {
		status = 200;
		assertTrue(EversafeClient.getInstance().healthCheck());
		assertEquals("GET", method);
		assertEquals("/eversafe/health_check", path);
	}
}
