/*
 * Stand-in for the XGATE session server, which can't be had. It listens on loopback, keeps
 * sessions in memory and answers the line protocol of ZaldenorSession (SEARCH, UPDATE, DELETE) and
 * ZaldenorSessionCtl (SET_ATTACH, GET_ATTACH, RESET_ATTACH, SET_TIMEOUT, GET_TIMEOUT, DELETE). A
 * session expires after its idle timeout. CREATE (its own command) plays the browser client's
 * handshake: it makes a session and answers its SID and the key material it issued. The
 * encrypt and open commands play the browser's form encryption and page decryption.
 *
 *   XGate serve [port]                      run the server (default port 8500)
 *   XGate new [port] [mode] [id] [pemfile]  create a session, print SID and keys
 *   XGate encrypt <sid> <form text>         the cipher text of k=v&k=v form text for q and p
 *   XGate open <sid> <page file> [N]        a returned page with its encrypted blocks opened
 *                                           (N: the page was made for an N user agent)
 */
package stubs.xgate;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.xwservlet.XWservlet;

public class XGate implements Runnable {

    /** One session: its SEARCH answer lines, attach value and idle timeout. */
    public static class Session {
        public final Map<String, String> values = new LinkedHashMap<String, String>();
        public byte[] attach;
        public int attachType;
        public int timeout = 600;
        long lastUse = System.currentTimeMillis();

        boolean expired() {
            return System.currentTimeMillis() - lastUse > timeout * 1000L;
        }
    }

    private final ServerSocket server;
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private static final SecureRandom random = new SecureRandom();

