/*
 * Turns a text into AES ciphertext keyed by a key string of any length: the string's 16-byte MD5
 * digest serves as an AES-128 key.
 */
package com.meltario.unity.meltarioUnityPlugin2;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * ポイントサーバに渡す文字列を暗号化するクラス
 */
public class EUtils {

	/**
	 * keyのMD5を鍵にAES/ECB/PKCS5Paddingで暗号化し、16進数の文字列で返すメソッド
	 */
	public static String encryptWithPKCS5Padding(String key, String plainText) {
		try {
			byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
			return meltarioUnityPlugin2Controller.asHex(cipher.doFinal(plainText.getBytes("UTF-8")));
		} catch (Exception e) {
			// Any failure becomes an unchecked IllegalStateException, including a null key or
			// text, whose NullPointerException the catch also takes.
			throw new IllegalStateException(e);
		}
	}
}
