/*
 * Runs a per-chat Diffie-Hellman handshake and turns its result into the AES key each chat
 * encrypts with, alongside AES, SHA-256, MD5 and hex helpers. The handshake state lives in the
 * chat's params "p", "q" (holding the generator), "A", "a", "test" and "tempKey", and each step
 * persists the chat. One side calls generateParams and later verifyPeerKey, which reads the "p"
 * and "a" it wrote. The other side calls storeParams, then deriveSessionKey, then restoreSession.
 * saveSessionKey ends both paths by clearing the handshake params and installing the key. The
 * static iv and SecureRandom are shared by every method.
 */
package kz.prirodor.messenger.media;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kz.prirodor.messenger.cache.StorageDatabase;
import kz.prirodor.messenger.model.Chat;
import kz.prirodor.messenger.model.ContactStatus;

public class Crypto
{
    /**
     * Maps a nibble value 0 to 15 to its lowercase hex character.
     */
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Writes each byte as two lowercase hex characters, high nibble first, so byte 0x0A becomes
     * "0a" and the output is twice the input length. A null buffer gives an empty string.
     */
    public static String toHex(final byte[] buf)
    {
        if (buf == null)
            return "";
        final int n = buf.length;
        final char[] r = new char[n * 2];
        for (int i = 0; i < n; i++) {
            // Masking stops sign extension. Byte -16 becomes 240, giving 'f' then '0' instead of a
            // negative index.
            final int c = buf[i] & 0xFF;
            r[i * 2] = HEX_DIGITS[c >>> 4];
            r[i * 2 + 1] = HEX_DIGITS[c & 0x0F];
        }
        return new String(r);
    }

    /**
     * Reads x's two's-complement bytes as an unsigned number. For example -1 (bytes ff) becomes
     * 255, and a non-negative value keeps its value.
     */
    private static BigInteger toUnsigned(final BigInteger x)
    {
        return toPositiveBigInteger(x.toByteArray());
    }

    /**
     * All key-pair generation here draws from this one instance, which getRandom returns.
     */
    public static SecureRandom random = new SecureRandom();

    static {
        // Mixes up to 1024 bytes from /dev/urandom into the generator; SecureRandom.setSeed
        // supplements the seed rather than replacing it. Any failure is swallowed so class loading
        // still succeeds.
        try {
            final File urandom = new File("/dev/urandom");
            final FileInputStream input = new FileInputStream(urandom);
            final byte[] randomKey = new byte[1024];
            input.read(randomKey);
            input.close();
            random.setSeed(randomKey);
        } catch (Exception ignore) {

        }
    }
    /**
     * Used as the IV of every AES cipher in this class and written as the prefix of every stored
     * session key. Its length is also how many prefix bytes createAesCipher skips.
     */
    private static final byte[] iv = new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

    public static SecureRandom getRandom()
    {
        return random;
    }

    /**
     * Expects the chat's plain key in the prefix-plus-key layout that saveSessionKey writes.
     */
    private static Cipher createCipher(final Chat chat, final int mode)
    {
        return createAesCipher(chat.getPlainKey(), mode);
    }

