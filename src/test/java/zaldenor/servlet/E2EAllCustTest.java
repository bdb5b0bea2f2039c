/*
 * Runs E2E method all with a customer class whose rewrite method receives the decrypted form. It
 * appends cust=1, or returns null for a form that starts with "none". The test checks that every
 * value is opened after the rewrite, and that a null rewrite leaves the request with no decrypted
 * query.
 */
package zaldenor.servlet;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.xgate.XGate;

/** E2E method 1 behind a customer class (E2ECUST, custonly false) that rewrites the decrypted form. */
public class E2EAllCustTest extends WebTestBase {

    public static class Cust {
        public Cust(ZaldenorHttpServletRequest request) {
        }

        public String rewrite(String form) {
            // Returning null marks "no rewrite". Otherwise the appended cust=1 must show both as a
            // parameter and at the end of the echoed query.
            return form.startsWith("none") ? null : form + "&cust=1";
        }
    }

    @BeforeClass
    public static void setUp() throws Exception {
        start("<E2E e2eParam=\"none\"/>", "<E2E e2eParam=\"all\"/><E2ECUST custclass=\"" + Cust.class.getName()
                + "\" custmethod=\"rewrite\" custonly=\"false\"/>");
    }

    @Test
    public void everyValueIsTriedAfterTheCustomerRewrite() throws Exception {
        XGate.Session s = xgate.create(0, null, null);
        String pw = new String(XGate.cipher(s.values, true, false, "secret".getBytes()));
        String page = open(s, G, http("/echo", G, null, q(s, "pw=" + enc(pw) + "&x=1"), null)[3]);
        assertTrue(page, page.contains("<p>pw: secret [secret]</p>") && page.contains("<p>x: 1 [1]</p>")
                && page.contains("<p>cust: 1 [1]</p>") && page.contains("&amp;x=1&amp;cust=1</p>"));
        // no rewrite: no decrypted parameters
        page = open(s, G, http("/echo", G, null, q(s, "none=1"), null)[3]);
        assertTrue(page, page.contains("<p>query: null</p>"));
    }
}
