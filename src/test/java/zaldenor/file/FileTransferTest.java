/*
 * Drives encrypted file transfer end to end. Uploads are encrypted here under the session's client
 * keys and go either to the running example web application over HTTP or straight into
 * ZaldenorFileInputStream through a proxy request, and downloads are opened under the server keys.
 * All tests share one stub session with its SID and keys, one Tomcat, one 7000-byte random payload
 * and one temporary folder. Enveloped uploads are also opened offline, and the path, truncation
 * and error-code rules are checked.
 */
package zaldenor.file;

import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.util.*;

import javax.servlet.*;
import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.startup.Tomcat;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

import stubs.xgate.XGate;
import stubs.xwservlet.XWservlet;
import zaldenor.file.tool.Decrypter;
import zaldenor.file.tool.ZaldenorFileDecrypt;
import zaldenor.servlet.*;

/** Encrypted upload (saveFileAt, saveFileAs, saveFileAsEnveloped), the offline tool, and downloads. */
public class FileTransferTest {

    /**
     * A class rule: one folder for the whole class, removed after the last test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Relative to the working directory, so the tests run from the project root.
     */
    static final String CERT = "example/rootstore/server.pem", KEY = "example/rootstore/server.key";
    static XGate xgate;
    static Map<String, String> keys;
    static ZaldenorSession session;
    static Tomcat tomcat;
    /**
     * Filled from Random(7), so the bytes are the same on every run.
     */
    static byte[] data = new byte[7000];
    /**
     * Ends with the separator, so names can be appended directly.
     */
    static String dir;

    @BeforeClass
    public static void setUp() throws Exception {
        ZaldenorConfig config = new ZaldenorConfig("example/webapp/WEB-INF/zaldenor_servlet.conf");
        // Stub gateway on a free port. create returns the session values: SID plus the CLIENT_ and
        // SERVER_ MAC_KEY, KEY and IV entries that cipher reads.
        xgate = new XGate(0);
        keys = xgate.create(0, null, null).values;
        // request wraps every proxy request in this session.
        session = new ZaldenorSession(config, keys.get("SID"), "/example/file", "M");
        new Random(7).nextBytes(data);
        dir = tmp.getRoot().getAbsolutePath() + File.separator;
        // The example web application on port 0; http reads the bound port from the connector.
        tomcat = example.Launcher.start(0);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        tomcat.stop();
        tomcat.destroy();
        xgate.close();
    }

    /** One line of the session cipher: the client encrypts under the client keys, opens under the server keys. */
    static byte[] cipher(boolean client, byte[] in) {
        // Picks the key set by prefix, for example CLIENT_MAC_KEY, CLIENT_KEY and CLIENT_IV; the
        // key strings are passed as platform-charset bytes.
        String k = client ? "CLIENT_" : "SERVER_";
        byte[] out = XWservlet.block(client, 1, 3, keys.get(k + "MAC_KEY").getBytes(), keys.get(k + "KEY").getBytes(),
                keys.get(k + "IV").getBytes(), in, new String[1]);
        // A null result from block fails here rather than later; the one-element array passed in
        // is discarded.
        assertNotNull(out);
        return out;
    }

