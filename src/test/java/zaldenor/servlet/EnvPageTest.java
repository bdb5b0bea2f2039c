/*
 * Loads server key entry 1 through ZaldenorLib, then sends forms enveloped for the server
 * certificate to env.jsp. The page answers each opened parameter as a name=value line in name
 * order. Cases are a CMS envelope in options 1 and 2, an EUC-KR form with a charset field, and
 * requests whose envelope is missing or made for another certificate.
 */
package zaldenor.servlet;

import static org.junit.Assert.*;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

import zaldenor.crypto.EnvelopeData;
import zaldenor.crypto.jni.ZaldenorLib;

/** The example's ZaldenorHttpJspPageEnv page (env.jsp) in the servlet container. */
public class EnvPageTest extends WebTestBase {

    /**
     * Read from the same temporary file the application loaded, so the key directory, DN, password
     * and error page URL match the server's.
     */
    static ZaldenorConfig config;

    @BeforeClass
    public static void setUp() throws Exception {
        start("usePageCharset=\"false\"", "usePageCharset=\"true\"");
        config = new ZaldenorConfig(confPath);
        // behind the licence check: load the server key entry 1 as the setup would have
        new ZaldenorLib(config).set_SetServerKeyPWD(config.getKeydbDir().getBytes(), config.getServerCertDN().getBytes(),
                config.getKeyPwd().getBytes(), 1);
    }

    @Test
    public void answersTheEnvelopedParameters() throws Exception {
        String pem = new String(Files.readAllBytes(Paths.get("example/rootstore/server.pem")));
        String form = "name=Kim&city=" + URLEncoder.encode("서울", "UTF-8") + "&tag=a&tag=b+c";
        // Both envelope options must open to the same answer. For example, name, city, tag come
        // back ordered as city, name, tag, with b+c decoded to "b c".
        for (int option = 1; option <= 2; option++) {
            String env = new EnvelopeData(config).envelopeData_CMS(pem.getBytes(), form.getBytes(), option);
            // The plain field must not appear in the answer; only the contents of env make the
            // lines.
            String[] r = http("/env.jsp", G, null, null, "plain=ignored&env=" + enc(env));
            assertEquals("200", r[0]);
            assertEquals("city=서울\nname=Kim\ntag=a\ntag=b c\n", r[3]);
        }
    }

    @Test
    public void pageCharsetOpensTheForm() throws Exception {
        String pem = new String(Files.readAllBytes(Paths.get("example/rootstore/server.pem")));
        // city is URL-encoded in EUC-KR and the whole form is EUC-KR bytes, so only the charset
        // field lets the page read both values.
        byte[] form = ("name=한글&city=" + URLEncoder.encode("서울", "EUC-KR")).getBytes("EUC-KR");
        String env = new EnvelopeData(config).envelopeData_CMS(pem.getBytes(), form, 1);
        assertEquals("city=서울\nname=한글\n", http("/env.jsp", G, null, null, "charset=EUC-KR&env=" + enc(env))[3]);
    }

    @Test
    public void requestWithoutEnvelopeGoesToTheErrorPage() throws Exception {
        String ca = new String(Files.readAllBytes(Paths.get("example/rootstore/ca.pem")));
        // A form with no env field, and an envelope made for the CA certificate instead of the
        // server's, must both redirect to the configured error page.
        for (String body : new String[] { "name=Kim", "env=" + URLEncoder.encode(new EnvelopeData(config).envelopeData(ca, "name=Kim"), "UTF-8") }) {
            String[] r = http("/env.jsp", G, null, null, body);
            assertEquals("302", r[0]);
            assertEquals("http://localhost:" + tomcat.getConnector().getLocalPort() + config.getErrorPageURL(), r[1]);
        }
    }
}
