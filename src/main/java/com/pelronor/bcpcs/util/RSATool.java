/*
 * Signs text with an RSA private key and reads a key out of a PEM-style file. readFileKey yields
 * the Base64 body that sign expects as its privateKey argument.
 */
package com.pelronor.bcpcs.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * RSA 签名工具
 */
public class RSATool {
    public static final String SIGN_ALGORITHM = "SHA256withRSA";

    /**
     * Signs the UTF-8 bytes of content with a PKCS#8 private key given as Base64; the signature
     * comes as Base64 without line breaks, or null when the key is unusable.
     */
    public static String sign(String content, String privateKey) {
        try {
            // The key text is Base64-decoded and parsed as PKCS#8; a key in another encoding fails
            // here and makes sign return null.
            PrivateKey key = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey)));
            Signature signature = Signature.getInstance(SIGN_ALGORITHM);
            signature.initSign(key);
            // The text's UTF-8 bytes are what get signed, so the verifier must hash the same
            // encoding.
            signature.update(content.getBytes("UTF-8"));
            // NO_WRAP keeps the Base64 signature on one line, so it can be placed in a header or
            // form field unchanged.
            return android.util.Base64.encodeToString(signature.sign(), android.util.Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The key text of a PEM key file: its lines joined, the "-----" header and footer dropped.
     */
    public static String readFileKey(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder key = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            // Lines starting with "-----", such as the BEGIN and END lines, are dropped; every
            // other line is trimmed and appended.
            if (!line.startsWith("-----"))
                key.append(line.trim());
        }
        reader.close();
        return key.toString();
    }
}
