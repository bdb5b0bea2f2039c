/*
 * Stand-in for the certificate and envelope natives of the library XWservlet: extractCertInfo,
 * VerifyCertificate, the envelope natives (certificate and key-encryption key forms) and
 * envelopeFile_stream. Called through stubs/native/XWservlet.c with the calling ZaldenorLib first.
 * An envelope is base64 text of a DER ContentInfo holding EnvelopedData, content in SEED/CBC: the
 * PKCS#7 form names the recipient by issuer and serial number, the CMS form by its subject key
 * identifier. Option 2 ("two messages") sends the recipient part and the encrypted content apart,
 * as "key$data". deEnvelopeData opens every form (and DER bytes) with key entry 1.
 */
package stubs.xwservlet;

import static stubs.xwservlet.XWservlet.cert;
import static stubs.xwservlet.XWservlet.dn;
import static stubs.xwservlet.XWservlet.fail;
import static stubs.xwservlet.XWservlet.failInt;
import static stubs.xwservlet.XWservlet.str;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.TimeZone;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.PolicyConstraints;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.KEKRecipientInformation;
import org.bouncycastle.cms.RecipientInfoGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKEKEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKEKRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.util.encoders.Hex;

import zaldenor.crypto.jni.ZaldenorLib;

public class Envelope {