    // The stored key is prefixed with the IV; the AES key follows it.
    private static Cipher createAesCipher(final byte[] key, final int mode)
    {
        // A null key yields a null cipher, which encryptAes, decryptAes, encryptString and
        // decryptString turn into a null result. A non-null key must be at least as long as the
        // prefix.
        if (key != null) {
            try {
                // A 48-byte stored key, as saveSessionKey builds from a 32-byte SHA-256 digest,
                // leaves a 32-byte AES key.
                final byte[] realKey = new byte[key.length - iv.length];
                System.arraycopy(key, iv.length, realKey, 0, realKey.length);
                SecretKeySpec aesKey = new SecretKeySpec(realKey, "AES");
                Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                // The skipped prefix is not read back; the static iv is used directly, which
                // matches what saveSessionKey wrote.
                aesCipher.init(mode, aesKey, new IvParameterSpec(iv));
                return aesCipher;
            } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Finishes the deriveSessionKey side: installs the raw key it left in "tempKey". It must run
     * after that method has stored the key.
     */
    public static void restoreSession(final Chat chat)
    {
        final byte[] aesKey = Base64.decode(chat.getStringParam("tempKey", ""), Base64.NO_WRAP);
        saveSessionKey(chat, aesKey);
    }

    /**
     * Answers a handshake whose group was saved by storeParams. It checks the peer's public value,
     * makes its own key pair over the same group and computes the shared secret. It then hashes
     * the secret into a 32-byte AES key and encrypts the chat's system id under it as a test for
     * the peer. Every failure is printed. Because the params are written only after all
     * computation succeeds, an early failure leaves the chat unchanged.
     */
    public static void deriveSessionKey(Chat chat, String peerPublicKeyHex)
    {
        try {
            // These bytes came from a non-negative BigInteger's toByteArray, so the signed
            // constructor reads them back positive.
            BigInteger p = new BigInteger(Base64.decode(chat.getStringParam("p", ""), Base64.NO_WRAP));
            BigInteger g = new BigInteger(Base64.decode(chat.getStringParam("q", ""), Base64.NO_WRAP));
            BigInteger B = toUnsigned(new BigInteger(peerPublicKeyHex, 16));
            // Accepts only 2 to p-2. For p = 23, B must be 2 to 21. Values 0, 1 and p-1 would make
            // the shared secret trivial. A rejected key returns silently with nothing stored.
            if (B.compareTo(BigInteger.ONE) <= 0 || B.compareTo(p.subtract(BigInteger.ONE)) >= 0)
                return;
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("DH");
            keyGen.initialize(new DHParameterSpec(p, g), getRandom());
            KeyPair keyPair = keyGen.generateKeyPair();
            DHPublicKey publicKey = (DHPublicKey) keyPair.getPublic();
            DHPrivateKey privateKey = (DHPrivateKey) keyPair.getPrivate();
            BigInteger sharedKey = B.modPow(privateKey.getX(), p);
            // toByteArray adds a zero sign byte when the top bit is set, for example 0x80 becomes
            // {00, 80}. Stripping it gives the same bytes verifyPeerKey hashes, so both sides
            // reach the same AES key.
            byte[] exchangeKey = stripLeadingZero(sharedKey.toByteArray());
            final MessageDigest sha256 = MessageDigest.getInstance("SHA256");
            final byte[] dhAesKey = sha256.digest(exchangeKey);
            final SecretKeySpec aesKey = new SecretKeySpec(dhAesKey, "AES");
            final Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            aesCipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
            // The peer's verifyPeerKey recomputes this ciphertext and compares it, so the key is
            // confirmed without sending it. getBytes uses the default charset here and there
            // alike.
            byte[] encryptedTest = aesCipher.doFinal(chat.getSystemId().getBytes());
            chat.setParam("A", Base64.encodeToString(publicKey.getY().toByteArray(), Base64.NO_WRAP));
            chat.setParam("a", Base64.encodeToString(privateKey.getX().toByteArray(), Base64.NO_WRAP));
            chat.setParam("test", Base64.encodeToString(encryptedTest, Base64.NO_WRAP));
            // Holds the raw 32-byte key without the prefix until restoreSession calls
            // saveSessionKey.
            chat.setParam("tempKey", Base64.encodeToString(aesKey.getEncoded(), Base64.NO_WRAP));
            chat.setParam("p", null);
            chat.setParam("q", null);
            StorageDatabase.getInstance().updateChat(chat);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the hex group parameters for a later deriveSessionKey, normalised and encoded the same
     * way as generateParams, but creates no key pair.
     */
    public static void storeParams(final Chat chat, final String paramP, final String paramQ)
    {
        final BigInteger p = toUnsigned(new BigInteger(paramP, 16));
        final BigInteger g = toUnsigned(new BigInteger(paramQ, 16));
        chat.setParam("p", Base64.encodeToString(p.toByteArray(), Base64.NO_WRAP));
        chat.setParam("q", Base64.encodeToString(g.toByteArray(), Base64.NO_WRAP));
        StorageDatabase.getInstance().updateChat(chat);
    }

    /**
     * Clears all handshake params, stores the iv followed by the key as the chat's encryption key,
     * marks the contact available and persists the chat. A 32-byte key becomes 48 stored bytes.
     */
    private static void saveSessionKey(final Chat chat, final byte[] aesKey)
    {
        chat.setParam("tempKey", null);
        chat.setParam("p", null);
        chat.setParam("q", null);
        chat.setParam("A", null);
        chat.setParam("a", null);
        byte[] aesKeyWithIv = new byte[iv.length + aesKey.length];
        System.arraycopy(iv, 0, aesKeyWithIv, 0, iv.length);
        System.arraycopy(aesKey, 0, aesKeyWithIv, iv.length, aesKey.length);
        chat.setEncryptionKey(aesKeyWithIv);
        chat.setStatus(ContactStatus.STATUS_AVAILABLE);
        StorageDatabase.getInstance().updateChat(chat);
    }

    public static byte[] hexToBytes(final String hex)
    {
        if (hex == null)
            return null;
        // An odd-length string is left-padded with one '0', so "abc" becomes "0abc" and gives
        // {0x0a, 0xbc}.
        if (hex.length() % 2 != 0)
            return hexToBytes("0" + hex);
        final int length = hex.length();
        final byte[] bytes = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) +
                    Character.digit(hex.charAt(i + 1), 16));
        }
        return bytes;
    }

    /**
     * Returns null for a null value. Unknown algorithms and an offset or length outside the array
     * are caught, printed and also give null.
     */
    public static byte[] digestSha256(final byte[] value, final int offset, final int length)
    {
        byte[] hashedValue = null;
        if (value != null) {
            try {
                final MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.update(value, offset, length);
                hashedValue = digest.digest();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return hashedValue;
    }

    /**
     * The key must use the iv-prefixed layout. Returns null when the key is null or encryption
     * fails.
     */
    public static byte[] encryptAes(final byte[] key, final byte[] content)
    {
        try {
            Cipher cipher = createAesCipher(key, Cipher.ENCRYPT_MODE);
            if (cipher != null) {
                return cipher.doFinal(content);
            }
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Encrypts the UTF-8 bytes with the chat's key and Base64-encodes them without line breaks,
     * the form decryptString reverses. Returns null when the chat has no usable key.
     */
    public static String encryptString(final Chat chat, final String original)
    {
        String result = null;
        try {
            Cipher chatCipher = getEncryptCipher(chat);
            if (chatCipher != null) {
                result = Base64.encodeToString(chatCipher.doFinal(original.getBytes("UTF-8")), Base64.NO_WRAP);
            }
        } catch (IllegalBlockSizeException | UnsupportedEncodingException | BadPaddingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Each call builds a new Cipher, so callers share no cipher state.
     */
    public static Cipher getEncryptCipher(final Chat chat)
    {
        return createCipher(chat, Cipher.ENCRYPT_MODE);
    }

    /**
     * Starts a handshake: generates this side's key pair over the hex group and stores the group,
     * the public value "A" and the private exponent "a". verifyPeerKey later needs "p" and "a"
     * from here.
     */
    public static void generateParams(final Chat chat, final String paramP, final String paramQ)
    {
        try {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("DH");
            BigInteger p = toUnsigned(new BigInteger(paramP, 16));
            BigInteger g = toUnsigned(new BigInteger(paramQ, 16));
            keyGen.initialize(new DHParameterSpec(p, g), getRandom());
            KeyPair keyPair = keyGen.generateKeyPair();
            DHPublicKey publicKey = (DHPublicKey) keyPair.getPublic();
            DHPrivateKey privateKey = (DHPrivateKey) keyPair.getPrivate();
            chat.setParam("p", Base64.encodeToString(p.toByteArray(), Base64.NO_WRAP));
            chat.setParam("q", Base64.encodeToString(g.toByteArray(), Base64.NO_WRAP));
            chat.setParam("A", Base64.encodeToString(publicKey.getY().toByteArray(), Base64.NO_WRAP));
            chat.setParam("a", Base64.encodeToString(privateKey.getX().toByteArray(), Base64.NO_WRAP));
            StorageDatabase.getInstance().updateChat(chat);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hashes the string's default-charset bytes.
     */
    public static byte[] sha256String(final String value)
    {
        return sha256Bytes(value.getBytes());
    }

    public static byte[] sha256Bytes(final byte[] value)
    {
        if (value == null)
            return null;
        return digestSha256(value, 0, value.length);
    }

    /**
     * A wrong key usually shows up as a padding failure, which returns null rather than throwing.
     */
    public static byte[] decryptAes(final byte[] key, final byte[] content)
    {
        try {
            final Cipher cipher = createAesCipher(key, Cipher.DECRYPT_MODE);
            if (cipher != null) {
                return cipher.doFinal(content);
            }
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Gives the MD5 digest as 32 lowercase hex characters, for example byte -1 as "ff". A null
     * string gives null.
     */
    public static String md5Hex(final String str)
    {
        String digest = null;
        if (str != null) {
            try {
                final MessageDigest md = MessageDigest.getInstance("MD5");
                final byte[] hash = md.digest(str.getBytes());
                final StringBuilder sb = new StringBuilder();
                for (final byte b : hash)
                    sb.append(String.format("%02x", b & 0xff));
                digest = sb.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return digest;
    }

    /**
     * Reverses encryptString. Returns null when the chat has no key or the ciphertext fails to
     * decrypt.
     */
    public static String decryptString(final Chat chat, final String cipherText)
    {
        try {
            byte[] cipherData = Base64.decode(cipherText, Base64.NO_WRAP);
            Cipher decipher = getDecryptCipher(chat);
            if (decipher != null) {
                byte[] data = decipher.doFinal(cipherData);
                return new String(data, "UTF-8");
            }
        } catch (IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    // Prepends a zero byte so the value is read as non-negative.
    private static BigInteger toPositiveBigInteger(final byte[] data)
    {
        // {0xff} becomes {0x00, 0xff}, read as 255 instead of -1.
        byte[] padded = new byte[data.length + 1];
        for (int i = 0; i < padded.length; i++)
            padded[i] = (i == 0) ? 0 : data[i - 1];
        return new BigInteger(padded);
    }

    public static Cipher getDecryptCipher(final Chat chat)
    {
        return createCipher(chat, Cipher.DECRYPT_MODE);
    }

    /**
     * Completes the generateParams side. It uses the stored "p" and private "a" with the peer's
     * public value, read as unsigned hex and range-checked as in deriveSessionKey. It derives the
     * same hash-based key and encrypts this chat's system id. It matches the peer's test only if
     * both ends produced identical key and plaintext bytes. On a match it saves the session key
     * and returns true; otherwise it returns false and the handshake params stay.
     */
    public static boolean verifyPeerKey(final Chat chat, final String peerPublicKeyHex, final String encryptedTest)
    {
        try {
            BigInteger p = new BigInteger(Base64.decode(chat.getStringParam("p", ""), Base64.NO_WRAP));
            BigInteger a = new BigInteger(Base64.decode(chat.getStringParam("a", ""), Base64.NO_WRAP));
            BigInteger B = toPositiveBigInteger(hexToBytes(peerPublicKeyHex));
            if (B.compareTo(BigInteger.ONE) <= 0 || B.compareTo(p.subtract(BigInteger.ONE)) >= 0)
                return false;
            byte[] encryptedTestData = Base64.decode(encryptedTest, Base64.NO_WRAP);
            BigInteger sharedKey = B.modPow(a, p);
            byte[] exchangeKey = stripLeadingZero(sharedKey.toByteArray());
            final MessageDigest sha256 = MessageDigest.getInstance("SHA256");
            final byte[] dhAesKey = sha256.digest(exchangeKey);
            final SecretKeySpec aesKey = new SecretKeySpec(dhAesKey, "AES");
            final Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            aesCipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
            byte[] encryptedMyself = aesCipher.doFinal(chat.getSystemId().getBytes());
            if (Arrays.equals(encryptedMyself, encryptedTestData)) {
                saveSessionKey(chat, dhAesKey);
                return true;
            }
        } catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Removes at most one leading zero byte. toByteArray never returns an empty array, so index 0
     * exists.
     */
    private static byte[] stripLeadingZero(final byte[] keyBuf)
    {
        if (keyBuf[0] == 0)
            return Arrays.copyOfRange(keyBuf, 1, keyBuf.length);
        return keyBuf;
    }
}
