package stubs;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the Eversafe server, which can't be had here. It answers the two calls of
 * EversafeClient over plain http on 127.0.0.1, from a sessions file read on each request that holds
 * one session a line: {@code <sessionId> <deviceId> <sessionToken>}.
 * Usage: EversafeServerStub <port> <sessions-file>
 */
public class EversafeServerStub {

	static final String VERIFY_PATH = "/eversafe/verify/";

	public static void main(String[] args) throws IOException {
		Path sessions = Paths.get(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext(VERIFY_PATH, exchange -> {
			try {
				if (!"POST".equals(exchange.getRequestMethod())) {
					exchange.sendResponseHeaders(405, -1);
					return;
				}
				// getPath decodes the %-escapes that EversafeClient puts in the session id
				String sessionId = exchange.getRequestURI().getPath().substring(VERIFY_PATH.length());
				String deviceId, sessionToken;
				try (Reader body = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
					JsonObject json = JsonParser.parseReader(body).getAsJsonObject();
					deviceId = json.get("device_id").getAsString();
					sessionToken = json.get("session_token").getAsString();
				} catch (JsonParseException | IllegalStateException | NullPointerException
						| UnsupportedOperationException e) {
					exchange.sendResponseHeaders(400, -1);
					return;
				}
				boolean found = Files.readAllLines(sessions, StandardCharsets.UTF_8).stream()
						.map(line -> line.trim().split("\\s+"))
						.anyMatch(fields -> fields.length == 3 && fields[0].equals(sessionId)
								&& fields[1].equals(deviceId) && fields[2].equals(sessionToken));
				exchange.sendResponseHeaders(found ? 200 : 401, -1);
			} finally {
				exchange.close();
			}
		});
		server.createContext("/eversafe/health_check", exchange -> {
			exchange.sendResponseHeaders("GET".equals(exchange.getRequestMethod()) ? 200 : 405, -1);
			exchange.close();
		});
		server.start();
		System.out.println("Eversafe server stand-in on http://127.0.0.1:" + server.getAddress().getPort());
	}
}
