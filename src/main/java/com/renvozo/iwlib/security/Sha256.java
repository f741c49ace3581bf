/*
 * Provides static SHA-256 helpers over strings: a 64-digit lowercase hex digest, its first 128
 * bits as 32 hex digits (the form Aes128 uses as a key), and a non-negative int built from the
 * first four digest bytes.
 */
package com.renvozo.iwlib.security;

import com.renvozo.iwlib.IW;
import com.renvozo.iwlib.Util;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;

import java.io.UnsupportedEncodingException;

public class Sha256
{
	public static String sha256(String src)
	{
        byte tsrc[] = src.getBytes();//!!!!!!!! getBytes() par defaut ne code pas sur UTF8 !!!
		Digest digest = new SHA256Digest();
		digest.reset();
		digest.update(tsrc, 0, tsrc.length);
		byte shaResult[] = new byte[digest.getDigestSize()];
		digest.doFinal(shaResult, 0);
	
		return (Util.byteToHex(shaResult));
	}

	public static String sha256_128(String src)
	{
		return sha256(src).substring(0, 32);
	}

	public static int sha256int(String src)
	{
	 	byte tsrc[];
		try {
		  // This variant hashes UTF-8 bytes and falls back to the default charset, while sha256
		  // and sha256_128 always hash default-charset bytes.
		  tsrc = src.getBytes("UTF-8");
		} catch(UnsupportedEncodingException ex) {
		  IW.log("unsupported UTF-8");
		  tsrc = src.getBytes();
		}

		Digest digest = new SHA256Digest();
		digest.reset();
		digest.update(tsrc, 0, tsrc.length);
		byte shaResult[] = new byte[digest.getDigestSize()];
		digest.doFinal(shaResult, 0); 
	
		int val = 0;
		for(int i=0;i<4;i++)
		{
			int x = shaResult[i] & 0xFF;
			val = (val<<8) + x;
		}
		// Clearing the top bit keeps the result in 0..2^31-1; for example, first bytes 0x80 0x00
		// 0x00 0x01 give 1.
		val &= 0x7FFFFFFF;

		return val;
	}
}
