/*
 * Tests the JCA provider against a SoftHSM2 token that a script makes fresh before any test runs.
 * It covers ECDSA key generation, signing and verifying with token and software keys, persistence
 * and lookup by alias and handle, injection of a software RSA key, and the errors for unknown
 * algorithms and curves. All tests share the one token and its session pool.
 */
package com.bribeto.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.ProviderException;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.ECGenParameterSpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xipki.pkcs11.wrapper.PKCS11Constants;

class LunaJCAProviderTest {

    static final byte[] MESSAGE = "pay 100 to account 42".getBytes(StandardCharsets.US_ASCII);

    /**
     * The script gets the SoftHSM2 directory, a token label and a PIN, and it must exit 0. The
     * same label and PIN then go into the properties before the provider is registered.
     */
    @BeforeAll
    static void freshToken() throws Exception {
        Process p = new ProcessBuilder(System.getProperty("token.script"), System.getProperty("softhsm.dir"), "crypto-test", "1234")
                .inheritIO().start();
        assertEquals(0, p.waitFor());
        System.setProperty("luna.token", "crypto-test");
        System.setProperty("luna.pin", "1234");
        Security.addProvider(new LunaJCAProvider());
    }

    static KeyPair tokenPair() throws Exception {
        return KeyPairGenerator.getInstance("ECDSA", "LunaJCAProvider").generateKeyPair();
    }

    static boolean verify(KeyPair kp, byte[] message, byte[] sig) throws Exception {
        Signature v = Signature.getInstance("ECDSA", "LunaJCAProvider");
        v.initVerify(kp.getPublic());
        v.update(message);
        return v.verify(sig);
    }

    @Test
    void signAndVerifyOnToken() throws Exception {
        KeyPair kp = tokenPair();
        assertInstanceOf(LunaPrivateKeyECDsa14.class, kp.getPrivate());
        Signature s = Signature.getInstance("ECDSA", "LunaJCAProvider");
        s.initSign(kp.getPrivate());
        s.update(MESSAGE);
        byte[] sig = s.sign();
        // The 64 bytes are r and s, 32 bytes each, set side by side rather than in a DER sequence,
        // so the unconfigured generator's curve has 32-byte values.
        assertEquals(64, sig.length);
        assertTrue(verify(kp, MESSAGE, sig));
        byte[] changed = MESSAGE.clone();
        // Index 4 is the '1' of "pay 100", so the changed message reads "pay 900 to account 42"
        // and the old signature must not verify.
        changed[4] = '9';
        assertFalse(verify(kp, changed, sig));
    }

