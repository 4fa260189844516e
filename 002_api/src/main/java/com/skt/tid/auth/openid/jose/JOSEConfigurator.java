/*
 * Loads a JWK set from a URL once and holds it for the whole process; after a successful load,
 * configure returns at once, even for a different URL.
 */
package com.skt.tid.auth.openid.jose;

import com.nimbusds.jose.jwk.JWKSet;

import java.io.InputStream;
import java.net.URL;

/**
 * 채널 키(JWK Set, 키마다 kid = 채널 ID)를 한 번 읽어 둔다.
 */
public class JOSEConfigurator {

	private static volatile JWKSet jwkSet;

	public static synchronized void configure(URL keySetUrl) {
		if (jwkSet != null) {
			return;
		}
		try (InputStream in = keySetUrl.openStream()) {
			jwkSet = JWKSet.load(in);
		} catch (Exception e) {
			// A failed read or parse leaves the set null, so configure can be called again.
			throw new IllegalStateException("JWK set load failed : " + keySetUrl, e);
		}
	}

	public static JWKSet getJWKSet() {
		if (jwkSet == null) {
			throw new IllegalStateException("JOSEConfigurator is not configured");
		}
		return jwkSet;
	}
}
