/*
 * Signs text and files through ZaldenorCrypto and FileSigner and checks each result with
 * FileSignVerifier or FileMultiSignVerifier, using the configuration, directory, certificates, key
 * and tsa that SigningFixture provides. Each test writes its signed output into the shared dir and
 * reopens it with a new verifier, whose constructor leaves the verification outcome in
 * getLastError. The paths covered are attached and CMS signing, added signers, a split form with
 * header, content and certificates apart, detached signatures combined into a file, and time
 * stamps with and without the tsa running.
 */
package zaldenor.crypto;

import static org.junit.Assert.*;
import static zaldenor.crypto.SigningFixture.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import org.bouncycastle.cms.CMSSignedData;
import org.junit.Test;

import stubs.xwservlet.XWservlet;

public class FileSigningTest extends SigningFixture {

    @Test
    public void textSignatureVerifiesAndAlteredTextDoesNot() throws Exception {
        // UTF-8 is the text charset, so the verify step must be given the UTF-8 bytes of the same
        // text.
        ZaldenorCrypto crypto = new ZaldenorCrypto(config, "UTF-8");
        String sig = crypto.GenSignature("이체 100원", 0);
        assertEquals(0, crypto.getLastError());
        assertEquals(0, crypto.verifySignature(sig.getBytes(), "이체 100원".getBytes("UTF-8"), 0, " ".getBytes()));
        // Changing one digit of the signed text makes verifySignature return non-zero and leaves
        // an error code and a message.
        assertNotEquals(0, crypto.verifySignature(sig.getBytes(), "이체 900원".getBytes("UTF-8"), 0, " ".getBytes()));
        assertNotEquals(0, crypto.getLastError());
        assertFalse(crypto.getLastErrorMsg().isEmpty());
        // Option 4 is refused with an empty signature and an error code, where option 0 signs.
        assertEquals("", crypto.GenSignature("x", 4));
        assertNotEquals(0, crypto.getLastError());
    }

