/* Stand-in for de.tavendo.autobahn (served by no registry here): the events of a connection, called on the main looper. */
package de.tavendo.autobahn;

public class WebSocketHandler {

	public void onOpen() {
	}

	public void onTextMessage(String payload) {
	}

	public void onRawTextMessage(byte[] payload) {
	}

	public void onBinaryMessage(byte[] payload) {
	}

	public void onClose(int code, String reason) {
	}
}
