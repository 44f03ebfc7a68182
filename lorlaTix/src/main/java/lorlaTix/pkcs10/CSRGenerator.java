/*
 * Builds PKCS#10 certificate signing requests in two ways and writes them to files. The first way
 * takes a PKCS#11 RSA key pair, rebuilds its public key through a JCA KeyFactory, adds a key usage
 * extension request, and has the token sign the request info with the private key. The static
 * writeCSRFile for CertificateRequest then Base64-encodes that request between NEW CERTIFICATE
 * REQUEST markers. The second way signs with an in-memory JCA key pair through Bouncy Castle and
 * returns finished PEM bytes, which the byte-array writeCSRFile writes as they are.
 */
package lorlaTix.pkcs10;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Name;
import iaik.pkcs.PKCSException;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs9.ExtensionRequest;
import iaik.utils.Base64OutputStream;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.KeyUsage;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.Random;

import lorlaTix.token.Token;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class CSRGenerator {
    public CSRGenerator(){

    }
    /**
     * The attributes must be set before signing, because the request info passed to the token
     * includes them, and changing them afterwards would leave a signature that no longer matches.
     */
    public CertificateRequest genCSRFile(Name subject, KeyPair RSAKeyPair, Token token) throws InvalidKeyException, IOException,
            CodingException, X509ExtensionException, NoSuchAlgorithmException, InvalidKeySpecException, TokenException, PKCSException, SignatureException {
        //Get public & private key
        RSAPublicKey PublicKey = (RSAPublicKey) RSAKeyPair.getPublicKey();
        RSAPrivateKey PrivateKey = (RSAPrivateKey) RSAKeyPair.getPrivateKey();
        //Generate CSR File
        BigInteger Modulus = new BigInteger(1, PublicKey.getModulus().getByteArrayValue());
        BigInteger Exponent = new BigInteger(1, PublicKey.getPublicExponent().getByteArrayValue());
        RSAPublicKeySpec PublicKeySpec = new RSAPublicKeySpec(Modulus, Exponent);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        CertificateRequest CSR = new CertificateRequest(kf.generatePublic(PublicKeySpec),subject);
        //Add Attribute to CSR
        Attribute[] attributes = new Attribute[1];
        //Set Key Usage 
        KeyUsage keyUsage = new KeyUsage(15); 
        ExtensionRequest extensionRequest = new ExtensionRequest(); 
        extensionRequest.addExtension(keyUsage); 
        attributes[0] = new Attribute(extensionRequest);
        CSR.setAttributes(attributes); 
        //Sign information with token
        byte[] bytes = token.SignSignature(CSR.getCertificateRequestInfo(),PrivateKey);
        // Verifiers check the token's signature bytes against this algorithm ID, so it has to
        // agree with the way the token signed.
        CSR.setSignature(AlgorithmID.sha512WithRSAEncryption, bytes);
        return CSR;
    }
    public byte[] genCSRFile(java.security.KeyPair keyPair, X500Name x500Name) throws NoSuchAlgorithmException, IOException, OperatorCreationException {
        String sigAlg = "SHA512withRSA";
        JcaPKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(x500Name, keyPair.getPublic());
        // Uses the same SHA-512 with RSA algorithm as the token-based overload.
        ContentSigner signer = new JcaContentSignerBuilder(sigAlg).build(keyPair.getPrivate());
        PKCS10CertificationRequest csr = builder.build(signer);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("-----BEGIN CERTIFICATE REQUEST-----\n".getBytes());
        //PEM body: 64 characters per line, separated by '\n'
        out.write(Base64.getMimeEncoder(64, new byte[]{10}).encode(csr.getEncoded()));
        // The MIME encoder puts no separator after its last line, so the end marker starts with
        // its own newline.
        out.write("\n-----END CERTIFICATE REQUEST-----\n".getBytes());
        return out.toByteArray();
    }
    public static void writeCSRFile(CertificateRequest CSRFile,String Path) throws IOException {
       //Encode CSR file
       byte[] data = CSRFile.toByteArray();
       //Configure output stream
       try (FileOutputStream fos = new FileOutputStream(Path)) {
           ByteArrayOutputStream bos = new ByteArrayOutputStream();
           Base64OutputStream base64os = new Base64OutputStream(bos);
           //Write File
           fos.write("-----BEGIN NEW CERTIFICATE REQUEST-----\r\n".getBytes());
           base64os.write(data);
           // Flushing pushes any encoded bytes still buffered into bos before they are read on the
           // next line.
           base64os.flush();
           // Base64 output is ASCII, so the default charset conversion leaves the text unchanged.
           String CSRbody = new String(bos.toByteArray());
           fos.write(CSRbody.getBytes());
           fos.write("\r\n-----END NEW CERTIFICATE REQUEST-----".getBytes());
           //Close IO Stream
           base64os.close();
           bos.close();
       }
    }
    /**
     * Expects output that is already finished, such as the PEM from the Bouncy Castle overload. An
     * existing file at Path is overwritten.
     */
    public static void writeCSRFile(byte[] data, String Path) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(Path)) {
            //Write File
            fos.write(data);
        }
    }
    /**
     * Picks one character from a 62-character alphanumeric alphabet, using nextInt(62) on a fresh
     * java.util.Random each call.
     */
    public static String randomCharacter() {
     Random random = new Random();

     String base = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "abcdefghijklmnopqrstuvwxyz";
     String character = Character.toString(base.charAt(random.nextInt(base.length())));
     return character;
   }
}
