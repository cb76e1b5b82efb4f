/*
 * Singleton client that asks a remote service over HTTP whether a device session is valid and
 * whether the service is up. init must run before any request or setMaxConcurrentConnection,
 * because it creates the pooled connection manager that each per-call DefaultHttpClient borrows
 * from. It also starts a background thread that prunes pooled connections, and shutdown stops that
 * thread. Each request maps HTTP 200 to true, other statuses below 502 to false, and 502 or higher
 * to an IOException.
 */
package kr.co.zalvevik.eversafe;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;

public class EversafeClient {

	/**
	 * Built eagerly at class load, but it has no pool or monitor thread until init is called.
	 */
	private static EversafeClient instance = new EversafeClient();

	private PoolingClientConnectionManager connectionManager;

	private IdleConnectionMonitorThread monitorThread;

	private String schema;
	
	private String hostname;

	private int port;

	private int connectTimeout;
    
	private int socketTimeout;

	private static final String DEFAULT_SCHEMA = "https";

	public static EversafeClient getInstance() {
		return instance;
	}

	public void init(String hostname, int port) {
		this.schema = DEFAULT_SCHEMA;
		this.hostname = hostname;
		this.port = port;

		// Both timeouts are in milliseconds, so each defaults to 5 seconds.
		this.connectTimeout = 5 * 1000;
		this.socketTimeout = 5 * 1000;

		connectionManager = new PoolingClientConnectionManager();
		// The pool holds at most four connections in total; with the per-route limit equal to it,
		// one route can use the whole pool.
		connectionManager.setMaxTotal(4);
		connectionManager.setDefaultMaxPerRoute(4);

		monitorThread = new IdleConnectionMonitorThread(connectionManager);
		monitorThread.start();
	}
	
	/**
	 * Stops only the monitor thread; the pool and any open connections are left as they are.
	 */
	public void shutdown() {
		monitorThread.shutdown();
	}

	/**
	 * Calling this before init throws NullPointerException, since the manager is created there.
	 */
	public void setMaxConcurrentConnection(int connections) {
		connectionManager.setMaxTotal(connections);
		connectionManager.setDefaultMaxPerRoute(connections);
	}

	/**
	 * Host, port, timeouts and schema are read again on each request, so changes apply to the next
	 * call.
	 */
	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	// Periodically evicts expired and idle pooled connections.
	private class IdleConnectionMonitorThread extends Thread {

		private final PoolingClientConnectionManager connMgr;
		private volatile boolean shutdown;

		public IdleConnectionMonitorThread(PoolingClientConnectionManager connMgr) {
			this.connMgr = connMgr;
		}

		@Override
		public void run() {
			try {
				// Wakes about once a second, or at once when shutdown notifies, then closes
				// expired connections and any idle for more than 30 seconds.
				while (!shutdown) {
					synchronized (this) {
						wait(1000);
						connectionManager.closeExpiredConnections();
						connectionManager.closeIdleConnections(30, TimeUnit.SECONDS);
					}
				}
			} catch (InterruptedException ex) {
				// An interrupt ends the loop by marking the thread as shut down.
				shutdown();
			}
		}

		public void shutdown() {
			// The flag is set before notifying so the woken loop sees it and exits; volatile makes
			// the write visible to the monitor thread.
			shutdown = true;
			synchronized (this) {
				notifyAll();
			}
		}

	}

	private class EversafeKeepAliveStrategy implements ConnectionKeepAliveStrategy {

		@Override
		public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
			// Every response is kept reusable for 5 seconds, whatever keep-alive header the server
			// sends.
			return 5 * 1000;
		}

	}

	public boolean verifySession(String sessionId, String sessionToken, String deviceId) throws IOException {

		// A new client is built per call, but it shares the pooled manager, so connections are
		// reused across calls and capped by the pool size.
		DefaultHttpClient httpClient = new DefaultHttpClient(connectionManager);
		httpClient.getParams().setParameter("http.connection.timeout", connectTimeout);
		httpClient.getParams().setParameter("http.socket.timeout", socketTimeout);
		httpClient.setKeepAliveStrategy(new EversafeKeepAliveStrategy());

		// The session id is path-encoded so that characters such as '/' or spaces stay inside one
		// path segment.
		HttpPost postRequest = new HttpPost(schema + "://" + hostname + ":" + port + "/eversafe/verify/" + encodePathSegment(sessionId));

		JSONObject obj = new JSONObject();
		obj.put("device_id", deviceId);
		obj.put("session_token", sessionToken);
		StringEntity input = new StringEntity(obj.toString(), Charset.forName("UTF-8"));
		input.setContentType("application/json");

		postRequest.setEntity(input);

		HttpResponse httpResponse = httpClient.execute(postRequest);

		HttpEntity entity = httpResponse.getEntity();

		boolean result = (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK);

		// Consuming the body releases the connection back to the pool; doing it before the status
		// check means a thrown IOException does not leave it leased.
		EntityUtils.consume(entity);

		// For example, 401 or 500 just give false, while 502, 503 or 504 raise IOException.
		if(httpResponse.getStatusLine().getStatusCode() >= HttpStatus.SC_BAD_GATEWAY) {
			throw new IOException();
		}
		
		return result;
	}

	/**
	 * URLEncoder does form encoding, so its '+' for spaces becomes %20, and '*' and '.', which it
	 * leaves as they are, are escaped too. For example, 'a b.c' becomes 'a%20b%2Ec', and a null id
	 * is sent as the text 'null'.
	 */
	private static String encodePathSegment(String segment) throws IOException {
		return URLEncoder.encode(String.valueOf(segment), "UTF-8")
				.replace("+", "%20")
				.replace("*", "%2A")
				.replace(".", "%2E");
	}

	/**
	 * Same request and result rules as verifySession, as a GET with no body.
	 */
	public boolean healthCheck() throws IOException {

		DefaultHttpClient httpClient = new DefaultHttpClient(connectionManager);
		httpClient.getParams().setParameter("http.connection.timeout", connectTimeout);
		httpClient.getParams().setParameter("http.socket.timeout", socketTimeout);
		httpClient.setKeepAliveStrategy(new EversafeKeepAliveStrategy());

		HttpGet request = new HttpGet(schema + "://" + hostname + ":" + port + "/eversafe/health_check");

		HttpResponse httpResponse = httpClient.execute(request);

		HttpEntity entity = httpResponse.getEntity();

		boolean result = (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK);

		EntityUtils.consume(entity);

		if(httpResponse.getStatusLine().getStatusCode() >= HttpStatus.SC_BAD_GATEWAY) {
			throw new IOException();
		}
		
		return result;
	}

}
