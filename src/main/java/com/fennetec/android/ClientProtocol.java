/*
 * Each int handle names a Connection in a static concurrent map, which holds that connection's
 * socket, streams and last error, so every method can be static. A caller calls CreateConnection,
 * then Init, then Register or Login. GetChannel works only after a Login that answered 0, then
 * come Heartbeat and Recv as needed, and Deinit ends the connection. A failure returns a negative
 * code and leaves its text for GetErrmsg.
 */
package com.fennetec.android;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Client of the push protocol over TCP. Every packet starts with a 6-byte header:
 * the command (2 bytes) and the length of the whole packet (4 bytes), big-endian.
 * Request bodies: register "key\napkVersion\nclientInfo"; login uid (8 bytes) and
 * the password's MD5 hex; heartbeat uid; channel uid and "app\nsender".
 */
public class ClientProtocol {
	private static final int CMD_REGISTER = 1;
	private static final int CMD_LOGIN = 2;
	private static final int CMD_HEARTBEAT = 4;
	private static final int CMD_GETCHANNEL = 6;
	private static final int HEADER_LENGTH = 6;
	/**
	 * Both error codes are negative, so any result of 0 or more is a byte count or a server
	 * answer. Recv gives ERR_TIMEOUT only when no packet starts in time.
	 */
	private static final int ERR_FAILED = -1;
	private static final int ERR_TIMEOUT = -994;

	private static final Charset UTF8 = Charset.forName("UTF-8");
	/**
	 * Handles start at 1, so 0 never names a connection until the counter wraps.
	 */
	private static final AtomicInteger sNextConnection = new AtomicInteger(1);
	private static final Map<Integer, Connection> sConnections = new ConcurrentHashMap<Integer, Connection>();

	/**
	 * The fields are volatile, so a write by one thread is seen by the next read on another.
	 * Nothing clears errmsg on success.
	 */
	private static class Connection {
		volatile Socket socket;
		volatile DataInputStream in;
		volatile OutputStream out;
		volatile boolean loggedIn;
		volatile int respCmd;
		volatile String errmsg = "";
	}

	public static int CreateConnection() {
		int conn = sNextConnection.getAndIncrement();
		sConnections.put(conn, new Connection());
		return conn;
	}

