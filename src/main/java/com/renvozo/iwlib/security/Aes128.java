/*
 * Wraps a Bouncy Castle AES engine in a BufferedBlockCipher with no padding. The key comes either
 * from a hex string or from a SHA-256 digest of a serial and a PIN. Each crypt or uncrypt call
 * re-initializes the shared cipher for its own direction, so one instance can switch between
 * encrypting and decrypting.
 */
package com.renvozo.iwlib.security;

import com.renvozo.iwlib.IW;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

public class Aes128
{
	AESEngine engine = new AESEngine();
	KeyParameter key;
	BufferedBlockCipher cipher;

    public Aes128(String key)
    {
        byte keybin[] = Hex.decode(key);
        this.key = new KeyParameter(keybin);
        cipher = new BufferedBlockCipher(engine);
    }
    
	public Aes128(String serial, String pin)
	{
        // The key is the first 32 hex digits (16 bytes) of SHA-256 over the serial, ";" and the
        // pin.
        byte keybin[] = Hex.decode(Sha256.sha256_128(serial+";"+pin));
        key = new KeyParameter(keybin);
        cipher = new BufferedBlockCipher(engine);
	}

	public byte[] crypt(byte []data)
	{
        cipher.init(true, key);
        // The output is exactly as long as the input, so the input must be a multiple of 16 bytes;
        // otherwise doFinal throws, the message is printed and null is returned.
        byte out[] = new byte[data.length];

        int len = cipher.processBytes(data, 0, data.length, out, 0);
        try
        {
            cipher.doFinal(out, len);
            return out;
        }
        catch(Throwable t)
        {
            IW.println("exception "+t.getMessage());
            return null;
        }
	}
	
	public byte[] uncrypt(byte []data)
	{
        cipher.init(false, key);
        byte out[] = new byte[data.length];
        int len = cipher.processBytes(data, 0, data.length, out, 0);
        try
        {
            cipher.doFinal(out, len);
            return out;
        }
        catch(Throwable t)
        {
            IW.println("exception "+t.getMessage());
            return null;
        }
	}
}
