/*
 * Checks X509CertificateUtils against self-signed certificates built by the test: subject
 * attributes read by name or by OID, extension values read raw, as text or as hex, and key
 * purposes read from the extended key usage extension. Each test builds its own certificate with a
 * fresh key, so no certificate file is needed.
 */
package com.pelravex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;

public class X509CertificateUtilsTest
{
    /**
     * Covers every subject attribute read below, with OU given twice to show which value comes
     * back.
     */
    private static final String FULL_SUBJECT = "CN=Ana Ruiz, E=ana@example.com, C=ES, SURNAME=Ruiz, "
        + "GIVENNAME=Ana, SERIALNUMBER=12345678Z, OU=Dev, OU=Ops, O=Pelravex, L=Getafe, ST=Madrid, T=Engineer";
    
    /**
     * A self-signed certificate with the given subject and extended key usages (none gives no
     * such extension), and two private extensions: a UTF8String and an INTEGER.
     */
    private static X509Certificate certificate(String subject, KeyPurposeId[] purposes) throws Exception
    {
        // A 256-bit EC key matches the SHA256WITHECDSA signature set below, and the same key signs
        // its own certificate.
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("EC");
        keyGen.initialize(256);
        KeyPair keys = keyGen.generateKeyPair();
        
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        generator.setSerialNumber(BigInteger.ONE);
        // Issuer and subject are the same name, which makes the certificate self-signed.
        generator.setIssuerDN(new X509Principal(subject));
        generator.setSubjectDN(new X509Principal(subject));
        generator.setNotBefore(new Date());
        // Valid from now for 86400000 ms, one day, so the certificate is current while the test
        // runs.
        generator.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        generator.setPublicKey(keys.getPublic());
        generator.setSignatureAlgorithm("SHA256WITHECDSA");
        // With no purposes the extension is left out entirely, which the none case relies on.
        if(purposes.length > 0){
            generator.addExtension(X509Extensions.ExtendedKeyUsage, false,
                                   new ExtendedKeyUsage(new DERSequence(purposes)));
        }
        // Two non-critical private extensions hold a UTF8String and an INTEGER, to be read back as
        // text and as hex.
        generator.addExtension("1.2.3.4.1", false, new DERUTF8String("hello"));
        generator.addExtension("1.2.3.4.2", false, new DERInteger(5));
        
        byte[] encoded = generator.generate(keys.getPrivate()).getEncoded();
        // Re-parsing the encoded bytes gives the certificate as the platform's CertificateFactory
        // reads it.
        return (X509Certificate)CertificateFactory.getInstance("X.509")
                                                  .generateCertificate(new ByteArrayInputStream(encoded));
    }
    
    @Test
    public void subjectAttributes() throws Exception
    {
        X509Certificate cert = certificate(FULL_SUBJECT, new KeyPurposeId[0]);
        
        assertEquals("Ana Ruiz", X509CertificateUtils.getSubjectCommonName(cert));
        assertEquals("ana@example.com", X509CertificateUtils.getSubjectEmail(cert));
        assertEquals("ES", X509CertificateUtils.getSubjectCountry(cert));
        assertEquals("Ruiz", X509CertificateUtils.getSubjectSurname(cert));
        assertEquals("Ana", X509CertificateUtils.getSubjectGivenName(cert));
        assertEquals("12345678Z", X509CertificateUtils.getSubjectSerialNumber(cert));
        // Of the two OU values, the one written first is returned.
        assertEquals("Dev", X509CertificateUtils.getSubjectOrganizationalUnit(cert));
        assertEquals("Pelravex", X509CertificateUtils.getSubjectOrganization(cert));
        assertEquals("Getafe", X509CertificateUtils.getSubjectLocality(cert));
        assertEquals("Madrid", X509CertificateUtils.getSubjectProvince(cert));
        assertEquals("Engineer", X509CertificateUtils.getSubjectTitle(cert));
        assertEquals("Ana Ruiz", X509CertificateUtils.getSubjectOIDValue(cert, "2.5.4.3"));
        // findValueForOID works on a parsed X509Name directly, without a certificate.
        assertEquals("Pelravex", X509CertificateUtils.findValueForOID(new X509Name(FULL_SUBJECT), X509Name.O));
    }
    
    @Test
    public void missingSubjectAttributeOrCertificateGivesNull() throws Exception
    {
        X509Certificate cert = certificate("CN=Plain", new KeyPurposeId[0]);
        
        assertNull(X509CertificateUtils.getSubjectEmail(cert));
        // A null certificate gives null instead of throwing.
        assertNull(X509CertificateUtils.getSubjectCommonName(null));
    }
    
    @Test
    public void extensionsAsStringOrHex() throws Exception
    {
        X509Certificate cert = certificate("CN=Plain", new KeyPurposeId[0]);
        
        assertArrayEquals(new DERUTF8String("hello").getEncoded(),
                          X509CertificateUtils.findExtensionForOID(cert, new DERObjectIdentifier("1.2.3.4.1"))
                                              .getOctets());
        assertEquals("hello", X509CertificateUtils.getExtensionForOIDAsString(cert, "1.2.3.4.1"));
        // The INTEGER comes back as the hex of its DER encoding, while the UTF8String came back as
        // text; an OID that is absent gives null.
        assertEquals("020105", X509CertificateUtils.getExtensionForOIDAsString(cert, "1.2.3.4.2"));
        assertNull(X509CertificateUtils.getExtensionForOIDAsString(cert, "1.2.3.4.3"));
    }
    
    @Test
    public void keyPurposesComeFromTheExtendedKeyUsage() throws Exception
    {
        X509Certificate all = certificate("CN=All", new KeyPurposeId[]{
            KeyPurposeId.id_kp_timeStamping, KeyPurposeId.id_kp_clientAuth, KeyPurposeId.id_kp_codeSigning,
            KeyPurposeId.id_kp_emailProtection, KeyPurposeId.id_kp_OCSPSigning, KeyPurposeId.id_kp_serverAuth});
        assertTrue(X509CertificateUtils.isValidForTimestamping(all));
        assertTrue(X509CertificateUtils.isValidForClientAuthentication(all));
        assertTrue(X509CertificateUtils.isValidForCodeSigning(all));
        assertTrue(X509CertificateUtils.isValidForEmailProtection(all));
        assertTrue(X509CertificateUtils.isValidForOCSPSigning(all));
        assertTrue(X509CertificateUtils.isValidForServerAuthentication(all));
        
        X509Certificate serverOnly = certificate("CN=Server", new KeyPurposeId[]{KeyPurposeId.id_kp_serverAuth});
        assertTrue(X509CertificateUtils.isValidForServerAuthentication(serverOnly));
        // Only the listed purposes count: server authentication alone does not imply client
        // authentication.
        assertFalse(X509CertificateUtils.isValidForClientAuthentication(serverOnly));
        
        X509Certificate none = certificate("CN=None", new KeyPurposeId[0]);
        // Without the extension at all, server authentication is not granted.
        assertFalse(X509CertificateUtils.isValidForServerAuthentication(none));
    }
}
