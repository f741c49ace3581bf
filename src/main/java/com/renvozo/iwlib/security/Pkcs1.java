/*
 * Provides RSA with PKCS#1 v1.5 padding through Bouncy Castle, keyed by hex strings. The
 * constructor fixes the public exponent, and every operation takes the modulus, plus the private
 * exponent when needed, re-initializes the one shared engine and passes the data to process.
 * process splits the data into input-sized blocks, runs each through the engine and joins the
 * outputs. The underscore-prefixed static helpers build an instance from Kpub and convert between
 * hex and bytes.
 */
package com.renvozo.iwlib.security;

import com.renvozo.iwlib.IW;
import java.math.BigInteger;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.util.encoders.Hex;

public class Pkcs1
{
    PKCS1Encoding engine = new PKCS1Encoding(new RSAEngine());
    BigInteger ipub;
    
    /**
     * Hex public exponent that every static helper gives to the constructor.
     */
    static String Kpub = "11";
        
    public Pkcs1(String exp)
    {
        ipub = new BigInteger(exp, 16);
    }
    
    private byte[] process(byte []data)
    {

        int n = engine.getInputBlockSize();
        // Ceiling division sizes the buffer: 250 bytes with an input block size of 100 gives 3
        // blocks of up to getOutputBlockSize bytes each.
        int nblock = (data.length+n-1)/n;
        byte out[] = new byte[nblock*engine.getOutputBlockSize()];
        
		try
        {
	        int j = 0;
			for(int i=0;i<data.length;)
			{
				int len = data.length-i;
				if (len>n) len = n;
				byte buf[] = engine.processBlock(data, i, len);
				for(int k=0;k<buf.length;k++)
            		out[j+k] = buf[k];
            	j += buf.length;
            	i += n;
            }
            if (j!=out.length) // ca peut etre inf a cause des zertes de fin
            {
            	// Shrinks the buffer to the j bytes written, because decrypted blocks have their
            	// padding removed and come out shorter than the output block size.
            	byte out2[] = new byte[j];
	            for(int i=0;i<j;i++)
    	        	out2[i] = out[i];
    	        out = out2;
        	}

            return out;
		}
        catch(Exception e)
        {
            // Any engine failure, such as padding that does not check out under the given key,
            // returns null for the whole message.
            IW.println("PKCS1: failed - exception "+e.toString());
            return null;
		}
    }
    
    public byte[] cryptPub(String mod, byte []data)
    {
        BigInteger imod = new BigInteger(mod, 16);

       	RSAKeyParameters pubParameters = new RSAKeyParameters(false, imod, ipub);
        engine.init(true, pubParameters);
        
        return process(data);
    }

    /**
     * Uses the public exponent in decrypt mode, so it recovers data that cryptPriv produced with
     * the matching private exponent.
     */
    public byte[] uncryptPub(String mod, byte []data)
    {
        BigInteger imod = new BigInteger(mod, 16);

       	RSAKeyParameters pubParameters = new RSAKeyParameters(false, imod, ipub);
        engine.init(false, pubParameters);
        
        return process(data);
    }

    /**
     * Private operations ignore ipub and parse both the modulus and the private exponent from hex.
     */
    public byte[] cryptPriv(String mod, String priv, byte []data)
    {
        BigInteger imod = new BigInteger(mod, 16);
        BigInteger ipriv = new BigInteger(priv, 16);
        RSAKeyParameters privParameters = new RSAKeyParameters(true, imod, ipriv);
        engine.init(true, privParameters);
        
        return process(data);
    }

    public byte[] uncryptPriv(String mod, String priv, byte []data)
    {
        BigInteger imod = new BigInteger(mod, 16);
        BigInteger ipriv = new BigInteger(priv, 16);
        RSAKeyParameters privParameters = new RSAKeyParameters(true, imod, ipriv);
        engine.init(false, privParameters);
        
        return process(data);
    }

    /**
     * Hex ciphertext in, recovered bytes out as lowercase hex, using Kpub with KpubFactory as the
     * modulus.
     */
    public static String _KpubDecode(String val, String KpubFactory)
    {
        byte[] data = Hex.decode(val);

        Pkcs1 pkcs1 = new Pkcs1(Kpub);
        byte out[] = pkcs1.uncryptPub(KpubFactory, data);

    	return new String(Hex.encode(out));
    }

    public static String _KpubEncode(String val, String k)
    {
        byte[] data = Hex.decode(val);

        Pkcs1 pkcs1 = new Pkcs1(Kpub);
        byte out[] = pkcs1.cryptPub(k, data);

        return new String(Hex.encode(out));
    }
    
    /**
     * Encrypts the text's default-charset bytes directly, where _KpubEncode hex-decodes its input
     * first.
     */
    public static String _KpubEncodePin(String val, String k)
    {
        byte[] data = val.getBytes();
        
        Pkcs1 pkcs1 = new Pkcs1(Kpub);
        byte out[] = pkcs1.cryptPub(k, data);

        return new String(Hex.encode(out));
    }
}
