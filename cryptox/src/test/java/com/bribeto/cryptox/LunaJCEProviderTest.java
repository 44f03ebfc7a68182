/*
 * Runs JCE tests against a SoftHSM2 token that a script set up fresh for this class, with both
 * Luna providers registered. Ciphers, key generators, MACs, key agreements and PBE key factories
 * are checked either against SunJCE output or in round trips, using both token keys and software
 * keys. Key values are compared only through matching ciphertext. Several tests depend on SoftHSM2
 * behaviour, such as its error codes and library path.
 */
package com.bribeto.cryptox;

import static org.junit.jupiter.api.Assertions.*;

import com.bribeto.crypto.LunaCryptokiException;
import com.bribeto.crypto.LunaJCAProvider;
import com.bribeto.crypto.LunaPublicKeyECDsa14;
import com.bribeto.crypto.LunaSession;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xipki.pkcs11.wrapper.PKCS11Constants;
import org.xipki.pkcs11.wrapper.PKCS11Module;

class LunaJCEProviderTest {

    static final String LUNA = "LunaJCEProvider";
    /**
     * The string is exactly 32 ASCII bytes, which is two AES blocks or four DES blocks. NoPadding
     * transformations therefore take it whole, while padded AES adds a full block and turns 32
     * bytes into 48.
     */
    static final byte[] DATA = "thirty-two bytes of plain text!!".getBytes();

    /**
     * The script must exit 0 before the token properties are set and the providers added. The JCA
     * provider is registered too, because the ECDH test uses key pairs from it.
     */
    @BeforeAll
    static void freshToken() throws Exception {
        Process p = new ProcessBuilder(System.getProperty("token.script"), System.getProperty("softhsm.dir"), "cryptox-test", "1234")
                .inheritIO().start();
        assertEquals(0, p.waitFor());
        System.setProperty("luna.token", "cryptox-test");
        System.setProperty("luna.pin", "1234");
        Security.addProvider(new LunaJCAProvider());
        Security.addProvider(new LunaJCEProvider());
    }

    static byte[] run(String transformation, int mode, Key key, IvParameterSpec iv, byte[] in) throws Exception {
        Cipher c = Cipher.getInstance(transformation, LUNA);
        c.init(mode, key, iv);
        return c.doFinal(in);
    }

    static SecretKey tokenKey(String alg, int bits) throws Exception {
        KeyGenerator g = KeyGenerator.getInstance(alg, LUNA);
        g.init(bits);
        return g.generateKey();
    }

