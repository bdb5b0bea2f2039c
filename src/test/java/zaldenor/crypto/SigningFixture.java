/*
 * Builds, once per test class, what the signing tests share: a temporary root store seeded from
 * the example store plus a fresh user CA, a user certificate carrying a virtual ID, a stub
 * time-stamp server, and a config rewritten to point at them. The key setup calls on ZaldenorLib
 * put the server entry into the XWservlet stub, and serverCert and serverKey are read from there.
 * Those fields, and vidInfo and open, which depend on them, work only after setUp. The helpers
 * build certificates, virtual-ID extensions, enveloped VID information and hex SignedData.
 */
package zaldenor.crypto;

import java.io.File;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.*;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.cert.jcajce.*;
import org.bouncycastle.cms.*;
import org.bouncycastle.cms.jcajce.*;
import org.bouncycastle.openssl.jcajce.*;
import org.bouncycastle.operator.jcajce.*;
import org.bouncycastle.util.encoders.Hex;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubs.tsa.TimeStampServer;
import stubs.xwservlet.XWservlet;
import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;

/** Per test JVM: a root store with the example server key and a user CA, a user with a virtual ID, the TSA, the keys loaded. */
public class SigningFixture {
    /**
     * DNs are written most specific first; x500 reverses them for X500Name.
     */
    static final String SERVER = "cn=Zaldenor Server,ou=Security,o=Zaldenor,c=KR";
    static final String USER_CA = "cn=Zaldenor User CA,ou=Security,o=Zaldenor,c=KR";
    static final String USER = "cn=Hong Gildong,ou=People,o=Zaldenor,c=KR";
    static final String IDN = "8001011234567";
    /**
     * The same random value goes into the certificate's virtual ID and into vidInfo, which is what
     * lets a verifier rehash IDN and match.
     */
    static final byte[] RANDOM = Hex.decode("00112233445566778899aabbccddeeff01020304");

    /**
     * The temporary working directory and the root store inside it; file and copy also write into
     * dir.
     */
    static File dir, store;
    static ZaldenorConfig config;
    static TimeStampServer tsa;
    static X509Certificate userCert, serverCert;
    static PrivateKey userKey, serverKey;

    @BeforeClass
    public static void setUp() throws Exception {
        dir = Files.createTempDirectory("signing").toFile();
        store = new File(dir, "rootstore");
        store.mkdir();
        // Seeds the new store from the example root store; the user CA is added next.
        for (String f : new String[] { "ca.pem", "server.pem", "server.key" })
            Files.copy(new File("example/rootstore", f).toPath(), new File(store, f).toPath());
        KeyPair ca = keys(), user = keys();
        // Self-signed, so cert marks it as a CA.
        X509Certificate caCert = cert(USER_CA, ca, USER_CA, ca.getPrivate(), null);
        // Written into the store as its PEM, next to the example files.
        Files.write(new File(store, "userca.pem").toPath(), XWservlet.pem(caCert).getBytes());
        // Signed by the user CA's key and carrying the virtual ID for IDN.
        userCert = cert(USER, user, USER_CA, ca.getPrivate(), vid(IDN, "홍길동"));
        userKey = user.getPrivate();
        // Port 0; the port actually bound is read back into the config below.
        tsa = new TimeStampServer(0, "zaldenor", "tsa1234");
        // Exact-text replacements. If a target text is absent, replace leaves the config pointing
        // at the example store, log directory or port without any warning.
        String conf = new String(Files.readAllBytes(new File("example/webapp/WEB-INF/zaldenor_servlet.conf").toPath()), "UTF-8")
                .replace("\"example/rootstore\"", "\"" + store + "\"").replace("logDir=\"target\"", "logDir=\"" + dir + "\"")
                .replace("tsaPort=\"8318\"", "tsaPort=\"" + tsa.getPort() + "\"");
        File confFile = new File(dir, "zaldenor_servlet.conf");
        Files.write(confFile.toPath(), conf.getBytes("UTF-8"));
        config = new ZaldenorConfig(confFile.getPath());
        ZaldenorLib lib = new ZaldenorLib(config);
        // Loads the server key entry for DN SERVER from the new store. serverCert and serverKey
        // are read from the stub's slot 1 only after this call.
        lib.set_SetServerKeyPWD(store.getPath().getBytes(), SERVER.getBytes(), "server1234".getBytes(), 1);
        // Passes the same user name and password given to the TimeStampServer above.
        lib.set_TSACertificate(store.getPath().getBytes(), "".getBytes(), "".getBytes(), "zaldenor".getBytes(), "tsa1234".getBytes());
        serverCert = XWservlet.entryCert[1];
        serverKey = XWservlet.entryKey[1];
    }

    @AfterClass
    public static void tearDown() {
        // setUp may fail before tsa is created.
        if (tsa != null)
            tsa.stop();
    }

