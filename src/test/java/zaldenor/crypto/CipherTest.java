package zaldenor.crypto;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.xgate.XGate;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorSession;

public class CipherTest {

    static ZaldenorConfig config;
    static XGate xgate;

    @BeforeClass
    public static void start() throws Exception {
        config = new ZaldenorConfig("example/webapp/WEB-INF/zaldenor_servlet.conf");
        xgate = new XGate(0);
    }

    @AfterClass
    public static void stop() throws Exception {
        xgate.close();
    }

    static ZaldenorSession session(int mode) {
        return new ZaldenorSession(config, xgate.create(mode, null, null).values.get("SID"), "/cipher", "M");
    }

    private static String alter(String cipher) {
        char c = cipher.charAt(4);
        return cipher.substring(0, 4) + (c == 'A' ? 'B' : 'A') + cipher.substring(5);
    }

    @Test
    public void blockCiphersRoundTripInEachMode() throws Exception {
        Cipher cipher = new Cipher(config);
        Cipher utf8 = new Cipher(config, "UTF-8");
        for (int mode = 0; mode < 2; mode++) {
            ZaldenorSession s = session(mode);
            String enc = cipher.BlockEncrypt(s, "name=kim&amount=100");
            assertEquals(1, enc.split("\n").length);
            assertEquals("name=kim&amount=100", cipher.BlockOwnDecrypt(s, enc));
            assertEquals("pay 100", cipher.BlockDecrypt(s, cipher.BlockCrpdtEncrypt(s, "pay 100")));
            assertEquals("한글 텍스트", utf8.BlockDecrypt(s, utf8.BlockCrpdtEncrypt(s, "한글 텍스트")));
            assertEquals("second form", cipher.BlockOwnDecrypt2(s, cipher.BlockEncrypt2(s, "second form")));

            assertNull(cipher.BlockOwnDecrypt(s, alter(enc)));
            assertNull(cipher.BlockOwnDecrypt(s, cipher.BlockCrpdtEncrypt(s, "other keys")));
        }
        // the browser's text of one session does not open under another session's keys
        assertNull(cipher.BlockOwnDecrypt(session(0), cipher.BlockEncrypt(session(0), "x")));
    }

    @Test
    public void hmacOverTheSessionKey() {
        Cipher cipher = new Cipher(config);
        for (int mode = 0; mode < 2; mode++) {
            ZaldenorSession s = session(mode);
            String mac = cipher.getHMAC(s, "amount=100");
            assertTrue(mac.matches("[0-9a-f]{40}"));
            assertTrue(cipher.verifyHMAC(s, "amount=100|" + mac, "|"));
            assertFalse(cipher.verifyHMAC(s, "amount=900|" + mac, "|"));
            assertFalse(cipher.verifyHMAC(s, "amount=100" + mac, "|"));
        }
        // in mode 1 the tag is under the server MAC key, not the server cipher key
        ZaldenorSession s = session(1);
        String mac = cipher.getHMAC(s, "amount=100");
        s.server_key = s.client_key;
        assertEquals(mac, cipher.getHMAC(s, "amount=100"));
        s.server_MAC_key = s.client_MAC_key;
        assertNotEquals(mac, cipher.getHMAC(s, "amount=100"));
        assertFalse(cipher.verifyHMAC(null, "amount=100|", "|"));
    }

    @Test
    public void codecsHashesAndRandomMessages() {
        Cipher cipher = new Cipher(config);
        String enc = cipher.urlEncode("a b&c='d'/한");
        assertFalse(enc.contains("'") || enc.contains(" ") || enc.contains("&"));
        assertEquals("a b&c='d'/한", cipher.urlDecode(enc));
        assertEquals("a b", cipher.urlDecode("a+b"));

        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", cipher.getHash("SHA1", "abc"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", cipher.getHash("MD5", "abc"));
        assertEquals("", cipher.getHash("HAS160", "abc")); // no provider
        assertEquals("", cipher.getHash("SHA3", "abc"));

        assertEquals("aGVsbG8=", cipher.base64Encode("hello".getBytes()));
        assertEquals("hello", new String(cipher.base64Decode("aGVsbG8=")));
        assertNull(cipher.base64Decode("*not base64*"));
        assertArrayEquals(new byte[] { 0x0a, (byte) 0xff }, cipher.hexToByteArray("0aff"));
        assertNull(cipher.hexToByteArray("0g"));

        assertTrue(cipher.getRamdomMsg(16).matches("[0-9a-f]{32}"));
        assertEquals(512, cipher.getRamdomMsg(256).length());
        assertEquals("", cipher.getRamdomMsg(0));
        assertEquals("", cipher.getRamdomMsg(257));
        assertEquals("", cipher.getRamdomMsg(-1));
    }
}
