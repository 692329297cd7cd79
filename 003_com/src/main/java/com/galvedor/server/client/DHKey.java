package com.galvedor.server.client;

import com.galvedor.SendTransaction;
import com.galvedor.Utilities;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Diffie Hellman utilities for creating an encryption key.
 */
public class DHKey
{
    /**
     * The modulus of every modPow here. Results are sized to 32 bytes by toFixedBytes.
     */
    private static final BigInteger prime =
            new BigInteger("112457129983317064494133258034491756790943511028023366901014968560410379195027");

    // Generator.
    private static final BigInteger generator = BigInteger.valueOf(3);

    /** Fixed AES initialization vector */
    private static final byte[] ivBytes = { (byte)0xCF, (byte)0xDC, (byte)0x65, (byte)0xCB, (byte)0x00, (byte)0x3D, (byte)0xD5, (byte)0x0F,
                                            (byte)0xF5, (byte)0xD6, (byte)0xD8, (byte)0x26, (byte)0xD6, (byte)0x2C, (byte)0xF9, (byte)0xCA };

    /**
     * Built on first use by getIvParameterSpec. It is volatile so that other threads see the built
     * spec.
     */
    private static volatile IvParameterSpec ivParameterSpec;

    /**
     * Temporary store during DH protocol: the client public key in hexadecimal,
     * cleared once the session key is generated.
     */
    private String clientPublicKeyHex;

    /** Bytes including possible leading zeros */
    private byte[] serverPublicKey;

    private BigInteger privateExponent;

    private SecretKey sessionKey;

    public static IvParameterSpec getIvParameterSpec()
    {
        // optimize by caching the IV spec
        IvParameterSpec spec = ivParameterSpec;
        if (spec == null)
        {
            ivParameterSpec = spec = new IvParameterSpec(ivBytes);
        }
        return spec;
    }

    /**
     * Returns the value as exactly 32 big-endian bytes. toByteArray adds a sign byte when the top
     * bit is set and gives fewer bytes for small values. Leading zeros are stripped and the rest
     * is right-aligned, e.g. 33 bytes led by 0 lose that byte, and 30 bytes gain two leading
     * zeros.
     */
    private static byte[] toFixedBytes(final BigInteger bi)
    {
        final byte bytes[] = bi.toByteArray();
        final int length = bytes.length;
        if (length == 32)
            return bytes;
        int i = 0;
        while (i < length && bytes[i] == 0)
            i++;
        final int cnt = Math.min(32, length - i);    // in case length > 32, shouldn't happen
        final byte[] dest = new byte[32];
        System.arraycopy(bytes, i, dest, 32 - cnt, cnt);
        return dest;
    }

    public DHKey()
    {
        // normal constructor
    }

    /**
     * Create a DH key pair with the client public key.
     *
     * @param clientPublicKeyHex    Client public key as a hexadecimal string.
     *                              See {@link #assignClientPublicKey(String)}.
     */
    DHKey(final String clientPublicKeyHex)
    {
        assignClientPublicKey(clientPublicKeyHex);
    }

    /**
     * Assign the client public key that the generated SessionKey will use.
     *
     * @param clientPublicKeyHex    Passed around upon DH Key negotiation. It will be cleared after use.
     * @throws IllegalArgumentException Key length out of bounds, low 1 - high 64 hex digits.
     */
    public void assignClientPublicKey(final String clientPublicKeyHex)
    {
        // limit the size of the hex string
        final int len = clientPublicKeyHex.length();
        // A null key throws NullPointerException here. 64 hex digits are 32 bytes.
        if (len <= 0 || len > 64)
            throw new IllegalArgumentException("Invalid public key length (1-64 hex digits): "+clientPublicKeyHex);
        this.clientPublicKeyHex = clientPublicKeyHex;
    }

    /**
     * Get the server public key
     * @return Ready for issuing. Can't be null
     */
    public synchronized String getServerPublicKey()
    {
        // The key pair is built once per instance under the lock, and later calls return the same
        // key.
        if (serverPublicKey == null)
        {   // create the private exponent from 32 random bytes
            final byte serverPrivateExponent[] = new byte[32];
            Utilities.getSecureRandom().nextBytes(serverPrivateExponent);
            privateExponent = new BigInteger(serverPrivateExponent);
            final BigInteger serverPublicExponent = generator.modPow(privateExponent, prime);
            serverPublicKey = DHKey.toFixedBytes(serverPublicExponent);
        }
        return Utilities.toHex(serverPublicKey);
    }