    @Test
    public void signedFilesVerifyAndGiveBackTheOriginal() throws Exception {
        File plain = file("report.txt", "quarterly report");
        // cms 0 uses signFile and cms 1 uses signFile_CMS, and both outputs must pass the same
        // checks.
        for (int cms = 0; cms < 2; cms++) {
            File out = new File(dir, "report" + cms + ".sig");
            FileSigner signer = new FileSigner(config);
            // The library's message is the assertion message, so a failure shows why signing
            // failed.
            assertEquals(signer.getLastErrorMsg(), 0, cms == 0 ? signer.signFile(plain.getPath(), out.getPath())
                    : signer.signFile_CMS(plain.getPath(), out.getPath()));
            FileSignVerifier v = new FileSignVerifier(config, out.getPath());
            assertEquals(v.getLastErrorMsg(), 0, v.getLastError());
            // The signer certificate must be the fixture's server certificate, and the user ID
            // must be its name.
            assertEquals(XWservlet.pem(serverCert), v.getSignerCertificate().getCertPem());
            assertEquals("Zaldenor Server", v.getUserID());
            // Sign time is fourteen digits followed by Z.
            assertTrue(v.getSignTimeMsg().matches("\\d{14}Z"));
            assertEquals("report.txt", v.getOrgFileName());
            assertEquals(plain.length(), v.getOrgFileLength());
            File saved = new File(dir, "saved" + cms + ".txt");
            // saveFile must restore both the original bytes and the modification time.
            assertTrue(v.saveFile(saved.getPath(), false));
            assertArrayEquals(Files.readAllBytes(plain.toPath()), Files.readAllBytes(saved.toPath()));
            // Times are compared in whole seconds, as file systems may round milliseconds; for
            // example, 1234 ms and 1999 ms both give 1.
            assertEquals(plain.lastModified() / 1000, saved.lastModified() / 1000);
        }
        // the CA DN list of the verifier applies to the signer's issuer
        File out = new File(dir, "report0.sig");
        // The DN list is given with a '//' prefix and the fourth argument "internet"; the root CA
        // DN passes and USER_CA alone fails.
        assertEquals(0, new FileSignVerifier(config, out.getPath(), "//cn=Zaldenor Root CA,ou=Security,o=Zaldenor,c=KR", "internet").getLastError());
        assertNotEquals(0, new FileSignVerifier(config, out.getPath(), "//" + USER_CA, "internet").getLastError());
        // reading again closes the stream it replaces
        FileSignVerifier v = new FileSignVerifier(config, out.getPath());
        // Counts this process's open descriptors through /proc/self/fd, so the check needs a Linux
        // proc file system; four rereads may leave at most one more descriptor open.
        int fds = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 4; i++)
            v.resetRead();
        assertTrue(new File("/proc/self/fd").list().length <= fds + 1);
    }

    @Test
    public void alteredOrPlainFileIsRefused() throws Exception {
        File out = new File(dir, "altered.sig");
        assertEquals(0, new FileSigner(config).signFile(file("a.txt", "pay 100").getPath(), out.getPath()));
        RandomAccessFile raf = new RandomAccessFile(out, "rw");
        // Overwrites the last byte of the signed file with '9', so verification must fail on
        // either the signature or the digest, as the message check allows.
        raf.seek(raf.length() - 1);
        raf.write('9');
        raf.close();
        FileSignVerifier v = new FileSignVerifier(config, out.getPath());
        assertNotEquals(0, v.getLastError());
        assertTrue(v.getLastErrorMsg().contains("verif") || v.getLastErrorMsg().contains("digest"));
        // A file that was never signed also fails, with a non-empty message.
        v = new FileSignVerifier(config, file("b.txt", "not signed").getPath());
        assertNotEquals(0, v.getLastError());
        assertFalse(v.getLastErrorMsg().isEmpty());
    }

    @Test
    public void addedSignersAreListed() throws Exception {
        File plain = file("contract.txt", "contract text"), one = new File(dir, "c1.sig"), two = new File(dir, "c2.sig");
        FileSigner signer = new FileSigner(config);
        // signFileAdd on an unsigned file gives a signed file with one signer, as counted by the
        // signer object.
        assertEquals(0, signer.signFileAdd(plain.getPath(), one.getPath()));
        assertEquals(1, signer.getNumberOfSigners());
        // Adds a second signer from the user certificate, the PEM key made with password user1234,
        // and that password, writing file two from file one.
        assertEquals(signer.getLastErrorMsg(), 0, signer.signFileAddWithKey(userCert.getEncoded(), userKeyPem("user1234"),
                "user1234".getBytes(), one.getPath(), two.getPath()));
        assertEquals(2, signer.getNumberOfSigners());
        assertEquals(USER, signer.getSignerSubject(1));
        assertEquals(XWservlet.pem(userCert), signer.getSignerCertificate(1).getCertPem());
        // The wrong password makes the add fail with a non-zero code.
        assertNotEquals(0, signer.signFileAddWithKey(userCert.getEncoded(), userKeyPem("user1234"), "wrong".getBytes(),
                one.getPath(), new File(dir, "c3.sig").getPath()));

        FileMultiSignVerifier v = new FileMultiSignVerifier(config, two.getPath());
        assertEquals(v.getLastErrorMsg(), 0, v.getLastError());
        assertEquals(2, v.getNumberOfSigner());
        // Signers keep the order they were added in: index 0 is the server and index 1 is the
        // user.
        assertEquals(SERVER, v.getSignerSubject(0));
        assertEquals(USER, v.getSignerSubject(1));
        assertEquals(XWservlet.pem(userCert), v.getSignerCertificate(1).getCertPem());
        assertTrue(v.getSignTimeMsg(1).matches("\\d{14}Z"));
        assertEquals("contract.txt", v.getOrgFileName());

        // split form: the header without certificates, the content in its own file, the certificates apart
        byte[] all = Files.readAllBytes(two.toPath());
        // The signed file begins with one DER object, the SignedData, and its encoded length marks
        // where the bytes after it start.
        int sdLen = new org.bouncycastle.asn1.ASN1InputStream(all).readObject().getEncoded().length;
        CMSSignedData sd = new CMSSignedData(Arrays.copyOf(all, sdLen));
        ByteArrayOutputStream split = new ByteArrayOutputStream();
        // Rewrites that SignedData with an empty certificate store and no CRLs, giving a header
        // with no certificates.
        split.write(CMSSignedData.replaceCertificatesAndCRLs(sd, new org.bouncycastle.util.CollectionStore<>(
                java.util.Collections.emptyList()), null, null).getEncoded("DER"));
        // Appends the bytes after the SignedData except the last plain.length() + 2; for the
        // 13-byte contract text, that drops 15 bytes, and the verifier reads the content from the
        // plain file instead.
        split.write(all, sdLen, all.length - sdLen - (int) plain.length() - 2);
        String[] pems = { XWservlet.pem(serverCert), XWservlet.pem(userCert) };
        // The certificates come back as PEM strings, which the verifier merges into the header
        // before verifying.
        v = new FileMultiSignVerifier(config, split.toByteArray(), plain.getPath(), pems);
        assertEquals(v.getLastErrorMsg(), 0, v.getLastError());
        assertEquals(2, v.getNumberOfSigner());
        assertEquals(USER, v.getSignerSubject(1));
        // Only the server certificate, given as DER bytes, leaves the user signer without a
        // certificate, so verification fails.
        v = new FileMultiSignVerifier(config, split.toByteArray(), plain.getPath(), new byte[][] { serverCert.getEncoded() });
        assertNotEquals(0, v.getLastError());
        // Content that differs only in letter case also fails.
        v = new FileMultiSignVerifier(config, split.toByteArray(), file("other.txt", "contract TEXT").getPath(), pems);
        assertNotEquals(0, v.getLastError());
        assertFalse(v.getLastErrorMsg().isEmpty());
        // a certificate that is not one, and cut-off data: the merge fails
        v = new FileMultiSignVerifier(config, split.toByteArray(), plain.getPath(), new String[] { pems[0], "not a certificate" });
        assertNotEquals(0, v.getLastError());
        assertTrue(v.getLastErrorMsg().startsWith("mergeSignedFileData"));
        // Only the first 40 bytes of the split data are passed, so the merge must fail.
        v = new FileMultiSignVerifier(config, Arrays.copyOf(split.toByteArray(), 40), plain.getPath(), pems);
        assertNotEquals(0, v.getLastError());
        assertTrue(v.getLastErrorMsg().startsWith("mergeSignedFileData"));
    }

    @Test
    public void detachedSignatureVerifiesAndCombines() throws Exception {
        File plain = file("detached.txt", "detached content"), out = new File(dir, "detached.sig");
        FileSigner signer = new FileSigner(config);
        // Option 0 gives a detached signature as a hex string, which hexToByteArray turns back
        // into bytes for combining.
        String sig = signer.signFile(plain.getPath(), 0);
        assertEquals(0, signer.getLastError());
        // Verifies the hex signature against the content path, so a different content file fails.
        assertEquals(0, new FileSignVerifier(config, plain.getPath(), sig, 1, 1).getLastError());
        assertNotEquals(0, new FileSignVerifier(config, file("x.txt", "other").getPath(), sig, 1, 1).getLastError());
        // detachedFileSignCombine joins content and signature into one signed file that verifies
        // like signFile output and keeps the content's file name.
        assertEquals(0, signer.detachedFileSignCombine(out.getPath(), plain.getPath(), FileSigner.hexToByteArray(sig)));
        FileSignVerifier v = new FileSignVerifier(config, out.getPath());
        assertEquals(v.getLastErrorMsg(), 0, v.getLastError());
        assertEquals("detached.txt", v.getOrgFileName());
        // Combining with content the signature does not cover is refused.
        assertNotEquals(0, signer.detachedFileSignCombine(out.getPath(), file("y.txt", "other").getPath(), FileSigner.hexToByteArray(sig)));
    }

    @Test
    public void timeStampIsAddedAndReported() throws Exception {
        File plain = file("stamped.txt", "stamp me");
        for (int cms = 0; cms < 2; cms++) {
            File out = new File(dir, "stamped" + cms + ".sig");
            FileSigner signer = new FileSigner(config);
            // Time-stamping a plain file, in the plain and in the CMS form, must give a stamp time
            // of fourteen digits and Z and an accuracy string of 1.000.
            assertEquals(signer.getLastErrorMsg(), 0, cms == 0 ? signer.addTimeStampMessage(plain.getPath(), out.getPath())
                    : signer.addTimeStampMessage_CMS(plain.getPath(), out.getPath()));
            FileSignVerifier v = new FileSignVerifier(config, out.getPath());
            assertEquals(v.getLastErrorMsg(), 0, v.getLastError());
            assertTrue(v.getTimeStampMsg().matches("\\d{14}Z"));
            assertEquals("1.000", v.getTimeStampAccuracy());
        }
        // a signed file gets the stamp on its signers; without the TSA nothing is written
        File signed = new File(dir, "s.sig"), stamped = new File(dir, "s2.sig");
        assertEquals(0, new FileSigner(config).signFile(plain.getPath(), signed.getPath()));
        // Stamping a file that is already signed must still give a non-empty stamp time.
        assertEquals(0, new FileSigner(config).addTimeStampMessage(signed.getPath(), stamped.getPath()));
        assertFalse(new FileSignVerifier(config, stamped.getPath()).getTimeStampMsg().isEmpty());
        // The tsa is stopped only after the successful stamps, since each of them needs it.
        tsa.stop();
        FileSigner signer = new FileSigner(config);
        assertNotEquals(0, signer.addTimeStampMessage(plain.getPath(), new File(dir, "none.sig").getPath()));
        assertFalse(signer.getLastErrorMsg().isEmpty());
        assertFalse(new File(dir, "none.sig").exists());
    }
}
