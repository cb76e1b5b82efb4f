/*
 * A command-line run: it initialises the EversafeClient singleton with host and port, prints the
 * health check and the verifySession result, and shuts the client down even if a call throws.
 */
package examples;

import kr.co.zalvevik.eversafe.EversafeClient;

/**
 * Checks an app's session the way a customer's server does.
 * Arguments: host port sessionId sessionToken deviceId
 */
public class VerifySessionExample {

	public static void main(String[] args) throws Exception {
		EversafeClient client = EversafeClient.getInstance();
		// Fewer than five arguments throw ArrayIndexOutOfBoundsException, and a port that is not a
		// number throws NumberFormatException.
		client.init(args[0], Integer.parseInt(args[1]));
		// the stand-in in stubs/ speaks plain http; the real server keeps the default https
		client.setSchema("http");
		try {
			System.out.println("healthCheck: " + client.healthCheck());
			System.out.println("verifySession: " + client.verifySession(args[2], args[3], args[4]));
		} finally {
			client.shutdown();
		}
	}
}
