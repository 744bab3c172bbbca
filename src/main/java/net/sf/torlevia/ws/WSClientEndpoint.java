package net.sf.torlevia.ws;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.CompletionStage;

/**
 * A WebSocket client (as for Chrome DevTools). The constructor connects; each whole text message
 * received goes to the message handler.
 */
public class WSClientEndpoint {
	private WebSocket webSocket;
	private volatile MessageHandler messageHandler;

	public WSClientEndpoint(URI endpointURI) {
		webSocket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(endpointURI, new WebSocket.Listener() {
			private StringBuilder message = new StringBuilder();

			@Override
			public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
				// Large messages, such as screenshots, arrive in parts.
				message.append(data);
				if (last) {
					String whole = message.toString();
					message = new StringBuilder();
					if (messageHandler != null) {
						messageHandler.handleMessage(whole);
					}
				}
				webSocket.request(1);
				return null;
			}
		}).join();
	}

	public void addMessageHandler(MessageHandler messageHandler) {
		this.messageHandler = messageHandler;
	}

	public void sendMessage(String message) {
		webSocket.sendText(message, true).join();
	}

	public void close() {
		webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
	}

	public static interface MessageHandler {
		public void handleMessage(String message);
	}
}
