/*
 * Drives the example application under its own configuration, both over HTTP and by using
 * ZaldenorSession, ZaldenorSessionCtl, ZaldenorOutputStream and ZaldenorPrintWriter directly.
 * setUp adds three servlets: /write prints each decrypted w value with its own call, /forward
 * forwards to /seen, and /seen reads the ZaldenorSession request attribute. The tests cover
 * decrypted parameters in servlets and JSP, encrypted sections per user agent and output path,
 * redirects for missing or bad sessions, session calls reaching XGate, and plain text in transfer
 * mode.
 */
package zaldenor.servlet;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.xgate.XGate;

/** The example application with its own configuration: encrypted requests and pages, sessions. */
public class ExampleTest extends WebTestBase {

    @BeforeClass
    public static void setUp() throws Exception {
        start();
        servlet("/write", new WriteServlet());
        // Forwarding from a ZaldenorHttpServlet lets the test check that /seen, a plain
        // HttpServlet, still finds the session attribute and the decrypted a after the forward.
        servlet("/forward", new ZaldenorHttpServlet() {
            public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
                req.getRequestDispatcher("/seen").forward(req, res);
            }
        });
        servlet("/seen", new HttpServlet() {
            public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
                ZaldenorSession s = (ZaldenorSession) req.getAttribute("ZaldenorSession");
                res.getWriter().print(s.getSessionId() + " " + req.getParameter("a"));
            }
        });
    }

    /** Writes each decrypted w value with a call of its own, through the writer or the output stream. */
    static class WriteServlet extends ZaldenorHttpServlet {
        /**
         * via=stream picks getOutputStream; any other value, or none, uses the writer. Either way
         * the page arrives in as many pieces as there are w values.
         */
        public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
            if ("stream".equals(req.getParameter("via"))) {
                ServletOutputStream out = res.getOutputStream();
                for (String w : req.getParameterValues("w"))
                    out.print(w);
            } else {
                PrintWriter out = res.getWriter();
                for (String w : req.getParameterValues("w"))
                    out.print(w);
                // Flushes the writer so any text it still holds reaches the response before doGet
                // returns.
                out.flush();
            }
        }
    }

    @Test
    public void servletAndPageGetDecryptedParameters() throws Exception {
        XGate.Session s = xgate.create(0, null, null);
        String[] r = http("/echo", G, null, q(s, "a=1&b=x%20y&a=2"), null);
        assertEquals("200", r[0]);
        // The raw answer must not contain the decoded value; only opening it with the session keys
        // shows it.
        assertFalse(r[3].contains("x y"));
        String page = open(s, G, r[3]);
        assertTrue(page, page.startsWith("<html><body><h1>Echo servlet</h1>\n") && page.endsWith("</body></html>\n"));
        // The query line echoes the decrypted form exactly as sent, with each & escaped as &amp;
        // in the page.
        assertTrue(page, page.contains("<p>query: a=1&amp;b=x%20y&amp;a=2</p>\n"));
        // "a: 1 [1, 2]" means the single-value lookup gives the first a, and the list gives both
        // values in order.
        assertTrue(page, page.contains("<p>a: 1 [1, 2]</p>\n") && page.contains("<p>b: x y [x y]</p>\n"));

        // POST: query values come before the posted ones; p alone is the form
        String p = "&p=" + enc(XGate.encrypt(s.values, "a=3&c=z%26"));
        page = open(s, G, http("/echo", G, null, null, q(s, "a=1") + p)[3]);
        assertTrue(page, page.contains("<p>query: a=1</p>") && page.contains("<p>a: 1 [1, 3]</p>")
                && page.contains("<p>c: z&amp; [z&amp;]</p>"));

        // the JSP page, in a session of mode 1 (the other key set)
        XGate.Session s1 = xgate.create(1, null, null);
        page = open(s1, G, http("/echo.jsp", G, null, q(s1, "a=1&b=x%20y&a=2"), null)[3]);
        assertTrue(page, page.contains("<h1>Echo page</h1>") && page.contains("<p>query: a=1&amp;b=x%20y&amp;a=2</p>")
                && page.contains("<p>a: [1, 2]</p>") && page.contains("<p>b: [x y]</p>"));
        page = open(s1, G, http("/echo.jsp", G, null, null, q(s1, "a=1") + "&p=" + enc(XGate.encrypt(s1.values, "a=3")))[3]);
        assertTrue(page, page.contains("<p>a: [1, 3]</p>"));
    }

    /**
     * Splitting with limit -1 keeps trailing empty strings, so pieces minus one counts every
     * occurrence, even one at the end. For example, "aXbX" split on X gives a, b and an empty
     * string, which is 2. Pattern.quote makes the part match literally.
     */
    static int count(String s, String part) {
        return s.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void sectionsComeBackAsScriptsPerAgentAndOutput() throws Exception {
        XGate.Session s = xgate.create(0, null, null);
        // The section markers are cut across the three w values (BEGIN_ then ENC, END_XML then
        // _ENC), so the writer and the stream must join markers broken across print calls. ENC
        // wraps 1 through y, XML_ENC wraps 2, and EX_ENC wraps 3.
        String form = "w=" + enc("a<!---BEGIN_") + "&w=" + enc("ENC--->1<script>x()</script>y<!---END_ENC--->b<!---BEGIN_XML_ENC--->2<!---END_XML")
                + "&w=" + enc("_ENC--->c<!---BEGIN_EX_ENC--->3<!---END_EX_ENC--->d");
        for (String agent : new String[] { M, N, G, I }) {
            for (String via : new String[] { "writer", "stream" }) {
                String page = http("/write", agent, null, q(s, "via=" + via + "&" + form), null)[3];
                // The two output paths give different line breaks around the opened sections, and
                // the two expected texts record them.
                String plain = via.equals("writer") ? "a1<script>x()</script>y\nb2\nc3\nd" : "a1<script>x()</script>yb2c3\r\nd";
                assertEquals(agent + via, plain, open(s, agent, page));
                // N: a section is cut after each </script>; I: its own decoding script; EX: a span but for N
                assertEquals(agent == N ? 4 : 3, count(page, "<div id='EncryptionAreaID_"));
                assertEquals(agent == I, page.contains("%42%6c%6f%63%6b%44%65%63%28%73%29%29"));
                assertEquals(agent != N, page.contains("<span id=xw1></span>"));
                // This percent-encoded fragment must appear exactly once for every agent and both
                // output paths.
                assertEquals(1, count(page, "%42%6c%6f%63%6b%58%4d%4c%44%65%63%28%73%29"));
            }
        }
    }

    @Test
    public void noValidSessionGoesToErrorPage() throws Exception {
        XGate.Session expired = xgate.create(0, null, null);
        // A zero timeout plus a 5 ms sleep leaves the session expired before its first request.
        expired.timeout = 0;
        Thread.sleep(5);
        // A well-formed SID built from the XGate port that no test created. The tests expect it to
        // be refused.
        String unknown = String.format("q=7f000001%04x0000", xgate.getPort());
        for (String path : new String[] { "/echo", "/echo.jsp" }) {
            // There are five refused cases: no q, an empty SID before the semicolon, a malformed
            // q, the uncreated SID and the expired session. Each must redirect on both the servlet
            // and the JSP page.
            for (String query : new String[] { null, "q=" + enc(";abc"), "q=zz", unknown, q(expired, "a=1") }) {
                String[] r = http(path, G, null, query, null);
                assertEquals(path + query, "302", r[0]);
                assertEquals(base + "/error.html", r[1]);
            }
        }
        // The error page itself is served without any session.
        assertTrue(http("/error.html", G, null, null, null)[3].contains("No session"));
    }

    @Test
    public void zaldenorServletEncryptsOnDemand() throws Exception {
        XGate.Session s = xgate.create(0, null, null);
        // The cs paragraph is read from the raw page and opened on its own with XGate.open, and it
        // must give "cs Kim".
        Pattern cs = Pattern.compile("<p id=\"cs\">(.*)</p>");
        for (String agent : new String[] { M, N, G, I }) {
            String raw = http("/plain.jsp", agent, null, q(s, "name=Kim"), null)[3];
            String page = open(s, agent, raw);
            assertTrue(page, page.contains("<p>Hello Kim</p>") && page.contains("<p>Ex Kim</p>") && page.contains("<xml>Kim</xml>"));
            Matcher m = cs.matcher(raw);
            assertTrue(m.find());
            assertEquals("cs Kim", XGate.open(s.values, m.group(1), false));
            assertTrue(raw.contains("encXML += '") && raw.contains("BlockXMLDec(encXML)"));
            assertEquals(agent == I, raw.contains("%42%6c%6f%63%6b%44%65%63%28%73%29%29"));
            assertEquals(agent != N, raw.contains("<span id=xw2></span>"));
        }
        // Unlike /echo, plain.jsp answers 403 with a message instead of redirecting, both for no
        // SID and for an uncreated one.
        String[] r = http("/plain.jsp", G, null, null, null);
        assertTrue(r[0] + r[3], r[0].equals("403") && r[3].contains("no session id"));
        r = http("/plain.jsp", G, null, String.format("q=7f000001%04x0000", xgate.getPort()), null);
        assertTrue(r[0] + r[3], r[0].equals("403") && r[3].contains("Invalid session id"));
    }

    @Test
    public void sessionCallsReachTheSessionServer() throws Exception {
        // Built without a path, so it works from the configuration that start already loaded in
        // this JVM.
        ZaldenorConfig config = new ZaldenorConfig();
        XGate.Session s = xgate.create(0, null, null);
        String sid = s.values.get("SID");
        ZaldenorSession zs = new ZaldenorSession(config, sid, "/t", "G");
        // setUserId writes ID into the XGate session values. A second ZaldenorSession for the same
        // SID reads it back, so the value lives in XGate and not in the object.
        assertTrue(zs.setUserId("kim"));
        assertEquals("kim", s.values.get("ID"));
        assertEquals("kim", new ZaldenorSession(config, sid, "/t", "G").getUserId());

        ZaldenorSessionCtl ctl = new ZaldenorSessionCtl(zs);
        assertTrue(ctl.setAttach(7, "abcdef".getBytes()));
        assertEquals(7, s.attachType);
        assertEquals("abcdef", new String(s.attach));
        // Offset 1, length 3 of "abcdef" gives "bcd".
        assertEquals("bcd", new String(ctl.getAttach(1, 3)));
        assertTrue(ctl.resetAttach());
        assertNull(s.attach);
        // After a reset, getAttach returns an empty array rather than null.
        assertEquals(0, ctl.getAttach().length);
        assertTrue(ctl.setTimeOut(33));
        assertEquals(33, s.timeout);
        assertEquals(33, ctl.getTimeOut());
        assertTrue(ctl.deleteSession());
        assertNull(xgate.session(sid));
        // Once the session is deleted, calls fail, and the error message starts with "XGATE: ".
        assertFalse(ctl.setTimeOut(5));
        assertTrue(ctl.getLastErrMsg(), ctl.getLastErrMsg().startsWith("XGATE: "));

        String sid2 = xgate.create(0, null, null).values.get("SID");
        // The instance endSession removes the session, and the static form on the same SID then
        // returns false.
        assertTrue(new ZaldenorSession(config, sid2, "/t", "G").endSession());
        assertNull(xgate.session(sid2));
        assertFalse(ZaldenorSession.endSession(config, sid2));
    }

    /** A session of the stand-in under a configuration that answers transfer mode (PDA) as given. */
    static ZaldenorSession session(XGate.Session s, final boolean transfer) throws Exception {
        return new ZaldenorSession(new ZaldenorConfig() {
            public boolean isTransferMode() {
                return transfer;
            }
        }, s.values.get("SID"), "/t", "G");
    }

    /**
     * Collects every byte written. isReady always answers true and the listener is ignored, which
     * covers blocking writes only.
     */
    static ServletOutputStream stream(final ByteArrayOutputStream b) {
        return new ServletOutputStream() {
            public void write(int c) {
                b.write(c);
            }

            public boolean isReady() {
                return true;
            }

            public void setWriteListener(WriteListener l) {
            }
        };
    }

    @Test
    public void transferModeOrNoSessionLeavesThePlainText() throws Exception {
        ZaldenorSession zs = session(xgate.create(0, null, null), true);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        StringWriter w = new StringWriter();
        ZaldenorOutputStream os = new ZaldenorOutputStream(zs, stream(b), 8192);
        ZaldenorPrintWriter pw = new ZaldenorPrintWriter(zs, new PrintWriter(w), 8192);
        // The markers are split across parts, and the last BEGIN_ENC is left open before g. Both
        // the stream and the writer get the same calls.
        for (String part : new String[] { "a", "<!---BEGIN_ENC--->b", "c<!---END_ENC--->d",
                "<!---BEGIN_ENC--->e<!---END_ENC--->f<!---BEGIN_ENC--->", "g" }) {
            os.print(part);
            pw.print(part);
        }
        pw.flush();
        for (String page : new String[] { b.toString("UTF-8"), w.toString() })
            assertEquals("a[T]bc<!---END_ENC--->d[T]e<!---END_ENC--->f[T]g", page.replaceAll("<!---BEGIN_ENC\\?SMACKEY=[^>]*&--->", "[T]"));

        // no session: the marked text has no key to go under
        w = new StringWriter();
        // With a null SID the section text b is dropped, and only a line separator stays between a
        // and c.
        pw = new ZaldenorPrintWriter(new ZaldenorSession(new ZaldenorConfig(), null, "/t", "G"), new PrintWriter(w), 8192);
        pw.print("a<!---BEGIN_ENC--->b<!---END_ENC--->c");
        pw.flush();
        assertEquals("a" + System.lineSeparator() + "c", w.toString());
    }

    @Test
    public void streamWritesTextInThePageCharset() throws Exception {
        XGate.Session s = xgate.create(0, null, null);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The first character takes three UTF-8 bytes, so writing 2 then the rest splits it. The
        // stream must hold the partial bytes until the rest arrive before decoding in the page
        // charset.
        ZaldenorOutputStream os = new ZaldenorOutputStream(session(s, false), stream(b), 8192, "UTF-8");
        byte[] page = "\uac00<!---BEGIN_ENC--->\ub098<!---END_ENC--->\ub2e4".getBytes("UTF-8");
        os.write(page, 0, 2);
        os.write(page, 2, page.length - 2);
        assertEquals("\uac00\ub098\ub2e4", open(s, G, b.toString("UTF-8")));
    }

    @Test
    public void forwardedPageSeesTheSession() throws Exception {
        XGate.Session s = xgate.create(0, null, null);
        // /seen prints the SID and a, so matching "SID 1" shows the session and the decrypted
        // parameter both survive the forward.
        assertEquals(s.values.get("SID") + " 1", http("/forward", G, null, q(s, "a=1"), null)[3]);
    }
}
