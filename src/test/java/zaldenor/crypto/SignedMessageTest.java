/*
 * Checks the signed-message verifiers against CMS SignedData that the shared fixture builds in the
 * browser's format. It covers the constructor overloads, trust refusal, tampering, nonce checks
 * with the integrity HMAC, multi-signer messages, virtual ID checks and the server-certificate
 * scripts. Every test uses the static certificates, keys and config that the inherited
 * @BeforeClass setUp fills once per class. The last test clears the stub's server-certificate slot
 * for a moment and restores it in a finally block, so the other tests still see it.
 */
package zaldenor.crypto;

import static org.junit.Assert.*;
import static zaldenor.crypto.SigningFixture.*;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

import stubs.xwservlet.XWservlet;

public class SignedMessageTest extends SigningFixture {

    /**
     * A CA DN list in the form the verifiers take: a leading "//" and one DN. It does not name
     * USER_CA, the issuer of the user certificate, so a message the user signed falls outside it.
     */
    static final String ROOT_CA = "//cn=Zaldenor Root CA,ou=Security,o=Zaldenor,c=KR";
    /**
     * Non-ASCII, so decoding its UTF-8 bytes with another charset would not give it back.
     */
    static final String TEXT = "계좌이체 100원";

    /**
     * Shared checks for a message signed with userCert: error code 0, with the error message as
     * the failure text; a signer PEM equal to the user's; a user ID equal to the CN value of USER;
     * and a sign time of 14 digits followed by Z.
     */
    static void assertUserSigned(SignVerifier v) {
        assertEquals(v.getLastErrorMsg(), 0, v.getLastError());
        assertEquals(XWservlet.pem(userCert), v.getSignerCertificate().getCertPem());
        assertEquals("Hong Gildong", v.getUserID());
        assertTrue(v.getSignTimeMsg().matches("\\d{14}Z"));
    }

    @Test
    public void browserSignedMessageVerifiesThroughEveryConstructor() throws Exception {
        byte[] utf8 = TEXT.getBytes("UTF-8");
        // The fixture's hex is lower case, so the upper-cased copy shows that the verifier accepts
        // either case.
        String msg = signed(utf8, false, userCert, userKey), upper = msg.toUpperCase();
        // The same SignedData as base64, so both text forms are verified.
        String b64 = java.util.Base64.getEncoder().encodeToString(Hex.decode(msg));
        // CA DN lists start with "//". This one names the user's issuer, so the trust check
        // passes.
        String ca = "//" + USER_CA;
        // One verifier per overload. The policy argument is given as "internet", null and empty,
        // and the last one checks a detached signature against separately supplied content.
        SignVerifier[] all = { new SignVerifier(config, upper), new SignVerifier(config, b64, 0),
                new SignVerifier(config, upper, "UTF-8"), new SignVerifier(config, b64, "UTF-8", 0),
                new SignVerifier(config, upper, ca, "internet"), new SignVerifier(config, msg, ca, null, 0),
                new SignVerifier(config, msg, ca, "internet", "UTF-8", 0), new SignVerifier(config, upper, ca, "", "UTF-8"),
                new SignVerifier(config, signed(utf8, true, userCert, userKey), utf8, ca, 1, 1) };
        for (SignVerifier v : all) {
            assertUserSigned(v);
            assertArrayEquals(utf8, v.getVerifiedMsg());
        }
        // Index 2 was built with "UTF-8", so the text form decodes the verified bytes back to
        // TEXT.
        assertEquals(TEXT, all[2].getVerifiedMsg_Text());
        // detached: another content is refused
        assertNotEquals(0, new SignVerifier(config, signed(utf8, true, userCert, userKey), "x".getBytes(), ca, 1, 1).getLastError());
    }

    @Test
    public void signerOutsideTheTrustIsRefused() throws Exception {
        String msg = signed(TEXT.getBytes(), false, userCert, userKey);
        // The signature itself is valid, but the list holds only ROOT_CA, so the refusal must come
        // from the trust check and name the CA DN list.
        SignVerifier v = new SignVerifier(config, msg, ROOT_CA, "internet");
        assertNotEquals(0, v.getLastError());
        assertTrue(v.getLastErrorMsg().contains("CA DN list"));
        // A fresh key pair certifies itself. That certificate is in no root store file, so the
        // chain check refuses it even without a CA list.
        java.security.KeyPair kp = keys();
        String self = "cn=Self Signed,o=Zaldenor,c=KR";
        v = new SignVerifier(config, signed(TEXT.getBytes(), false, cert(self, kp, self, kp.getPrivate(), null), kp.getPrivate()));
        assertNotEquals(0, v.getLastError());
        assertTrue(v.getLastErrorMsg().contains("root store"));
    }

