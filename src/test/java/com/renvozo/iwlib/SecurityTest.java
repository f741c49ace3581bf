/*
 * Round-trips the crypto helpers. RSA goes through Oaep and Pkcs1 with a fresh 1024-bit key,
 * AES-128 through Aes128 and the Util hex helpers, and the SHA-256 wrappers are checked too. RSA
 * keys pass as hex strings, the form that BigInteger.toString(16) gives.
 */
package com.renvozo.iwlib;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;

import org.junit.Test;

import com.renvozo.iwlib.security.Aes128;
import com.renvozo.iwlib.security.Oaep;
import com.renvozo.iwlib.security.Pkcs1;
import com.renvozo.iwlib.security.Sha256;

/** Job 27: the security primitives. */
public class SecurityTest
{
    @Test
    public void rsaRoundTrips() throws Exception
    {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        // Public exponent 0x11 (17) matches the hex "11" given to Oaep and Pkcs1.
        g.initialize(new RSAKeyGenParameterSpec(1024, BigInteger.valueOf(0x11)));
        RSAPrivateKey k = (RSAPrivateKey)g.generateKeyPair().getPrivate();
        String mod = k.getModulus().toString(16);
        String priv = k.getPrivateExponent().toString(16);
        byte data[] = new byte[150];
        Arrays.fill(data, (byte)7);

        assertArrayEquals(data, new Oaep("11").uncryptPriv(mod, priv, new Oaep("11").cryptPub(mod, data)));
        assertArrayEquals(data, new Pkcs1("11").uncryptPriv(mod, priv, new Pkcs1("11").cryptPub(mod, data)));
        String secret = "00112233445566778899aabbccddeeff";
        // Encrypting with the private key and decoding with KpubDecode from the modulus alone
        // gives back the hex secret. KpubDecode therefore takes and returns hex.
        byte signed[] = new Oaep("11").cryptPriv(mod, priv, org.bouncycastle.util.encoders.Hex.decode(secret));
        assertEquals(secret, Oaep.KpubDecode(new String(org.bouncycastle.util.encoders.Hex.encode(signed)), mod));
        assertEquals("1234", new String(new Oaep("11").uncryptPriv(mod, priv,
            org.bouncycastle.util.encoders.Hex.decode(Oaep.KpubEncodePin("1234", mod)))));
    }

    @Test
    public void aesAndHashes()
    {
        String key = Sha256.sha256_128("1234;SN/app/x");
        byte data[] = "sixteen bytes!!!".getBytes();
        Aes128 aes = new Aes128(key);
        assertArrayEquals(data, aes.uncrypt(aes.crypt(data)));
        String v = "00112233445566778899aabbccddeeff";
        assertEquals(v, Util.decodeAesFromHex128(Util.encodeAesFromHex(v, key), key));
        // Four hex digits (2 bytes), shorter than a 16-byte block, give an empty string.
        assertEquals("", Util.encodeAesFromHex("0011", key));
        assertEquals(64, Sha256.sha256("x").length());
        // sha256int38 keeps its value below 2^38.
        assertTrue(Util.sha256int38("x") < (1L << 38));
        // urlencode turns & into %26 and a space into +.
        assertEquals("a%26b+c", Util.urlencode("a&b c"));
    }
}
