package com.dranerel.koloniigo.websocket;

/**
 * GameSocketListener implements this and unpacks messages before handling them.
 */
public interface WebSocketClientListener{
	//called after the connection is established.
	public void onOpen();
	//returns true if the event is handled.
	public boolean onClose(short code, String reason, boolean wasClean);
	//returns true if the event is handled.
	public boolean onMessage(String message);
}