    @Test
    public void tamperedMessageIsRefused() throws Exception {
        // Encapsulated content appears in the hex as the hex of its plain bytes. Swapping "pay
        // 100" for "pay 900", which has the same length, keeps every DER length intact and changes
        // only what the signature covers.
        String msg = signed("pay 100".getBytes(), false, userCert, userKey);
        String hexPay = Hex.toHexString("pay 100".getBytes());
        String tampered = msg.replace(hexPay, Hex.toHexString("pay 900".getBytes()));
        // Guards against replace finding nothing, which would leave the message unchanged and the
        // test proving nothing.
        assertNotEquals(msg, tampered);
        SignVerifier v = new SignVerifier(config, tampered);
        assertNotEquals(0, v.getLastError());
        assertFalse(v.getLastErrorMsg().isEmpty());
        assertNull(v.getVerifiedMsg());
        MultiSignVerifier m = new MultiSignVerifier(config, tampered);
        assertNotEquals(0, m.getLastError());
        // On failure the multi-signer count stays at zero instead of listing unchecked signers.
        assertEquals(0, m.getNumberOfSigner());
        assertEquals(-1, new SignVerifierM(config, tampered).verifyCertificate());
        // Text that is not a SignedData at all is refused as well.
        assertNotEquals(0, new SignVerifier(config, "not a signed message").getLastError());
    }

    @Test
    public void anySignNonceAndItsWindowAreChecked() throws Exception {
        String nonce = nonce(System.currentTimeMillis());
        // The nonce is appended to the signed text, and the verifier is told which nonce to
        // expect.
        String msg = signed((TEXT + nonce).getBytes("UTF-8"), false, userCert, userKey);
        SignVerifier v = new SignVerifier(config, msg, 0, nonce);
        assertUserSigned(v);
        assertEquals(0, new SignVerifier(config, msg, "UTF-8", 0, nonce).getLastError());
        // A fresh nonce other than the signed one gives -3310.
        assertEquals(-3310, new SignVerifier(config, msg, 0, nonce(System.currentTimeMillis())).getLastError());
        // Giving no expected nonce gives -3320.
        assertEquals(-3320, new SignVerifier(config, msg, "UTF-8", 0, null).getLastError());
        // A matching nonce made 200 s in the past also gives -3310, the same code as a mismatch.
        String old = nonce(System.currentTimeMillis() - 200000);
        assertEquals(-3310, new SignVerifier(config, signed((TEXT + old).getBytes("UTF-8"), false, userCert, userKey), 0, old).getLastError());

        // the integrity value is the HMAC under the configured AnySign MAC of "signCount|" and the verified message
        Mac mac = Mac.getInstance("HmacSHA256");
        // The key is the config's MAC string in the platform charset. update followed by doFinal
        // gives HMAC-SHA256 over the bytes of "2|" followed by the verified content.
        mac.init(new SecretKeySpec(config.getAnySignMAC().getBytes(), "HmacSHA256"));
        mac.update("2|".getBytes());
        String integrity = Hex.toHexString(mac.doFinal(v.getVerifiedMsg()));
        // The same count verifies. Count "3" changes the HMAC input, so the check fails and sets
        // the last error.
        assertEquals(0, v.verifyAnySignIntegrity(integrity, "2"));
        assertNotEquals(0, v.verifyAnySignIntegrity(integrity, "3"));
        assertNotEquals(0, v.getLastError());
        // A null integrity value gives -1000.
        assertEquals(-1000, v.verifyAnySignIntegrity(null, "2"));
    }

    /**
     * Forty zero-padded digits of System.nanoTime followed by thirteen of the given milliseconds,
     * 53 digits for current times. The millisecond part lets a caller age a nonce, as the 200 s
     * case does.
     */
    static String nonce(long millis) {
        return String.format("%040d%013d", System.nanoTime(), millis);
    }