    /** Two token keys hold the same value when they encrypt a block alike. */
    static void assertSameAesKey(Key a, Key b) throws Exception {
        assertArrayEquals(run("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, a, null, DATA),
                run("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, b, null, DATA));
    }

    /**
     * With luna.nonfips set to 0, a new provider still offers AES/CBC/PKCS5Padding but no
     * Diffie-Hellman agreement. The property is cleared in the finally block, and the provider
     * registered at startup, made without it, does offer ECDH.
     */
    @Test
    void nonFipsSettingPicksTable() {
        System.setProperty("luna.nonfips", "0");
        try {
            LunaJCEProvider fips = new LunaJCEProvider();
            assertNotNull(fips.getService("Cipher", "AES/CBC/PKCS5Padding"));
            assertNull(fips.getService("KeyAgreement", "DiffieHellman"));
        } finally {
            System.clearProperty("luna.nonfips");
        }
        assertNotNull(Security.getProvider(LUNA).getService("KeyAgreement", "ECDH"));
    }

    @Test
    void aesTokenKeyInEcbCbcAndIso10126Padding() throws Exception {
        SecretKey key = tokenKey("AES", 128);
        byte[] ecb = run("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, key, null, DATA);
        assertFalse(Arrays.equals(DATA, ecb));
        assertArrayEquals(DATA, run("AES/ECB/NoPadding", Cipher.DECRYPT_MODE, key, null, ecb));

        Cipher enc = Cipher.getInstance("AES/CBC/NoPadding", LUNA);
        // Encrypting without an IV makes the cipher choose one, which is read back with getIV.
        // Decryption needs that IV and refuses to init without it.
        enc.init(Cipher.ENCRYPT_MODE, key);
        byte[] ct = enc.doFinal(DATA);
        IvParameterSpec iv = new IvParameterSpec(enc.getIV());
        assertArrayEquals(DATA, run("AES/CBC/NoPadding", Cipher.DECRYPT_MODE, key, iv, ct));
        assertThrows(GeneralSecurityException.class,
                () -> Cipher.getInstance("AES/CBC/NoPadding", LUNA).init(Cipher.DECRYPT_MODE, key));
        // a second init without parameters makes a new IV, and the token uses it, or for decrypt
        // fails; ECB has no IV
        enc.init(Cipher.ENCRYPT_MODE, key);
        assertFalse(Arrays.equals(iv.getIV(), enc.getIV()));
        assertArrayEquals(DATA, run("AES/CBC/NoPadding", Cipher.DECRYPT_MODE, key, new IvParameterSpec(enc.getIV()), enc.doFinal(DATA)));
        assertThrows(GeneralSecurityException.class, () -> enc.init(Cipher.DECRYPT_MODE, key));
        Cipher ecbCipher = Cipher.getInstance("AES/ECB/NoPadding", LUNA);
        ecbCipher.init(Cipher.ENCRYPT_MODE, key);
        assertNull(ecbCipher.getIV());

        // Thirteen bytes pad to one 16-byte block with three padding bytes, the last of which
        // holds the count 3. The IV from the first CBC run is reused here.
        byte[] odd = Arrays.copyOf(DATA, 13);
        byte[] padded = run("AES/CBC/ISO10126Padding", Cipher.ENCRYPT_MODE, key, iv, odd);
        assertEquals(16, padded.length);
        assertArrayEquals(odd, run("AES/CBC/ISO10126Padding", Cipher.DECRYPT_MODE, key, iv, padded));
    }

    @Test
    void softwareAesKeyMatchesJdkAndDesedeRoundTrip() throws Exception {
        // A software SecretKeySpec is accepted as well as a token key, and with a zero IV its CBC
        // output must equal SunJCE's byte for byte.
        SecretKeySpec soft = new SecretKeySpec(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}, "AES");
        IvParameterSpec iv = new IvParameterSpec(new byte[16]);
        Cipher jdk = Cipher.getInstance("AES/CBC/NoPadding", "SunJCE");
        jdk.init(Cipher.ENCRYPT_MODE, soft, iv);
        assertArrayEquals(jdk.doFinal(DATA), run("AES/CBC/NoPadding", Cipher.ENCRYPT_MODE, soft, iv, DATA));

        SecretKey des3 = tokenKey("DESede", 192);
        IvParameterSpec iv8 = new IvParameterSpec(new byte[8]);
        // Twenty bytes in 8-byte blocks get four PKCS5 padding bytes, giving 24 bytes of
        // ciphertext.
        byte[] ct = run("DESede/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, des3, iv8, Arrays.copyOf(DATA, 20));
        assertEquals(24, ct.length);
        assertArrayEquals(Arrays.copyOf(DATA, 20), run("DESede/CBC/PKCS5Padding", Cipher.DECRYPT_MODE, des3, iv8, ct));
    }

    @Test
    void rsaWrapAndUnwrapAesKey() throws Exception {
        // The RSA pair comes from the default JDK provider, and a wrapped length of 256 bytes is
        // the modulus length of a 2048-bit key.
        KeyPair rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        SecretKey aes = tokenKey("AES", 256);
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", LUNA);
        c.init(Cipher.WRAP_MODE, rsa.getPublic());
        byte[] wrapped = c.wrap(aes);
        assertEquals(256, wrapped.length);
        c.init(Cipher.UNWRAP_MODE, rsa.getPrivate());
        assertSameAesKey(aes, c.unwrap(wrapped, "AES", Cipher.SECRET_KEY));

        // a premaster secret is wrapped in one session, which goes back for reuse
        LunaSession before = LunaSession.GetNewInstance();
        before.Free();
        c.init(Cipher.WRAP_MODE, rsa.getPublic());
        assertEquals(256, c.wrap(new SecretKeySpec(new byte[48], "TlsRsaPremasterSecret")).length);
        LunaSession after = LunaSession.GetNewInstance();
        after.Free();
        // The check is identity, not equality: the very same LunaSession object must come from the
        // pool before and after the premaster wrap.
        assertSame(before, after);
    }

    @Test
    void keyGeneratedInNewSessionWhenTokenLostTheSession() throws Exception {
        // The session is closed on the module directly, at the fixed SoftHSM2 library path and
        // bypassing the pool, then freed back as if it were still open. Key generation afterwards
        // must still succeed.
        LunaSession lost = LunaSession.GetNewInstance();
        PKCS11Module.getInstance("/usr/lib/softhsm/libsofthsm2.so").getPKCS11Module().C_CloseSession(lost.GetSessionHandle());
        lost.Free();
        assertEquals("AES", tokenKey("AES", 128).getAlgorithm());
    }

    @Test
    void hmacOnTokenEqualsJdk() throws Exception {
        // The key text is 20 bytes long. The Luna Mac takes DATA in two updates of 10 and 22
        // bytes, 32 in all, and must equal SunJCE's one-shot result.
        SecretKeySpec key = new SecretKeySpec("twenty byte hmac key".getBytes(), "HmacSHA1");
        Mac luna = Mac.getInstance("HmacSHA1", LUNA);
        luna.init(key);
        luna.update(DATA, 0, 10);
        luna.update(DATA, 10, 22);
        Mac jdk = Mac.getInstance("HmacSHA1", "SunJCE");
        jdk.init(key);
        assertArrayEquals(jdk.doFinal(DATA), luna.doFinal());

        // the standard key name, the Mac used again after doFinal, and an empty message
        SecretKeySpec key256 = new SecretKeySpec(DATA, "HmacSHA256");
        Mac luna256 = Mac.getInstance("HmacSHA256", LUNA), jdk256 = Mac.getInstance("HmacSHA256", "SunJCE");
        luna256.init(key256);
        jdk256.init(key256);
        // Each doFinal computes the MAC and resets the object, so every message down to the empty
        // one is compared from a fresh state.
        for (byte[] message : new byte[][] {DATA, "b".getBytes(), new byte[0]})
            assertArrayEquals(jdk256.doFinal(message), luna256.doFinal(message));
    }

    /**
     * Inits with the local private key, runs one final phase with the peer's public key and
     * derives an AES key. The two sides agree when their derived keys encrypt alike.
     */
    static SecretKey agree(String alg, Key priv, Key peer) throws Exception {
        KeyAgreement ka = KeyAgreement.getInstance(alg, LUNA);
        ka.init(priv);
        ka.doPhase(peer, true);
        return ka.generateSecret("AES");
    }

    @Test
    void diffieHellmanBothSidesAgree() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("DiffieHellman");
        g.initialize(2048);
        KeyPair a = g.generateKeyPair();
        // The second pair is built on the first pair's DH group; without a shared group the two
        // secrets could not match.
        g.initialize(((DHPublicKey) a.getPublic()).getParams());
        KeyPair b = g.generateKeyPair();
        assertSameAesKey(agree("DiffieHellman", a.getPrivate(), b.getPublic()), agree("DiffieHellman", b.getPrivate(), a.getPublic()));
    }

    @Test
    void ecdhBothSidesAgreeWithTokenAndSoftwarePublicKey() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("ECDSA", "LunaJCAProvider");
        KeyPair a = g.generateKeyPair(), b = g.generateKeyPair();
        LunaPublicKeyECDsa14 aPub = (LunaPublicKeyECDsa14) a.getPublic();
        // side b receives a's public key in its software (X.509) form
        byte[] spki = new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
                ASN1Primitive.fromByteArray(aPub.getParams())), ASN1OctetString.getInstance(aPub.getP()).getOctets()).getEncoded();
        PublicKey aSoft = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(spki));
        assertSameAesKey(agree("ECDH", a.getPrivate(), b.getPublic()), agree("ECDH", b.getPrivate(), aSoft));
    }

    @Test
    void agreementBeforeInitFails() throws Exception {
        KeyAgreement ka = KeyAgreement.getInstance("DiffieHellman", LUNA);
        KeyPair p = KeyPairGenerator.getInstance("DiffieHellman").generateKeyPair();
        // The provider's agreement must throw IllegalStateException for doPhase or generateSecret
        // when it has not been initialised.
        assertThrows(IllegalStateException.class, () -> ka.doPhase(p.getPublic(), true));
        assertThrows(IllegalStateException.class, () -> ka.generateSecret("AES"));
    }

    @Test
    void pbeKeyFromSha1AndDesede() throws Exception {
        char[] password = "secret".toCharArray();
        byte[] salt = {1, 2, 3, 4, 5, 6, 7, 8};
        // Here the salt and 1000 iterations go into the PBEKeySpec. SunJCE takes them in a
        // PBEParameterSpec instead, and its key spec carries only the password.
        SecretKey key = SecretKeyFactory.getInstance("PBEWithSHA1AndDESede", LUNA).generateSecret(new PBEKeySpec(password, salt, 1000));
        assertEquals("DESede", key.getAlgorithm());
        Cipher jdk = Cipher.getInstance("PBEWithSHA1AndDESede", "SunJCE");
        jdk.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("PBEWithSHA1AndDESede", "SunJCE").generateSecret(new PBEKeySpec(password)),
                new PBEParameterSpec(salt, 1000));
        // SunJCE pads the 16 input bytes to 24 bytes of ciphertext. Decryption without padding
        // keeps all 24, and only bytes 8 to 15 are compared.
        byte[] ct = jdk.doFinal(DATA, 0, 16);
        // in CBC the second block decrypts right whatever the IV, so only the key is compared
        byte[] pt = run("DESede/CBC/NoPadding", Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]), ct);
        assertArrayEquals(Arrays.copyOfRange(DATA, 8, 16), Arrays.copyOfRange(pt, 8, 16));
    }

    @Test
    void iso10126PadAddAndRemove() {
        // Thirteen bytes with an 8-byte block get three padding bytes to reach 16, with the last
        // byte holding 3 and the first 13 left unchanged, and removal returns the length 13. A
        // 16-byte input, already whole, still gets a full extra block, giving 24.
        LunaPadISO10126 pad = new LunaPadISO10126();
        byte[] data = Arrays.copyOf(DATA, 13);
        byte[] padded = pad.addISO10126Padding(data, 13, 8, 0);
        assertEquals(16, padded.length);
        assertEquals(3, pad.length());
        assertEquals(3, padded[15]);
        assertArrayEquals(data, Arrays.copyOf(padded, 13));
        assertEquals(13, pad.removeISO10126Padding(padded, 16));
        assertEquals(24, pad.addISO10126Padding(new byte[16], 16, 8, 0).length);
    }

    @Test
    void iso10126InPartsAndAtOffsetsMatchesJdkAndShortBufferFails() throws Exception {
        SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(DATA, 16), "AES");
        IvParameterSpec iv = new IvParameterSpec(new byte[16]);
        Cipher luna = Cipher.getInstance("AES/CBC/ISO10126Padding", LUNA), jdk = Cipher.getInstance("AES/CBC/ISO10126Padding", "SunJCE");
        jdk.init(Cipher.DECRYPT_MODE, key, iv);
        luna.init(Cipher.ENCRYPT_MODE, key, iv);
        // getOutputSize sizes the buffer for all 32 input bytes. The two updates write at running
        // offsets and doFinal writes the rest, so n ends as the ciphertext length that SunJCE must
        // decrypt.
        byte[] ct = new byte[luna.getOutputSize(DATA.length)];
        int n = luna.update(DATA, 0, 20, ct, 0);
        n += luna.update(DATA, 20, 12, ct, n);
        n += luna.doFinal(ct, n);
        assertArrayEquals(DATA, jdk.doFinal(ct, 0, n));
        // Input taken from offset 3 for 13 bytes pads to one block and must decrypt to bytes 3 to
        // 15 of DATA.
        assertArrayEquals(Arrays.copyOfRange(DATA, 3, 16), jdk.doFinal(luna.doFinal(DATA, 3, 13)));

        jdk.init(Cipher.ENCRYPT_MODE, key, iv);
        byte[] jdkCt = jdk.doFinal(DATA);
        luna.init(Cipher.DECRYPT_MODE, key, iv);
        // SunJCE's 48-byte ciphertext is decrypted into a buffer one byte longer than
        // getOutputSize asks for. Writing from offset 1 checks that the output offset is honoured
        // across both update and doFinal.
        byte[] pt = new byte[1 + luna.getOutputSize(jdkCt.length)];
        int m = luna.update(jdkCt, 0, 20, pt, 1);
        m += luna.doFinal(jdkCt, 20, jdkCt.length - 20, pt, 1 + m);
        assertArrayEquals(DATA, Arrays.copyOfRange(pt, 1, 1 + m));

        Cipher pkcs5 = Cipher.getInstance("AES/CBC/PKCS5Padding", LUNA);
        pkcs5.init(Cipher.ENCRYPT_MODE, key, iv);
        // Thirty-two bytes under PKCS5Padding encrypt to 48, so a 40-byte buffer is too short.
        assertThrows(ShortBufferException.class, () -> pkcs5.doFinal(DATA, 0, DATA.length, new byte[40]));
    }

    @Test
    void rc5CbcMissingOnSoftHsmLeavesJvmAlive() throws Exception {
        // Each of 300 inits with a mechanism SoftHSM2 lacks must fail with the same
        // CKR_MECHANISM_INVALID code, so a failed init leaves nothing behind that changes the next
        // result.
        SecretKey key = tokenKey("AES", 128);
        Cipher rc5 = Cipher.getInstance("RC5/CBC/NoPadding", LUNA);
        for (int i = 0; i < 300; i++)
            assertEquals(PKCS11Constants.CKR_MECHANISM_INVALID,
                    assertThrows(LunaCryptokiException.class, () -> rc5.init(Cipher.ENCRYPT_MODE, key)).GetCKRValue());
    }

    @Test
    void singlePartOverflowAndBadPaddingFail() throws Exception {
        // A 500-byte update is accepted, but 13 more bytes are then refused with a
        // ProviderException.
        Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding", LUNA);
        PublicKey pub = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic();
        rsa.init(Cipher.ENCRYPT_MODE, pub);
        rsa.update(new byte[500]);
        assertThrows(ProviderException.class, () -> rsa.update(new byte[13]));
        // the abandoned operation leaves no busy session to the next one
        rsa.init(Cipher.ENCRYPT_MODE, pub);
        assertEquals(256, rsa.doFinal(new byte[256]).length);
        NoSuchPaddingException e = assertThrows(NoSuchPaddingException.class, () -> Cipher.getInstance("RSA/ECB/ZeroPadding", LUNA));
        assertTrue(e.getMessage().startsWith("LunaCipher"), e.getMessage());
    }
}
