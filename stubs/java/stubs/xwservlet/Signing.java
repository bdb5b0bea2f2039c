/*
 * Stand-in for the signing natives of the library XWservlet: raw signatures (genSignature, verifySignature),
 * file signing and its verification (signed files in the layout of FileSignVerifier.resetRead: SignedData,
 * UTF8String name, UTCTime date, OCTET STRING content to EOF), time stamps from an RFC 3161 authority over HTTP,
 * verification of messages signed in the browser (lower-case hex, or base64, of a CMS SignedData) and the
 * virtual ID checks. Keys come from the key entries (entry 1 = server) that XWservlet's setup natives load.
 */
package stubs.xwservlet;

import static stubs.xwservlet.XWservlet.*;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.OtherName;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.bouncycastle.util.encoders.Hex;

import zaldenor.crypto.jni.ZaldenorLib;

public class Signing {

    /** KISA identifyData (subject alternative name, otherName): real name and virtual ID of the holder. */
    static final ASN1ObjectIdentifier IDENTIFY_DATA = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1");

    // ---- helpers ----

    static int ok(ZaldenorLib lib) {
        lib.errno = 0;
        lib.errMsg = null;
        return 0;
    }

    static boolean blank(byte[] b) {
        return b == null || new String(b).trim().isEmpty();
    }

    static File file(byte[] path) {
        return new File(str(path).trim());
    }

    /** Signed data as the callers hand it on: DER, lower-case hex text or base64 text. */
    static byte[] der(byte[] data) {
        if (data == null || data.length == 0 || data[0] == 0x30)
            return data;
        String s = new String(data).trim();
        byte[] h = hex(s.getBytes());
        return h != null ? h : Base64.getMimeDecoder().decode(s);
    }

    static String time(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(d);
    }

    static String sigAlg(String hash, PrivateKey key) {
        return hash.replace("-", "") + "with" + ("EC".equals(key.getAlgorithm()) ? "ECDSA" : key.getAlgorithm());
    }

    /** Adds a signer (certificate and key) to existing signed data, or signs anew; content stays detached. */
    static CMSSignedData sign(CMSSignedData old, byte[] content, X509Certificate cert, PrivateKey key, boolean cms)
            throws Exception {
        if (cert == null || key == null)
            throw new IllegalStateException("no signing key loaded (key entry 1)");
        CMSSignedDataGenerator g = new CMSSignedDataGenerator();
        JcaX509CertificateHolder holder = new JcaX509CertificateHolder(cert);
        if (old != null) {
            g.addSigners(old.getSignerInfos());
            g.addCertificates(old.getCertificates());
        }
        if (old == null || old.getCertificates().getMatches(null).stream().noneMatch(holder::equals))
            g.addCertificate(holder);
        JcaSignerInfoGeneratorBuilder b = new JcaSignerInfoGeneratorBuilder(
                new JcaDigestCalculatorProviderBuilder().setProvider("BC").build());
        org.bouncycastle.operator.ContentSigner cs = new JcaContentSignerBuilder(sigAlg("SHA-256", key)).setProvider("BC").build(key);
        byte[] ski = cert.getExtensionValue("2.5.29.14");
        // The CMS form names the signer by its subject key identifier, the PKCS#7 form by issuer and serial.
        g.addSignerInfoGenerator(cms && ski != null ? b.build(cs, SubjectKeyIdentifier.getInstance(
                JcaX509ExtensionUtils.parseExtensionValue(ski)).getKeyIdentifier()) : b.build(cs, cert));
        return g.generate(new CMSProcessableByteArray(content), false);
    }

