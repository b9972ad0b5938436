/*
 * Base listener that ignores open and close events and decodes each raw message with
 * PackageWrapper.unpack before passing it to the subclass's onMessage; decode failures count as
 * unhandled.
 */
package com.dranerel.koloniigo.websocket;

public abstract class GameSocketListener implements WebSocketClientListener{
	@Override
	public void onOpen() {}

	@Override
	public boolean onClose(short code, String reason, boolean wasClean) {
		return false;
	}

	@Override
	public final boolean onMessage(String message) {
		boolean handled = false;
		try{
			PackageWrapper.ReceivedCommand unpacked = PackageWrapper.unpack(message);
			handled = onMessage(unpacked);
		}catch(RuntimeException e){
			// malformed messages are treated as unhandled
		}
		return handled;
	}
	
	public abstract boolean onMessage(PackageWrapper.ReceivedCommand message);
}