    /** Subject alternative name type of the virtual-ID identification data (KISA identifyData). */
    static final ASN1ObjectIdentifier IDENTIFY_DATA = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1");
    static final byte[] KEK_ID = "kekey".getBytes();
    static final String[] KEY_USAGE = { "digitalSignature", "nonRepudiation", "keyEncipherment", "dataEncipherment",
            "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };

    // ---- certificates ----

    /** Fills the cert_* fields (text; subject and user notice in EUC-KR) that the certificate carries. */
    public static int extractCertInfo(ZaldenorLib lib, byte[] pem) {
        X509Certificate c = pem == null ? null : cert(pem);
        if (c == null)
            return failInt(lib, -130, "extractCertInfo: not a certificate");
        try {
            Extensions ext = new X509CertificateHolder(c.getEncoded()).getExtensions();
            SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            time.setTimeZone(TimeZone.getTimeZone("UTC"));
            lib.cert_Version = b(String.valueOf(c.getVersion()));
            lib.cert_Serial = b(c.getSerialNumber().toString());
            lib.cert_SignatureAlgId = b(c.getSigAlgName());
            lib.cert_Issuer = b(dn(c.getIssuerX500Principal()));
            lib.cert_Subject = dn(c.getSubjectX500Principal()).getBytes("EUC-KR");
            lib.cert_SubjectPublicKeyAlgId = b(c.getPublicKey().getAlgorithm());
            lib.cert_From = b(time.format(c.getNotBefore()));
            lib.cert_To = b(time.format(c.getNotAfter()));
            lib.cert_Signature = b(Hex.toHexString(c.getSignature()));
            lib.cert_PublicKey = b(Hex.toHexString(org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
                    .getInstance(c.getPublicKey().getEncoded()).getPublicKeyData().getBytes()));
            lib.cert_MSFP = b(Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(c.getEncoded())));
            if (c.getPublicKey() instanceof RSAPublicKey) {
                RSAPublicKey rsa = (RSAPublicKey) c.getPublicKey();
                lib.cert_PubKeyLen = rsa.getModulus().bitLength();
                lib.cert_RsaModulus = b(rsa.getModulus().toString(16));
                lib.cert_RsaExponent = b(rsa.getPublicExponent().toString(16));
            }
            if (c.getKeyUsage() != null) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < c.getKeyUsage().length && i < KEY_USAGE.length; i++)
                    if (c.getKeyUsage()[i])
                        add(sb, KEY_USAGE[i]);
                lib.cert_KeyUsage = b(sb.toString());
            }
            List<String> eku = c.getExtendedKeyUsage();
            if (eku != null)
                lib.cert_ExtKeyUsage = b(String.join(",", eku));
            if (ext == null)
                return 0;
            lib.cert_IssuerAltName = names(lib, GeneralNames.fromExtensions(ext, Extension.issuerAlternativeName));
            lib.cert_SubjectAltName = names(lib, GeneralNames.fromExtensions(ext, Extension.subjectAlternativeName));
            policies(lib, CertificatePolicies.fromExtensions(ext));
            ASN1Sequence mappings = ASN1Sequence.getInstance(ext.getExtensionParsedValue(Extension.policyMappings));
            if (mappings != null) {
                StringBuilder sb = new StringBuilder();
                for (ASN1Encodable m : mappings)
                    add(sb, ASN1Sequence.getInstance(m).getObjectAt(0) + "=" + ASN1Sequence.getInstance(m).getObjectAt(1));
                lib.cert_PolicyMapping = b(sb.toString());
            }
            PolicyConstraints pc = PolicyConstraints.fromExtensions(ext);
            if (pc != null)
                lib.cert_PolicyConstraint = b("requireExplicitPolicy=" + pc.getRequireExplicitPolicyMapping()
                        + ",inhibitPolicyMapping=" + pc.getInhibitPolicyMapping());
            BasicConstraints bc = BasicConstraints.fromExtensions(ext);
            if (bc != null)
                lib.cert_BasicConstraint = b("CA=" + bc.isCA() + (bc.getPathLenConstraint() == null ? "" : ",pathLen=" + bc.getPathLenConstraint()));
            CRLDistPoint cdp = CRLDistPoint.fromExtensions(ext);
            if (cdp != null) {
                StringBuilder sb = new StringBuilder();
                for (DistributionPoint p : cdp.getDistributionPoints())
                    if (p.getDistributionPoint() != null && p.getDistributionPoint().getType() == DistributionPointName.FULL_NAME)
                        for (GeneralName n : GeneralNames.getInstance(p.getDistributionPoint().getName()).getNames())
                            add(sb, name(n));
                lib.cert_DistributionPoints = b(sb.toString());
            }
            AuthorityKeyIdentifier aki = AuthorityKeyIdentifier.fromExtensions(ext);
            if (aki != null) {
                lib.cert_AuthorityKeyId = aki.getKeyIdentifierOctets() == null ? null : b(Hex.toHexString(aki.getKeyIdentifierOctets()));
                BigInteger serial = aki.getAuthorityCertSerialNumber();
                lib.cert_IssuerSerial = serial == null ? null : b(serial.toString());
            }
            SubjectKeyIdentifier ski = SubjectKeyIdentifier.fromExtensions(ext);
            if (ski != null)
                lib.cert_SubjectKeyId = b(Hex.toHexString(ski.getKeyIdentifier()));
            AuthorityInformationAccess aia = AuthorityInformationAccess.fromExtensions(ext);
            if (aia != null) {
                StringBuilder sb = new StringBuilder();
                for (AccessDescription d : aia.getAccessDescriptions())
                    add(sb, (d.getAccessMethod().equals(AccessDescription.id_ad_ocsp) ? "ocsp=" : "caIssuers=")
                            + name(d.getAccessLocation()).replaceFirst("^uri=", ""));
                lib.cert_AIA = b(sb.toString());
            }
            return 0;
        } catch (Exception e) {
            return failInt(lib, -130, "extractCertInfo: " + e);
        }
    }

    static byte[] b(String s) {
        return s.getBytes();
    }

    static void add(StringBuilder sb, String s) {
        sb.append(sb.length() > 0 ? "," : "").append(s);
    }

    static String name(GeneralName n) {
        switch (n.getTagNo()) {
        case GeneralName.rfc822Name: return "email=" + n.getName();
        case GeneralName.dNSName: return "dns=" + n.getName();
        case GeneralName.uniformResourceIdentifier: return "uri=" + n.getName();
        case GeneralName.directoryName: return "dn=" + dn(X500Name.getInstance(n.getName()));
        case GeneralName.otherName: return "otherName=" + ASN1Sequence.getInstance(n.getName()).getObjectAt(0);
        default: return "name" + n.getTagNo() + "=" + n.getName();
        }
    }

    /** The names as text; a virtual-ID identification data sets cert_VID, cert_VidHashAlg and is_vid. */
    static byte[] names(ZaldenorLib lib, GeneralNames names) {
        if (names == null)
            return null;
        StringBuilder sb = new StringBuilder();
        for (GeneralName n : names.getNames()) {
            add(sb, name(n));
            ASN1Sequence other = n.getTagNo() == GeneralName.otherName ? ASN1Sequence.getInstance(n.getName()) : null;
            if (other != null && IDENTIFY_DATA.equals(other.getObjectAt(0)))
                vid(lib, ASN1TaggedObject.getInstance(other.getObjectAt(1)).getExplicitBaseObject());
        }
        return b(sb.toString());
    }

    /** identifyData: { realName, { { vid: { [0] hashAlg OPTIONAL, virtualID OCTET STRING } } } } */
    static void vid(ZaldenorLib lib, ASN1Encodable o) {
        if (o instanceof ASN1OctetString && lib.cert_VID == null) {
            lib.cert_VID = b(Hex.toHexString(((ASN1OctetString) o).getOctets()));
            lib.is_vid = 1;
        } else if (o instanceof ASN1TaggedObject) {
            AlgorithmIdentifier alg = AlgorithmIdentifier.getInstance(((ASN1TaggedObject) o).getExplicitBaseObject());
            lib.cert_VidHashAlg = b(new DefaultAlgorithmNameFinder().getAlgorithmName(alg.getAlgorithm()));
        } else if (o instanceof ASN1Sequence) {
            for (ASN1Encodable e : (ASN1Sequence) o)
                vid(lib, e);
        }
    }

    static void policies(ZaldenorLib lib, CertificatePolicies policies) {
        if (policies == null)
            return;
        StringBuilder ids = new StringBuilder(), cps = new StringBuilder(), notice = new StringBuilder();
        for (PolicyInformation p : policies.getPolicyInformation()) {
            add(ids, p.getPolicyIdentifier().getId());
            if (p.getPolicyQualifiers() == null)
                continue;
            for (ASN1Encodable e : p.getPolicyQualifiers()) {
                PolicyQualifierInfo q = PolicyQualifierInfo.getInstance(e);
                if (q.getPolicyQualifierId().equals(PolicyQualifierId.id_qt_cps))
                    add(cps, q.getQualifier().toString());
                else if (UserNotice.getInstance(q.getQualifier()).getExplicitText() != null)
                    add(notice, UserNotice.getInstance(q.getQualifier()).getExplicitText().getString());
            }
        }
        lib.cert_Policy = b(ids.toString());
        lib.cert_CPS = cps.length() == 0 ? null : b(cps.toString());
        try {
            lib.cert_UserNotice = notice.length() == 0 ? null : notice.toString().getBytes("EUC-KR");
        } catch (java.io.UnsupportedEncodingException e) {
            lib.cert_UserNotice = b(notice.toString());
        }
    }

    /** Chain to a CA certificate of the root store (keydb_dir), validity period, acceptable CA DN list. */
    public static int VerifyCertificate(ZaldenorLib lib, byte[] pem, byte[] keydbDir, byte[] raHost, int raPort,
            byte[] certPolicy, byte[] privateRaAddr, int privateRaPort, byte[] srvCertFN, byte[] srvKeyFN,
            byte[] raCertFN, byte[] istoken, byte[] scanLog) {
        X509Certificate c = pem == null ? null : cert(pem);
        if (c == null)
            return failInt(lib, -150, "VerifyCertificate: not a certificate");
        try {
            c.checkValidity();
        } catch (Exception e) {
            return failInt(lib, -151, "VerifyCertificate: outside the validity period: " + e.getMessage());
        }
        X509Certificate ca = null;
        for (X509Certificate s : XWservlet.storeCAs(str(keydbDir))) {
            try {
                if (s.getSubjectX500Principal().equals(c.getIssuerX500Principal())) {
                    c.verify(s.getPublicKey());
                    ca = s;
                }
            } catch (Exception e) {
                // signed by another key of the same name
            }
        }
        if (ca == null)
            return failInt(lib, -152, "VerifyCertificate: no CA of the root store issued it [" + dn(c.getIssuerX500Principal()) + "]");
        String list = XWservlet.accDnList;
        if (list != null && list.trim().length() > 0
                && !Arrays.asList(list.toLowerCase().split("//")).contains(dn(ca.getSubjectX500Principal()).toLowerCase()))
            return failInt(lib, -153, "VerifyCertificate: CA not acceptable [" + dn(ca.getSubjectX500Principal()) + "]");
        lib.errno = 0;
        return 0;
    }

    // ---- envelopes ----

    static OutputEncryptor encryptor() throws Exception {
        return new JceCMSContentEncryptorBuilder(CMSAlgorithm.SEED_CBC).setProvider("BC").build();
    }

    /** A recipient certificate (PEM or DER): PKCS#7 form by issuer and serial, CMS form by subject key identifier. */
    static RecipientInfoGenerator to(byte[] pem, boolean cms) throws Exception {
        X509Certificate c = pem == null ? null : cert(pem);
        if (c == null)
            throw new IllegalArgumentException("not a recipient certificate");
        byte[] ski = c.getExtensionValue(Extension.subjectKeyIdentifier.getId());
        if (cms && ski != null)
            return new JceKeyTransRecipientInfoGenerator(ASN1OctetString.getInstance(
                    ASN1OctetString.getInstance(ski).getOctets()).getOctets(), c.getPublicKey()).setProvider("BC");
        return new JceKeyTransRecipientInfoGenerator(c).setProvider("BC");
    }

    /** The key-encryption key: the first 16 bytes of the key's hash (1 MD5, 2 SHA-1), a SEED key. */
    static SecretKey kek(byte[] key, int alg) throws Exception {
        if (alg != 1 && alg != 2)
            throw new IllegalArgumentException("unsupported keKey hash algorithm [" + alg + "]");
        byte[] h = MessageDigest.getInstance(alg == 1 ? "MD5" : "SHA-1").digest(key);
        return new SecretKeySpec(Arrays.copyOf(h, 16), "SEED");
    }

    static byte[] seal(ZaldenorLib lib, String name, byte[] plain, int option, RecipientInfoGenerator... to) {
        try {
            if (option != 1 && option != 2)
                throw new IllegalArgumentException("option must be 1 or 2 [" + option + "]");
            CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
            for (RecipientInfoGenerator r : to)
                gen.addRecipientInfoGenerator(r);
            ContentInfo ci = gen.generate(new CMSProcessableByteArray(plain), encryptor()).toASN1Structure();
            Base64.Encoder b64 = Base64.getEncoder();
            String text;
            if (option == 1) {
                text = b64.encodeToString(ci.getEncoded("DER"));
            } else {
                EnvelopedData ed = EnvelopedData.getInstance(ci.getContent());
                EncryptedContentInfo eci = ed.getEncryptedContentInfo();
                ContentInfo key = new ContentInfo(ci.getContentType(), new EnvelopedData(ed.getOriginatorInfo(),
                        ed.getRecipientInfos(), new EncryptedContentInfo(eci.getContentType(),
                                eci.getContentEncryptionAlgorithm(), null), ed.getUnprotectedAttrs()));
                text = b64.encodeToString(key.getEncoded("DER")) + "$" + b64.encodeToString(eci.getEncryptedContent().getOctets());
            }
            lib.errno = 0;
            return text.getBytes();
        } catch (Exception e) {
            return fail(lib, -140, name + ": " + e);
        }
    }

    /** Any envelope form: DER bytes, one base64 message, or the two messages "key$data". */
    static CMSEnvelopedData open(byte[] data) throws Exception {
        if (data.length > 0 && data[0] == 0x30)
            return new CMSEnvelopedData(data);
        String[] part = new String(data).trim().split("\\$");
        Base64.Decoder b64 = Base64.getMimeDecoder();
        ContentInfo ci = ContentInfo.getInstance(b64.decode(part[0]));
        if (part.length == 2) {
            EnvelopedData ed = EnvelopedData.getInstance(ci.getContent());
            EncryptedContentInfo eci = ed.getEncryptedContentInfo();
            ci = new ContentInfo(ci.getContentType(), new EnvelopedData(ed.getOriginatorInfo(), ed.getRecipientInfos(),
                    new EncryptedContentInfo(eci.getContentType(), eci.getContentEncryptionAlgorithm(),
                            new DEROctetString(b64.decode(part[1]))), ed.getUnprotectedAttrs()));
        }
        return new CMSEnvelopedData(ci);
    }

    static byte[] openKek(ZaldenorLib lib, String name, byte[] key, int alg, byte[] data) {
        try {
            SecretKey kek = kek(key, alg);
            for (RecipientInformation r : open(data).getRecipientInfos().getRecipients())
                if (r instanceof KEKRecipientInformation) {
                    byte[] plain = r.getContent(new JceKEKEnvelopedRecipient(kek).setProvider("BC"));
                    lib.errno = 0;
                    return plain;
                }
            return fail(lib, -141, name + ": not enveloped under a key-encryption key");
        } catch (Exception e) {
            return fail(lib, -141, name + ": cannot open with this key: " + e);
        }
    }

    /** (certificate PEM, plain, option 1/2): PKCS#7 form. */
    public static byte[] envelopeData(ZaldenorLib lib, byte[] pem, byte[] plain, int option) {
        try {
            return seal(lib, "envelopeData", plain, option, to(pem, false));
        } catch (Exception e) {
            return fail(lib, -140, "envelopeData: " + e.getMessage());
        }
    }

    public static byte[] envelopeDataCMS(ZaldenorLib lib, byte[] pem, byte[] plain, int option) {
        try {
            return seal(lib, "envelopeDataCMS", plain, option, to(pem, true));
        } catch (Exception e) {
            return fail(lib, -140, "envelopeDataCMS: " + e.getMessage());
        }
    }

    public static byte[] multiCertsEnvDataCMS(ZaldenorLib lib, byte[][] pems, byte[] plain, int option) {
        try {
            RecipientInfoGenerator[] to = new RecipientInfoGenerator[pems.length];
            for (int i = 0; i < pems.length; i++)
                to[i] = to(pems[i], true);
            return seal(lib, "multiCertsEnvDataCMS", plain, option, to);
        } catch (Exception e) {
            return fail(lib, -140, "multiCertsEnvDataCMS: " + e.getMessage());
        }
    }

    /** (key, plain, option 1/2): under the key's SHA-1 key-encryption key. */
    public static byte[] keKeyEnvelopeData(ZaldenorLib lib, byte[] key, byte[] plain, int option) {
        return sealKek(lib, "keKeyEnvelopeData", key, 2, plain, option);
    }

    public static byte[] keKeyEnvelopeDataCMS(ZaldenorLib lib, byte[] key, byte[] plain, int option) {
        return sealKek(lib, "keKeyEnvelopeDataCMS", key, 2, plain, option);
    }

    /** (key, hash id 1 MD5 / 2 SHA-1, plain, two messages). */
    public static byte[] keKeyEnvelopeDataEx(ZaldenorLib lib, byte[] key, int alg, byte[] plain, boolean twoMessages) {
        return sealKek(lib, "keKeyEnvelopeDataEx", key, alg, plain, twoMessages ? 2 : 1);
    }

    static byte[] sealKek(ZaldenorLib lib, String name, byte[] key, int alg, byte[] plain, int option) {
        try {
            return seal(lib, name, plain, option, new JceKEKRecipientInfoGenerator(KEK_ID, kek(key, alg)).setProvider("BC"));
        } catch (Exception e) {
            return fail(lib, -140, name + ": " + e.getMessage());
        }
    }

    /** (key, enveloped). */
    public static byte[] keKeyDeEnvelopeData(ZaldenorLib lib, byte[] key, byte[] data) {
        return openKek(lib, "keKeyDeEnvelopeData", key, 2, data);
    }

    /** (key, hash id, enveloped). */
    public static byte[] keKeyDeEnvelopeDataEx(ZaldenorLib lib, byte[] key, int alg, byte[] data) {
        return openKek(lib, "keKeyDeEnvelopeDataEx", key, alg, data);
    }

    /** Opens data enveloped to the server certificate with key entry 1. */
    public static byte[] deEnvelopeData(ZaldenorLib lib, byte[] data) {
        X509Certificate c = XWservlet.entryCert[1];
        if (c == null || XWservlet.entryKey[1] == null)
            return fail(lib, -142, "deEnvelopeData: no server key (key entry 1) loaded");
        try {
            RecipientInformation r = open(data).getRecipientInfos().get(new JceKeyTransRecipientId(c));
            if (r == null)
                return fail(lib, -141, "deEnvelopeData: not enveloped to the server certificate [" + dn(c.getSubjectX500Principal()) + "]");
            byte[] plain = r.getContent(new JceKeyTransEnvelopedRecipient(XWservlet.entryKey[1]).setProvider("BC"));
            lib.errno = 0;
            return plain;
        } catch (Exception e) {
            return fail(lib, -141, "deEnvelopeData: " + e);
        }
    }

    /** Envelopes the file input_file to cert, writing the DER (BER) envelope through lib.writeStream. */
    public static int envelopeFile_stream(final ZaldenorLib lib, byte[] inputFile, byte[] cert, boolean useCms) {
        try {
            CMSEnvelopedDataStreamGenerator gen = new CMSEnvelopedDataStreamGenerator();
            gen.addRecipientInfoGenerator(to(cert, useCms));
            OutputStream sink = new OutputStream() {
                public void write(int b) throws IOException {
                    write(new byte[] { (byte) b }, 0, 1);
                }

                public void write(byte[] b, int off, int len) throws IOException {
                    if (lib.writeStream(Arrays.copyOfRange(b, off, off + len)) != 0)
                        throw new IOException("no output stream set");
                }
            };
            OutputStream out = gen.open(sink, encryptor());
            Files.copy(Paths.get(str(inputFile).trim()), out);
            out.close();
            lib.errno = 0;
            return 0;
        } catch (Exception e) {
            return failInt(lib, -143, "envelopeFile_stream: " + e);
        }
    }
}
