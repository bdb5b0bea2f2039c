/*
 * Stand-in for the time-stamp authority (TSA) that FileSigner's time stamps come from: an RFC 3161
 * server over HTTP (POST application/timestamp-query, answer application/timestamp-reply) on loopback,
 * signing with a TSA certificate of its own that it makes at start. When an ID and password are
 * given, requests must carry them as HTTP Basic authorization.
 */
package stubs.tsa;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.CollectionStore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TimeStampServer {

    private final HttpServer server;
    private final TimeStampResponseGenerator responder;
    private final String auth;
    /**
     * Serials start again from 1 at each start, so tokens from two runs can share a serial,
     * whereas RFC 3161 requires a TSA to keep its token serial numbers unique.
     */
    private final AtomicLong serial = new AtomicLong();

    /** Starts on 127.0.0.1:port (0 = a free port); id and password may be null. */
    public TimeStampServer(int port, String id, String password) throws Exception {
        if (Security.getProvider("BC") == null)
            Security.addProvider(new BouncyCastleProvider());
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        X500Name name = new X500Name("CN=Zaldenor TSA,OU=Security,O=Zaldenor,C=KR");
        long now = System.currentTimeMillis();
        // The TSA certificate is self-signed and made anew with a fresh key at every start, so a
        // token verifies only against the certificate carried in it from this run, not through a
        // chain to a trusted CA as with a public TSA.
        X509CertificateHolder cert = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 3600000L), new Date(now + 10 * 365 * 86400000L), name, kp.getPublic())
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(false))
                .addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping))
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate()));
        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().setProvider("BC").build("SHA256withRSA", kp.getPrivate(),
                        new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter().setProvider("BC").getCertificate(cert)),
                new JcaDigestCalculatorProviderBuilder().build().get(
                        new org.bouncycastle.asn1.x509.AlgorithmIdentifier(org.bouncycastle.asn1.oiw.OIWObjectIdentifiers.idSHA1)),
                new org.bouncycastle.asn1.ASN1ObjectIdentifier("1.2.410.200004.5.1.1.99"));
        tokens.addCertificates(new CollectionStore<X509CertificateHolder>(java.util.Collections.singletonList(cert)));
        tokens.setAccuracySeconds(1);
        responder = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
        auth = id == null ? null : "Basic " + Base64.getEncoder().encodeToString((id + ":" + password).getBytes());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws java.io.IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())
                    || (auth != null && !auth.equals(ex.getRequestHeaders().getFirst("Authorization")))) {
                ex.sendResponseHeaders(auth == null ? 405 : 401, -1);
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0;)
                body.write(b, 0, n);
            byte[] reply;
            try {
                TimeStampRequest req = new TimeStampRequest(body.toByteArray());
                reply = responder.generate(req, BigInteger.valueOf(serial.incrementAndGet()), new Date()).getEncoded();
            } catch (Exception e) {
                reply = responder.generateRejectedResponse(e).getEncoded();
            }
            ex.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
            ex.sendResponseHeaders(200, reply.length);
            OutputStream out = ex.getResponseBody();
            out.write(reply);
            out.close();
        } catch (Exception e) {
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    /** Arguments: [port (default 8318)] [id password]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8318;
        TimeStampServer tsa = new TimeStampServer(port, args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
        System.out.println("time-stamp authority (RFC 3161 over HTTP) at http://127.0.0.1:" + tsa.getPort() + "/");
    }
}
