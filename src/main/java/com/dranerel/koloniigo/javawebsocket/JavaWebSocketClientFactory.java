/*
 * Creates JavaWebSocketClient controllers from a URI string and returns null when the string is
 * not a valid URI, so callers must check for null.
 */
package com.dranerel.koloniigo.javawebsocket;

import com.dranerel.koloniigo.websocket.WebSocketClientController;
import com.dranerel.koloniigo.websocket.WebSocketClientFactory;

import java.net.URISyntaxException;

public class JavaWebSocketClientFactory implements WebSocketClientFactory {
    @Override
    public WebSocketClientController createWebSocketController(String uri) {
        JavaWebSocketClient client = null;
        try { // A test for url validation occurs when creating client with URI
            // The client starts connecting here, so the controller may already be connecting when
            // returned.
            client = new JavaWebSocketClient(uri);
        } catch (URISyntaxException e) {
            return null;
        }
        return client;
    }
}
