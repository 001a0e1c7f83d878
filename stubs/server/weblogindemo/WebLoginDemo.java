/* Stand-in for the WebLoginDemo Tomcat application that the app talks to, which is not part of this repo:
   its servlets and each phone's websocket on one port, users and kept codes in memory.
   The scan, which the WeChat mini-program does in the real system, is the call scan (phone, nickname, code). */
package weblogindemo;

import com.google.gson.Gson;

import fi.iki.elonen.NanoWSD;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class WebLoginDemo extends NanoWSD {

	public static final String[] COUNTS = { "countBag1", "countBag2", "countEXP3", "countEXP4", "countBowl5", "countBowl6" };
	public static final Map<String, Map<String, String>> users = new ConcurrentHashMap<>();
	public static final Set<String> codes = ConcurrentHashMap.newKeySet();
	public static final Map<String, WebSocket> sockets = new ConcurrentHashMap<>();

	public WebLoginDemo(int port) {
		super("127.0.0.1", port);
	}

	public static void main(String[] args) throws IOException {
		new WebLoginDemo(80).start(0, false);
	}

	@Override
	protected Response serveHttp(IHTTPSession session) {
		try {
			session.parseBody(new HashMap<String, String>());
		} catch (IOException | ResponseException e) {
			return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.getMessage());
		}
		String answer = answer(session.getUri().replace("/WebLoginDemo/", ""), session.getParms());
		return answer == null ? super.serveHttp(session) : newFixedLengthResponse(answer);
	}

	public static synchronized String answer(String servlet, Map<String, String> p) {
		Map<String, String> user = users.get(String.valueOf(p.get("username")));
		switch (servlet) {
		case "suijimaServlet":
			codes.add(p.get("code"));
			return "ok";
		case "suijimaLogin":
			return codes.contains(p.get("code")) ? p.get("code") : "0";
		case "RegisterServlet":
			if (!codes.contains(String.valueOf(p.get("code")))) { // only with a code the server sent
				return "1";
			}
			if (user != null) {
				return "0";
			}
			user = new HashMap<>();
			for (String count : COUNTS) {
				user.put(count, "0");
			}
			user.put("username", p.get("username"));
			user.put("password", p.get("password1"));
			user.put("Alipay", p.get("Alipay"));
			user.put("Name", p.get("Name"));
			user.put("Organization", p.get("Organization"));
			users.put(p.get("username"), user);
			return p.get("username");
		case "changePW":
			if (user == null || !user.get("password").equals(p.get("password"))) {
				return "0";
			}
			user.put("password", p.get("newPW1"));
			return "ok";
		case "LoginServlet":
			if (user == null || !user.get("password").equals(p.get("password"))) {
				return "0";
			}
			if ("online".equals(p.get("status")) || "off".equals(p.get("status"))) {
				user.put("status", p.get("status"));
			}
			for (String count : COUNTS) {
				if (p.containsKey(count)) {
					user.put(count, p.get(count));
				}
			}
			return new Gson().toJson(user);
		case "scan":
			String code = p.get("code");
			WebSocket socket = sockets.get(String.valueOf(p.get("phone")));
			if (socket == null || code == null || code.isEmpty() || !codes.contains(code.substring(0, code.length() - 1))) {
				return "0";
			}
			try {
				socket.send(p.get("nickname") + "@*%&$#^!" + code);
			} catch (IOException e) {
				return "0";
			}
			return "ok";
		}
		return null;
	}

	@Override
	protected WebSocket openWebSocket(IHTTPSession handshake) {
		final String phone = handshake.getUri().replace("/WebLoginDemo/websocket/", "");
		return new WebSocket(handshake) {
			@Override
			protected void onOpen() {
				sockets.put(phone, this);
			}

			@Override
			protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
				sockets.remove(phone, this);
			}

			@Override
			protected void onMessage(WebSocketFrame message) {
			}

			@Override
			protected void onPong(WebSocketFrame pong) {
			}

			@Override
			protected void onException(IOException exception) {
				sockets.remove(phone, this);
			}
		};
	}
}