    /**
     * Append the server public key to an unfinished transaction, generating the
     * session key on first use.
     */
    synchronized void appendServerPublicKey(final SendTransaction tran, final boolean logkeys)
    {
        // this is the same action that getServerPublicKey() performs
        if (serverPublicKey == null)
        {   // create the private exponent from 32 random bytes
            final byte serverPrivateExponent[] = new byte[32];
            Utilities.getSecureRandom().nextBytes(serverPrivateExponent);
            privateExponent = new BigInteger(serverPrivateExponent);
            final BigInteger serverPublicExponent = generator.modPow(privateExponent, prime);
            serverPublicKey = DHKey.toFixedBytes(serverPublicExponent);
            // Generate our session key
            final BigInteger clientPublicExponent = new BigInteger(clientPublicKeyHex,16);
            // The client key and the private exponent are dropped once the session key exists, so
            // this pair cannot derive another key.
            clientPublicKeyHex = null;
            final BigInteger keyExponent = clientPublicExponent.modPow(privateExponent, prime);
            privateExponent = null;
            final byte keyBytes[] = DHKey.toFixedBytes(keyExponent);
            // 32 key bytes give an AES-256 key.
            sessionKey = new SecretKeySpec(keyBytes, "AES");

            if (logkeys)
            {   // pad to at least 32 hexadecimal digits
                String hex = keyExponent.toString(16);
                while (hex.length() < 32)
                    hex = '0'+hex;
                System.err.println("---\nEncryption Key (len="+keyBytes.length+") =\n"+hex+'\n'+Utilities.toHex(keyBytes));
            }
        }

        // The fixed 32-byte form is sent, whatever the numeric size of the key.
        tran.append(serverPublicKey);
        if (logkeys)
        {
            final String hex = Utilities.toHex(serverPublicKey);
            System.err.println("---\nServer Public Key (length="+serverPublicKey.length+") =\n"+hex);
        }
    }

    /**
     * Encrypt the incoming data and add it to the transaction.
     *
     * @param data  Encryption-ready data.
     */
    public void encrypt(final byte[] data, final SendTransaction tran) throws Exception
    {
        // Needs a pair from getServerPublicKey, no session key yet, and a client key still
        // assigned. Otherwise new BigInteger fails on a null string.
        if (serverPublicKey == null || sessionKey != null)
            throw new IllegalStateException();
        // Generate our session key
        final BigInteger clientPublicExponent = new BigInteger(clientPublicKeyHex,16);
        clientPublicKeyHex = null;
        final BigInteger keyExponent = clientPublicExponent.modPow(privateExponent, prime);
        privateExponent = null;
        // With the public key cleared, the next getServerPublicKey builds a fresh pair.
        serverPublicKey = null;
        final byte keyBytes[] = DHKey.toFixedBytes(keyExponent);
        sessionKey = new SecretKeySpec(keyBytes, "AES");
        // encrypt the data and reset the key for possible reuse
        final byte enc[] = encryptBytes(data);
        // The key serves one encryption only. Another encrypt needs a new client key and a new
        // getServerPublicKey call, or it throws IllegalStateException.
        sessionKey = null;
        // The reader gets the ciphertext length before the bytes.
        tran.appendUnsigned(enc.length);
        tran.append(enc);
    }

    /**
     * Decrypt the array of bytes using simple AES.
     * @return decrypted bytes after using the current session key.
     */
    byte[] decryptBytes(final byte[] enc) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException
    {
        // With NoPadding the input length must be a multiple of 16 bytes, or doFinal throws
        // IllegalBlockSizeException.
        final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, sessionKey, DHKey.getIvParameterSpec());
        return cipher.doFinal(enc);
    }

    /**
     * Decrypt the passed in Base64 data with the passed in client public key and return the array of bytes.
     * @return decrypted bytes
     */
    public byte[] decrypt(final String clientPublicKey, final String encdata) throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException
    {
        // get session key
        final BigInteger clientPublicExponent = new BigInteger(clientPublicKey,16);
        // Uses the exponent kept by getServerPublicKey, which is null once appendServerPublicKey
        // or encrypt has cleared it. No state is changed here, so repeated calls give the same
        // key.
        final BigInteger keyExponent = clientPublicExponent.modPow(privateExponent, prime);
        final byte keyBytes[] = DHKey.toFixedBytes(keyExponent);
        final SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        // decrypt the data
        final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, DHKey.getIvParameterSpec());
        byte[] data64 = Utilities.decodeBase64(encdata);
        return cipher.doFinal(data64);
    }

    /**
     * Encrypt the incoming data using simple AES.
     *
     * @param data  Encryption-ready data.
     * @return now encrypted bytes
     */
    byte[] encryptBytes(final byte[] data) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException
    {
        final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, sessionKey, DHKey.getIvParameterSpec());
        return cipher.doFinal(data);
    }
}