	/**
	 * Removing the entry first makes later calls with this handle fail. An unknown handle or a
	 * close error is ignored.
	 */
	public static void Deinit(int conn) {
		Connection c = sConnections.remove(conn);
		if (c != null && c.socket != null) {
			try {
				c.socket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * The connect waits at most 30 seconds, and the socket is stored only once both streams exist.
	 * A failure leaves text beginning "connect" in errmsg.
	 */
	public static int Init(int conn, String ip, int port) {
		Connection c = sConnections.get(conn);
		if (c == null) return ERR_FAILED;
		try {
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(ip, port), 30000);
			c.in = new DataInputStream(socket.getInputStream());
			c.out = socket.getOutputStream();
			c.socket = socket;
			return 0;
		} catch (IOException e) {
			c.errmsg = "connect " + ip + ":" + port + ": " + e;
			return ERR_FAILED;
		}
	}

	public static String GetErrmsg(int conn) {
		Connection c = sConnections.get(conn);
		return c == null ? "no such connection" : c.errmsg;
	}

	public static int GetRespCmd(int conn) {
		Connection c = sConnections.get(conn);
		return c == null ? 0 : c.respCmd;
	}

	/**
	 * Returns the byte count sent, not the server's answer, which must be read with Recv. A
	 * newline inside a field would shift the fields.
	 */
	public static int Register(int conn, String key, String apkVersion, String clientInfo) {
		return send(conn, CMD_REGISTER, (key + "\n" + apkVersion + "\n" + clientInfo).getBytes(UTF8));
	}

	public static int Login(int conn, long id, String md5Hex) {
		byte[] hex = md5Hex.getBytes(UTF8);
		int ret = send(conn, CMD_LOGIN, ByteBuffer.allocate(8 + hex.length).putLong(id).put(hex).array());
		if (ret < 0) return ret;
		byte[] answer = new byte[HEADER_LENGTH + 2];
		ret = Recv(conn, answer, 30);
		if (ret < 0) return ret;
		Connection c = sConnections.get(conn);
		// Example: an answer of length 8 with command 2 and result 0 gives 0 and sets loggedIn. A
		// packet shorter than 8 bytes, or another command arriving first such as a push, gives
		// ERR_FAILED, recorded as "login refused: -1".
		int result = ret < answer.length || c.respCmd != CMD_LOGIN ? ERR_FAILED : ByteBuffer.wrap(answer, HEADER_LENGTH, 2).getShort();
		c.loggedIn = result == 0;
		if (result != 0) c.errmsg = "login refused: " + result;
		return result;
	}

	/** Sends a channel request; a connection that has not logged in sends none and gets 0. */
	public static int GetChannel(int conn, long id, String app, String sender) {
		Connection c = sConnections.get(conn);
		// A missing handle also gives 0, which no sent packet can give, since send returns at
		// least 6.
		if (c == null || !c.loggedIn) return 0;
		byte[] names = (app + "\n" + sender).getBytes(UTF8);
		return send(conn, CMD_GETCHANNEL, ByteBuffer.allocate(8 + names.length).putLong(id).put(names).array());
	}

	public static int Heartbeat(int conn, long id) {
		return send(conn, CMD_HEARTBEAT, ByteBuffer.allocate(8).putLong(id).array());
	}

	/** Reads one whole packet, of which buf takes what fits; gives the packet's length. */
	public static int Recv(int conn, byte[] buf, int seconds) {
		Connection c = sConnections.get(conn);
		if (c == null || c.in == null) return ERR_FAILED;
		try {
			byte[] header = new byte[HEADER_LENGTH];
			c.socket.setSoTimeout(seconds * 1000);
			// Only the wait for the first byte ends in ERR_TIMEOUT. A timeout later in the packet
			// is an IOException like any other and gives ERR_FAILED.
			try {
				header[0] = c.in.readByte();
			} catch (SocketTimeoutException e) {
				return ERR_TIMEOUT;
			}
			c.in.readFully(header, 1, HEADER_LENGTH - 1);
			ByteBuffer head = ByteBuffer.wrap(header);
			int cmd = head.getShort() & 0xffff;
			int length = head.getInt();
			if (length < HEADER_LENGTH) throw new IOException("bad packet length " + length);
			byte[] packet = new byte[length];
			System.arraycopy(header, 0, packet, 0, HEADER_LENGTH);
			c.in.readFully(packet, HEADER_LENGTH, length - HEADER_LENGTH);
			// Example: a 150-byte packet read into Login's 8-byte buffer copies 8 bytes and
			// returns 150, so a result above buf.length means the packet was cut.
			System.arraycopy(packet, 0, buf, 0, Math.min(length, buf.length));
			// Set only once the packet has been read whole, so a failed read keeps the previous
			// command.
			c.respCmd = cmd;
			return length;
		} catch (IOException e) {
			c.errmsg = "recv: " + e;
			return ERR_FAILED;
		}
	}

	private static int send(int conn, int cmd, byte[] body) {
		Connection c = sConnections.get(conn);
		if (c == null || c.out == null) return ERR_FAILED;
		byte[] packet = ByteBuffer.allocate(HEADER_LENGTH + body.length)
				.putShort((short) cmd).putInt(HEADER_LENGTH + body.length).put(body).array();
		try {
			// Locking on the connection keeps packets from two threads from interleaving on the
			// stream.
			synchronized (c) {
				c.out.write(packet);
				c.out.flush();
			}
			return packet.length;
		} catch (IOException e) {
			c.errmsg = "send: " + e;
			return ERR_FAILED;
		}
	}
}