    public XGate(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this, "XGate");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    public Session session(String sid) {
        Session s = sessions.get(sid);
        if (s != null && s.expired()) {
            sessions.remove(sid);
            s = null;
        }
        return s;
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    /**
     * Creates a session as the client's handshake would: SEED (bulk cipher 1) with SHA-1 (hash 3),
     * fresh MAC keys, keys and IVs. The SID starts with this server's address 127.0.0.1 and port.
     */
    public Session create(int mode, String id, String peerPem) {
        Session s = new Session();
        String sid = String.format("7f000001%04x", getPort()) + hex(10);
        s.values.put("SID", sid);
        s.values.put("MODE", String.valueOf(mode));
        s.values.put("AUTH", peerPem == null ? "0" : "1");
        s.values.put("CERT_LOCATION", "0");
        if (id != null)
            s.values.put("ID", id);
        s.values.put("VERSION0", "3");
        s.values.put("VERSION1", "0");
        s.values.put("CIPHER_SUITE0", "0");
        s.values.put("CIPHER_SUITE1", "1");
        s.values.put("BULK_CIPHER_ALGORITHM", "1");
        s.values.put("HASH_ALGORITHM", "3");
        s.values.put("CIPHER_TYPE", "1");
        s.values.put("KEY_SIZE", "16");
        s.values.put("HASH_SIZE", "20");
        s.values.put("IV_SIZE", "16");
        s.values.put("SERVER_MAC_KEY", hex(20));
        s.values.put("CLIENT_MAC_KEY", hex(20));
        s.values.put("SERVER_KEY", hex(16));
        s.values.put("CLIENT_KEY", hex(16));
        s.values.put("SERVER_IV", hex(16));
        s.values.put("CLIENT_IV", hex(16));
        if (peerPem != null) {
            String[] lines = peerPem.trim().split("\r?\n");
            for (int i = 0; i < lines.length; i++)
                s.values.put("PEER_PEM" + i, lines[i]);
        }
        sessions.put(sid, s);
        return s;
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket sock = server.accept();
                new Thread(new Runnable() {
                    public void run() {
                        serve(sock);
                    }
                }).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n')
            b.write(c);
        return c == -1 && b.size() == 0 ? null : b.toString().trim();
    }

    private void serve(Socket sock) {
        try {
            InputStream in = sock.getInputStream();
            OutputStream out = sock.getOutputStream();
            out.write(answer(line(in), in).getBytes("ISO-8859-1"));
            out.flush();
            sock.close();
        } catch (IOException e) {
            // the client went away
        }
    }

    private String answer(String cmd, InputStream in) throws IOException {
        if (cmd == null)
            return "ERROR\nno command\n\n";
        Map<String, String> args = new LinkedHashMap<String, String>();
        String l;
        if (cmd.equals("SET_ATTACH")) {
            l = line(in);
            args.put("SID", l.substring(l.indexOf('=') + 1));
        } else {
            while ((l = line(in)) != null && l.length() > 0) {
                int eq = l.indexOf('=');
                if (eq > 0)
                    args.put(l.substring(0, eq), l.substring(eq + 1));
            }
        }
        if (cmd.equals("CREATE")) {
            Session s = create(Integer.parseInt(args.containsKey("MODE") ? args.get("MODE") : "0"), args.get("ID"),
                    args.containsKey("PEER_PEM") ? args.get("PEER_PEM").replace("\\n", "\n") : null);
            return "OK\n" + lines(s);
        }
        Session s = args.get("SID") == null ? null : session(args.get("SID"));
        if (s == null)
            return "ERROR\nunknown or expired session\n\n";
        s.lastUse = System.currentTimeMillis();
        if (cmd.equals("SEARCH"))
            return "OK\n" + lines(s);
        if (cmd.equals("UPDATE")) {
            // the lines after SID set session values: setUserId sends "ID=<id>"
            for (Map.Entry<String, String> e : args.entrySet())
                if (!e.getKey().equals("SID"))
                    s.values.put(e.getKey(), e.getValue());
            return "OK\n\n";
        }
        if (cmd.equals("DELETE")) {
            sessions.remove(args.get("SID"));
            return "OK\n\n";
        }
        if (cmd.equals("SET_ATTACH")) {
            DataInputStream d = new DataInputStream(in);
            s.attachType = d.readInt();
            s.attach = new byte[d.readInt()];
            d.readFully(s.attach);
            return "OK\n";
        }
        if (cmd.equals("GET_ATTACH")) {
            byte[] a = s.attach == null ? new byte[0] : s.attach;
            return "OK\n" + (char) (a.length >>> 24) + (char) ((a.length >> 16) & 0xff) + (char) ((a.length >> 8) & 0xff)
                    + (char) (a.length & 0xff) + new String(a, "ISO-8859-1");
        }
        if (cmd.equals("RESET_ATTACH")) {
            s.attach = null;
            return "OK\n";
        }
        if (cmd.equals("SET_TIMEOUT")) {
            s.timeout = Integer.parseInt(args.get("TIMEOUT"));
            return "OK\n";
        }
        if (cmd.equals("GET_TIMEOUT"))
            return "OK\nTIMEOUT=" + s.timeout + "\n";
        return "ERROR\nunknown command " + cmd + "\n\n";
    }

    private static String lines(Session s) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : s.values.entrySet())
            sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        return sb.append('\n').toString();
    }

    /** Sends one request to a running stand-in and gives back its answer. */
    public static String request(int port, String request) throws IOException {
        Socket sock = new Socket(InetAddress.getLoopbackAddress(), port);
        sock.getOutputStream().write(request.getBytes());
        sock.getOutputStream().flush();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        InputStream in = sock.getInputStream();
        int c;
        while ((c = in.read()) != -1)
            b.write(c);
        sock.close();
        return b.toString();
    }

    /**
     * The browser's side of the session cipher, through the native stand-in's block cipher. Form
     * text (q, p) goes under the keys that Cipher.BlockDecrypt opens with: server_* in MODE 0,
     * client_* otherwise. Page text comes under the other set, the one Cipher.BlockEncrypt uses
     * (and BlockOwnDecrypt, for E2E values).
     */
    public static byte[] cipher(Map<String, String> v, boolean encrypt, boolean form, byte[] data) {
        String p = form == v.get("MODE").equals("0") ? "SERVER_" : "CLIENT_";
        String[] err = new String[1];
        byte[] out = XWservlet.block(encrypt, Integer.parseInt(v.get("BULK_CIPHER_ALGORITHM")),
                Integer.parseInt(v.get("HASH_ALGORITHM")), v.get(p + "MAC_KEY").getBytes(), v.get(p + "KEY").getBytes(),
                v.get(p + "IV").getBytes(), data, err);
        if (out == null)
            throw new IllegalArgumentException(err[0]);
        return out;
    }

    /** Form text (k=v&k=v, values URL-encoded) encrypted as q (after "SID;") and p carry it. */
    public static String encrypt(Map<String, String> v, String form) {
        return new String(cipher(v, true, true, form.getBytes()));
    }

    /** One cipher block of a page: the string literals that the script assigns to s or encXML. */
    private static final Pattern BLOCK = Pattern.compile("(?:<span id=xw\\d+></span>)?(?:<div id='EncryptionAreaID_\\d+'>)?"
            + "<script[^>]*>\n(?://<!\\[CDATA\\[\n)?(?:var xmlfilepath[^\n]*\nvar file[^\n]*\nvar encXML = '';\n)?"
            + "((?:(?:var s|s|encXML) \\+?= '[^']*';\n)+)(?:xmlfilepath = [^\n]*\n)?(?://\\]\\]>\n?)?</script>"
            + "(?:<script[^>]*>\n(?://<!\\[CDATA\\[\n)?document\\.write\\(unescape\\('[^']*'\\)\\);\n(?://\\]\\]>\n?)?</script>)?"
            + "(?:</div>)?");
    private static final Pattern LITERAL = Pattern.compile("'([^']*)'");

    /**
     * A returned page with each encrypted script block replaced by its plain text, as the browser
     * shows it; text outside the blocks is unchanged. A page that is one bare cipher text (csEncrypt)
     * opens whole. urlEncoded: the N agents' form, URL-encoded before encryption.
     */
    public static String open(Map<String, String> v, String page, boolean urlEncoded) {
        Matcher m = BLOCK.matcher(page);
        StringBuffer sb = new StringBuffer();
        boolean any = false;
        while (m.find()) {
            any = true;
            StringBuilder c = new StringBuilder();
            for (Matcher l = LITERAL.matcher(m.group(1)); l.find();)
                c.append(l.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(c.length() == 0 ? "" : openText(v, c.toString(), urlEncoded)));
        }
        if (!any)
            return openText(v, page.trim(), urlEncoded);
        return m.appendTail(sb).toString();
    }

    private static String openText(Map<String, String> v, String cipherText, boolean urlEncoded) {
        byte[] plain = cipher(v, false, false, cipherText.getBytes());
        return new String(urlEncoded ? XWservlet.urlDec(null, plain) : plain);
    }

    /** The SEARCH answer for a SID from the stand-in whose address the SID carries. */
    static Map<String, String> search(String sid) throws IOException {
        String answer = request(Integer.parseInt(sid.substring(8, 12), 16), "SEARCH\nSID=" + sid + "\n\n");
        if (!answer.startsWith("OK"))
            throw new IOException(answer.trim());
        Map<String, String> v = new LinkedHashMap<String, String>();
        for (String l : answer.split("\n"))
            if (l.indexOf('=') > 0)
                v.put(l.substring(0, l.indexOf('=')), l.substring(l.indexOf('=') + 1));
        return v;
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 2 && args[0].equals("encrypt")) {
            System.out.println(encrypt(search(args[1]), args[2]));
            return;
        }
        if (args.length > 2 && args[0].equals("open")) {
            String page = new String(java.nio.file.Files.readAllBytes(new java.io.File(args[2]).toPath()));
            System.out.print(open(search(args[1]), page, args.length > 3 && args[3].equals("N")));
            return;
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8500;
        if (args.length > 0 && args[0].equals("serve")) {
            XGate x = new XGate(port);
            System.out.println("XGATE stand-in on 127.0.0.1:" + x.getPort());
            Thread.currentThread().join();
        } else if (args.length > 0 && args[0].equals("new")) {
            String req = "CREATE\nMODE=" + (args.length > 2 ? args[2] : "0") + "\n";
            if (args.length > 3)
                req += "ID=" + args[3] + "\n";
            if (args.length > 4)
                req += "PEER_PEM=" + new String(java.nio.file.Files.readAllBytes(new java.io.File(args[4]).toPath()))
                        .trim().replace("\r", "").replace("\n", "\\n") + "\n";
            System.out.print(request(port, req + "\n"));
        } else {
            System.out.println("usage: XGate serve [port] | new [port] [mode] [id] [pemfile]"
                    + " | encrypt <sid> <form text> | open <sid> <page file> [N]");
        }
    }
}
