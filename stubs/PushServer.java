// Stand-in for the push server, which can't be had here: a small working server of the push
// protocol that com.fennetec.android.ClientProtocol speaks, on port 3000 of this machine.
// It remembers the devices it registers while it runs. Run: java stubs/PushServer.java
// Lines typed on its console go to every logged-in client:
//   msg <app> <sender> <text>   a push message for an app and sender
//   rtc <minutes>               a new keep-alive interval
//   drop                        closes every client connection
//   forget                      forgets every device, as a restart would, and closes the connections
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PushServer {
	static final int REGISTER = 1, LOGIN = 2, PUSH = 3, HEARTBEAT = 4, GETCHANNEL = 6;
	static final Map<Long, String> passwords = new ConcurrentHashMap<>();
	static final Map<Socket, Long> clients = new ConcurrentHashMap<>();
	static final AtomicInteger nextUid = new AtomicInteger(1000);
	static final AtomicInteger nextMessage = new AtomicInteger();
	static final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(3000, 50, InetAddress.getLoopbackAddress());
		System.out.println("push server listening on port 3000");
		Thread console = new Thread(PushServer::console);
		console.setDaemon(true);
		console.start();
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	static void serve(Socket socket) {
		try (socket) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				int cmd = in.readUnsignedShort();
				byte[] body = new byte[in.readInt() - 6];
				in.readFully(body);
				ByteBuffer request = ByteBuffer.wrap(body);
				if (cmd == REGISTER) {
					long uid = nextUid.incrementAndGet();
					byte[] password = Long.toHexString(random.nextLong()).getBytes();
					passwords.put(uid, new String(password));
					System.out.println("registered uid " + uid + ": " + new String(body, StandardCharsets.UTF_8).replace('\n', ' '));
					send(socket, REGISTER, ByteBuffer.allocate(8 + password.length)
							.putShort((short) 0).putInt((int) uid).putShort((short) password.length).put(password).array());
				} else if (cmd == LOGIN) {
					long uid = request.getLong();
					String password = passwords.get(uid);
					boolean accepted = password != null && md5Hex(password).equalsIgnoreCase(new String(body, 8, body.length - 8));
					if (accepted) clients.put(socket, uid);
					System.out.println((accepted ? "login uid " : "refused login uid ") + uid);
					send(socket, LOGIN, ByteBuffer.allocate(2).putShort((short) (accepted ? 0 : 1)).array());
				} else if (cmd == HEARTBEAT) {
					System.out.println("heartbeat uid " + request.getLong());
				} else if (cmd == GETCHANNEL) {
					long uid = request.getLong();
					String[] names = new String(body, 8, body.length - 8, StandardCharsets.UTF_8).split("\n", 2);
					boolean accepted = Long.valueOf(uid).equals(clients.get(socket));
					byte[] regId = accepted ? MessageDigest.getInstance("MD5").digest((uid + "\n" + names[0] + "\n" + names[1]).getBytes()) : new byte[8];
					System.out.println((accepted ? "channel uid " : "refused channel uid ") + uid + " " + names[0] + " " + names[1]);
					ByteBuffer answer = ByteBuffer.allocate(144).putShort((short) (accepted ? 0 : 1)).putInt((int) uid).put(regId, 0, 8);
					byte[] app = names[0].getBytes(StandardCharsets.UTF_8), sender = names[1].getBytes(StandardCharsets.UTF_8);
					answer.put(app, 0, Math.min(app.length, 100)).position(114).put(sender, 0, Math.min(sender.length, 30));
					send(socket, GETCHANNEL, answer.array());
				}
			}
		} catch (Exception e) {
			System.out.println("connection closed: " + e);
		} finally {
			clients.remove(socket);
		}
	}

	static void console() {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			for (String line; (line = reader.readLine()) != null; ) {
				String[] words = line.trim().split(" ", 4);
				if (words[0].equals("msg") && words.length == 4) {
					push(0, words[1] + "\n" + words[2] + "\n" + words[3]);
				} else if (words[0].equals("rtc") && words.length == 2) {
					push(3, "{\"rtc\":" + Integer.parseInt(words[1]) + "}");
				} else if (words[0].equals("drop") || words[0].equals("forget")) {
					if (words[0].equals("forget")) passwords.clear();
					for (Socket socket : clients.keySet()) socket.close();
				} else if (!line.isBlank()) {
					System.out.println("type: msg <app> <sender> <text> | rtc <minutes> | drop | forget");
				}
			}
		} catch (Exception e) {
			System.out.println("console: " + e);
		}
	}

	// A push: uid [6-9], message type [10], message id [11-14], payload length [15-16], payload [17..].
	static void push(int type, String text) throws IOException {
		byte[] payload = text.getBytes(StandardCharsets.UTF_8);
		for (Map.Entry<Socket, Long> client : clients.entrySet()) {
			send(client.getKey(), PUSH, ByteBuffer.allocate(11 + payload.length).putInt(client.getValue().intValue())
					.put((byte) type).putInt(nextMessage.incrementAndGet()).putShort((short) payload.length).put(payload).array());
		}
		System.out.println("sent to " + clients.size() + " client(s)");
	}

	static void send(Socket socket, int cmd, byte[] body) throws IOException {
		synchronized (socket) {
			socket.getOutputStream().write(ByteBuffer.allocate(6 + body.length).putShort((short) cmd).putInt(6 + body.length).put(body).array());
		}
	}

	static String md5Hex(String text) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes()));
	}
}
