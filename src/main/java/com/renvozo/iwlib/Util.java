/*
 * Static helpers used across the library: seconds-based time, lenient number parsing, lowercase
 * hex and form-style URL encoding, AES wrappers over hex strings built on Aes128, random 128-bit
 * hex tokens, a PIN format check driven by IW settings, and integers taken from SHA-256 digests.
 * No method keeps any state. The AES helpers and the hash helpers return lowercase hex or plain
 * longs.
 */
package com.renvozo.iwlib;

import com.renvozo.iwlib.security.Aes128;
import java.security.SecureRandom;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.util.encoders.Hex;

import java.io.UnsupportedEncodingException;

public class Util
{
	//---------------------------------------------------------------------------------------
    public static long time70()
    {
    	// Whole seconds since the Unix epoch; integer division drops the millisecond remainder.
    	return System.currentTimeMillis()/1000;
    }

    //---------------------------------------------------------------------------------------
    public static long atoi(String s)
    {
    	// Text such as "12x" or a value beyond the long range makes parseLong throw, and the catch
    	// turns that into 0, so 0 is also what null and empty input give.
    	try
        {
    		if (s==null) return 0;
    		if (s.length()==0) return 0;
    		return Long.parseLong(s);
        }
        catch(Throwable e)
        {
            return 0;
        }
    }

    //---------------------------------------------------------------------------------------
    public static String byteToHex(byte src[])
    {
        StringBuffer dst = new StringBuffer();
        for (int i = 0; i < src.length; ++i)
        {
            // toHexString works on the int that the byte widens to, so -1 gives "ffffffff" and is
            // cut to "ff", and 10 gives "a" and is padded to "0a"; every byte ends up as exactly
            // two lowercase digits.
            String s = Integer.toHexString(src[i]);
            if (s.length()>2) // negative bytes are sign-extended
                s = s.substring(s.length()-2);
            else
                if (s.length()<2) s = "0"+s;
            dst.append(s);
        }
        return (dst.toString());
    }

    //---------------------------------------------------------------------------------------
    public static String urlencode(String src)
    {
        // Bytes come from the platform default charset, so a character that charset stores as
        // several bytes becomes several %xx groups.
        byte buf[] = src.getBytes();
        StringBuffer res = new StringBuffer();
    	
        for(int i=0;i<buf.length;i++)
        {
        	byte c = buf[i];
        	byte b[] = new byte[1];
        	b[0] = c;
        	
        	// Only ASCII letters and digits pass through unchanged, a space becomes "+", and every
        	// other byte becomes % plus two hex digits, so "a b/" encodes as "a+b%2f".
        	if ((c>='0' && c<='9') || (c>='a' && c<='z') || (c>='A' && c<='Z'))
                res.append(new String(b));
        	else
        		if (c==32) // espace
                    res.append("+");
        		else
                {
        			res.append("%");
        			res.append(Util.byteToHex(b));
                }
        }

        return res.toString();
    }
    
    //---------------------------------------------------------------------------------------
    public static String encodeAesFromHex(String val, String key)
    {
    	if (val==null || val.length()==0) return "";
    	// The input must be whole 32-hex-digit groups, i.e. whole 16-byte AES blocks, because
    	// Aes128 adds no padding; any other length returns "" without calling the cipher.
    	if (val.length()%32!=0) return "";
    	
    	byte data[] = Hex.decode(val); 
    	Aes128 aes = new Aes128(key);
    	byte out[] = aes.crypt(data);
    	
        return new String(Hex.encode(out));
    }

    //---------------------------------------------------------------------------------------
    private static String decodeAesFromHex(String val, String key, int n)
    {
    	if (val==null || val.length()==0) return "";
    	
        byte[] data = Hex.decode(val);

        Aes128 aes = new Aes128(key);
        byte out[] = aes.uncrypt(data);
        // A null from uncrypt is handed straight back, so callers can get null as well as "".
        if (out==null) return null;
    	String res = new String(Hex.encode(out));

    	// Four bits per hex digit: with n = 128 the first 32 hex characters (16 bytes) are kept
    	// and any later blocks are dropped.
    	return res.substring(0, n/4); // first n bits as hex
    }
    