    /** Checks every signer and its certificate (root store CAs, CA DN list) and any time stamps; gives the certificates. */
    static List<X509Certificate> verify(CMSSignedData sd, String keydbDir, String dnList) throws Exception {
        List<X509Certificate> out = new ArrayList<X509Certificate>();
        if (sd.getSignerInfos().size() == 0)
            throw new IllegalArgumentException("no signer");
        for (SignerInformation si : sd.getSignerInfos().getSigners()) {
            Collection<X509CertificateHolder> m = sd.getCertificates().getMatches(si.getSID());
            if (m.isEmpty())
                throw new IllegalArgumentException("signer certificate missing");
            X509Certificate c = new JcaX509CertificateConverter().setProvider("BC").getCertificate(m.iterator().next());
            if (!si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(c)))
                throw new IllegalArgumentException("signature verification failed");
            check(c, keydbDir, dnList);
            for (TimeStampToken t : stamps(si)) {
                Collection<X509CertificateHolder> tc = t.getCertificates().getMatches(t.getSID());
                if (tc.isEmpty())
                    throw new IllegalArgumentException("time stamp: TSA certificate missing");
                t.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(tc.iterator().next()));
                DigestCalculator dc = new JcaDigestCalculatorProviderBuilder().setProvider("BC").build()
                        .get(t.getTimeStampInfo().getMessageImprintAlgOID() == null ? null
                                : new AlgorithmIdentifier(t.getTimeStampInfo().getMessageImprintAlgOID()));
                dc.getOutputStream().write(si.getSignature());
                if (!Arrays.equals(dc.getDigest(), t.getTimeStampInfo().getMessageImprintDigest()))
                    throw new IllegalArgumentException("time stamp does not match the signature");
            }
            out.add(c);
        }
        return out;
    }

    static void check(X509Certificate c, String keydbDir, String dnList) throws Exception {
        c.checkValidity();
        String issuer = dn(c.getIssuerX500Principal());
        if (keydbDir != null && !keydbDir.trim().isEmpty()) {
            boolean trusted = false;
            for (X509Certificate ca : storeCAs(keydbDir)) {
                try {
                    if (dn(ca.getSubjectX500Principal()).equalsIgnoreCase(issuer)) {
                        c.verify(ca.getPublicKey());
                        trusted = true;
                    }
                } catch (Exception e) {
                    // another CA of the same name may still match
                }
            }
            if (!trusted)
                throw new IllegalArgumentException("certificate [" + dn(c.getSubjectX500Principal())
                        + "] is not issued by a CA of the root store");
        }
        String list = dnList != null && !dnList.trim().isEmpty() ? dnList : accDnList;
        if (list != null && !list.trim().isEmpty()
                && Arrays.stream(list.split("//")).map(String::trim).noneMatch(issuer::equalsIgnoreCase))
            throw new IllegalArgumentException("issuer [" + issuer + "] is not in the CA DN list");
    }

    static List<TimeStampToken> stamps(SignerInformation si) throws Exception {
        List<TimeStampToken> out = new ArrayList<TimeStampToken>();
        AttributeTable u = si.getUnsignedAttributes();
        if (u != null)
            for (Attribute a : u.toASN1Structure().getAttributes())
                if (a.getAttrType().equals(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken))
                    out.add(new TimeStampToken(ContentInfo.getInstance(a.getAttrValues().getObjectAt(0))));
        return out;
    }

    /** Sets the fields of the first signer: signer_pem, userid, sign time and time stamp. */
    static void report(ZaldenorLib lib, CMSSignedData sd, List<X509Certificate> certs) throws Exception {
        SignerInformation si = sd.getSignerInfos().getSigners().iterator().next();
        lib.signer_pem = pem(certs.get(0)).getBytes();
        String subject = dn(certs.get(0).getSubjectX500Principal()), id = null;
        for (String part : subject.split(","))
            if (part.startsWith("uid=") || (id == null && part.startsWith("cn=")))
                id = part.substring(part.indexOf('=') + 1);
        lib.userid = id == null ? null : id.getBytes();
        if (lib.signedAttr_signTime != null && lib.signedAttr_signTime.length > 0)
            lib.signedAttr_signTime[0] = signTime(si);
        for (TimeStampToken t : stamps(si)) {
            TimeStampTokenInfo info = t.getTimeStampInfo();
            lib.timestamp_time = time(info.getGenTime()).getBytes();
            org.bouncycastle.tsp.GenTimeAccuracy a = info.getGenTimeAccuracy();
            lib.timestamp_accuracy = a == null ? null : String.format("%d.%03d", a.getSeconds(), a.getMillis()).getBytes();
        }
    }

    static byte[] signTime(SignerInformation si) {
        Attribute a = si.getSignedAttributes() == null ? null : si.getSignedAttributes().get(CMSAttributes.signingTime);
        return a == null ? null : time(Time.getInstance(a.getAttrValues().getObjectAt(0)).getDate()).getBytes();
    }

    /** Sets VerifynSigner and the szVerifySubject / VerfiyCertPem / signedAttr_signTime rows. */
    static void reportAll(ZaldenorLib lib, CMSSignedData sd, List<X509Certificate> certs) {
        lib.VerifynSigner = certs.size();
        int i = 0;
        for (SignerInformation si : sd.getSignerInfos().getSigners()) {
            if (lib.szVerifySubject != null && i < lib.szVerifySubject.length)
                lib.szVerifySubject[i] = dn(certs.get(i).getSubjectX500Principal()).getBytes();
            if (lib.VerfiyCertPem != null && i < lib.VerfiyCertPem.length)
                lib.VerfiyCertPem[i] = pem(certs.get(i)).getBytes();
            if (lib.signedAttr_signTime != null && i < lib.signedAttr_signTime.length)
                lib.signedAttr_signTime[i] = signTime(si);
            i++;
        }
    }

    // ---- signed files: SignedData TLV, UTF8String name, UTCTime date, OCTET STRING header, content to EOF ----

    static final class SignedFile {
        byte[] signedData, content;
        String name;
        Date date;
    }

    static final class Reader {
        final InputStream in;

        Reader(InputStream in) {
            this.in = in;
        }

        int read() throws IOException {
            int b = in.read();
            if (b < 0)
                throw new IOException("signed file: unexpected end");
            return b;
        }

        long length() throws IOException {
            int b = read();
            if (b < 0x80)
                return b;
            long n = 0;
            for (int i = b - 0x80; i > 0; i--)
                n = (n << 8) | read();
            return n;
        }

        byte[] bytes(long n) throws IOException {
            byte[] b = new byte[(int) n];
            int off = 0;
            while (off < b.length) {
                int r = in.read(b, off, b.length - off);
                if (r < 0)
                    throw new IOException("signed file: unexpected end");
                off += r;
            }
            return b;
        }

        /** The next element of the given tag: its whole encoding (full) or its value. */
        byte[] next(int tag, boolean full) throws IOException {
            if (read() != tag)
                throw new IOException("signed file: tag " + tag + " expected");
            long n = length();
            byte[] v = bytes(n);
            if (!full)
                return v;
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(header(tag, n));
            o.write(v);
            return o.toByteArray();
        }
    }

    static byte[] header(int tag, long n) {
        if (n < 0x80)
            return new byte[] { (byte) tag, (byte) n };
        byte[] len = BigInteger.valueOf(n).toByteArray();
        int skip = len[0] == 0 ? 1 : 0;
        byte[] h = new byte[2 + len.length - skip];
        h[0] = (byte) tag;
        h[1] = (byte) (0x80 + len.length - skip);
        System.arraycopy(len, skip, h, 2, len.length - skip);
        return h;
    }

    /** Reads a signed file, or its split header (no content part) when content is false. */
    static SignedFile parse(InputStream in, boolean content) throws IOException {
        try {
            Reader r = new Reader(in);
            SignedFile f = new SignedFile();
            f.signedData = r.next(0x30, true);
            f.name = new String(r.next(0x0C, false), "UTF-8");
            f.date = ASN1UTCTime.getInstance(r.next(0x17, true)).getAdjustedDate();
            if (content) {
                if (r.read() != 0x04)
                    throw new IOException("signed file: content expected");
                f.content = r.bytes(r.length());
                if (in.read() >= 0)
                    throw new IOException("signed file: data after the content");
            }
            return f;
        } catch (java.text.ParseException e) {
            throw new IOException("signed file: bad date");
        } finally {
            in.close();
        }
    }

    /** The signed file at path, or null when it is a plain file. */
    static SignedFile signedFile(File f) {
        try {
            SignedFile sf = parse(new FileInputStream(f), true);
            new CMSSignedData(sf.signedData);
            return sf;
        } catch (Exception e) {
            return null;
        }
    }

    static void write(File out, CMSSignedData sd, String name, Date date, byte[] content) throws IOException {
        File tmp = new File(out.getPath() + ".tmp");
        OutputStream o = new BufferedOutputStream(new FileOutputStream(tmp));
        try {
            o.write(sd.getEncoded("DER"));
            o.write(new DERUTF8String(name).getEncoded());
            o.write(new DERUTCTime(date).getEncoded());
            o.write(header(0x04, content.length));
            o.write(content);
        } finally {
            o.close();
        }
        Files.move(tmp.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    // ---- raw signatures ----

    public static byte[] genSignature(ZaldenorLib lib, byte[] msg, int alg) {
        String hash = alg == 0 ? "SHA-256" : hashName(alg);
        if (hash == null)
            return fail(lib, -301, "genSignature: unsupported hash algorithm [" + alg + "]");
        if (entryKey[1] == null)
            return fail(lib, -302, "genSignature: no server key loaded");
        try {
            Signature s = Signature.getInstance(sigAlg(hash, entryKey[1]), "BC");
            s.initSign(entryKey[1]);
            s.update(msg);
            ok(lib);
            return Hex.toHexString(s.sign()).getBytes();
        } catch (Exception e) {
            return fail(lib, -303, "genSignature: " + e);
        }
    }

    /** sig: signature (hex text or raw), msg: the data, alg: hash id, cert: signer certificate, blank for the server's. */
    public static int verifySignature(ZaldenorLib lib, byte[] sig, byte[] msg, int alg, byte[] cert) {
        String hash = alg == 0 ? "SHA-256" : hashName(alg);
        X509Certificate c = blank(cert) ? entryCert[1] : XWservlet.cert(cert);
        if (hash == null || c == null || sig == null || msg == null)
            return failInt(lib, -311, "verifySignature: bad hash id [" + alg + "], certificate or data");
        try {
            byte[] raw = hex(new String(sig).trim().getBytes());
            Signature s = Signature.getInstance(hash.replace("-", "") + "with"
                    + ("EC".equals(c.getPublicKey().getAlgorithm()) ? "ECDSA" : c.getPublicKey().getAlgorithm()), "BC");
            s.initVerify(c.getPublicKey());
            s.update(msg);
            if (s.verify(raw == null ? sig : raw))
                return ok(lib);
        } catch (Exception e) {
            return failInt(lib, -312, "verifySignature: " + e);
        }
        return failInt(lib, -313, "verifySignature: signature does not match the data");
    }

    // ---- file signing ----

    /** cms: 1 = CMS form; toMsg: 1 = return the detached signature (hex) in signFileMsg instead of a file. */
    public static int signFile(ZaldenorLib lib, byte[] in, byte[] out, int cms, int toMsg, int reserved) {
        try {
            File src = file(in);
            byte[] content = Files.readAllBytes(src.toPath());
            CMSSignedData sd = sign(null, content, entryCert[1], entryKey[1], cms == 1);
            if (toMsg == 1 && blank(out)) {
                lib.signFileMsg = Hex.toHexString(sd.getEncoded("DER")).getBytes();
                return ok(lib);
            }
            write(file(out), sd, src.getName(), new Date(src.lastModified()), content);
            return ok(lib);
        } catch (Exception e) {
            return failInt(lib, -321, "signFile: " + e);
        }
    }

    public static int signFileMulti(ZaldenorLib lib, byte[] in, byte[] out, int cms) {
        return addSigner(lib, "signFileMulti", in, out, cms == 1, entryCert[1], entryKey[1]);
    }

    /** cert: PEM or DER; key: PKCS#8 PEM or DER, encrypted under password or plain. */
    public static int signFileMultiWithKey(ZaldenorLib lib, byte[] cert, byte[] key, byte[] password, byte[] in,
            byte[] out, int cms) {
        lib.nSigner = 0;
        X509Certificate c = XWservlet.cert(cert);
        PrivateKey k;
        try {
            Object o = new String(key).startsWith("-----") ? new PEMParser(new StringReader(new String(key))).readObject()
                    : tryEncrypted(key);
            k = XWservlet.key(o, new String(password).trim());
        } catch (Exception e) {
            return failInt(lib, -331, "signFileMultiWithKey: cannot read the key: " + e);
        }
        if (c == null)
            return failInt(lib, -332, "signFileMultiWithKey: cannot read the certificate");
        return addSigner(lib, "signFileMultiWithKey", in, out, cms == 1, c, k);
    }

    static Object tryEncrypted(byte[] der) {
        try {
            return new PKCS8EncryptedPrivateKeyInfo(der);
        } catch (Exception e) {
            return org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(der);
        }
    }

    /** Signs a plain file, or adds a signer to a signed one, and reports every signer (nSigner, szSubject, certPem). */
    static int addSigner(ZaldenorLib lib, String name, byte[] in, byte[] out, boolean cms, X509Certificate cert,
            PrivateKey key) {
        lib.nSigner = 0;
        try {
            File src = file(in);
            SignedFile sf = signedFile(src);
            byte[] content = sf != null ? sf.content : Files.readAllBytes(src.toPath());
            CMSSignedData old = null;
            if (sf != null)
                verify(old = new CMSSignedData(new CMSProcessableByteArray(content), sf.signedData), null, null);
            CMSSignedData sd = sign(old, content, cert, key, cms);
            List<X509Certificate> certs = verify(sd, null, null);
            write(file(out), sd, sf != null ? sf.name : src.getName(),
                    sf != null ? sf.date : new Date(src.lastModified()), content);
            lib.nSigner = certs.size();
            for (int i = 0; i < certs.size() && i < lib.szSubject.length; i++) {
                lib.szSubject[i] = dn(certs.get(i).getSubjectX500Principal()).getBytes();
                lib.certPem[i] = pem(certs.get(i)).getBytes();
            }
            return ok(lib);
        } catch (Exception e) {
            return failInt(lib, -333, name + ": " + e);
        }
    }

    /** Writes the signed file of a detached signature (DER, hex or base64) and the content file. */
    public static int detachedFileSignCombine(ZaldenorLib lib, byte[] out, byte[] signature, byte[] contentFile) {
        try {
            File src = file(contentFile);
            byte[] content = Files.readAllBytes(src.toPath());
            CMSSignedData sd = new CMSSignedData(new CMSProcessableByteArray(content), der(signature));
            verify(sd, null, null);
            write(file(out), sd, src.getName(), new Date(src.lastModified()), content);
            return ok(lib);
        } catch (Exception e) {
            return failInt(lib, -341, "detachedFileSignCombine: " + e);
        }
    }

    /**
     * Signs a plain file with the server key (or takes a signed file as it is) and adds to each signer a
     * signature time stamp from the TSA at ip:port (RFC 3161 over HTTP). The delimiter is not used here.
     */
    public static int addFileTimeStampMsg(ZaldenorLib lib, byte[] in, byte[] out, byte[] ip, int port, int delimiter,
            int cms) {
        try {
            File src = file(in);
            SignedFile sf = signedFile(src);
            byte[] content = sf != null ? sf.content : Files.readAllBytes(src.toPath());
            CMSSignedData sd = sf != null ? new CMSSignedData(new CMSProcessableByteArray(content), sf.signedData)
                    : sign(null, content, entryCert[1], entryKey[1], cms == 1);
            verify(sd, null, null);
            List<SignerInformation> signers = new ArrayList<SignerInformation>();
            for (SignerInformation si : sd.getSignerInfos().getSigners()) {
                ASN1EncodableVector v = si.getUnsignedAttributes() == null ? new ASN1EncodableVector()
                        : si.getUnsignedAttributes().toASN1EncodableVector();
                v.add(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                        new DERSet(stamp(str(ip).trim(), port, si.getSignature()).toCMSSignedData().toASN1Structure())));
                signers.add(SignerInformation.replaceUnsignedAttributes(si, new AttributeTable(v)));
            }
            sd = CMSSignedData.replaceSigners(sd, new SignerInformationStore(signers));
            write(file(out), sd, sf != null ? sf.name : src.getName(),
                    sf != null ? sf.date : new Date(src.lastModified()), content);
            return ok(lib);
        } catch (Exception e) {
            return failInt(lib, -351, "addFileTimeStampMsg: " + e);
        }
    }

    /** A time stamp token over the SHA-256 of data from the TSA (HTTP POST, application/timestamp-query). */
    static TimeStampToken stamp(String ip, int port, byte[] data) throws Exception {
        TimeStampRequestGenerator g = new TimeStampRequestGenerator();
        g.setCertReq(true);
        TimeStampRequest req = g.generate(TSPAlgorithms.SHA256, MessageDigest.getInstance("SHA-256").digest(data),
                BigInteger.valueOf(new SecureRandom().nextLong()));
        HttpURLConnection c = (HttpURLConnection) new URL("http", ip, port, "/").openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/timestamp-query");
        if (tsaId != null && !tsaId.trim().isEmpty())
            c.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((tsaId + ":" + (tsaPwd == null ? "" : tsaPwd)).getBytes()));
        c.getOutputStream().write(req.getEncoded());
        if (c.getResponseCode() != 200)
            throw new IOException("TSA answered HTTP " + c.getResponseCode());
        TimeStampResponse resp;
        InputStream i = c.getInputStream();
        try {
            resp = new TimeStampResponse(i);
        } finally {
            i.close();
        }
        resp.validate(req);
        if (resp.getTimeStampToken() == null)
            throw new IOException("TSA refused: " + resp.getStatusString());
        return resp.getTimeStampToken();
    }

    // ---- file verification ----

    public static byte[] getSignedDataFromFile(ZaldenorLib lib, byte[] path) {
        try {
            byte[] sd = parse(new FileInputStream(file(path)), true).signedData;
            ok(lib);
            return sd;
        } catch (Exception e) {
            return fail(lib, -361, "getSignedDataFromFile: not a signed file [" + str(path) + "]: " + e.getMessage());
        }
    }

    /** signMode 0: file is a signed file and signed its SignedData; otherwise file is the content and signed the detached signature. */
    public static int verifyFile(ZaldenorLib lib, byte[] file, byte[] signed, byte[] keydbDir, byte[] raHost, int raPort,
            byte[] policy, byte[] pRaAddr, int pRaPort, byte[] srvCertFN, byte[] srvKeyFN, byte[] raCertFN,
            byte[] operatorId, byte[] cadnList, int signMode, int verifyOption) {
        try {
            byte[] content = signMode == 0 ? parse(new FileInputStream(file(file)), true).content
                    : Files.readAllBytes(file(file).toPath());
            CMSSignedData sd = new CMSSignedData(new CMSProcessableByteArray(content), der(signed));
            report(lib, sd, verify(sd, str(keydbDir), str(cadnList)));
            return ok(lib);
        } catch (Exception e) {
            return failInt(lib, -371, "verifyFile: " + e);
        }
    }

    public static int verifyFileMulti(ZaldenorLib lib, byte[] file, byte[] signed) {
        try {
            return verifyMulti(lib, parse(new FileInputStream(file(file)), true).content, signed);
        } catch (Exception e) {
            return failInt(lib, -381, "verifyFileMulti: " + e);
        }
    }

    /** file: the content; signed: the SignedData that mergeSignedFileData gave. */
    public static int verifyFileMultiS(ZaldenorLib lib, byte[] file, byte[] signed) {
        try {
            return verifyMulti(lib, Files.readAllBytes(file(file).toPath()), signed);
        } catch (Exception e) {
            return failInt(lib, -381, "verifyFileMultiS: " + e);
        }
    }

    static int verifyMulti(ZaldenorLib lib, byte[] content, byte[] signed) throws Exception {
        CMSSignedData sd = new CMSSignedData(new CMSProcessableByteArray(content), der(signed));
        reportAll(lib, sd, verify(sd, null, null));
        return ok(lib);
    }

    /** The split form (signed file header whose SignedData has no certificates) with the signer certificates put back. */
    public static byte[] mergeSignedFileData(ZaldenorLib lib, byte[] split, byte[][] certs, byte[][] unused) {
        try {
            List<X509Certificate> list = new ArrayList<X509Certificate>();
            for (byte[] c : certs) {
                X509Certificate x = XWservlet.cert(c);
                if (x == null)
                    throw new IllegalArgumentException("not a certificate");
                list.add(x);
            }
            CMSSignedData sd = new CMSSignedData(parse(new ByteArrayInputStream(split), false).signedData);
            byte[] merged = CMSSignedData.replaceCertificatesAndCRLs(sd, new JcaCertStore(list), null, null).getEncoded("DER");
            ok(lib);
            return merged;
        } catch (Exception e) {
            return fail(lib, -391, "mergeSignedFileData: " + e);
        }
    }

    // ---- signed messages ----

    /** plain: the content of a detached signature, or null for signed data that carries its content. */
    public static byte[] verifyMessage(ZaldenorLib lib, byte[] msg, byte[] plain, byte[] keydbDir, byte[] raHost,
            int raPort, byte[] policy, byte[] pRaAddr, int pRaPort, byte[] srvCertFN, byte[] srvKeyFN, byte[] raCertFN,
            byte[] operatorId, byte[] cadnList, int signType, int verifyOption) {
        try {
            CMSSignedData sd = signedMessage(msg, plain);
            report(lib, sd, verify(sd, str(keydbDir), str(cadnList)));
            ok(lib);
            return plain != null ? plain : (byte[]) sd.getSignedContent().getContent();
        } catch (Exception e) {
            return fail(lib, -401, "verifyMessage: " + e);
        }
    }

    static CMSSignedData signedMessage(byte[] msg, byte[] plain) throws Exception {
        CMSSignedData sd = plain != null ? new CMSSignedData(new CMSProcessableByteArray(plain), der(msg))
                : new CMSSignedData(der(msg));
        if (sd.getSignedContent() == null)
            throw new IllegalArgumentException("signed message without content");
        return sd;
    }

    /** Verifies a message and checks that subject signed it. */
    public static byte[] verifyMessageM(ZaldenorLib lib, byte[] msg, byte[] subject) {
        try {
            CMSSignedData sd = signedMessage(msg, null);
            boolean found = false;
            for (X509Certificate c : verify(sd, null, null))
                found |= dn(c.getSubjectX500Principal()).equalsIgnoreCase(str(subject).trim());
            if (!found)
                return fail(lib, -411, "verifyMessageM: not signed by [" + str(subject) + "]");
            ok(lib);
            return (byte[]) sd.getSignedContent().getContent();
        } catch (Exception e) {
            return fail(lib, -412, "verifyMessageM: " + e);
        }
    }

    public static byte[] verifyMultiSignMessage(ZaldenorLib lib, byte[] msg, byte[] keydbDir, byte[] raHost, int raPort,
            byte[] policy, byte[] pRaAddr, int pRaPort, byte[] raCertFN) {
        try {
            CMSSignedData sd = signedMessage(msg, null);
            reportAll(lib, sd, verify(sd, str(keydbDir), null));
            ok(lib);
            return (byte[]) sd.getSignedContent().getContent();
        } catch (Exception e) {
            return fail(lib, -421, "verifyMultiSignMessage: " + e);
        }
    }

    /** msg "signCount|integrity": integrity is the hex HMAC-SHA256 under the configured MAC of "signCount|" + verified. */
    public static int AnySignIntegrity(ZaldenorLib lib, byte[] msg, byte[] mac, byte[] verified) {
        String m = str(msg);
        int bar = m == null ? -1 : m.indexOf('|');
        if (verified == null || bar < 0 || blank(mac))
            return failInt(lib, -431, "AnySignIntegrity: no verified message, MAC or integrity value");
        try {
            Mac h = Mac.getInstance("HmacSHA256");
            h.init(new SecretKeySpec(mac, "HmacSHA256"));
            h.update(m.substring(0, bar + 1).getBytes());
            if (Hex.toHexString(h.doFinal(verified)).equalsIgnoreCase(m.substring(bar + 1).trim()))
                return ok(lib);
        } catch (Exception e) {
            return failInt(lib, -432, "AnySignIntegrity: " + e);
        }
        return failInt(lib, -433, "AnySignIntegrity: integrity value does not match");
    }

    // ---- virtual ID ----

    /** timeout (the VID idle time) is not used: the VID information carries no time. */
    public static int virtualIDVerify(ZaldenorLib lib, byte[] vidInfo, int timeout, byte[] certPem) {
        X509Certificate c = vid(lib, "virtualIDVerify", vidInfo, certPem);
        if (c == null)
            return lib.errno;
        lib.vid_CertPem = pem(c).getBytes();
        return 0;
    }

    public static int virtualIDVerifyS(ZaldenorLib lib, byte[] vidInfo, byte[] certPem, byte[] envInfo) {
        return vid(lib, "virtualIDVerifyS", vidInfo, certPem) == null ? lib.errno : 0;
    }

    /** envVid: a recipient certificate; env_vid gives the verified identity number enveloped to it (base64 CMS). */
    public static int virtualIDVerifyEx(ZaldenorLib lib, byte[] vidInfo, byte[] certPem, byte[] envInfo, byte[] envVid,
            int envVidLen) {
        if (vid(lib, "virtualIDVerifyEx", vidInfo, certPem) == null)
            return lib.errno;
        X509Certificate to = envVid == null ? null : XWservlet.cert(Arrays.copyOf(envVid, Math.min(envVidLen, envVid.length)));
        if (to == null)
            return failInt(lib, -7105, "virtualIDVerifyEx: env_vid is not a recipient certificate");
        try {
            CMSEnvelopedDataGenerator g = new CMSEnvelopedDataGenerator();
            g.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(to).setProvider("BC"));
            lib.env_vid = Base64.getEncoder().encode(g.generate(new CMSProcessableByteArray(lib.vid_Idn),
                    new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider("BC").build()).getEncoded());
            return ok(lib);
        } catch (Exception e) {
            return failInt(lib, -7106, "virtualIDVerifyEx: " + e);
        }
    }

    /**
     * Opens the VID information (base64 of EnvelopedData to the server certificate, content
     * SEQUENCE { idn PrintableString, randomNum BIT STRING, certificate OPTIONAL }) and checks that
     * h(h(DER SEQUENCE { idn, randomNum })) is the virtual ID in the certificate's identifyData. Sets
     * vid_Idn and vid_RealName (EUC-KR) and gives the certificate, or null.
     */
    static X509Certificate vid(ZaldenorLib lib, String name, byte[] vidInfo, byte[] certPem) {
        if (entryKey[1] == null)
            return fail(lib, -7101, name + ": no server key loaded");
        try {
            CMSEnvelopedData env = new CMSEnvelopedData(Base64.getMimeDecoder().decode(str(vidInfo).trim()));
            RecipientInformation ri = env.getRecipientInfos().getRecipients().iterator().next();
            ASN1Sequence info = ASN1Sequence.getInstance(
                    ri.getContent(new JceKeyTransEnvelopedRecipient(entryKey[1]).setProvider("BC")));
            String idn = ((ASN1String) info.getObjectAt(0)).getString();
            org.bouncycastle.asn1.ASN1BitString random = DERBitString.getInstance(info.getObjectAt(1));
            X509Certificate c = blank(certPem) ? info.size() > 2 ? XWservlet.cert(info.getObjectAt(2).toASN1Primitive().getEncoded())
                    : null : XWservlet.cert(certPem);
            if (c == null)
                return fail(lib, -7102, name + ": no user certificate");
            byte[] san = c.getExtensionValue("2.5.29.17");
            if (san != null)
                for (GeneralName g : GeneralNames.getInstance(JcaX509ExtensionUtils.parseExtensionValue(san)).getNames()) {
                    if (g.getTagNo() != GeneralName.otherName
                            || !OtherName.getInstance(g.getName()).getTypeID().equals(IDENTIFY_DATA))
                        continue;
                    ASN1Sequence data = ASN1Sequence.getInstance(OtherName.getInstance(g.getName()).getValue());
                    ASN1Sequence vid = ASN1Sequence.getInstance(ASN1Sequence.getInstance(
                            ASN1Sequence.getInstance(data.getObjectAt(1)).getObjectAt(0)).getObjectAt(0));
                    ASN1Encodable first = vid.getObjectAt(0);
                    String hash = first instanceof ASN1TaggedObject ? AlgorithmIdentifier.getInstance(
                            ((ASN1TaggedObject) first).getExplicitBaseObject()).getAlgorithm().getId() : "SHA-1";
                    MessageDigest md = MessageDigest.getInstance(hash, "BC");
                    byte[] h = md.digest(md.digest(new DERSequence(new ASN1Encodable[] { new DERPrintableString(idn),
                            random }).getEncoded()));
                    if (!Arrays.equals(h, DEROctetString.getInstance(vid.getObjectAt(vid.size() - 1)).getOctets()))
                        return fail(lib, -7103, name + ": identity number does not match the virtual ID");
                    lib.vid_Idn = idn.getBytes();
                    lib.vid_RealName = ((ASN1String) data.getObjectAt(0)).getString().getBytes("EUC-KR");
                    ok(lib);
                    return c;
                }
            return fail(lib, -7104, name + ": certificate has no virtual ID");
        } catch (Exception e) {
            return fail(lib, -7100, name + ": " + e);
        }
    }
}
