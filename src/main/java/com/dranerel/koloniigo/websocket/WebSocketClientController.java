/*
 * Connection abstraction for a websocket client: listener registration, current state, sending and
 * reconnecting; GameSocketController both implements and wraps it.
 */
package com.dranerel.koloniigo.websocket;

public interface WebSocketClientController {
	enum State{
		CONNECTING,
		OPEN,
		CLOSING,
		CLOSED,
	}
	public void addListener(WebSocketClientListener webSocketClientListener);
	public void removeListener(WebSocketClientListener webSocketClientListener);
	public void clearListeners();
	public State getCurrentState();
	public boolean sendMessage(String message);
	public void reconnect();
}
