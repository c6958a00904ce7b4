/*
 * Runs ClientProtocol against a loopback ServerSocket on a free port, covering the read timeout,
 * the channel request before login, a closed peer and a refused connect.
 */
package com.fennetec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class ClientProtocolTest {
	@Test
	public void recvTimesOutAndFailsWhenTheServerCloses() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			int conn = ClientProtocol.CreateConnection();
			assertEquals(0, ClientProtocol.Init(conn, "127.0.0.1", server.getLocalPort()));
			Socket peer = server.accept();
			// Nothing is sent, so the first-byte read times out after one second.
			assertEquals(-994, ClientProtocol.Recv(conn, new byte[64], 1));
			// Not logged in: no channel request goes out.
			assertEquals(0, ClientProtocol.GetChannel(conn, 1001, "com.fennetec.test", "sender@mail.example"));
			peer.close();
			int ret = ClientProtocol.Recv(conn, new byte[64], 1);
			// The closed peer gives end of stream, an IOException, so the result is ERR_FAILED and
			// not the timeout code.
			assertTrue(ret < 0 && ret != -994);
			ClientProtocol.Deinit(conn);
		}
	}

	@Test
	public void initFailsWhereNothingListens() throws Exception {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// Closing the server frees the port, so the later connect is refused.
		server.close();
		int conn = ClientProtocol.CreateConnection();
		assertTrue(ClientProtocol.Init(conn, "127.0.0.1", server.getLocalPort()) < 0);
		assertTrue(ClientProtocol.GetErrmsg(conn).startsWith("connect"));
		ClientProtocol.Deinit(conn);
	}
}
