/*
 * Runs the example application under a configuration with the SID cookie, the start-session hook,
 * the page charset and partial E2E switched on, then drives it over HTTP. setUp replaces four text
 * pairs in the configuration and adds two servlets. /start answers from doStartSession. /setenc
 * sets EUC-KR itself before handing over to EchoServlet. Each test creates an XGate session, names
 * it by cookie or by an encrypted q, and opens the answer with that session's keys to check the
 * decoded parameters.
 */
package zaldenor.servlet;

import static org.junit.Assert.*;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

import example.EchoServlet;
import stubs.xgate.XGate;

/** SID cookie, doStartSession, page charset and E2E method 3 (prefix, swap prefix, cutPrefix). */
public class CookieE2ETest extends WebTestBase {

    @BeforeClass
    public static void setUp() throws Exception {
        // Each pair is (old text, new text) in the example configuration, and String.replace
        // changes only text that appears exactly as written.
        start("useSIDCookie=\"false\"", "useSIDCookie=\"true\" cookieDomainName=\"zaldenor.test\"",
                "useStartSession=\"false\"", "useStartSession=\"true\"", "usePageCharset=\"false\"", "usePageCharset=\"true\"",
                "<E2E e2eParam=\"none\"/>", "<E2E e2eParam=\"partial\" prefix=\"e_\" prefix2=\"s_\" cutPrefix=\"true\"/>");
        servlet("/start", new EchoServlet() {
            // The body printed here is the text that the no-session requests in
            // withoutSessionStartSessionIsCalled expect back.
            public void doStartSession(HttpServletRequest req, HttpServletResponse res) throws IOException {
                res.getWriter().print("start session");
            }
        });
        servlet("/setenc", new EchoServlet() {
            public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
                // Sets the encoding itself before delegating, so the charset=EUC-KR form must
                // decode the same way on this path as on plain /echo.
                req.setCharacterEncoding("EUC-KR");
                super.doGet(req, res);
            }
        });
    }

    @Test
    public void sidCookieCarriesTheSession() throws Exception {
        XGate.Session s = xgate.create(0, null, null);
        String sid = s.values.get("SID");
        String[] r = http("/echo", G, null, q(s, "a=1"), null);
        // The first answer must set the cookie with the session's SID, the configured domain and
        // the path /.
        assertTrue(r[2], r[2].contains("SID=" + sid) && r[2].contains("Domain=zaldenor.test") && r[2].contains("Path=/"));
        assertTrue(open(s, G, r[3]).contains("<p>a: 1 [1]</p>"));
        for (String path : new String[] { "/echo", "/echo.jsp" }) {
            // There are two ways to name the session: the SID cookie with a plain query, or q
            // holding only the SID. Both must bring back the repeated x values 9 and 10 in order.
            for (String[] req : new String[][] { { "SID=" + sid, "x=9&x=10" }, { null, "q=" + sid + "&x=9&x=10" } }) {
                r = http(path, G, req[0], req[1], null);
                assertEquals("200", r[0]);
                String page = open(s, G, r[3]);
                assertTrue(page, page.contains("[9, 10]</p>"));
            }
        }
    }

    @Test
    public void withoutSessionStartSessionIsCalled() throws Exception {
        assertEquals("start session", http("/start", G, null, null, null)[3]);
        // A cookie SID that XGate never created also counts as no session, so doStartSession still
        // answers.
        assertEquals("start session", http("/start", G, "SID=7f0000010001", null, null)[3]);
        // The JSP page has no start-session hook, so a request without a session is redirected to
        // the error page instead.
        String[] r = http("/echo.jsp", G, null, null, null);
        assertEquals("302", r[0]);
        assertEquals(base + "/error.html", r[1]);
    }

    @Test
    public void pageCharsetDecodesTheForm() throws Exception {
        XGate.Session s = xgate.create(0, null, null);
        // The form is turned into EUC-KR bytes before the cipher, so the server needs the charset
        // parameter to read name back as the same two Korean characters.
        String c = new String(XGate.cipher(s.values, true, true, "name=\ud55c\uae00".getBytes("EUC-KR")));
        for (String path : new String[] { "/echo", "/setenc" }) {
            String page = open(s, G, http(path, G, null, "charset=EUC-KR&q=" + enc(s.values.get("SID") + ";" + c), null)[3]);
            assertTrue(page, page.contains("<p>name: \ud55c\uae00 [\ud55c\uae00]</p>"));
        }
    }

    @Test
    public void partialE2EOpensPrefixedValues() throws Exception {
        XGate.Session s = xgate.create(0, null, null);
        String pw = new String(XGate.cipher(s.values, true, false, "pw1".getBytes()));
        String pin = new String(XGate.cipher(s.values, true, false, "1234".getBytes()));
        // e_pw and s_pin carry the two configured prefixes over ciphertext. e_bad has a prefix but
        // plain text, and x has no prefix.
        String form = "e_pw=" + enc(pw) + "&s_pin=" + enc(pin) + "&e_bad=nocipher&x=1";
        String page = open(s, G, http("/echo", G, null, q(s, form), null)[3]);
        // With cutPrefix, opened values show under the name without the prefix (pw, pin), e_pw
        // itself keeps the raw ciphertext, and e_bad falls back to its plain value under bad.
        assertTrue(page, page.contains("<p>pw: pw1 [pw1]</p>") && page.contains("<p>pin: 1234 [1234]</p>")
                && page.contains("<p>e_pw: " + pw + " [" + pw + "]</p>") && page.contains("<p>bad: nocipher [nocipher]</p>")
                && page.contains("<p>x: 1 [1]</p>"));
    }
}