    @Test
    public void everySignerIsGiven() throws Exception {
        // Two signer infos over one content, added server first and then user; signer indices
        // follow that order.
        String msg = signed(TEXT.getBytes("UTF-8"), false, serverCert, serverKey, userCert, userKey);
        MultiSignVerifier m = new MultiSignVerifier(config, msg, "UTF-8");
        assertEquals(m.getLastErrorMsg(), 0, m.getLastError());
        assertEquals(2, m.getNumberOfSigner());
        assertEquals(TEXT, m.getVerifiedMsg_Text());
        assertEquals(SERVER, m.getSignerSubject(0));
        assertEquals(USER, m.getSignerSubject(1));
        assertEquals(XWservlet.pem(userCert), m.getSignerCertificate(1).getCertPem());
        // An index past the last signer gives null, not an exception.
        assertNull(m.getSignerCertificate(2));
        assertTrue(m.getSignTimeMsg(1).matches("\\d{14}Z"));

        // The single-signer M form reports the first signer, here the server.
        SignVerifierM s = new SignVerifierM(config, msg, "UTF-8");
        assertEquals(s.getLastErrorMsg(), 0, s.getLastError());
        assertEquals(TEXT, s.getVerifiedMsg_Text());
        assertEquals(XWservlet.pem(serverCert), s.getSignerCertificate().getCertPem());

        // This verifier is built on another message. verifyMessageM checks msg afresh and returns
        // the content for the signer whose DN is given.
        SignVerifier v = new SignVerifier(config, signed("first".getBytes(), false, userCert, userKey));
        assertEquals(TEXT, new String(v.verifyMessageM(msg, USER).getBytes(), "UTF-8"));
        assertEquals(0, v.getLastError());
        // A DN that signed nothing gives null and sets the last error.
        assertNull(v.verifyMessageM(msg, "cn=Somebody Else,o=Zaldenor,c=KR"));
        assertNotEquals(0, v.getLastError());
        assertFalse(v.getLastErrorMsg().isEmpty());
    }

    @Test
    public void virtualIdMatchesTheUserCertificate() throws Exception {
        // info carries the same IDN and random value that went into the user certificate's virtual
        // ID, so the hash can be recomputed and compared.
        String userPem = XWservlet.pem(userCert), info = vidInfo(IDN, null);
        VidVerifier v = new VidVerifier(config);
        assertEquals(v.getLastErrorMsg(), 0, v.virtualIDVerify(info, userPem));
        assertEquals(IDN, v.getIdn());
        assertEquals("홍길동", v.getRealName());
        assertEquals(userPem, v.getCertificate().getCertPem());
        // Here the certificate travels inside the VID information, so the one-argument form needs
        // no PEM.
        assertEquals(0, new VidVerifier(config).virtualIDVerify(vidInfo(IDN, userCert)));
        assertEquals(0, v.virtualIDVerifyS(info, userPem));
        assertEquals(0, v.virtualIDVerifyS(info, userPem, ""));
        assertEquals(0, v.virtualIDVerifyEx(info, userPem, "", XWservlet.pem(serverCert)));
        // getVid is base64 EnvelopedData that opens under the server key back to the IDN.
        assertEquals(IDN, new String(open(v.getVid())));

        // Differs from IDN only in the last digit, so the recomputed hash no longer matches.
        String wrong = vidInfo("8001011234568", null);
        // Each wrong case returns -1: the wrong IDN through three methods, and the server
        // certificate given in place of the user's.
        for (int r : new int[] { v.virtualIDVerify(wrong, userPem), v.virtualIDVerifyS(wrong, userPem),
                v.virtualIDVerifyEx(wrong, userPem, "", XWservlet.pem(serverCert)), v.virtualIDVerify(info, XWservlet.pem(serverCert)) }) {
            assertEquals(-1, r);
            assertNotEquals(0, v.getLastError());
        }
        assertTrue(v.getLastErrorMsg().contains("virtual ID"));
    }

    @Test
    public void scriptsCarryTheServerCertificate() throws Exception {
        VidVerifier v = new VidVerifier(config);
        // Element 1 of the PEM lines is the first base64 line after the BEGIN line.
        String pem = XWservlet.pem(serverCert), firstLine = pem.split("\n")[1];
        assertEquals(pem, v.ServerCert());
        // The script builds the PEM in a JavaScript variable s, one escaped line per statement.
        assertTrue(v.ServerCertWriteScript().startsWith("var s = '';\ns += '-----BEGIN CERTIFICATE-----\\n';\ns += '" + firstLine + "\\n';\n"));
        // The one-argument form chooses the variable name.
        assertTrue(v.ServerCertWriteScript("cert").contains("cert += '" + firstLine + "\\n';\n"));
        String script = v.VerifyVidScript(IDN);
        assertTrue(script.contains("s += '" + firstLine + "\\n';\n"));
        // The script ends by calling VerifyVirtualID with the IDN, a digit string and s.
        assertTrue(script.matches("(?s).*vmsg = VerifyVirtualID\\('" + IDN + "','\\d+',s\\);\n"));
        // no server certificate loaded (as when the licence check refuses the key setup)
        XWservlet.entryCert[1] = null;
        // A verifier made now finds no certificate; the one made earlier is not reused.
        try {
            v = new VidVerifier(config);
            for (String s : new String[] { v.ServerCert(), v.ServerCertWriteScript(), v.ServerCertWriteScript("c"), v.VerifyVidScript(IDN) })
                assertNull(s);
        } finally {
            // Restored in finally because the slot is static and shared with the other tests in
            // the JVM.
            XWservlet.entryCert[1] = serverCert;
        }
    }
}
