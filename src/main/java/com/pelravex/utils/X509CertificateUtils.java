package com.pelravex.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERString;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.util.encoders.Hex;

/**
 * Reads subject attributes and extensions of X.509 certificates through BouncyCastle ASN.1
 * classes. Lookups log a WARNING and return null or false instead of throwing.
 */
public class X509CertificateUtils
{
    /**
     * Method for retrieving the common name of the holder of a certificate
     * @param certificate The certificate to examine
     * @return The common name of the subject of the given certificate
     */
    public static String getSubjectCommonName(X509Certificate certificate)
    {
        return getSubjectValue(certificate, X509Name.CN);
    }
    
    /**
     * Method for retrieving the email address of the holder of a certificate
     * @param certificate The certificate to examine
     * @return The email address of the subject of the given certificate
     */
    public static String getSubjectEmail(X509Certificate certificate)
    {
        return getSubjectValue(certificate, X509Name.EmailAddress);
    }

    /**
     * Method for retrieving the country of residence of the holder of
     * a certificate
     * @param certificate The certificate to examine
     * @return The country of the subject of the given certificate
     */
    public static String getSubjectCountry(X509Certificate certificate)
    {
        return getSubjectValue(certificate, X509Name.C);
    }

    /**
     * Method for retrieving the surname of the holder of a certificate
     * @param certificate The certificate to examine
     * @return The surname of the subject of the given certificate
     */
    public static String getSubjectSurname(X509Certificate certificate)
    {
        return getSubjectValue(certificate, X509Name.SURNAME);
    }

    /**
     * Method for retrieving the given name of the holder of a certificate
     * @param certificate The certificate to examine
     * @return The given name of the subject of the given certificate
     */
    public static String getSubjectGivenName(X509Certificate certificate)
    {
        return getSubjectValue(certificate, X509Name.GIVENNAME);
    }

    /**
     * Method for retrieving the serial number of the holder of a certificate
     * @param certificate The certificate to examine
     * @return The serial number of the subject of the given certificate
     */
    public static String getSubjectSerialNumber(X509Certificate certificate)
    {
        return getSubjectValue(certificate, X509Name.SN);
    }

    /**
     * Method for retrieving the organizational unit of the holder of
     * a certificate
     * @param certificate The certificate to examine
     * @return The organizational unit of the subject of the given certificate
     */
    public static String getSubjectOrganizationalUnit(X509Certificate certificate)
    {
        return getSubjectValue(certificate, X509Name.OU);
    }

    /**
     * Method for retrieving the organization of the holder of a certificate
     * @param certificate The certificate to examine
     * @return The organization of the subject of the given certificate
     */
    public static String getSubjectOrganization(X509Certificate certificate)
    {
        return getSubjectValue(certificate, X509Name.O);
    }
    
    /**
     * Method for retrieving the locality of the holder of
     * a certificate
     * @param certificate The certificate to examine
     * @return The the locality of the subject of the given certificate
     */
    public static String getSubjectLocality(X509Certificate certificate)
    {
        return getSubjectValue(certificate, X509Name.L);
    }

    /**
     * Method for retrieving the province of the holder of
     * a certificate
     * @param certificate The certificate to examine
     * @return The the province of the subject of the given certificate
     */
    public static String getSubjectProvince(X509Certificate certificate)
    {
        return getSubjectValue(certificate, X509Name.ST);
    }

    /**
     * Method for retrieving the title of the holder of
     * a certificate
     * @param certificate The certificate to examine
     * @return The the title of the subject of the given certificate
     */    
    public static String getSubjectTitle(X509Certificate certificate)
    {
        return getSubjectValue(certificate, X509Name.T);
    }

    public static String getSubjectOIDValue(X509Certificate certificate, String oid)
    {
        return getSubjectValue(certificate, new DERObjectIdentifier(oid));
    }
    
    /**
     * The extension value is decoded once more. A string type gives its text; anything else, or
     * undecodable content, gives the raw octets as hex. Returns null when the certificate lacks
     * the extension.
     */
    public static String getExtensionForOIDAsString(X509Certificate certificate,
                                                       String oid)
    {
        ASN1OctetString extValue = findExtensionForOID(certificate,
                                                          new DERObjectIdentifier(oid));
        String result = null;
        
        if(extValue != null){
            InputStream extValueStream = new ByteArrayInputStream(extValue.getOctets());
            ASN1InputStream extValueInput = new ASN1InputStream(extValueStream);
            DERObject derObj = null;
            
            try{
                derObj = extValueInput.readObject();
            }catch(IOException ex){
                ResourceUtils.getLogger().warning(new StringBuffer()
                    .append("Error getting certificate extension with  OID: ")
                    .append(oid)
                    .toString());
            }
            
            // derObj stays null if reading failed, so the hex fallback also covers unreadable
            // content.
            if(derObj instanceof DERString){
                result = ((DERString)derObj).getString();
            }else{
                // BouncyCastle's Hex encoder produces lower-case digits, two per byte.
                result = new String(Hex.encode(extValue.getOctets()));
            }
        }
        
        return result;
    }
    
