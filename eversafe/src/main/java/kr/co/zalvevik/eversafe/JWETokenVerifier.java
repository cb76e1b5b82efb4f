/*
 * Checks a signed session token against a fixed EC P-256 public key and, when its SessionID claim
 * matches the given id, returns its DeviceID and TokenLevel claims. The static block registers the
 * BouncyCastle provider and builds one shared JwtConsumer that requires an expiration time.
 * verifyJWEToken uses it to check signature and expiry, then decodes the payload itself to read
 * the claims.
 */
package kr.co.zalvevik.eversafe;

import java.security.PublicKey;
import java.security.Security;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jose4j.json.internal.json_simple.JSONObject;
import org.jose4j.json.internal.json_simple.parser.JSONParser;
import org.jose4j.json.internal.json_simple.parser.ParseException;
import org.jose4j.jwk.PublicJsonWebKey;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.lang.JoseException;

public class JWETokenVerifier {

	/**
	 * This stays null if building the key fails, and then every verify call ends in the generic
	 * catch and returns null.
	 */
	static JwtConsumer jwtConsumer = null;
	
	static {
		Security.addProvider(new BouncyCastleProvider());
		
		JSONObject keyObject = new JSONObject();
		keyObject.put("kty", "EC");
		keyObject.put("x", "UT1paZaknwnNdp7TB3iXqsFvErP9s116JBqeVNj6cXY");
		keyObject.put("y", "jGmqCP0X-y186Kt2WFe7mGR6-EIeXoe5QkXgbhzQBdU");
		keyObject.put("crv", "P-256");
		
		try {
			PublicJsonWebKey parsedKeyPairJwk = PublicJsonWebKey.Factory.newPublicJwk(keyObject.toString());
			
			PublicKey publicKey = parsedKeyPairJwk.getPublicKey();
			
			jwtConsumer = new JwtConsumerBuilder()
					.setRequireExpirationTime()
					.setVerificationKey(publicKey)
					.build();
		} catch (JoseException e) {
		}
	}
	
	static JSONObject verifyJWEToken(String sessionId, String sessionToken) {
		try {
			jwtConsumer.processToClaims(sessionToken);
		} catch (InvalidJwtException e) {
			return null;
		} catch (Exception e) {
			return null;
		}
		// The token is split on literal dots; index 1 is the payload of a compact
		// header.payload.signature token.
		String[] tokenParts = sessionToken.split("\\.");

		// the signature is verified above; read the claims straight from the payload part
		final byte[] payload = Base64.decodeBase64(tokenParts[1]);

		String stringPayload = new String(payload);

		JSONObject jsonPayload = null;
		try {
			jsonPayload = (JSONObject) new JSONParser().parse(stringPayload);
		} catch (ParseException e) {
			return null;
		}
		
		// A null sessionId, or one that differs from the token's SessionID, gives null; only a
		// match returns a new object with just the two claims.
		if (sessionId != null) {
			String tokenSessionId = (String) jsonPayload.get("SessionID");
			if (tokenSessionId.equals(sessionId)) {
				JSONObject resultObject = new JSONObject();

				resultObject.put("DeviceID", (String) jsonPayload.get("DeviceID"));
				resultObject.put("TokenLevel", (String) jsonPayload.get("TokenLevel"));
				return resultObject;
			}
		}

		return null;
	}

}