    //---------------------------------------------------------------------------------------
    public static String decodeAesFromHex128(String val, String key)
    {
    	return decodeAesFromHex(val, key, 128);
    }

    //---------------------------------------------------------------------------------------
    public static String rand128(SecureRandom r)
    {
    	// A null generator is replaced by a fresh SecureRandom for this call only.
    	if (r==null) r = new SecureRandom();
    	byte bytes[] = new byte[16]; // return 16x8bits
    	
    	// nextInt(256) - 128 spans -128..127, exactly the byte range, so every byte value is
    	// equally likely; the 16 bytes come back as 32 hex characters.
    	for(int i=0;i<bytes.length;i++)
    		bytes[i] = (byte)(r.nextInt(256) - 128);

        return Util.byteToHex(bytes);        
    }

    /**
     * Any PIN passes on Mac, and an empty PIN passes when the PIN mode is PINMODE_NONE; otherwise
     * the PIN needs 4 to 6 ASCII digits that are not all the same, so "1111" fails and "1121"
     * passes.
     */
    public static boolean checkPin(IW iw, String pin)
    {
        if (IW.IsMac())
            return true;
        if (pin.isEmpty() && iw.PinMode()==IW.PINMODE_NONE)
            return true;
        if (pin.length()<4 || pin.length()>6)
            return false;
        for(int i=0;i<pin.length();i++)
        if (pin.charAt(i)<'0' || pin.charAt(i)>'9')
            return false;
        // reject pins made of a single repeated digit
        for(int i=1;i<pin.length();i++)
        if (pin.charAt(i)!=pin.charAt(0))
                return true;

        // Reached only when every digit equals the first one.
        return false;
    }

    // val(38) = (first 32 bits of sha256 % 2^28) * 2^10 + (next 32 bits % 2^10)
     public static long sha256int38(String src)
     {
        byte tsrc[] = src.getBytes();//!!!!!!!! getBytes() par defaut ne code pas sur UTF8
        Digest digest = new SHA256Digest();
        digest.reset();
        digest.update(tsrc, 0, tsrc.length);
        byte shaResult[] = new byte[digest.getDigestSize()];
        digest.doFinal(shaResult, 0);

        long val28 = 0;
        for(int i=0;i<4;i++)
        {
            long x = shaResult[i] & 0xFF;
            val28 = (val28<<8) + x;
        }
        long val10 = 0;
        for(int i=0;i<4;i++)
        {
            long x = shaResult[i+4] & 0xFF;
            val10 = (val10<<8) + x;
        }
        // After masking, multiplying val28 by 1024 puts it above the 10-bit part, so the result
        // always lies in 0..2^38-1.
        val28 &= 0x0FFFFFFF;
        val10 &= 0x000003FF;

        return val28*1024+val10;
      }

    // first 64 bits of sha256 of the UTF-8 bytes
     public static long sha256int64(String src)
     {
        byte tsrc[];

        try {
          // If UTF-8 is unavailable, the failure is logged and the default charset is used, so the
          // method still returns a hash value.
          tsrc = src.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
              IW.log("unsupported UTF-8");
            tsrc = src.getBytes();
        }

        Digest digest = new SHA256Digest();
        digest.reset();
        digest.update(tsrc, 0, tsrc.length);
        byte shaResult[] = new byte[digest.getDigestSize()];
        digest.doFinal(shaResult, 0);

        long valhi = 0;
        for(int i=0;i<4;i++)
        {
            long x = shaResult[i] & 0xFF;
            valhi = (valhi<<8) + x;
        }
        long vallo = 0;
        for(int i=0;i<4;i++)
        {
            long x = shaResult[i+4] & 0xFF;
            vallo = (vallo<<8) + x;
        }

              long shift = 4294967296L;

        // It equals the first 8 digest bytes read as a big-endian long, so the result is negative
        // whenever the first digest byte is 0x80 or higher.
        return valhi*shift + vallo;
    }
};
