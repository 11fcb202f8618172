/*
 * Encrypts with AES in ECB mode without padding, so Data must be a whole number of 16-byte blocks
 * or doFinal throws; a bad key size throws at init.
 */
package com.daltenix.iFishTank;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in ECB mode without padding: the device's challenge is one 16-byte block, and the key size
 * (16, 24 or 32 bytes) picks AES-128, 192 or 256.
 */
public class Aes
{
	// 加密数据
	public static byte[] Encrypt(byte[] Data, byte[] Key) throws Exception
	{
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Key, "AES"));
		return cipher.doFinal(Data);
	}
}
