package com.dranerel.koloniigo.websocket;

import com.dranerel.koloniigo.utils.Assert;
import com.dranerel.koloniigo.utils.Base64Coder;

public class Obfuscator {
	private static final String BASE64_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	
	/**
	 * Reverses the string, Base64-encodes it, then adds a random Base64 character before each
	 * encoded index where i%6==1. For example, 12 encoded characters become 14.
	 */
	public static String obfuscate(String str) {
		String encoded = new StringBuilder(str).reverse().toString();
		encoded = Base64Coder.encodeString(encoded);
		String ret = "";
		for (int i=0; i<encoded.length(); i++) {
			if (i%6 == 1)
				ret += BASE64_CHARACTERS.charAt((int)(Math.random() * BASE64_CHARACTERS.length()));
			ret += encoded.charAt(i);
		}
		return ret;
	}
	
	/**
	 * Drops the output indexes where i%7==1, which are the added characters, then decodes and
	 * reverses the rest.
	 */
	public static String deobfuscate(String str) {
		String ret = "";
		for (int i=0; i<str.length(); i++)
			if (i%7 != 1)
				ret += str.charAt(i);
		ret = Base64Coder.decodeString(ret);
		return (new StringBuilder(ret)).reverse().toString();
	}
	
	public static boolean test(String str) {
		return str.equals(deobfuscate(obfuscate(str)));
	}
	
	public static void runTests() {
		new Assert(test(""), new RuntimeException("test failed"));
		new Assert(test("aaa"), new RuntimeException("test failed"));
		new Assert(test("alpha beta gamma\ndelta zeta"), new RuntimeException("test failed"));
		new Assert(test("漢字\n貓狗牛"), new RuntimeException("test failed"));
	}
	
}
