package com.dranerel.koloniigo.utils;

import java.nio.charset.StandardCharsets;

/**
 * Base64 over the UTF-8 bytes of a string, whatever the platform charset is.
 */
public class Base64Coder {
	public static String encodeString(String str) {
		return new String(com.badlogic.gdx.utils.Base64Coder.encode(str.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decodeString(String str) {
		return new String(com.badlogic.gdx.utils.Base64Coder.decode(str), StandardCharsets.UTF_8);
	}
}
