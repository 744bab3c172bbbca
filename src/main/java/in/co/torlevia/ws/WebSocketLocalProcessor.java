/*
 * Completes a WebSocket handshake for an already parsed HTTP upgrade request, then serves frames
 * on the same socket until a close frame or an error. process writes the 101 response with the
 * accept key from getHashed and then calls processNextFrame repeatedly. processNextFrame reads one
 * frame, unmasks it, answers pings with pongs and appends other payloads to fullMessage. When a
 * FIN frame arrives, the joined text is sent back as one text frame. A close frame or any read
 * failure closes both streams and ends the loop.
 */
package in.co.torlevia.ws;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.logging.Logger;

import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.util.Utils;

import org.apache.commons.codec.binary.Base64;

public class WebSocketLocalProcessor {
	private static final Logger logger = Logger.getLogger(WebSocketLocalProcessor.class.getName());
	private HttpRequest request;
	private Socket clientSocket;
	/**
	 * Text joined from fragments across frames; it is reset after each FIN frame so consecutive
	 * messages do not run together.
	 */
	private String fullMessage = "";

	public WebSocketLocalProcessor(HttpRequest request, Socket clientSocket) {
		this.request = request;
        this.clientSocket = clientSocket;
    }

	public void process() {
		try {
			// The accept value must come from this exact client key, or the client rejects the
			// handshake.
			String key = request.getHeader("Sec-WebSocket-Key");
			String hashedResponseKey = getHashed(key);

			OutputStream out = clientSocket.getOutputStream();
			out.write(("HTTP/1.1 101 Switching Protocols\r\n"
					+"Upgrade: websocket\r\n"
					+"Connection: Upgrade\r\n"
					+"Sec-WebSocket-Accept: "+ hashedResponseKey 
					+ "\r\n\r\n").getBytes());

			InputStream inputStream = clientSocket.getInputStream();

			// Each pass handles one frame; a false return means both streams have already been
			// closed.
			boolean goOn = false;
			do {
				goOn = processNextFrame(inputStream, out);
			} while (goOn);
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}

	private boolean processNextFrame(InputStream inputStream, OutputStream out) {
		boolean isFin = false;
		try {
			byte firstByte = readBytes(inputStream, 1)[0];
			// Bit 7 is FIN and the low nibble is the opcode; for example 0x81 gives FIN true and
			// opcode 1 (text).
			isFin = (firstByte & (byte) 0x80) != 0;
			int opCode = firstByte & (byte) 0x0F;
			// A close frame gets an empty close reply before its length and payload are read, and
			// then both streams are closed.
			if (opCode == 0x8) {
				sendCloseResponse("", out);
				closeBoth(inputStream, out);
				return false;
			} 
			byte secondByte = readBytes(inputStream, 1)[0];
			boolean isMask = (secondByte & (byte) 0x80) != 0;
			// Values 0 to 125 are the length itself; 126 and 127 mean an unsigned big-endian
			// length of 2 or 8 bytes follows.
			int length = secondByte & (byte) 0x7F;


			if (length == 126) {
				byte[] twoBytes = readBytes(inputStream, 2);
				length = new BigInteger(1, twoBytes).intValue();
			} else if (length == 127) {
				byte[] eightBytes = readBytes(inputStream, 8);
				BigInteger longLength = new BigInteger(1, eightBytes);
				// Lengths above Integer.MAX_VALUE cannot index a byte array, so the frame is
				// rejected and the connection closes.
				if (longLength.bitLength() > 31) {
					throw new IOException("Frame length out of range: " + longLength);
				}
				length = longLength.intValue();
			}

			byte[] message;

			// The 4-byte mask key sits between the length and the payload.
			if (isMask) {
				byte[] maskBytes = readBytes(inputStream, 4);
				message = readBytesUnmasked(inputStream, length, maskBytes);
			} else {
				message = readBytes(inputStream, length);
			}

			if (opCode == 0x9) {
				System.out.println("Ping!");
				// The ping payload is echoed as the pong payload, and fullMessage is left
				// untouched, so a ping can arrive between fragments.
				sendPongResponse(new String(message, "utf-8"), out);
			}
			else {
				fullMessage += new String(message, "utf-8");
				if (isFin) {
					String response = processMessage(fullMessage);
					sendResponse(response, out);
					fullMessage = "";
				}
			}

			return true;

		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
			closeBoth(inputStream, out);
			return false;
		}
	}

	private void sendPongResponse(String response, OutputStream out)
			throws UnsupportedEncodingException, IOException {
		sendResponse(response, out, 0x8A);
	}

	private void sendResponse(String response, OutputStream out)
			throws UnsupportedEncodingException, IOException {
		sendResponse(response, out, 0x81);
	}

	private void sendCloseResponse(String response, OutputStream out)
			throws UnsupportedEncodingException, IOException {
		sendResponse(response, out, 0x88);
	}

	private void sendResponse(String response, OutputStream out, int firstByte)
			throws UnsupportedEncodingException, IOException {
		// Server frames are sent unmasked; the first byte 0x81 means FIN plus text, 0x8A FIN plus
		// pong and 0x88 FIN plus close.
		out.write((byte)firstByte);
		out.write(getLengthBytes(response));
		byte[] bytes = response.getBytes("utf-8");
		out.write(bytes);
		out.flush();
	}

	private byte[] getLengthBytes(String response) throws UnsupportedEncodingException {
		// payload length is the UTF-8 byte count, not the character count
		int len = response.getBytes("utf-8").length;
		// Example: 300 bytes yields {126, 0x01, 0x2C}.
		if (len <= 125) {
			return new byte[] {(byte)len};
		}
		else if (len <= 65535) {
			// 126 marker followed by a 2-byte big-endian length
			return new byte[] {126, (byte)(len >> 8), (byte)len};
		}
		else if(len > 65535) {
			// 127 marker followed by an 8-byte big-endian length
			byte[] bytes = new byte[9];
			bytes[0] = 127;
			for (int i = 1; i < 9; i++) {
				bytes[i] = 0;
			}
			// toByteArray gives the minimal big-endian form, which is right-aligned into the eight
			// length bytes; 70000 gives 0x01 0x11 0x70 in the last three positions.
			byte[] lenBytes = BigInteger.valueOf(len).toByteArray();
			int arraySize = lenBytes.length;
			for (int i = 0; i < arraySize; i++) {
				bytes[8-i] = lenBytes[arraySize - i - 1];
			}
			return bytes;
		}
		return null;
	}

	private String processMessage(String message) {
		return "ACK! " + message;
	}

	private byte[] readBytesUnmasked(InputStream inputStream, int n,
			byte[] maskBytes) throws IOException {
		byte[] nBytes = readBytes(inputStream, n);
		for (int i = 0; i < n; i++) {
			// The mask repeats every four bytes, so payload byte 5 is XORed with maskBytes[1].
			nBytes[i] = (byte) (nBytes[i] ^ maskBytes[i % 4]);
		}
		return nBytes;
	}

	private byte[] readBytes(InputStream inputStream, int n) throws IOException {
		// Capping the initial capacity at 1024 avoids allocating up front for a large declared
		// length; the buffer grows as bytes arrive.
		ByteArrayOutputStream nBytes = new ByteArrayOutputStream(Math.max(0, Math.min(n, 1024)));
		for (int i = 0; i < n; i++) {
			int read = inputStream.read();
			// -1 means end of stream; the exception aborts the frame and processNextFrame then
			// closes both streams.
			if (read == -1) {
				throw new IOException("Custom: Stream closed before "+n+" bytes arrived. Received "+(i-1));
			}
			nBytes.write(read);
		}
		return nBytes.toByteArray();
	}

	/**
	 * Each close is tried separately, so a failure on the input side does not skip closing the
	 * output.
	 */
	private void closeBoth(InputStream inputStream, OutputStream out) {
		try {
			inputStream.close();
		} catch (Exception e1) {
			logger.warning(Utils.getStackTraceString(e1));
		}
		try {
			out.close();
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}

	// Sec-WebSocket-Accept: Base64 of SHA-1 over the client key plus the protocol GUID
	static String getHashed(String key) throws Exception {
		String concat = key+"258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
		MessageDigest digest = MessageDigest.getInstance("SHA-1");
		digest.reset();
		digest.update(concat.getBytes("utf8"));
		byte[] sha1 = digest.digest();
		// The 20-byte SHA-1 digest encodes to a 28-character Base64 string.
		byte[] encodeBase64 = Base64.encodeBase64(sha1);
		return new String(encodeBase64);
	}

}
