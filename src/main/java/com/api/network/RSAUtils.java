package com.api.network;

import com.braletor.as.util.encrypt.Base64Utils;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA with PKCS#1 v1.5 padding, on the platform's own crypto. Keys are Base64 text: a public key
 * in X.509 (SubjectPublicKeyInfo) form, a private key in PKCS#8 form. Data longer than one RSA
 * block is handled block by block: at most (key bytes - 11) bytes of plain text per encrypted
 * block of key bytes.
 */
public class RSAUtils {
    private static final String KEY_ALGORITHM = "RSA";
    private static final String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";
    private static final int PKCS1_PADDING_SIZE = 11;

    public static byte[] encryptByPublicKey(byte[] data, String publicKey) throws Exception {
        Key key = KeyFactory.getInstance(KEY_ALGORITHM)
                .generatePublic(new X509EncodedKeySpec(Base64Utils.decode(publicKey)));
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return doFinalInBlocks(cipher, data, keyBytes(key) - PKCS1_PADDING_SIZE);
    }

    public static byte[] decryptByPrivateKey(byte[] encryptedData, String privateKey) throws Exception {
        Key key = KeyFactory.getInstance(KEY_ALGORITHM)
                .generatePrivate(new PKCS8EncodedKeySpec(Base64Utils.decode(privateKey)));
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, key);
        return doFinalInBlocks(cipher, encryptedData, keyBytes(key));
    }

    private static int keyBytes(Key key) {
        return (((RSAKey) key).getModulus().bitLength() + 7) / 8;
    }

    private static byte[] doFinalInBlocks(Cipher cipher, byte[] data, int blockSize) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += blockSize) {
            out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
        }
        return out.toByteArray();
    }
}
