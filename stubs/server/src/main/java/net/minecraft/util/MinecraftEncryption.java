package net.minecraft.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.PublicKey;

import javax.crypto.Cipher;

/**
 * Stand-in for the login's encryption helpers: RSA for the shared secret and verify token, and
 * the server hash under which a client joins Mojang's session.
 */
public final class MinecraftEncryption {
    public static byte[] cipher(int mode, Key key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(key.getAlgorithm());
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }

    public static String serverHash(String serverId, byte[] secret, PublicKey key)
            throws GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        digest.update(serverId.getBytes(StandardCharsets.ISO_8859_1));
        digest.update(secret);
        digest.update(key.getEncoded());
        return new BigInteger(digest.digest()).toString(16);
    }

    private MinecraftEncryption() {
    }
}
