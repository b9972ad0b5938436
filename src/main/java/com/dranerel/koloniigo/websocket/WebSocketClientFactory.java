/*
 * Creates a WebSocketClientController for the given server URL.
 */
package com.dranerel.koloniigo.websocket;

public interface WebSocketClientFactory {
	public WebSocketClientController createWebSocketController(String url);
}