    @Test
    void verifiesSignatureOfSoftwareKey() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", "SunEC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair kp = g.generateKeyPair();
        // SunEC signs the bytes without a digest and emits r and s raw, the same layout as the
        // token's signature, so the provider's verify must hash nothing either for this to pass.
        Signature s = Signature.getInstance("NONEwithECDSAinP1363Format", "SunEC");
        s.initSign(kp.getPrivate());
        s.update(MESSAGE);
        assertTrue(verify(kp, MESSAGE, s.sign()));
    }

    @Test
    void signatureObjectReusedAfterReinitAndVerify() throws Exception {
        KeyPair kp = tokenPair();
        Signature s = Signature.getInstance("ECDSA", "LunaJCAProvider");
        s.initSign(kp.getPrivate());
        s.update(MESSAGE);
        // The second initSign drops the update made after the first, so the signature covers
        // MESSAGE once. The loop shows that each verify resets the object for the next check.
        s.initSign(kp.getPrivate());
        s.update(MESSAGE);
        byte[] sig = s.sign();
        s.initVerify(kp.getPublic());
        for (int i = 0; i < 2; i++) {
            s.update(MESSAGE);
            assertTrue(s.verify(sig));
        }
    }

    @Test
    void persistLocateDestroyInject() throws Exception {
        LunaKey priv = (LunaKey) tokenPair().getPrivate();
        // After persisting, the alias and a non-null date must read back, and lookup by alias must
        // give an object of the same class and handle.
        priv.MakePersistent("test-key");
        assertTrue(priv.IsKeyPersistent());
        assertEquals("test-key", priv.GetAlias());
        assertNotNull(priv.GetDateMadePersistent());
        LunaKey found = LunaKey.LocateKeyByAlias("test-key");
        assertInstanceOf(LunaPrivateKeyECDsa14.class, found);
        assertEquals(priv.GetKeyHandle(), found.GetKeyHandle());
        assertEquals("ECDSA", LunaKey.LocateKeyByHandle(priv.GetKeyHandle()).getAlgorithm());
        // Once the key is destroyed the alias finds nothing, and lookup returns null rather than
        // throwing.
        found.DestroyKey();
        assertNull(LunaKey.LocateKeyByAlias("test-key"));

        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        RSAPrivateCrtKey soft = (RSAPrivateCrtKey) g.generateKeyPair().getPrivate();
        // A software RSA CRT key is put on the token, and its fingerprint must be the SHA-1 of the
        // modulus in attribute form.
        LunaKey injected = (LunaKey) LunaKey.InjectPrivateKey(soft);
        assertInstanceOf(LunaPrivateKeyRsa.class, injected);
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(LunaKey.BigIntegerToAttribute(soft.getModulus())),
                injected.GetFingerprint());
    }

    @Test
    void keyWithFiveDigitHandleEqualsItself() throws Exception {
        LunaAPI api = LunaTokenManager.getInstance().GetLunaAPI();
        LunaSession session = LunaSession.GetNewInstance();
        // Each key with a handle below 10000 is deleted at once, so only the first key whose
        // handle is 10000 or more stays for the equality check.
        int h;
        // SoftHSM2 hands out handles in rising order
        while ((h = api.GenerateSecretKey(session.GetSessionHandle(), 16, PKCS11Constants.CKM_AES_KEY_GEN, true)) < 10000)
            api.DeleteKey(session.GetSessionHandle(), h);
        session.Free();
        assertEquals(new LunaSecretKey(h), LunaKey.LocateKeyByHandle(h));
    }

    @Test
    void unknownKeyAlgorithmIsRefused() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(256);
        // The JDK names this key's algorithm EC, and injection refuses it with this exact message.
        ProviderException e = assertThrows(ProviderException.class, () -> LunaKey.InjectPrivateKey(g.generateKeyPair().getPrivate()));
        assertEquals("key algorithm 'EC' unknown.", e.getMessage());
    }

    @Test
    void badEcdsaParametersAreRefused() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("ECDSA", "LunaJCAProvider");
        // The provider's ECDSA generator refuses an ECGenParameterSpec. A direct API call with a
        // curve encoding the token lacks comes back as a LunaCryptokiException carrying the
        // token's CKR code.
        assertThrows(InvalidAlgorithmParameterException.class, () -> g.initialize(new ECGenParameterSpec("secp256r1")));
        LunaSession session = LunaSession.GetNewInstance();
        LunaCryptokiException e = assertThrows(LunaCryptokiException.class, () -> LunaTokenManager.getInstance().GetLunaAPI()
                .GenerateECDsaKeyPair(session.GetSessionHandle(), new byte[] { 6, 3, 0x2A, 3, 4 }));
        // SoftHSM2 cannot load the unknown curve
        assertEquals(PKCS11Constants.CKR_GENERAL_ERROR, e.GetCKRValue());
        session.Free();
    }

    @Test
    void ecdsaKeySizeInBitsSelectsCurve() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("ECDSA", "LunaJCAProvider");
        // A size of 384 bits selects the second entry of ECDSA_CURVES, and the public key's params
        // must match that entry's encoding.
        g.initialize(384);
        assertArrayEquals(LunaAPI.ECDSA_CURVES[1], ((LunaPublicKeyECDsa14) g.generateKeyPair().getPublic()).getParams());
    }
}
