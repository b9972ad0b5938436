/*
 * Adapts the Java-WebSocket client to WebSocketClientController and forwards its open, message and
 * close events to listeners. Construction connects at once, and reconnect closes the socket and
 * builds a new one to the same URI. onClose and addListener share a lock on the listener list,
 * which guards the stored close details too. Message and close events stop at the first listener
 * that returns true, while open events reach every listener.
 */
package com.dranerel.koloniigo.javawebsocket;

import com.dranerel.koloniigo.utils.Assert;
import com.dranerel.koloniigo.websocket.WebSocketClientController;
import com.dranerel.koloniigo.websocket.WebSocketClientListener;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Use JavaWebSocket library to create a WebSocketClientController
 */
public class JavaWebSocketClient implements WebSocketClientController {
    /**
     * Listeners are called in the order they were added. Each dispatch loops over a snapshot, so a
     * listener may be added or removed meanwhile, even by itself.
     */
    private final CopyOnWriteArrayList<WebSocketClientListener> listeners = new CopyOnWriteArrayList<WebSocketClientListener>();
    private final String serverURI;
    private WebSocketClient webSocketClient;
    /**
     * Set when the current connection closes, so that a listener added after that still gets
     * onClose once; a connection refused at once closes before Koloniigo adds its listener.
     */
    private boolean closed;
    private int closeCode;
    private String closeReason;
    private boolean closeRemote;

    public JavaWebSocketClient(String serverURI) throws URISyntaxException {
        this.serverURI = serverURI;
        connect();
    }

    /**
     * A new library client is built on each call, and closed is cleared first so that listeners
     * are not told of an earlier connection's close.
     */
    private void connect() throws URISyntaxException {
        closed = false;
        webSocketClient = new WebSocketClient(new URI(serverURI)) {
            @Override
            public void onOpen(ServerHandshake handshakedata) {
                for (WebSocketClientListener listener : listeners) {
                    listener.onOpen();
                }
            }

            @Override
            public void onMessage(String message) {
                for (WebSocketClientListener listener : listeners) {
                    // A true return marks the message as handled, and later listeners do not see
                    // it.
                    if (listener.onMessage(message)) {
                        break;
                    }
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // This is the same lock as in addListener, so recording the close cannot
                // interleave with a listener being added and checking closed.
                synchronized (listeners) {
                    closed = true;
                    closeCode = code;
                    closeReason = reason;
                    closeRemote = remote;
                    for (WebSocketClientListener listener : listeners) {
                        // The int code is narrowed to short for the interface, and a true return
                        // stops later listeners.
                        if (listener.onClose((short) code, reason, remote)) {
                            break;
                        }
                    }
                }
            }

            @Override
            public void onError(Exception ex) {

            }
        };
        // The handshake starts without waiting, and events then arrive on the library's own
        // thread.
        webSocketClient.connect();
    }

    @Override
    public void addListener(WebSocketClientListener webSocketClientListener) {
        new Assert(webSocketClientListener != null, new RuntimeException("No null pointer is allowed"));
        // Adding the listener and reading closed under one lock means it is either in the list
        // when onClose loops or it sees closed set.
        synchronized (listeners) {
            listeners.add(webSocketClientListener);
            if (closed) {
                webSocketClientListener.onClose((short) closeCode, closeReason, closeRemote);
            }
        }
        // If the connection is already open, the new listener gets onOpen here, since the
        // library's open event has already passed.
        if (getCurrentState() == State.OPEN) {
            webSocketClientListener.onOpen();
        }
    }

    @Override
    public void removeListener(WebSocketClientListener webSocketClientListener) {
        listeners.remove(webSocketClientListener);
    }

    @Override
    public void clearListeners() {
        listeners.clear();
    }

    @Override
    public boolean sendMessage(String message) {
        try {
            webSocketClient.send(message);
            return true;
        } catch (WebsocketNotConnectedException wsnce) {
            return false;
        }
    }

    @Override
    public State getCurrentState() {
        State result = null;
        // NOT_YET_CONNECTED is reported to callers as CLOSED.
        switch (webSocketClient.getReadyState()) {
            case NOT_YET_CONNECTED:
            case CLOSED:
                result = State.CLOSED;
                break;
            case CONNECTING:
                result = State.CONNECTING;
                break;
            case OPEN:
                result = State.OPEN;
                break;
            case CLOSING:
                result = State.CLOSING;
                break;
            default:
                new Assert(false, new RuntimeException("Invalid getReadyState()"));
        }

        return result;
    }

    @Override
    public void reconnect() {
        // Listeners stay registered and carry over to the new connection.
        webSocketClient.close();
        try {
            connect();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }
}
