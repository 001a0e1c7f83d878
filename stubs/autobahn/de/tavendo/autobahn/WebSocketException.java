/* Stand-in for de.tavendo.autobahn (served by no registry here): the error that WebSocketConnection.connect throws. */
package de.tavendo.autobahn;

public class WebSocketException extends Exception {

	public WebSocketException(String message) {
		super(message);
	}
}