    /**
     * OIDs and values are parallel lists walked together. Only the first match is returned, so a
     * subject with two OU entries yields just the first. Returns null when the OID is absent.
     */
    public static String findValueForOID(X509Name x509Name,
                                             DERObjectIdentifier oidToFind)
    {
        Iterator oidIterator = x509Name.getOIDs().iterator();
        Iterator valueIterator = x509Name.getValues().iterator();
        
        while(oidIterator.hasNext()){
            DERObjectIdentifier oid = (DERObjectIdentifier)oidIterator.next();
            String value = (String)valueIterator.next();
            
            if(oid.equals(oidToFind)){
                return value;
            }
        }
        
        return null;
    }

    public static boolean isValidForTimestamping(X509Certificate certificate)
    {
        return isValidForPurpose(certificate, KeyPurposeId.id_kp_timeStamping);
    }

    public static boolean isValidForClientAuthentication(X509Certificate certificate)
    {
        return isValidForPurpose(certificate, KeyPurposeId.id_kp_clientAuth);
    }
    
    public static boolean isValidForCodeSigning(X509Certificate certificate)
    {
        return isValidForPurpose(certificate, KeyPurposeId.id_kp_codeSigning);
    }

    public static boolean isValidForEmailProtection(X509Certificate certificate)
    {
        return isValidForPurpose(certificate, KeyPurposeId.id_kp_emailProtection);
    }

    public static boolean isValidForOCSPSigning(X509Certificate certificate)
    {
        return isValidForPurpose(certificate, KeyPurposeId.id_kp_OCSPSigning);
    }
    
    public static boolean isValidForServerAuthentication(X509Certificate certificate)
    {
        return isValidForPurpose(certificate, KeyPurposeId.id_kp_serverAuth);
    }
    
    /**
     * The subject is re-parsed from its DER encoding into an X509Name. Any failure, including a
     * null certificate, is logged and gives null.
     */
    private static String getSubjectValue(X509Certificate certificate,
                                              DERObjectIdentifier oidToFind)
    {
        String result = null;
        
        try{
            byte[] subjectBytes = certificate.getSubjectX500Principal().getEncoded();
            ASN1InputStream x500Input = new ASN1InputStream(new ByteArrayInputStream(subjectBytes));
            DERObject derObj = x500Input.readObject();
            X509Name x509Name = new X509Name((ASN1Sequence)derObj.getDERObject());
            
            result = findValueForOID(x509Name, oidToFind);
        }catch(Exception ex){
            ResourceUtils.getLogger().log(Level.WARNING,
                                              new StringBuffer()
                                                      .append("The value for ")
                                                      .append("the OID ")
                                                      .append(oidToFind.getId())
                                                      .append(" could not be ")
                                                      .append("found in the ")
                                                      .append("subject of a ")
                                                      .append("certificate")
                                                      .toString(),
                                              ex);
        }
        
        return result;
    }
    
    /**
     * getExtensionValue returns the extension wrapped in an extra DER OCTET STRING. This method
     * unwraps that layer, so the returned octets are the extension's own encoding. Returns null
     * when the extension is absent or reading fails.
     */
    public static ASN1OctetString findExtensionForOID(X509Certificate certificate,
                                                         DERObjectIdentifier oidToFind)
    {
        ASN1OctetString result = null;
        
        try{
            byte[] extOctetStringValue = certificate.getExtensionValue(oidToFind.getId());
            if(extOctetStringValue != null){
                ASN1InputStream extOSInput = new ASN1InputStream(new ByteArrayInputStream(extOctetStringValue));
                DERObject derObj = extOSInput.readObject();
                result = DEROctetString.getInstance(derObj);
            }
        }catch(IOException ioe){
            ResourceUtils.getLogger().log(Level.WARNING,
                                              new StringBuffer()
                                                      .append("Error reading ")
                                                      .append("ASN.1 stream to ")
                                                      .append("get extension for ")
                                                      .append("OID ")
                                                      .append(oidToFind)
                                                      .toString(),
                                              ioe);
        }        
        
        return result;
    }
    
    /**
     * Auxiliary method for retrieving the use of a certain certificate
     * @param certificate The certificate to examine
     * @param purposeId The attribute that specifies the certificate use
     * @return true if the certificate is valid for the purpose specified as
     *         a parameter
     */
    private static boolean isValidForPurpose(X509Certificate certificate,
                                                 KeyPurposeId purposeId                  )
    {
        try{
            // getExtendedKeyUsage returns dotted OID strings, or null when the certificate has no
            // extended key usage extension; in that case this method returns false.
            List extKeyUsageList = certificate.getExtendedKeyUsage();
            if(extKeyUsageList == null)
                return false;
            
            Iterator purposesIt = extKeyUsageList.iterator();
            while(purposesIt.hasNext()){
                Object purpose = purposesIt.next();
                // Compares the purpose's dotted OID text with each listed string.
                if(purposeId.getId().equals(purpose)){
                    return true;
                }
            }
        }catch(CertificateParsingException ex){
            ResourceUtils.getLogger().log(Level.WARNING,
                                              "Error buscando un extendedKeyUsage en un certificado",
                                              ex);
        }
        return false;
    }
    
    
}
