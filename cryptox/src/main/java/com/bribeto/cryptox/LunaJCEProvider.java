/*
 * Registers the provider's JCE services (key generators, secret key factories, MACs, ciphers and
 * key agreements) by mapping each service name to an implementing class name in two shared tables,
 * then copying one table into the provider itself. The first table holds a base set of DES, DES3,
 * AES, ARIA, RSA, HMAC-SHA and PBE-with-SHA1-DESede entries. The second is a copy of the first
 * plus Diffie-Hellman, ECDH, RC2, RC4, RC5 and MD5- and MD2-based entries. The FIPS setting read
 * from the token manager during construction decides which table is installed, so the token
 * manager must be reachable when the provider is created.
 */
package com.bribeto.cryptox;

import com.bribeto.crypto.LunaTokenManager;

import java.security.Provider;
import java.util.Hashtable;

public class LunaJCEProvider extends Provider {
    /**
     * Static and public, so every instance shares it and other code can read it. Each constructor
     * call refills it with the same keys and values, so repeated construction does not make it
     * grow. After the constructor runs it contains every entry of the other table plus the extras
     * added below.
     */
    public static Hashtable HASHTABLE_NON_FIPS_ALLOWED = new Hashtable();
    /**
     * The base service table. It must be filled before it is copied into the larger table below,
     * or those entries would be missing from the larger set.
     */
    public static Hashtable HASHTABLE_NON_FIPS_DISALLOWED = new Hashtable();
    private static final String NAME = "LunaJCEProvider";
    private static final String INFO = "JCE Service Provider for SafeNet Luna hardware";
    private static final double VERSION = 1.0D;

