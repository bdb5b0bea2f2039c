/*
 * Seals text and bytes with EnvelopeData to the example server and CA certificates, in the plain,
 * CMS and multi-certificate forms and in both output options, then opens them with the server key
 * that setUp loads once for the whole class. Key-encryption-key envelopes are sealed and opened
 * with a shared byte key, both through the option overloads and through each hash id. A charset
 * variant checks EUC-KR text, output written to a file, and the streamed envelopeFile path through
 * ZaldenorLib. Failures are read through getLastError and getLastErrorMsg right after the call
 * that caused them.
 */
package zaldenor.crypto;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;

/** EnvelopeData round trips with the example root store; the server key (entry 1) is loaded behind the licence check. */
public class EnvelopeDataTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static ZaldenorConfig config;
    static String server, ca;

    /**
     * Reads the whole file with the platform default charset; PEM files are ASCII, so the charset
     * does not change them.
     */
    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    @BeforeClass
    public static void setUp() throws Exception {
        config = new ZaldenorConfig("example/webapp/WEB-INF/zaldenor_servlet.conf");
        ZaldenorLib lib = new ZaldenorLib(config);
        // Loads the server key into the library before any envelope is opened, since every
        // deEnvelopeData call below depends on it; checking errno 0 here keeps a key-loading
        // failure from showing up later as a failed open.
        lib.set_SetServerKeyPWD(config.getKeydbDir().getBytes(), config.getServerCertDN().getBytes(), config.getKeyPwd().getBytes(), 1);
        assertEquals(0, lib.errno);
        server = read("example/rootstore/server.pem");
        ca = read("example/rootstore/ca.pem");
    }

    @Test
    public void certificateEnvelopesOpenWithTheServerKey() throws Exception {
        EnvelopeData env = new EnvelopeData(config);
        byte[] plain = "name=Kim&amount=1000".getBytes();
        // Option 2 output must contain a '$' and option 1 output must not; each form must open to
        // the same text, whether sealed to the server alone or to the CA and the server together.
        for (int option = 1; option <= 2; option++) {
            String[] sealed = { env.envelopeData(server.getBytes(), plain, option), env.envelopeData_CMS(server.getBytes(), plain, option),
                    env.multiCertsEnvData_CMS(new byte[][] { ca.getBytes(), server.getBytes() }, plain, option) };
            for (String s : sealed) {
                assertEquals(option == 2, s.contains("$"));
                assertEquals("name=Kim&amount=1000", env.deEnvelopeData(s));
                assertEquals(0, env.getLastError());
            }
        }
        // The overloads without an option, taking a String or bytes, must round-trip too.
        assertEquals("text", env.deEnvelopeData(env.envelopeData(server, "text")));
        assertEquals("text", env.deEnvelopeData(env.envelopeData_CMS(server, "text".getBytes())));

        // not enveloped to the server: refused with the library's errno and message
        String toCa = env.envelopeData(ca, "secret");
        // A failed open returns an empty string from the String overload, while the byte overload
        // returns null.
        assertEquals("", env.deEnvelopeData(toCa));
        assertNotEquals(0, env.getLastError());
        assertTrue(env.getLastErrorMsg().contains("server certificate"));
        assertNull(env.deEnvelopeData(toCa.getBytes()));
        // A string that is not a certificate fails the seal with an empty result and a non-zero
        // code, while a null certificate gives the fixed code -5001.
        assertEquals("", env.envelopeData("not a certificate", "x"));
        assertNotEquals(0, env.getLastError());
        env.envelopeData(null, "x");
        assertEquals(-5001, env.getLastError());
    }

    @Test
    public void keyEncryptionKeyEnvelopes() throws Exception {
        EnvelopeData env = new EnvelopeData(config);
        // other is a different key, used to show that a wrong shared key fails to open and leaves
        // a message mentioning the key.
        byte[] key = "shared secret".getBytes(), other = "other secret".getBytes();
        for (int option = 1; option <= 2; option++)
            for (String s : new String[] { env.keKeyEnvelopeData(key, "kek text".getBytes(), option),
                    env.keKeyEnvelopeData_CMS(key, "kek text".getBytes(), option) }) {
                assertEquals("kek text", env.keKeyDeEnvelopeData(key, s));
                assertArrayEquals("kek text".getBytes(), env.keKeyDeEnvelopeData(key, s.getBytes()));
                assertEquals("", env.keKeyDeEnvelopeData(other, s));
                assertNotEquals(0, env.getLastError());
                assertTrue(env.getLastErrorMsg().contains("key"));
            }
        // Loops from the MD5 constant to the SHA1 constant, each time with and without the '$'
        // form chosen by two.
        for (int alg = EnvelopeData.KEKEY_HASH_ALG_MD5; alg <= EnvelopeData.KEKEY_HASH_ALG_SHA1; alg++)
            for (boolean two : new boolean[] { false, true }) {
                String s = env.keKeyEnvelopeData(key, alg, "ex text", two);
                assertEquals(two, s.contains("$"));
                assertEquals("ex text", env.keKeyDeEnvelopeData(key, alg, s));
                assertEquals(0, env.getLastError());
                // Opening with hash id 3 - alg must fail; when the ids are 1 and 2, this is the
                // other algorithm.
                assertEquals("", env.keKeyDeEnvelopeData(key, 3 - alg, s));
                assertNotEquals(0, env.getLastError());
            }
        // an unknown hash id is refused in Java, before the library
        assertEquals("", env.keKeyEnvelopeData(key, 3, "x", false));
        assertEquals(-1, env.getLastError());
        assertTrue(env.getLastErrorMsg().contains("hash algorithm"));
        // A null key is refused with -5011, which differs from the -5001 of a null certificate.
        env.keKeyEnvelopeData(null, "x");
        assertEquals(-5011, env.getLastError());
    }

    @Test
    public void charsetFilesAndStreams() throws Exception {
        // With EUC-KR given, text is turned into EUC-KR bytes before sealing and decoded from them
        // after opening, so the byte overload returns exactly korean.getBytes("EUC-KR").
        EnvelopeData env = new EnvelopeData(config, "EUC-KR");
        String korean = "전자 봉투 시험";
        String sealed = env.envelopeData(server, korean);
        assertEquals(korean, env.deEnvelopeData(sealed));
        assertArrayEquals(korean.getBytes("EUC-KR"), env.deEnvelopeData(sealed.getBytes()));
        assertEquals(korean, env.keKeyDeEnvelopeData("k".getBytes(), env.keKeyEnvelopeData("k".getBytes(), korean)));
        assertEquals(korean, env.keKeyDeEnvelopeData("k".getBytes(), 1, env.keKeyEnvelopeData("k".getBytes(), 1, korean, true)));

        File out = new File(tmp.getRoot(), "opened.txt");
        // deEnvelopeDataEx writes the opened bytes to the named file and returns 0; a failed open
        // returns non-zero and creates no file.
        assertEquals(0, env.deEnvelopeDataEx(sealed.getBytes(), out.getPath()));
        assertArrayEquals(korean.getBytes("EUC-KR"), Files.readAllBytes(out.toPath()));
        File none = new File(tmp.getRoot(), "none.txt");
        assertNotEquals(0, env.deEnvelopeDataEx(env.envelopeData(ca, "x").getBytes(), none.getPath()));
        assertFalse(none.exists());

        // the stream form of envelopeFile writes the envelope through writeStream
        File in = tmp.newFile("in.bin");
        // A fixed seed gives the same 100000 bytes on every run, so a failure can be reproduced.
        byte[] data = new byte[100000];
        new java.util.Random(1).nextBytes(data);
        Files.write(in.toPath(), data);
        ZaldenorLib lib = new ZaldenorLib(config);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // envelopeFile returns 0 and streams the envelope into the ByteArrayOutputStream, whose
        // bytes deEnvelopeData opens back to the file's content.
        assertEquals(0, lib.envelopeFile(in.getPath().getBytes(), server.getBytes(), stream, true));
        assertArrayEquals(data, env.deEnvelopeData(stream.toByteArray()));
        // A path that does not exist makes envelopeFile return non-zero and leaves errMsg set.
        assertNotEquals(0, lib.envelopeFile(new File(tmp.getRoot(), "missing").getPath().getBytes(), server.getBytes(), stream, false));
        assertNotNull(lib.errMsg);
    }
}
