package com.galvedor.comm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.WriteCache;
import com.galvedor.nio.DataPacket;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

/** The binary transaction format: what SendTransaction writes, ReadTransaction reads back the same. */
class TransactionFormatTest {

	private static final int[] UNSIGNED = { 0, 127, 128, 16383, 16384, Integer.MAX_VALUE, -1 };
	private static final int[] SIGNED = { 0, -1, 1, -64, 64, Integer.MIN_VALUE, Integer.MAX_VALUE };
	private static final String CACHED = "a string long enough to be cached";

	@Test
	void everyEncodingReadsBackTheSame() {
		HashMap<Integer, String> receiverCache = new HashMap<>();
		SendTransaction t = new SendTransaction(new WriteCache());
		t.appendByte(255);
		t.appendBoolean(true);
		t.appendBoolean(false);
		t.appendUShort(65535);
		int at = t.appendLong(0);
		t.appendLong64(Long.MIN_VALUE);
		for (int u : UNSIGNED)
			t.appendUnsigned(u);
		for (int s : SIGNED)
			t.appendSigned(s);
		t.setLong(-123456789, at);
		t.appendString("short");
		t.appendString(CACHED);
		t.appendString(CACHED);
		t.appendString("\u00e9\u20ac\ud83d\ude00 mixed \u0000 units");
		t.appendString("");
		t.appendString(null);
		t.append(new byte[] { 1, 2, 3 });
		SendTransaction nested = new SendTransaction();
		nested.appendString("nested");
		t.append(nested.getData());
		SendTransaction ack = new SendTransaction();
		ack.appendByte(255);
		ack.appendByte(252);
		ack.appendUShort(7);
		t.append(ack);
		byte[] packet = t.getData(42);

		ReadTransaction r = ReadTransaction.from(packet, receiverCache);
		assertEquals(42, r.readUShort());
		ReadTransaction own = r.readTransaction();
		assertEquals(255, own.getByte());
		assertEquals(255, own.readByte());
		assertTrue(own.readBoolean());
		assertEquals(false, own.readBoolean());
		assertEquals(65535, own.readUShort());
		assertEquals(-123456789, own.readLong());
		assertEquals(Long.MIN_VALUE, own.readLong64());
		for (int u : UNSIGNED)
			assertEquals(u, own.readUnsigned());
		for (int s : SIGNED)
			assertEquals(s, own.readSigned());
		assertEquals("short", own.readString());
		assertEquals(CACHED, own.readString());
		assertEquals(CACHED, own.readString());
		assertEquals("\u00e9\u20ac\ud83d\ude00 mixed \u0000 units", own.readString());
		assertEquals("", own.readString());
		assertEquals("", own.readString());
		assertArrayEquals(new byte[] { 1, 2, 3 }, own.readBytes(3));
		assertEquals("nested", own.readTransaction().readString());
		assertNull(own.readTransaction());
		ReadTransaction ackRead = r.readTransaction();
		assertEquals(255, ackRead.readByte());
		assertEquals(252, ackRead.readByte());
		assertEquals(7, ackRead.readUShort());
		assertEquals(0, ackRead.getRemainingReadSize());
		assertNull(r.readTransaction());
		assertThrows(ArrayIndexOutOfBoundsException.class, ackRead::readByte);

		// compressed packets are refused until decompressed
		SendTransaction big = new SendTransaction();
		big.append(new byte[4000]);
		byte[] bigPacket = big.getData(1);
		byte[] compressed = DataPacket.compress(bigPacket, bigPacket.length);
		assertThrows(IllegalArgumentException.class, () -> ReadTransaction.from(compressed, receiverCache));
	}

	@Test
	void stringCacheStaysInStepAcrossPacketsAndEvictions() {
		WriteCache cache = new WriteCache(10, 7, 80);
		HashMap<Integer, String> receiverCache = new HashMap<>();
		SendTransaction first = new SendTransaction(cache);
		for (int i = 0; i <= 10; i++)
			first.appendString("cached string " + i);
		ReadTransaction r1 = ReadTransaction.from(first.getData(1), receiverCache);
		r1.readUShort();
		for (int i = 0; i <= 10; i++)
			assertEquals("cached string " + i, r1.readString());

		// string 0 was evicted for string 10: it is defined again, string 10 is sent as a reference only
		SendTransaction second = new SendTransaction(cache);
		second.appendString("cached string 10");
		second.appendString("cached string 0");
		second.appendString("cached string 10");
		second.appendString("cached string 2");
		byte[] packet = second.getData(2);
		ReadTransaction r2 = ReadTransaction.from(packet, receiverCache);
		r2.readUShort();
		assertEquals("cached string 10", r2.readString());
		assertEquals("cached string 0", r2.readString());
		assertEquals("cached string 10", r2.readString());
		assertEquals("cached string 2", r2.readString());
		assertEquals(0, r2.getRemainingReadSize());

		// a reference needs the strings of the connection's earlier packets
		ReadTransaction fresh = ReadTransaction.from(packet, new HashMap<>());
		fresh.readUShort();
		assertThrows(IllegalStateException.class, fresh::readString);
	}
}
