package com.galvedor.comm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.Worker;
import com.galvedor.prop.Atom;
import com.galvedor.prop.TransactionCommProps;
import com.galvedor.prop.WebSocketServerCommProps;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A WebSocketServerComm and a client TransactionComm talk over a loopback connection. */
class TransactionCommLoopbackTest {

	/**
	 * Filled from both workers' threads, so the order between client and server events is not
	 * fixed; tests compare such events as pairs.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
	private Worker serverWorker, clientWorker;
	private WebSocketServerComm server;
	private TransactionComm client;
	private int serverPort;

	private static Worker startWorker(String name) {
		// Daemon threads keep a stuck worker from holding the JVM open; stop() disposes both
		// workers.
		Worker worker = new Worker(null);
		Thread thread = new Thread(worker::process, name);
		thread.setDaemon(true);
		thread.start();
		return worker;
	}

	/**
	 * Each side formats its own data events through onData; onCommClosing records nothing, so a
	 * close yields only "closed" events.
	 */
	private TransactionCommListener listener(String side, BiConsumer<TransactionComm, ReadTransaction> onData) {
		return new TransactionCommListener() {
			public void onCommConnected(TransactionComm c) { events.add(side + " connected"); }
			public void onCommData(TransactionComm c, ReadTransaction t, int length) { onData.accept(c, t); }
			public void onCommHeartBeat(TransactionComm c, long latency) { events.add(side + " heartbeat"); }
			public void onCommTimeout(TransactionComm c, boolean connected) { events.add(side + " timeout"); }
			public void onCommError(TransactionComm c, Throwable t) { events.add(side + " error " + t.getMessage()); }
			public void onCommClosing(TransactionComm c) { }
			public void onCommClosed(TransactionComm c, int code, String msg) { events.add(side + " closed " + code + " " + msg); }
		};
	}

	private String next() throws InterruptedException {
		// Waits up to 10 s for the oldest event and fails the test if none arrives.
		String event = events.poll(10, TimeUnit.SECONDS);
		assertNotNull(event, "no event within 10 s");
		return event;
	}

	@BeforeEach
	void startServer() throws Exception {
		serverWorker = startWorker("server-worker");
		clientWorker = startWorker("client-worker");
		WebSocketServerCommProps props = new WebSocketServerCommProps(Atom.SYSTEM);
		// Port 0 makes the OS pick a free port; the socket is closed before the server binds that
		// port.
		try (ServerSocket free = new ServerSocket(0)) {
			props.setPort(free.getLocalPort());
		}
		props.setString(Atom.BIND, "127.0.0.1");
		props.setSubProtocols(new String[] { "iizi" });
		// With the client also set to fail on an unsupported sub-protocol, a client asking for
		// "other" is refused.
		props.doFailForUnsupportedSubProtocol(true);
		server = new WebSocketServerComm(props, serverWorker, listener("S", (c, t) -> {
			// the server answers with the client's string, twice (the second is a write cache reference),
			// and acknowledges the received serial as a session does (management 255/252)
			int serial = t.readUShort();
			String text = t.readTransaction().readString();
			events.add("S data " + serial + " " + text.length());
			try {
				SendTransaction reply = c.createTransaction();
				// substring(0, 6) needs at least six characters; "abcdef" repeated gives "reply to
				// abcdef" on both lines.
				reply.appendString("reply to " + text.substring(0, 6));
				reply.appendString("reply to " + text.substring(0, 6));
				// The acknowledgement goes into its own nested transaction: bytes 255 and 252,
				// then the serial.
				SendTransaction ack = new SendTransaction();
				ack.appendByte(255);
				ack.appendByte(252);
				ack.appendUShort(serial);
				reply.append(ack);
				c.send(reply, 1, false);
				// The heartbeat leads to an "S heartbeat" event that may be queued before or after
				// the client's data event.
				c.sendHeartBeat();
			} catch (IOException e) {
				events.add("S send failed " + e);
			}
		}), null);
		server.open();
		assertEquals(WebSocketServerComm.State.LISTENING, server.getState());
		serverPort = props.getPort();
	}

	private TransactionComm connect(String subProtocol) throws IOException {
		TransactionCommProps props = new TransactionCommProps(Atom.SYSTEM);
		props.setHost("127.0.0.1");
		props.setPort(serverPort);
		props.setRequestURI("/iizi/app.ws?app=x&user=y");
		props.setSubProtocols(new String[] { subProtocol });
		props.doFailForUnsupportedSubProtocol(true);
		// Reads the serial, the nested transaction with the two reply strings, then the
		// acknowledgement, giving for example "C data 1 reply to abcdef|reply to abcdef ack
		// 255/252/1".
		TransactionComm comm = new TransactionComm(props, clientWorker, listener("C", (c, t) -> {
			int serial = t.readUShort();
			ReadTransaction own = t.readTransaction();
			ReadTransaction ack = t.readTransaction();
			events.add("C data " + serial + " " + own.readString() + "|" + own.readString() + " ack " + ack.readByte() + "/" + ack.readByte() + "/"
					+ ack.readUShort());
		}), null);
		comm.open();
		return comm;
	}

	@AfterEach
	void stop() {
		// client stays null if connect never returned.
		if (client != null)
			client.close();
		server.close();
		serverWorker.dispose();
		clientWorker.dispose();
	}

	@Test
	void endsExchangeTransactionsAcknowledgeSerialsAndClose() throws Exception {
		client = connect("iizi");
		// The two "connected" events may arrive in either order.
		String first = next(), second = next();
		assertTrue((first + second).contains("C connected") && (first + second).contains("S connected"), first + ", " + second);
		assertEquals(State.OPEN, client.getState());

		SendTransaction t = client.createTransaction();
		t.appendString("abcdef".repeat(500));
		// Sent with compression on, 3000 characters of a six-character pattern must come out under
		// 300 bytes.
		int sent = client.send(t, 1, true);
		assertTrue(sent < 300, "3000 repeating chars are sent compressed, size " + sent);
		assertEquals("S data 1 3000", next());
		String reply = next(), heartbeat = next();
		// Swaps the two events so that the reply and heartbeat checks do not depend on their
		// arrival order.
		if (reply.endsWith("heartbeat")) {
			String swap = reply;
			reply = heartbeat;
			heartbeat = swap;
		}
		assertEquals("C data 1 reply to abcdef|reply to abcdef ack 255/252/1", reply);
		assertEquals("S heartbeat", heartbeat);

		// Both ends must report this close code and reason.
		client.close(4004, "iz!4004!bye");
		String c1 = next(), c2 = next();
		assertTrue((c1 + c2).contains("C closed 4004 iz!4004!bye") && (c1 + c2).contains("S closed 4004 iz!4004!bye"), c1 + ", " + c2);
		assertTrue(client.isClosed());
	}

	@Test
	void unsupportedSubProtocolIsRefused() throws Exception {
		client = connect("other");
		String event;
		// Skips server events up to the first client event, which must be an error that mentions
		// 400.
		do
			event = next();
		while (!event.startsWith("C "));
		assertTrue(event.startsWith("C error") && event.contains("400"), event);
		assertTrue(client.getState() != State.OPEN);
	}
}
