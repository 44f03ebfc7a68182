package examples;

import com.bribeto.crypto.LunaJCAProvider;
import com.bribeto.crypto.LunaKey;
import com.bribeto.crypto.LunaKeyRsa;
import com.bribeto.cryptox.LunaJCEProvider;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.Signature;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;

/** Installs the provider and uses keys on the token (settings: see LunaTokenManager). */
public class LunaExample {

    public static void main(String[] args) throws Exception {
        Security.addProvider(new LunaJCAProvider());

        // EC key pair on the token, ECDSA sign and verify
        KeyPair kp = KeyPairGenerator.getInstance("ECDSA", "LunaJCAProvider").generateKeyPair();
        System.out.println("Key pair on the token: " + kp.getPublic() + " / " + kp.getPrivate());
        byte[] message = "pay 100 to account 42".getBytes(StandardCharsets.US_ASCII);
        Signature signature = Signature.getInstance("ECDSA", "LunaJCAProvider");
        signature.initSign(kp.getPrivate());
        signature.update(message);
        byte[] sig = signature.sign();
        System.out.println("Signature: " + HexFormat.of().formatHex(sig));
        signature.initVerify(kp.getPublic());
        signature.update(message);
        System.out.println("Verified: " + signature.verify(sig));

        // Persistent key, found by alias and handle, destroyed; software RSA key injected
        LunaKey key = (LunaKey) kp.getPrivate();
        key.MakePersistent("example-key");
        System.out.println("Persistent as " + key.GetAlias() + " since " + key.GetDateMadePersistent());
        LunaKey found = LunaKey.LocateKeyByAlias("example-key");
        System.out.println("Found by alias: " + found);
        System.out.println("Found by handle: " + LunaKey.LocateKeyByHandle(found.GetKeyHandle()));
        found.DestroyKey();
        System.out.println("Destroyed; by alias now: " + LunaKey.LocateKeyByAlias("example-key"));
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        LunaKey injected = (LunaKey) LunaKey.InjectPrivateKey(rsa.generateKeyPair().getPrivate());
        System.out.println("Software RSA key injected: " + injected + ", " + ((LunaKeyRsa) injected).GetModulusLength() + " bits");

        // The JCE provider; luna.nonfips (default 1) gives its full service table, 0 the smaller one
        Security.addProvider(new LunaJCEProvider());
        String jce = "LunaJCEProvider";
        // AES key made on the token; AES/CBC with ISO10126 padding, IV made on encrypt
        KeyGenerator aesGen = KeyGenerator.getInstance("AES", jce);
        aesGen.init(128);
        SecretKey aes = aesGen.generateKey();
        Cipher cbc = Cipher.getInstance("AES/CBC/ISO10126Padding", jce);
        cbc.init(Cipher.ENCRYPT_MODE, aes);
        byte[] encrypted = cbc.doFinal(message);
        IvParameterSpec iv = new IvParameterSpec(cbc.getIV());
        System.out.println("Key on the token: " + aes);
        System.out.println("AES/CBC/ISO10126Padding: " + HexFormat.of().formatHex(encrypted));
        cbc.init(Cipher.DECRYPT_MODE, aes, iv);
        System.out.println("Decrypted: " + new String(cbc.doFinal(encrypted), StandardCharsets.US_ASCII));

        // The AES key wrapped under an RSA public key and unwrapped under its private key
        KeyPair rsaPair = rsa.generateKeyPair();
        Cipher wrapper = Cipher.getInstance("RSA/ECB/PKCS1Padding", jce);
        wrapper.init(Cipher.WRAP_MODE, rsaPair.getPublic());
        byte[] wrapped = wrapper.wrap(aes);
        wrapper.init(Cipher.UNWRAP_MODE, rsaPair.getPrivate());
        Key unwrapped = wrapper.unwrap(wrapped, "AES", Cipher.SECRET_KEY);
        cbc.init(Cipher.DECRYPT_MODE, unwrapped, iv);
        System.out.println("Unwrapped " + unwrapped + " decrypts: " + new String(cbc.doFinal(encrypted), StandardCharsets.US_ASCII));

        // HmacSHA256 on the token with a generic secret made there
        KeyGenerator macGen = KeyGenerator.getInstance("HmacSHA1", jce);
        macGen.init(256);
        Mac mac = Mac.getInstance("HmacSHA256", jce);
        mac.init(macGen.generateKey());
        System.out.println("HmacSHA256: " + HexFormat.of().formatHex(mac.doFinal(message)));

        // DiffieHellman with software key pairs and ECDH with token key pairs, each side on the token
        KeyPairGenerator dh = KeyPairGenerator.getInstance("DiffieHellman");
        dh.initialize(2048);
        KeyPair dhA = dh.generateKeyPair();
        dh.initialize(((DHPublicKey) dhA.getPublic()).getParams());
        KeyPair dhB = dh.generateKeyPair();
        System.out.println("DiffieHellman, same secret: " + Arrays.equals(
                check(agree("DiffieHellman", dhA, dhB)), check(agree("DiffieHellman", dhB, dhA))));
        KeyPairGenerator ec = KeyPairGenerator.getInstance("ECDSA", "LunaJCAProvider");
        KeyPair ecA = ec.generateKeyPair(), ecB = ec.generateKeyPair();
        System.out.println("ECDH, same secret: " + Arrays.equals(check(agree("ECDH", ecA, ecB)), check(agree("ECDH", ecB, ecA))));

        // A PBE key derived from a password and salt, then used on the token
        SecretKey pbe = SecretKeyFactory.getInstance("PBEWithSHA1AndDESede", jce)
                .generateSecret(new PBEKeySpec("password".toCharArray(), "saltsalt".getBytes(StandardCharsets.US_ASCII), 1000));
        Cipher des3 = Cipher.getInstance("DESede/CBC/PKCS5Padding", jce);
        des3.init(Cipher.ENCRYPT_MODE, pbe);
        System.out.println("PBEWithSHA1AndDESede key " + pbe + ", DESede/CBC: " + HexFormat.of().formatHex(des3.doFinal(message)));
    }

    /** The secret one side derives on the token from its private and the other's public key. */
    static SecretKey agree(String algorithm, KeyPair own, KeyPair other) throws Exception {
        KeyAgreement agreement = KeyAgreement.getInstance(algorithm, "LunaJCEProvider");
        agreement.init(own.getPrivate());
        agreement.doPhase(other.getPublic(), true);
        return agreement.generateSecret("AES");
    }

    /** A block encrypted under an AES key: equal for equal keys. */
    static byte[] check(SecretKey key) throws Exception {
        Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding", "LunaJCEProvider");
        ecb.init(Cipher.ENCRYPT_MODE, key);
        return ecb.doFinal(new byte[16]);
    }
}
