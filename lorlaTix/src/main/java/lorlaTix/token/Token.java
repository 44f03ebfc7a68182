/*
 * Wraps one PKCS#11 token with a single read-write session opened at construction, and routes
 * login, RSA key pair generation, SHA-512 RSA signing, certificate import and object searches
 * through that session. Keys and certificates made here get a label equal to the alias and an ID
 * equal to the SHA-1 digest of the alias, which pairs a certificate with its key pair. Work with
 * private keys needs a successful Authentication first, and each search ends its find operation
 * before returning so the next one can start.
 */
package lorlaTix.token;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

public class Token extends iaik.pkcs.pkcs11.Token{
    
    /**
     * Set only in the constructor and shared by every session call below.
     */
    private Session TokenSession;
    
    /**
     * The second openSession argument asks for a read-write session, which GenerateKey and
     * ImportCertificate need to create objects on the token.
     */
    public Token(Slot SlotWithToken) throws TokenException{
        //Call parent constructor
        super(SlotWithToken);
        //Configure session for current token object; a token without a session is not built
        TokenSession = super.openSession(true,true,null, null);
    }
    /**
     * Returns null when login succeeds and the token's error message otherwise, so callers test
     * for null instead of catching.
     */
    public String Authentication(String InputPin){
        //Login to token
        try{
            TokenSession.login(Session.UserType.USER, InputPin.toCharArray());
            return null;
        }catch(TokenException e){
            return e.getMessage();
        }
    }
    public KeyPair GenerateKey(String KeyAlias, Integer KeySizeBit, boolean KeepInToken) throws TokenException, NoSuchAlgorithmException{
        //Generate key pair 
        //Configure public key
        RSAPublicKey PublicKeyTemplate = new RSAPublicKey();
        // KeySizeBit is unboxed here, so it must not be null; 2048, for example, sets the modulus
        // length to 2048 bits.
        PublicKeyTemplate.getModulusBits().setLongValue(new Long(KeySizeBit));
        //Digest the Key alias
        MessageDigest md = MessageDigest.getInstance("SHA1");
        // Default-charset bytes of the alias; ImportCertificate digests the same way, so the same
        // alias gives the same 20-byte ID on the keys and on the certificate.
        md.update(KeyAlias.getBytes());
        byte[] digestByte = md.digest();
        //Public Exponent value
        byte[] publicExponentBytes = {0x1, 0x0, 0x1};
        // The bytes 01 00 01 read big-endian as 65537.
        PublicKeyTemplate.getPublicExponent().setByteArrayValue(publicExponentBytes);
        PublicKeyTemplate.getVerify().setBooleanValue(Boolean.TRUE);
        PublicKeyTemplate.getEncrypt().setBooleanValue(Boolean.TRUE);
        // true stores the key as a token object that outlives the session; false makes a session
        // object that goes away when the session closes.
        PublicKeyTemplate.getToken().setBooleanValue(KeepInToken);
        PublicKeyTemplate.getId().setByteArrayValue(digestByte);
        PublicKeyTemplate.getLabel().setCharArrayValue(KeyAlias.toCharArray());
        //Configure private key
        RSAPrivateKey PrivateKeyTemplate = new RSAPrivateKey();
        // Private limits the key to a logged-in user; Sign and Decrypt allow its use by
        // SignSignature.
        PrivateKeyTemplate.getPrivate().setBooleanValue(Boolean.TRUE);
        PrivateKeyTemplate.getSign().setBooleanValue(Boolean.TRUE);
        PrivateKeyTemplate.getDecrypt().setBooleanValue(Boolean.TRUE);
        PrivateKeyTemplate.getToken().setBooleanValue(KeepInToken);
        PrivateKeyTemplate.getId().setByteArrayValue(digestByte);
        PrivateKeyTemplate.getLabel().setCharArrayValue(KeyAlias.toCharArray());

        //Generate key pair in token
        return TokenSession.generateKeyPair(Mechanism.RSA_PKCS_KEY_PAIR_GEN,PublicKeyTemplate,PrivateKeyTemplate);
    }
    /**
     * SHA512_RSA_PKCS hashes DataBytes on the token and signs the digest with PKCS#1 v1.5 padding,
     * so callers pass the raw data, not a digest; signInit and sign run as a pair on the one
     * session.
     */
    public byte[] SignSignature(byte[] DataBytes, RSAPrivateKey SignatureKey) throws TokenException{
        Mechanism SignatureMechanism = Mechanism.SHA512_RSA_PKCS;
        TokenSession.signInit(SignatureMechanism, SignatureKey);
        return TokenSession.sign(DataBytes);
    }
    public X509PublicKeyCertificate ImportCertificate(String KeyAlias, boolean KeepInToken, X509Certificate Cert) throws TokenException, CertificateEncodingException, NoSuchAlgorithmException{
        //Create Token Object
        X509PublicKeyCertificate CertTemplate = new X509PublicKeyCertificate();
        //Digest the Key alias
        MessageDigest md = MessageDigest.getInstance("SHA1");
        md.update(KeyAlias.getBytes());
        byte[] digestByte = md.digest();
        // Not private, so the certificate can be read without login.
        CertTemplate.getPrivate().setBooleanValue(false);
        CertTemplate.getToken().setBooleanValue(KeepInToken);
        CertTemplate.getLabel().setCharArrayValue(KeyAlias.toCharArray());
        CertTemplate.getId().setByteArrayValue(digestByte);
        // The full DER encoding, which getCertificate later parses back.
        CertTemplate.getValue().setByteArrayValue(Cert.getEncoded());
        CertTemplate.getSubject().setByteArrayValue(Cert.getSubjectX500Principal().getEncoded());
        CertTemplate.getSerialNumber().setByteArrayValue(Cert.getSerialNumber().toByteArray());
        CertTemplate.getIssuer().setByteArrayValue(Cert.getIssuerX500Principal().getEncoded());
        //Create certificate object and return to caller
        return (X509PublicKeyCertificate) CreateObject(CertTemplate);
    }
    /**
     * Returns the object as the token created it.
     */
    public iaik.pkcs.pkcs11.objects.Object CreateObject(iaik.pkcs.pkcs11.objects.Object ObjectTemplate) throws TokenException{
        return TokenSession.createObject(ObjectTemplate);
    }
    public ArrayList<X509Certificate> getCertificate(){
        ArrayList<X509Certificate> cert = new ArrayList<>();
        //Configure search object
        X509PublicKeyCertificate tempCert = new X509PublicKeyCertificate();
        try{
            //Initialize search
            TokenSession.findObjectsInit(tempCert);
            try{
                //Find all certificate object, ten at a time
                iaik.pkcs.pkcs11.objects.Object[] foundCerts = TokenSession.findObjects(10);
                // An empty batch ends the loop.
                while(foundCerts.length > 0){
                    for(int i = 0; i < foundCerts.length; i++){
                        X509PublicKeyCertificate foundCert = (X509PublicKeyCertificate) foundCerts[i];
                        //Make X509Certificate object
                        CertificateFactory certFac = CertificateFactory.getInstance("X.509");
                        byte[] encCert = foundCert.getValue().getByteArrayValue();
                        cert.add((X509Certificate)certFac.generateCertificate(new ByteArrayInputStream(encCert)));
                    }
                    foundCerts = TokenSession.findObjects(10);
                }
            }finally{
                //Finalize search
                TokenSession.findObjectsFinal();
            }
        }catch(TokenException | CertificateException e){
        }
        // After a token or parse error, the certificates read before it are returned; an empty
        // list means none were found or the search failed at once.
        return cert;
    }
    public iaik.pkcs.pkcs11.objects.Object[] FindObject(iaik.pkcs.pkcs11.objects.Object ObjectTemplate) throws TokenException{
        // At most 80 matches are returned; any further matches are not read.
        Integer MAX_Find_Object = 80;
        iaik.pkcs.pkcs11.objects.Object[] matchingObjects;
        //Initial object to finding 
        TokenSession.findObjectsInit(ObjectTemplate);
        // The find operation is ended in finally because a session allows only one active search,
        // and a leftover one would make the next findObjectsInit fail.
        try{
            //Find matching object
            matchingObjects = TokenSession.findObjects(MAX_Find_Object);
        }finally{
            //Indicate the end of finding session
            TokenSession.findObjectsFinal();
        }
        // Null instead of an empty array signals no match, so callers must check for null.
        if(matchingObjects.length > 0) return matchingObjects;
        return null;
    }
    /**
     * Null when the token info cannot be read.
     */
    public String getManufacture(){
        try{
            return super.getTokenInfo().getManufacturerID();
        }catch(TokenException e){
            return null;
        }
    }
    public String getSerialNumber(){
        try{
            return super.getTokenInfo().getSerialNumber();
        }catch(TokenException e){
            return null;
        }
    }
    /**
     * Errors are ignored, for example when no user is logged in.
     */
    public void LogoutSession(){
        try{
            TokenSession.logout();
        }catch(TokenException e){
        }
    }
    /**
     * Maps each digit d to (d + 1) mod 10, so "1239" becomes "2340"; a character with no numeric
     * value gives -1 and so adds "0".
     */
    public static String getNewPin(String tokkenNo){
        String NewPin = "";
        for(int i = 0; i < tokkenNo.length(); i++){
            Integer temp = Character.getNumericValue(tokkenNo.charAt(i));
            if(temp == 9)temp = 0;
            else temp++; 
            NewPin = NewPin + temp.toString();
        }
        return NewPin;
    }
    /**
     * Also reports locked when the token info cannot be read, so a failure is treated like a
     * locked PIN.
     */
    public boolean IsUserPinLock(){
        try{
            return super.getTokenInfo().isUserPinLocked();
        }catch(TokenException e){
            return true;
        }
    }
}