    /** The upload stream as the client makes it: SID line, encrypted "size;name" line, encrypted data lines. */
    static byte[] upload(String name) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The SID line is the only plain line.
        b.write((keys.get("SID") + "\n").getBytes());
        // The header line encrypts "7000;name".
        b.write(cipher(true, (data.length + ";" + name).getBytes()));
        // Slices of 2999 bytes: 7000 bytes give lines of 2999, 2999 and 1002, each preceded by a
        // newline.
        for (int i = 0; i < data.length; i += 2999) {
            b.write('\n');
            b.write(cipher(true, Arrays.copyOfRange(data, i, Math.min(data.length, i + 2999))));
        }
        // The final newline ends the last data line.
        b.write('\n');
        return b.toByteArray();
    }

    static ZaldenorHttpServletRequest request(final byte[] body, final String filename) {
        final ServletInputStream in = new ServletInputStream() {
            // Reads the body, or nothing when body is null; isFinished always reports false.
            InputStream s = new ByteArrayInputStream(body == null ? new byte[0] : body);
            public int read() throws IOException { return s.read(); }
            public boolean isFinished() { return false; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener l) {}
        };
        // A dynamic proxy that answers only getInputStream, getMethod with "POST", and
        // getParameter("filename"). Any other call returns null, so a method with a primitive
        // return type would throw NullPointerException on unboxing.
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(FileTransferTest.class.getClassLoader(),
                new Class[] { HttpServletRequest.class }, (p, m, a) -> m.getName().equals("getInputStream") ? in
                        : m.getName().equals("getMethod") ? "POST"
                        : m.getName().equals("getParameter") && a[0].equals("filename") ? filename : null);
        return new ZaldenorHttpServletRequest(session, req);
    }

    static String http(String method, String path, byte[] body) throws IOException {
        // Adds q=SID after "?" or "&", depending on whether path already has a query.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort()
                + "/example/file/" + path + (path.contains("?") ? "&" : "?") + "q=" + keys.get("SID")).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/octet-stream");
            c.getOutputStream().write(body);
        }
        // Codes of 400 and above are read from the error stream, so their body can still be
        // checked.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int n; (n = in.read()) != -1;)
            b.write(n);
        // Decoded in the platform charset.
        return b.toString();
    }

    /** A download's lines opened under the server keys; SFE codes stay as they are. */
    static List<String> open(String text) {
        List<String> out = new ArrayList<String>();
        // Splits on LF or CRLF. SFE lines stay as they are, and the others are opened and read as
        // ISO-8859-1, one char per byte, so they compare with latin(data).
        for (String l : text.split("\r?\n"))
            out.add(l.startsWith("SFE") ? l : new String(cipher(false, l.getBytes()), java.nio.charset.StandardCharsets.ISO_8859_1));
        return out;
    }

    static String latin(byte[] b) {
        return new String(b, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    @Test
    public void uploadIsSavedDecryptedByTheExample() throws Exception {
        File target = new File("target/upload");
        // The example servlet saves under the uploaded name in target/upload and echoes the name
        // and size; the non-ASCII name must survive the round trip.
        assertEquals("saved 데이터.bin 7000\n", http("POST", "upload", upload("데이터.bin")));
        assertArrayEquals(data, Files.readAllBytes(new File(target, "데이터.bin").toPath()));
        // as= picks the stored name, while the reply still gives the uploaded name.
        assertEquals("saved data.bin 7000\n", http("POST", "upload?as=copy.bin", upload("data.bin")));
        assertArrayEquals(data, Files.readAllBytes(new File(target, "copy.bin").toPath()));
    }

    @Test
    public void downloadGivesLinesThatOpenUnderTheServerKeys() throws Exception {
        // down.bin lies under target/upload; outside.bin in the temporary folder is the one to be
        // refused.
        File f = new File("target/upload/down.bin").getAbsoluteFile(), outside = tmp.newFile("outside.bin");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        // Each case runs once without and once with writer=1.
        for (String writer : new String[] { "", "&writer=1" }) {
            // A file outside the configuration's downloadDir is refused, also under a display name.
            assertEquals("SFE11", http("GET", "download?filename=" + outside.getPath() + "&name=x" + writer, null).trim());
            List<String> lines = open(http("GET", "download?filename=" + f.getPath() + "&name=shown.bin" + writer, null));
            // With a display name, the FN= line comes first, then the size, then the data lines.
            assertEquals("FN=shown.bin", lines.get(0));
            assertEquals("7000", lines.get(1));
            assertEquals(latin(data), String.join("", lines.subList(2, lines.size())));
            assertEquals(latin(data), String.join("", open(http("GET", "download?filename=" + f.getPath() + writer, null)).subList(1, 4)));
        }
    }

    @Test
    public void envelopedUploadOpensOffline() throws Exception {
        File env = new File("target/upload/sealed.bin.enveloped"), plain = new File("target/upload/sealed.bin");
        File pwd = tmp.newFile("pwd.txt"), bad = tmp.newFile("bad.txt"), other = tmp.newFile("other.key");
        // The password file ends in a newline and still unlocks the key.
        Files.write(pwd.toPath(), "server1234\n".getBytes());
        Files.write(bad.toPath(), "nope\n".getBytes());
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        // Unencrypted PKCS#8 DER of an unrelated 1024-bit key.
        Files.write(other.toPath(), g.generateKeyPair().getPrivate().getEncoded());
        // Deleted first, so the check reads what DecryptFile writes now; DecryptFile writes next
        // to the .enveloped file under the name without that suffix.
        plain.delete();
        assertEquals("saved sealed.bin 7000\n", http("POST", "envelope", upload("sealed.bin")));
        // Arguments are the enveloped file, the certificate, the key and the password file.
        example.DecryptFile.main(new String[] { env.getPath(), CERT, KEY, pwd.getPath() });
        assertArrayEquals(data, Files.readAllBytes(plain.toPath()));

        Decrypter tool = new Decrypter();
        byte[] cert = tool.getCertFromFile(CERT), key = tool.getPrivateKey(KEY, pwd.getPath());
        byte[] pw = ZaldenorFileDecrypt.getPwdFromFile(pwd.getPath());
        // Covers every pairing of source (path or stream) with key form (loaded bytes, or file
        // names plus a password).
        ZaldenorFileDecrypt[] all = { new ZaldenorFileDecrypt(env.getPath(), cert, key),
                new ZaldenorFileDecrypt(env.getPath(), CERT.getBytes(), KEY.getBytes(), pw),
                new ZaldenorFileDecrypt(new FileInputStream(env), cert, key),
                new ZaldenorFileDecrypt(new FileInputStream(env), CERT.getBytes(), KEY.getBytes(), pw) };
        // newFile already created out, so writing without overwrite must fail.
        File out = tmp.newFile("out.bin");
        assertFalse(all[0].writeFile(out.getPath(), false));
        assertEquals(out.getPath() + " already exists.", all[0].getLastErrorMsg());
        assertTrue(all[1].writeFile(out.getPath(), true));
        assertArrayEquals(data, Files.readAllBytes(out.toPath()));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        assertTrue(all[2].writeStream(bytes));
        assertArrayEquals(data, bytes.toByteArray());
        StringWriter hex = new StringWriter();
        // A PrintWriter target receives hex text, which is decoded back here.
        assertTrue(all[3].writeStream(new PrintWriter(hex)));
        assertArrayEquals(data, XWservlet.hex(hex.toString().getBytes()));
        // The name and size come from the enveloped header.
        assertEquals("sealed.bin", new String(all[3].getFileName()));
        assertEquals(7000, all[3].getFileSize());

        // A wrong password, a key left locked, and a key of another certificate are refused with their message.
        assertNull(tool.getPrivateKey(KEY, bad.getPath()));
        assertTrue(tool.getLastErrorMsg(), tool.getLastErrorMsg().startsWith("decodePasswordKey: wrong password"));
        // With file names and a wrong password, construction records this message.
        assertEquals("missing certificate file name or key file name",
                new ZaldenorFileDecrypt(env.getPath(), CERT.getBytes(), KEY.getBytes(), "nope".getBytes()).getLastErrorMsg());
        // With a null password the failure shows only when writing.
        ZaldenorFileDecrypt locked = new ZaldenorFileDecrypt(env.getPath(), CERT.getBytes(), KEY.getBytes(), null);
        assertFalse(locked.writeStream(bytes));
        assertTrue(locked.getLastErrorMsg().startsWith("deEnvelopeBinData: no usable private key"));
        // The one-argument getPrivateKey reads the unencrypted DER key; the mismatch is reported
        // right after construction.
        ZaldenorFileDecrypt wrong = new ZaldenorFileDecrypt(env.getPath(), cert, tool.getPrivateKey(other.getPath()));
        assertEquals("deEnvelopeBinData: the private key does not belong to the certificate", wrong.getLastErrorMsg());
    }

    /** How many of this process's open files are f (Linux). */
    static long opened(File f) throws IOException {
        // Counts the /proc/self/fd links that resolve to f's real path; a link that cannot be
        // read, such as one closed during the listing, counts as no match.
        Path p = f.toPath().toRealPath();
        try (java.util.stream.Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> { try { return Files.readSymbolicLink(fd).equals(p); } catch (IOException e) { return false; } }).count();
        }
    }

    @Test
    public void offlineToolReadsAStreamInPiecesAndClosesTheFileItOpened() throws Exception {
        File env = new File("target/upload/piece.bin.enveloped");
        assertEquals("saved piece.bin 7000\n", http("POST", "envelope", upload("piece.bin")));
        byte[] cert = CERT.getBytes(), key = KEY.getBytes(), pw = "server1234\n".getBytes();
        // A stream that hands out a few bytes per read, as a pipe does, opens whole.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream slow = new FilterInputStream(new FileInputStream(env)) {
            public int read(byte[] b, int off, int len) throws IOException { return super.read(b, off, Math.min(len, 100)); }
        }) {
            // try-with-resources closes the capped stream even if the assertion fails.
            assertTrue(new ZaldenorFileDecrypt(slow, cert, key, pw).writeStream(bytes));
        }
        assertArrayEquals(data, bytes.toByteArray());
        // The file opened by name is closed once read to its end, and when the key or the header fails.
        ZaldenorFileDecrypt[] named = { new ZaldenorFileDecrypt(env.getPath(), cert, key, pw),
                new ZaldenorFileDecrypt(env.getPath(), cert, key, "nope".getBytes()), new ZaldenorFileDecrypt(env.getPath(), cert, key, null) };
        assertTrue(named[0].writeStream(new ByteArrayOutputStream()));
        // Checked after all three were built, so none of them, whether finished or failed, may
        // still hold the file.
        assertEquals(0, opened(env));
        assertEquals("missing certificate file name or key file name", named[1].getLastErrorMsg());
    }

    @Test
    public void saveRefusesARelativeDirectoryAndANameThatLeavesIt() throws Exception {
        // Each row gives the name in the upload, the target directory, and the saveFileAs name or
        // null for saveFileAt. The first row has a relative directory; the other two try to climb
        // out of dir.
        String[][] refused = { { "x.bin", "rel/", null }, { "../x.bin", dir, null }, { "x.bin", dir, "../x.bin" } };
        for (String[] r : refused) {
            ZaldenorFileInputStream in = new ZaldenorFileInputStream(session, request(upload(r[0]), null));
            try {
                if (r[2] == null)
                    in.saveFileAt(r[1]);
                else
                    in.saveFileAs(r[1], r[2]);
                fail(Arrays.toString(r));
            } catch (IOException e) {
                // The expected message follows from the directory: with dir the name is at fault,
                // and otherwise the relative directory is.
                assertEquals(r[1].equals(dir) ? "File name leaves the target directory" : "Only absolute path is allowed!!",
                        e.getMessage());
            }
        }
        // Nothing may have been written one level up.
        assertFalse(new File(tmp.getRoot().getParentFile(), "x.bin").exists());
        ZaldenorFileInputStream in = new ZaldenorFileInputStream(session, request(upload("x.bin"), null));
        // The enveloped save reports the same escape as -1 instead of an exception.
        assertEquals(-1, in.saveFileAsEnveloped(CERT, dir, "../x"));
        assertFalse(new File(tmp.getRoot().getParentFile(), "x.enveloped").exists());
        // An upload cut short is not saved as if whole; a target that cannot be created is refused.
        byte[] up = upload("cut.bin");
        try {
            // Half the bytes ends inside the second data line, so only the first 2999 bytes arrive
            // whole and the save fails, naming both counts.
            new ZaldenorFileInputStream(session, request(Arrays.copyOf(up, up.length / 2), null)).saveFileAt(dir);
            fail();
        } catch (IOException e) {
            assertEquals("Upload ended after 2999 of 7000 bytes", e.getMessage());
        }
        // dir + "no/such/" names a directory that does not exist, which gives -1.
        assertEquals(-1, new ZaldenorFileInputStream(session, request(upload("x.bin"), null)).saveFileAsEnveloped(CERT, dir + "no/such/"));
    }

    @Test
    public void headerAndWriteOpenAndBadNamesGiveTheirCodes() throws Exception {
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        // Collects the raw bytes, so the output can be split and opened.
        ServletOutputStream raw = new ServletOutputStream() {
            public void write(int c) { sink.write(c); }
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener l) {}
        };
        ZaldenorFileOutputStream s = new ZaldenorFileOutputStream(session, request(null, null), null, raw);
        // The header line carries the size, and one write of all 7000 bytes gives a single data
        // line.
        s.writeHeader(7000);
        s.write(data);
        assertEquals(Arrays.asList("7000", latin(data)), open(sink.toString("ISO-8859-1")));
        StringWriter text = new StringWriter();
        ZaldenorFilePrintWriter w = new ZaldenorFilePrintWriter(session, request(null, null), null, new PrintWriter(text));
        // The print writer takes hex text: "00ff41" is the bytes 00, ff and 41, which open as NUL,
        // ÿ and A.
        w.writeHeader(3);
        w.write("00ff41");
        // Flushes so the text reaches the StringWriter before it is read.
        w.flush();
        assertEquals(Arrays.asList("3", "\0\u00ffA"), open(text.toString()));

        // A null filename gives SFE10; relative, missing and outside-the-download-directory names
        // give SFE11.
        String[][] cases = { { null, "SFE10" }, { "rel/x.bin", "SFE11" }, { "/no/such.bin", "SFE11" },
                { tmp.newFile("elsewhere.bin").getPath(), "SFE11" } };
        for (String[] c : cases) {
            sink.reset();
            new ZaldenorFileOutputStream(session, request(null, c[0]), null, raw).fileDownload();
            text = new StringWriter();
            new ZaldenorFilePrintWriter(session, request(null, c[0]), null, new PrintWriter(text)).fileDownload();
            // The stream form ends the code with CRLF and the writer form with LF.
            assertEquals(c[1] + "\r\n", sink.toString());
            assertEquals(c[1] + "\n", text.toString());
        }
        sink.reset();
        // An explicit path and name go through the same check.
        new ZaldenorFileOutputStream(session, request(null, null), null, raw).fileDownload("/no/such.bin", "n");
        assertEquals("SFE11\r\n", sink.toString());
    }
}