    public LunaJCEProvider() {
        super("LunaJCEProvider", 1.0D, "JCE Service Provider for SafeNet Luna hardware");
        // Keys follow the Provider "Type.Algorithm" form and values are fully qualified class
        // names. The JCA framework loads the class only when a matching getInstance call is made,
        // so a misspelled class name fails at lookup time, not here.
        HASHTABLE_NON_FIPS_DISALLOWED.put("KeyGenerator.DES", "com.bribeto.cryptox.LunaKeyGeneratorDes");
        HASHTABLE_NON_FIPS_DISALLOWED.put("KeyGenerator.DES2", "com.bribeto.cryptox.LunaKeyGeneratorDes2");
        HASHTABLE_NON_FIPS_DISALLOWED.put("KeyGenerator.DESede", "com.bribeto.cryptox.LunaKeyGeneratorDes3");
        // An alias key takes an algorithm name of the same service type as its value, not a class
        // name. Here KeyGenerator.getInstance("DES3") resolves to the DESede entry above.
        HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.KeyGenerator.DES3", "DESede");
        HASHTABLE_NON_FIPS_DISALLOWED.put("KeyGenerator.AES", "com.bribeto.cryptox.LunaKeyGeneratorAes");
        HASHTABLE_NON_FIPS_DISALLOWED.put("KeyGenerator.ARIA", "com.bribeto.cryptox.LunaKeyGeneratorAria");
        HASHTABLE_NON_FIPS_DISALLOWED.put("KeyGenerator.HmacSHA1", "com.bribeto.cryptox.LunaKeyGeneratorGenericSecret");
        HASHTABLE_NON_FIPS_DISALLOWED.put("SecretKeyFactory.PBEWithSHA1AndDESede", "com.bribeto.cryptox.LunaSecretKeyFactoryPBEWithSHA1AndDESede");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Mac.HmacSHA1", "com.bribeto.cryptox.LunaMacHmacSHA1");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Mac.HmacSHA256", "com.bribeto.cryptox.LunaMacHmacSHA256");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Mac.HmacSHA384", "com.bribeto.cryptox.LunaMacHmacSHA384");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Mac.HmacSHA512", "com.bribeto.cryptox.LunaMacHmacSHA512");
        // A bare "RSA" cipher lookup resolves through this alias to the NoPadding entry below. The
        // empty mode between the two slashes is part of the registered name.
        HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Cipher.RSA", "RSA//NoPadding");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Cipher.RSA//NoPadding", "com.bribeto.cryptox.LunaCipherRSAX509");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Cipher.RSA//PKCS1v1_5", "com.bribeto.cryptox.LunaCipherRSAPKCS");
        // PKCS1Padding is only an alias of the PKCS1v1_5 name, so both names reach the same PKCS
        // cipher class.
        HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Cipher.RSA//PKCS1Padding", "RSA//PKCS1v1_5");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Cipher.RSA//OAEPWithSHA1AndMGF1Padding", "com.bribeto.cryptox.LunaCipherRSAOAEP");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Cipher.DES/ECB/NoPadding", "com.bribeto.cryptox.LunaCipherDESEcb");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Cipher.DES/CBC/NoPadding", "com.bribeto.cryptox.LunaCipherDESCbc");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Cipher.DES/CBC/PKCS5Padding", "com.bribeto.cryptox.LunaCipherDESCbcPad");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Cipher.PBEWithSHA1AndDESede", "PBEWithSHA1AndDESede/CBC/PKCS5Padding");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Cipher.PBEWithSHA1AndDESede/CBC/PKCS5Padding", "com.bribeto.cryptox.LunaCipherPBEWithSHA1AndDESede");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Cipher.DESede/ECB/NoPadding", "com.bribeto.cryptox.LunaCipherDES3Ecb");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Cipher.DESede/CBC/NoPadding", "com.bribeto.cryptox.LunaCipherDES3Cbc");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Cipher.DESede/CBC/PKCS5Padding", "com.bribeto.cryptox.LunaCipherDES3CbcPad");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Cipher.DESede/CBC/ISO10126Padding", "com.bribeto.cryptox.LunaCipherDES3CbcISO10126Pad");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Cipher.DES3/ECB/NoPadding", "DESede/ECB/NoPadding");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Cipher.DES3/CBC/NoPadding", "DESede/CBC/NoPadding");
        // The DES3 ECB and CBC NoPadding names are aliases, but the padded DES3 names are separate
        // entries that point at the same classes as their DESede counterparts.
        HASHTABLE_NON_FIPS_DISALLOWED.put("Cipher.DES3/CBC/PKCS5Padding", "com.bribeto.cryptox.LunaCipherDES3CbcPad");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Cipher.DES3/CBC/ISO10126Padding", "com.bribeto.cryptox.LunaCipherDES3CbcISO10126Pad");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Cipher.AES/ECB/NoPadding", "com.bribeto.cryptox.LunaCipherAESEcb");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Cipher.AES/CBC/NoPadding", "com.bribeto.cryptox.LunaCipherAESCbc");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Cipher.AES/CBC/PKCS5Padding", "com.bribeto.cryptox.LunaCipherAESCbcPad");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Cipher.AES/CBC/ISO10126Padding", "com.bribeto.cryptox.LunaCipherAEScbcISO10126Pad");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Cipher.ARIA/ECB/NoPadding", "com.bribeto.cryptox.LunaCipherARIAEcb");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Cipher.ARIA/CBC/NoPadding", "com.bribeto.cryptox.LunaCipherARIACbc");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Cipher.ARIA/CBC/PKCS5Padding", "com.bribeto.cryptox.LunaCipherARIACbcPad");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Cipher.ARIA/CBC/ISO10126Padding", "com.bribeto.cryptox.LunaCipherARIAcbcISO10126Pad");
        // Copies every base entry into the larger table. None of the keys added below repeats a
        // base key, so no base entry is overwritten.
        HASHTABLE_NON_FIPS_ALLOWED.putAll(HASHTABLE_NON_FIPS_DISALLOWED);
        // Key agreement entries exist only in this larger table, so with a FIPS setting of 0
        // neither DH nor ECDH agreement is offered.
        HASHTABLE_NON_FIPS_ALLOWED.put("KeyAgreement.DiffieHellman", "com.bribeto.cryptox.LunaKeyAgreementDh");
        HASHTABLE_NON_FIPS_ALLOWED.put("KeyAgreement.ECDH", "com.bribeto.cryptox.LunaKeyAgreementEcDh");
        HASHTABLE_NON_FIPS_ALLOWED.put("KeyGenerator.RC2", "com.bribeto.cryptox.LunaKeyGeneratorRc2");
        HASHTABLE_NON_FIPS_ALLOWED.put("KeyGenerator.RC4", "com.bribeto.cryptox.LunaKeyGeneratorRc4");
        HASHTABLE_NON_FIPS_ALLOWED.put("KeyGenerator.RC5", "com.bribeto.cryptox.LunaKeyGeneratorRc5");
        HASHTABLE_NON_FIPS_ALLOWED.put("KeyGenerator.HmacMD5", "com.bribeto.cryptox.LunaKeyGeneratorGenericSecret");
        HASHTABLE_NON_FIPS_ALLOWED.put("SecretKeyFactory.PBEWithMD2AndDES", "com.bribeto.cryptox.LunaSecretKeyFactoryPBEWithMD2AndDES");
        HASHTABLE_NON_FIPS_ALLOWED.put("SecretKeyFactory.PBEWithMD5AndDES", "com.bribeto.cryptox.LunaSecretKeyFactoryPBEWithMD5AndDES");
        HASHTABLE_NON_FIPS_ALLOWED.put("Mac.HmacMD5", "com.bribeto.cryptox.LunaMacHmacMD5");
        HASHTABLE_NON_FIPS_ALLOWED.put("Alg.Alias.Cipher.PBEWithMD2AndDES", "PBEWithMD2AndDES/CBC/PKCS5Padding");
        HASHTABLE_NON_FIPS_ALLOWED.put("Cipher.PBEWithMD2AndDES/CBC/PKCS5Padding", "com.bribeto.cryptox.LunaCipherPBEWithMD2AndDES");
        HASHTABLE_NON_FIPS_ALLOWED.put("Alg.Alias.Cipher.PBEWithMD5AndDES", "PBEWithMD5AndDES/CBC/PKCS5Padding");
        HASHTABLE_NON_FIPS_ALLOWED.put("Cipher.PBEWithMD5AndDES/CBC/PKCS5Padding", "com.bribeto.cryptox.LunaCipherPBEWithMD5AndDES");
        HASHTABLE_NON_FIPS_ALLOWED.put("Cipher.RC2/ECB/NoPadding", "com.bribeto.cryptox.LunaCipherRC2Ecb");
        HASHTABLE_NON_FIPS_ALLOWED.put("Cipher.RC2/CBC/NoPadding", "com.bribeto.cryptox.LunaCipherRC2Cbc");
        HASHTABLE_NON_FIPS_ALLOWED.put("Cipher.RC2/CBC/PKCS5Padding", "com.bribeto.cryptox.LunaCipherRC2CbcPad");
        HASHTABLE_NON_FIPS_ALLOWED.put("Alg.Alias.Cipher.RC4", "RC4/NONE/NoPadding");
        HASHTABLE_NON_FIPS_ALLOWED.put("Cipher.RC4/NONE/NoPadding", "com.bribeto.cryptox.LunaCipherRC4");
        HASHTABLE_NON_FIPS_ALLOWED.put("Cipher.RC5/ECB/NoPadding", "com.bribeto.cryptox.LunaCipherRC5Ecb");
        HASHTABLE_NON_FIPS_ALLOWED.put("Cipher.RC5/CBC/NoPadding", "com.bribeto.cryptox.LunaCipherRC5Cbc");
        HASHTABLE_NON_FIPS_ALLOWED.put("Cipher.RC5/CBC/PKCS5Padding", "com.bribeto.cryptox.LunaCipherRC5CbcPad");
        // A setting of 0 installs only the base table, and any other value installs the larger
        // one. This instance's registrations are chosen once, here in the constructor.
        if(LunaTokenManager.getInstance().GetCurrentFIPSSetting() == 0L) {
            this.putAll(HASHTABLE_NON_FIPS_DISALLOWED);
        } else {
            this.putAll(HASHTABLE_NON_FIPS_ALLOWED);
        }

    }

    /**
     * These getters return the same constants passed to the super constructor, so keep the two
     * places in step.
     */
    public String getName() {
        return "LunaJCEProvider";
    }

    public String getInfo() {
        return "JCE Service Provider for SafeNet Luna hardware";
    }

    public double getVersion() {
        return 1.0D;
    }
}
