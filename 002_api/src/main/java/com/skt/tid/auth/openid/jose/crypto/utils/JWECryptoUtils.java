/*
 * Encrypts and decrypts JWE compact strings with a symmetric key chosen by channel id from the set
 * JOSEConfigurator holds, so configure must have run first.
 */
package com.skt.tid.auth.openid.jose.crypto.utils;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.jwk.JWK;
import com.skt.tid.auth.openid.jose.JOSEConfigurator;

/**
 * JWE compact 직렬화 (alg dir, enc A256GCM). 채널 ID 가 kid 로 키를 고른다.
 */
public class JWECryptoUtils {

	public static String encrypt(String tidChannelId, String plainText) throws Exception {
		// The channel id goes into the header as kid; with dir the channel's octet key itself
		// encrypts the content under A256GCM, which needs a 256-bit key.
		JWEHeader header = new JWEHeader.Builder(JWEAlgorithm.DIR, EncryptionMethod.A256GCM).keyID(tidChannelId).build();
		JWEObject jwe = new JWEObject(header, new Payload(plainText));
		jwe.encrypt(new DirectEncrypter(channelKey(tidChannelId).toOctetSequenceKey()));
		return jwe.serialize();
	}

	public static String decrypt(String tidChannelId, String encrypted) throws Exception {
		// Surrounding whitespace is trimmed before parsing, and the key comes from the channel id
		// the caller passes, not from the kid in the message.
		JWEObject jwe = JWEObject.parse(encrypted.trim());
		jwe.decrypt(new DirectDecrypter(channelKey(tidChannelId).toOctetSequenceKey()));
		return jwe.getPayload().toString();
	}

	private static JWK channelKey(String tidChannelId) {
		JWK key = JOSEConfigurator.getJWKSet().getKeyByKeyId(tidChannelId);
		// An unknown channel fails with IllegalArgumentException before any encryption or
		// decryption runs.
		if (key == null) {
			throw new IllegalArgumentException("no key for channel : " + tidChannelId);
		}
		return key;
	}
}
