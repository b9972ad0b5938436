/*
 * Wraps another WebSocketClientController and holds outgoing messages in a queue until the socket
 * is open and an account id is stored. With no account, opening the socket or sending makes it
 * request "auto register" once per connection; the server's "auto register" reply stores the id
 * and token in Storage and releases the queue. Listener, state and reconnect calls pass straight
 * through to the wrapped controller.
 */
package com.dranerel.koloniigo.websocket;

import com.dranerel.koloniigo.utils.Storage;

import java.util.LinkedList;

public class GameSocketController implements WebSocketClientController{
	private final WebSocketClientController controller;
	private final boolean clearQueueOnClose;
	private boolean autoRegisterMessageSent=false;

	public GameSocketController(final WebSocketClientController controller, boolean clearQueueOnClose){
		this.controller = controller;
		this.clearQueueOnClose = clearQueueOnClose;
		// listener is set by a field initializer, so it already exists here even though it is
		// declared below.
		this.controller.addListener(listener);
	}
	
	@Override
	public void addListener(WebSocketClientListener webSocketClientListener) {
		controller.addListener(webSocketClientListener);
	}

	@Override
	public void removeListener(WebSocketClientListener webSocketClientListener) {
		controller.removeListener(webSocketClientListener);
	}

	@Override
	public void clearListeners() {
		controller.clearListeners();
	}

	@Override
	public State getCurrentState() {
		return controller.getCurrentState();
	}

	@Override
	public void reconnect() {
		controller.reconnect();
	}
	
	LinkedList<String> messageQueue = new LinkedList<String>();
	
	WebSocketClientListener listener = new GameSocketListener(){

		@Override
		public void onOpen() {
			tryFlushMessages();
		}

		@Override
		public boolean onClose(short code, String reason, boolean wasClean) {
			if(clearQueueOnClose)
				messageQueue.clear();
			autoRegisterMessageSent = false;
			return false;
		}

		@Override
		public boolean onMessage(PackageWrapper.ReceivedCommand message) {
			boolean handled = true;
			if(message.command.equals("auto register")){
				// The param is expected as "id,token"; a malformed one throws, and
				// GameSocketListener then reports the message as unhandled.
				String[] params = message.param.split(",");
				Storage.getInstance().setAccountInfo(Integer.parseInt(params[0]), params[1]);
				tryFlushMessages();
			}else{
				handled = false;
			}
			return handled;
		}
	};
	
	private boolean tryFlushMessages(){
		boolean flushed = false;
		if(Storage.getInstance().getAccountId() == -1 && getCurrentState() == State.OPEN){
			if(!autoRegisterMessageSent){
				controller.sendMessage(PackageWrapper.pack("auto register"));
				autoRegisterMessageSent = true;
			}
		}else if(getCurrentState() == State.OPEN){
			for(String message:messageQueue)
				controller.sendMessage(message);
			messageQueue.clear();
			flushed = true;
		}
		return flushed;
	}

	@Override
	public boolean sendMessage(String message) {
		// PackageWrapper.pack gives null while there is no account; such a message is dropped.
		if(message == null)
			return false;
		boolean retValue;
		// Queued messages are sent before this one; if they cannot be, it joins the queue and true
		// is reported although nothing was sent yet.
		if(!tryFlushMessages()){
			messageQueue.add(message);
			retValue = true;
		}else{
			retValue = controller.sendMessage(message);
		}
		return retValue;
	}

}
