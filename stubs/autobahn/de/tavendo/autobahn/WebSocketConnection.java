/* Stand-in for de.tavendo.autobahn (served by no registry here): the members userinf calls,
   handing on to org.java-websocket's client and calling the handler on the main looper. */
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketConnection {

	private final Handler main = new Handler(Looper.getMainLooper());
	private WebSocketClient client;

	public void connect(String wsUri, final WebSocketHandler handler) throws WebSocketException {
		if (client != null && client.isOpen()) {
			throw new WebSocketException("already connected");
		}
		try {
			client = new WebSocketClient(new URI(wsUri)) {
				@Override
				public void onOpen(ServerHandshake handshake) {
					main.post(handler::onOpen);
				}

				@Override
				public void onMessage(String payload) {
					main.post(() -> handler.onTextMessage(payload));
				}

				@Override
				public void onMessage(ByteBuffer payload) {
					main.post(() -> handler.onBinaryMessage(payload.array()));
				}

				@Override
				public void onClose(int code, String reason, boolean remote) {
					// The raw WebSocket close code goes to the handler unchanged, whereas autobahn
					// hands onClose its own small codes, such as 1 for a normal close.
					main.post(() -> handler.onClose(code, reason));
				}

				@Override
				public void onError(Exception e) {
					e.printStackTrace();
				}
			};
		} catch (URISyntaxException e) {
			throw new WebSocketException(e.getMessage());
		}
		client.connect();
	}

	public void disconnect() {
		if (client != null) {
			client.close();
		}
	}
}
