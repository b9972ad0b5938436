package com.dranerel.koloniigo.websocket;

import com.dranerel.koloniigo.utils.Storage;

public class PackageWrapper {
	
final static int CURRENT_PROTOCOL_VERSION = 0;
	
	private static String escape(String str){
		return str.replace("\1", "\1\1").replace("\0", "\1\2");
	}
	
	/**
	 * Splits at each \1\1 first: every escaped \1 starts a pair, so no pair is cut in two.
	 */
	private static String unescape(String str){
		String[] parts = str.split("\1\1", -1);
		for(int i = 0; i < parts.length; i++)
			parts[i] = parts[i].replace("\1\2", "\0");
		return String.join("\1", parts);
	}
	
	public static String pack(String command, String param) {
		String ret = null;
		// Returns null unless an account exists or the command is "auto register", which then
		// carries "-1," as credentials.
		if(command.equals("auto register") || Storage.getInstance().getAccountId() != -1){
			ret = "";
			
			ret += CURRENT_PROTOCOL_VERSION + "\0";
			
			ret += 0 + "\0";
			
			ret += Storage.getInstance().getAccountId() + "," + Storage.getInstance().getAccountToken() + '\0';
			
			ret += escape(command) + '\0';
			
			ret += escape(param);
			
			ret = Obfuscator.obfuscate(ret);
		}
		return ret;
	}
	
	public static String pack(String command) {
		return pack(command, "");
	}
	
	static public class ReceivedCommand{
		String command;
		String param;
		
		public ReceivedCommand(String command, String param){
			this.command = command;
			this.param = param;
		}
	}
	
	public static ReceivedCommand unpack(String packedStr) throws RuntimeException {
		packedStr = Obfuscator.deobfuscate(packedStr);
		// The -1 limit keeps trailing empty fields, so an empty param still yields a field; fewer
		// than four fields throws.
		String[] fields = packedStr.split("\0", -1);
		// the version fields must be numeric
		Integer.parseInt(fields[0]);
		Integer.parseInt(fields[1]);
		return new ReceivedCommand(unescape(fields[2]),unescape(fields[3]));
	}
}