    static KeyPair keys() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        // Each call makes a fresh 2048-bit pair.
        g.initialize(2048);
        return g.generateKeyPair();
    }

    static X509Certificate cert(String subject, KeyPair kp, String issuer, PrivateKey by, GeneralNames san) throws Exception {
        // The serial is the current time in ms, and validity runs one day (86400000 ms) either
        // side of now.
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(x500(issuer), BigInteger.valueOf(now),
                new Date(now - 86400000L), new Date(now + 86400000L), x500(subject), kp.getPublic());
        // Critical basicConstraints, with the CA flag true only when the subject and issuer
        // strings are equal, that is, when the certificate is self-signed.
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(subject.equals(issuer)));
        // The SAN is added, non-critical, only when given.
        if (san != null)
            b.addExtension(Extension.subjectAlternativeName, false, san);
        return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(by)));
    }

    /** DN text, most specific first, as an X500Name (which lists the most general first). */
    static X500Name x500(String dn) {
        // Splits on every comma and joins in reverse, so "cn=A,o=B,c=KR" becomes "c=KR,o=B,cn=A".
        String[] p = dn.split(",");
        StringBuilder s = new StringBuilder();
        for (int i = p.length - 1; i >= 0; i--)
            s.append(s.length() > 0 ? "," : "").append(p[i]);
        return new X500Name(s.toString());
    }

    /** identifyData: realName and a virtual ID h(h(SEQUENCE { idn, random })) under SHA-256. */
    static GeneralNames vid(String idn, String realName) throws Exception {
        // h = SHA-256(SHA-256(DER SEQUENCE of the IDN as PrintableString and RANDOM as BIT
        // STRING)). vidInfo sends the same two values, so a verifier can recompute h.
        byte[] h = hash(hash(new DERSequence(new ASN1Encodable[] { new DERPrintableString(idn), new DERBitString(RANDOM) }).getEncoded()));
        // Pairs the hash algorithm, under explicit tag [0], with h.
        ASN1Encodable vid = new DERSequence(new ASN1Encodable[] {
                new DERTaggedObject(true, 0, new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)), new DEROctetString(h) });
        // The real name as a UTF8String, then the VID nested two SEQUENCE levels deep.
        ASN1Encodable data = new DERSequence(new ASN1Encodable[] { new DERUTF8String(realName),
                new DERSequence(new DERSequence(vid)) });
        // Carried as an otherName under a fixed OID.
        return new GeneralNames(new GeneralName(GeneralName.otherName,
                new OtherName(new ASN1ObjectIdentifier("1.2.410.200004.10.1.1"), data)));
    }

    static byte[] hash(byte[] b) throws Exception {
        return java.security.MessageDigest.getInstance("SHA-256").digest(b);
    }

    /** VID information as the browser sends it: base64 of the EnvelopedData to the server certificate. */
    static String vidInfo(String idn, X509Certificate withCert) throws Exception {
        // The same IDN and RANDOM encodings as in vid, with the certificate's DER appended when
        // given.
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DERPrintableString(idn));
        v.add(new DERBitString(RANDOM));
        if (withCert != null)
            v.add(ASN1Primitive.fromByteArray(withCert.getEncoded()));
        CMSEnvelopedDataGenerator g = new CMSEnvelopedDataGenerator();
        // Enveloped to serverCert, so setUp must already have run; open reverses it with
        // serverKey.
        g.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(serverCert));
        return java.util.Base64.getEncoder().encodeToString(g.generate(new CMSProcessableByteArray(new DERSequence(v).getEncoded()),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded());
    }

    static byte[] open(String base64) throws Exception {
        CMSEnvelopedData env = new CMSEnvelopedData(java.util.Base64.getDecoder().decode(base64));
        // Takes only the first recipient; vidInfo creates exactly one.
        return env.getRecipientInfos().getRecipients().iterator().next().getContent(new JceKeyTransEnvelopedRecipient(serverKey));
    }

    /** A message signed as the browser signs it: lower-case hex of the SignedData (detached: content not carried). */
    static String signed(byte[] content, boolean detached, Object... certAndKey) throws Exception {
        CMSSignedDataGenerator g = new CMSSignedDataGenerator();
        // Arguments alternate certificate and key. Each pair adds a SHA256withRSA signer and its
        // certificate in call order, and an odd count ends in ArrayIndexOutOfBoundsException.
        for (int i = 0; i < certAndKey.length; i += 2) {
            X509Certificate c = (X509Certificate) certAndKey[i];
            g.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", (PrivateKey) certAndKey[i + 1], c));
            g.addCertificate(new JcaX509CertificateHolder(c));
        }
        // Content is encapsulated unless detached; Hex gives lower case.
        return Hex.toHexString(g.generate(new CMSProcessableByteArray(content), !detached).getEncoded());
    }

    /** The user's key as encrypted PKCS#8 PEM. */
    static byte[] userKeyPem(String password) throws Exception {
        StringWriter w = new StringWriter();
        JcaPEMWriter pw = new JcaPEMWriter(w);
        // PKCS#8 encryption with AES-256-CBC under the given password.
        pw.writeObject(new JcaPKCS8Generator(userKey, new JceOpenSSLPKCS8EncryptorBuilder(
                org.bouncycastle.openssl.PKCS8Generator.AES_256_CBC).setPassword(password.toCharArray()).build()));
        pw.close();
        return w.toString().getBytes();
    }

    static File file(String name, String text) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        // Every file made here gets the same fixed modification time.
        f.setLastModified(1500000000000L);
        return f;
    }

    static File copy(File f, String name) throws Exception {
        // Overwrites any existing file of that name in dir.
        return Files.copy(f.toPath(), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING).toFile();
    }
}
