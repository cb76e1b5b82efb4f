/*
 * Signs a JWT with a fresh P-256 key and checks verifyJWEToken in two ways. With the built-in
 * consumer, which cannot verify the token, it returns null. With the static jwtConsumer swapped
 * for one that trusts the test key, it returns the claims when the session id matches.
 */
package kr.co.zalvevik.eversafe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.jose4j.json.internal.json_simple.JSONObject;
import org.jose4j.jwk.EcJwkGenerator;
import org.jose4j.jwk.EllipticCurveJsonWebKey;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.EllipticCurves;
import org.junit.jupiter.api.Test;

public class JWETokenVerifierTest {

	@Test
	void readsClaimsOnlyForTrustedKeyAndMatchingSession() throws Exception {
		EllipticCurveJsonWebKey key = EcJwkGenerator.generateJwk(EllipticCurves.P256);
		JwtClaims claims = new JwtClaims();
		claims.setClaim("SessionID", "session-1");
		claims.setClaim("DeviceID", "device-1");
		claims.setClaim("TokenLevel", "2");
		// The expiry is ten minutes ahead because the swapped-in consumer requires an expiration
		// time.
		claims.setExpirationTimeMinutesInTheFuture(10);
		JsonWebSignature jws = new JsonWebSignature();
		jws.setPayload(claims.toJson());
		jws.setKey(key.getPrivateKey());
		jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.ECDSA_USING_P256_CURVE_AND_SHA256);
		String token = jws.getCompactSerialization();

		// signed by a key other than the shipped one
		assertNull(JWETokenVerifier.verifyJWEToken("session-1", token));

		// jwtConsumer is a mutable static, so it is saved here and restored in finally for later
		// tests.
		JwtConsumer shipped = JWETokenVerifier.jwtConsumer;
		JWETokenVerifier.jwtConsumer = new JwtConsumerBuilder()
				.setRequireExpirationTime()
				.setVerificationKey(key.getPublicKey())
				.build();
		try {
			JSONObject result = JWETokenVerifier.verifyJWEToken("session-1", token);
			assertEquals("device-1", result.get("DeviceID"));
			assertEquals("2", result.get("TokenLevel"));
			// The same valid token with another session id gives null, so the SessionID claim must
			// equal the argument.
			assertNull(JWETokenVerifier.verifyJWEToken("session-2", token));
		} finally {
			JWETokenVerifier.jwtConsumer = shipped;
		}
	}
}
