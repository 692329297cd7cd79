package com.galvedor.server.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.Utilities;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.IllegalBlockSizeException;

import org.junit.jupiter.api.Test;

/**
 * The Diffie-Hellman exchange of a client session: the client (NonUIClient's side) sends its public key in the
 * request ("k"), the server appends its own to the first management transaction, and the client sends the password
 * encrypted with the agreed key.
 */
class DHKeyTest {

	/**
	 * 2 + 1 + 15 + 1 + 45 = 64 bytes, a whole number of 16-byte blocks, with the password enclosed
	 * in tabs as the processor requires.
	 */
	private static final byte[] BLOCK = "xx\tsecret password\t".concat("x".repeat(45)).getBytes(StandardCharsets.UTF_8);

	/** The client's encryption of data with the server public key read from the server's transaction. */
	private static ReadTransaction clientEncrypts(DHKey client, SendTransaction fromServer, byte[] data) throws Exception {
		// The leading unsigned short is skipped; the other side's key follows as 32 bytes and is
		// given to the client as hex.
		ReadTransaction read = ReadTransaction.from(fromServer.getData(0), null);
		read.readUShort();
		client.assignClientPublicKey(Utilities.toHex(read.readBytes(32)));
		SendTransaction toServer = new SendTransaction();
		client.encrypt(data, toServer);
		ReadTransaction encrypted = ReadTransaction.from(toServer.getData(0), null);
		// The caller reads a length and then that many cipher bytes from what remains.
		encrypted.readUShort();
		return encrypted;
	}

	@Test
	void bothSidesAgreeOnTheKey() throws Exception {
		assertEquals(0, BLOCK.length % 16);
		DHKey client = new DHKey();
		// The server side is built from the key the client sends in the request.
		DHKey server = new DHKey(client.getServerPublicKey());
		SendTransaction fromServer = new SendTransaction();
		server.appendServerPublicKey(fromServer, false);
		ReadTransaction encrypted = clientEncrypts(client, fromServer, BLOCK);
		byte[] cipher = encrypted.readBytes(encrypted.readUnsigned());
		assertFalse(Arrays.equals(BLOCK, cipher));
		assertArrayEquals(BLOCK, server.decryptBytes(cipher));

		// the pkey.json way (ExternalBrowserPagesImpl): the client key and the base64 data come in the query
		DHKey pages = new DHKey();
		DHKey iiziRun = new DHKey();
		String iiziRunPublic = iiziRun.getServerPublicKey();
		SendTransaction pagesKey = new SendTransaction();
		// Here the other side's key goes into the transaction straight from its hex form.
		pagesKey.append(HexFormat.of().parseHex(pages.getServerPublicKey()));
		ReadTransaction epw = clientEncrypts(iiziRun, pagesKey, BLOCK);
		String base64 = Base64.getEncoder().encodeToString(epw.readBytes(epw.readUnsigned()));
		assertArrayEquals(BLOCK, pages.decrypt(iiziRunPublic, base64));
	}

	@Test
	void badPasswordTransactionsAreRefused() throws Exception {
		// the session's processor refuses a cut cipher text, a block without the tab-enclosed password and no key
		DHKey cutClient = new DHKey();
		ClientTransactionProcessor processor = processor(cutClient.getServerPublicKey());
		ReadTransaction whole = handshake(processor, cutClient, BLOCK);
		byte[] bytes = whole.readBytes(whole.readUnsigned());
		SendTransaction cut = new SendTransaction();
		// The length prefix matches the shortened bytes, so the read succeeds and only decryption
		// fails, since 63 bytes are not a whole block.
		cut.appendUnsigned(bytes.length - 1);
		cut.append(Arrays.copyOf(bytes, bytes.length - 1));
		ReadTransaction cutRead = ReadTransaction.from(cut.getData(-1), null);
		assertThrows(IllegalBlockSizeException.class, () -> processor.updateAuthentication(cutRead));

		DHKey noTabsClient = new DHKey();
		ClientTransactionProcessor noTabs = processor(noTabsClient.getServerPublicKey());
		// Tabs become spaces, so the block keeps its 64 bytes but no longer encloses the password.
		byte[] noTabsBlock = new String(BLOCK, StandardCharsets.UTF_8).replace('\t', ' ').getBytes(StandardCharsets.UTF_8);
		ReadTransaction noTabsRead = handshake(noTabs, noTabsClient, noTabsBlock);
		assertThrows(IllegalArgumentException.class, () -> noTabs.updateAuthentication(noTabsRead));

		// With "not-hex" as the client key, there is no agreed key to decrypt with.
		ClientTransactionProcessor noKey = processor("not-hex");
		assertThrows(IllegalStateException.class, () -> noKey.updateAuthentication(ReadTransaction.from(new SendTransaction().getData(-1), null)));
	}

	private static ClientTransactionProcessor processor(String clientKey) {
		// The client's public key travels in the query as "k".
		return new ClientTransactionProcessor(null, new ClientParams(null, "app=x&user=u&k=" + clientKey, true));
	}

	/** The server's management transaction 10 with its public key, and the client's encrypted answer. */
	private static ReadTransaction handshake(ClientTransactionProcessor processor, DHKey client, byte[] data) throws Exception {
		SendTransaction ten = new SendTransaction();
		processor.appendPublicKey(ten);
		return clientEncrypts(client, ten, data);
	}
}
