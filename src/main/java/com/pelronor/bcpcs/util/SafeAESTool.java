/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, and exchanges the
 * ciphertext as Base64 text without line breaks. Each call builds a fresh Cipher. The same key
 * string supplies both the key bytes and the IV bytes, so the key must give exactly 16 bytes in
 * the default charset, the length a CBC IV needs. Any exception is printed and turns into a null
 * result.
 */
package com.pelronor.bcpcs.util;

import android.annotation.SuppressLint;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密解密
 *
 */
public class SafeAESTool {

	private static final String ALGORITHM = "AES";
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    
    /**
     * 加密
     * 
     * @Title encrypt
     * @param - aesKey 密钥
     * @param - plainText 需要加密的串
     * @return - String 加密后的串
     */
    @SuppressLint("TrulyRandom")
	public static String encrypt(String aesKey, String plainText) {

        String encryptedText = null;
        	    	
    	try {
    		
        	SecretKeySpec key = new SecretKeySpec(aesKey.getBytes(), ALGORITHM); 
        	Cipher ecipher = Cipher.getInstance(TRANSFORMATION);
        	IvParameterSpec iv = new IvParameterSpec(aesKey.getBytes()); 
    	    ecipher.init(Cipher.ENCRYPT_MODE, key, iv);
    	    // getBytes uses the platform default charset, and decrypt rebuilds text with new
    	    // String, so both sides depend on the same charset.
    	    byte[] encrypted = ecipher.doFinal(plainText.getBytes());
    	    encryptedText = android.util.Base64.encodeToString(encrypted, android.util.Base64.NO_WRAP);
    	    
		} catch (Exception e) {
			e.printStackTrace();
		}
      
        // Stays null when any step threw, for example on a null key or a key of the wrong byte
        // length.
        return encryptedText;
    }
    
    /**
     * 解密
     * 
     * @Title decrypt
     * @param - aesKey 密钥
     * @param - encryptedText 需要解密的串
     * @return - String 解密后的串
     */
    public static String decrypt(String aesKey, String encryptedText) {

        String decryptedText = null;
        
        SecretKeySpec key = new SecretKeySpec(aesKey.getBytes(), ALGORITHM);
        
    	try {    		
    		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    	    IvParameterSpec iv = new IvParameterSpec(aesKey.getBytes()); 
    	    cipher.init(Cipher.DECRYPT_MODE, key, iv);
    	    // Input must be NO_WRAP Base64 as produced by encrypt; a different key or corrupted
    	    // text usually makes doFinal throw on padding, leaving the result null.
    	    byte[] decrypted = cipher.doFinal(android.util.Base64.decode(encryptedText, android.util.Base64.NO_WRAP));
    	    decryptedText = new String(decrypted);
		} catch (Exception e) {
			e.printStackTrace();
		}
                
        return decryptedText;
    }
}
