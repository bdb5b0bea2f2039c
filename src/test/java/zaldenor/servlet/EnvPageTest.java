package zaldenor.servlet;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import zaldenor.crypto.EnvelopeData;
import zaldenor.crypto.jni.ZaldenorLib;

/** The example's ZaldenorHttpJspPageEnv page (env.jsp) in the servlet container. */
public class EnvPageTest {

    static Tomcat tomcat;
    static ZaldenorConfig config;
    static String base;

    @BeforeClass
    public static void start() throws Exception {
        config = new ZaldenorConfig("example/webapp/WEB-INF/zaldenor_servlet.conf");
        // behind the licence check: load the server key entry 1 as the setup would have
        new ZaldenorLib(config).set_SetServerKeyPWD(config.getKeydbDir().getBytes(), config.getServerCertDN().getBytes(),
                config.getKeyPwd().getBytes(), 1);
        tomcat = example.Launcher.start(0);
        base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/example/env.jsp";
    }

    @AfterClass
    public static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    static HttpURLConnection post(String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = c.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        return c;
    }

    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;)
            b.write(buf, 0, n);
        return b.toString("UTF-8");
    }

    @Test
    public void answersTheEnvelopedParameters() throws Exception {
        String pem = new String(Files.readAllBytes(Paths.get("example/rootstore/server.pem")));
        String form = "name=Kim&city=" + URLEncoder.encode("서울", "UTF-8") + "&tag=a&tag=b+c";
        for (int option = 1; option <= 2; option++) {
            String env = new EnvelopeData(config).envelopeData_CMS(pem.getBytes(), form.getBytes(), option);
            HttpURLConnection c = post("plain=ignored&env=" + URLEncoder.encode(env, "UTF-8"));
            assertEquals(200, c.getResponseCode());
            assertEquals("city=서울\nname=Kim\ntag=a\ntag=b c\n", read(c.getInputStream()));
        }
    }

    @Test
    public void requestWithoutEnvelopeGoesToTheErrorPage() throws Exception {
        String ca = new String(Files.readAllBytes(Paths.get("example/rootstore/ca.pem")));
        for (String body : new String[] { "name=Kim", "env=" + URLEncoder.encode(new EnvelopeData(config).envelopeData(ca, "name=Kim"), "UTF-8") }) {
            HttpURLConnection c = post(body);
            assertEquals(302, c.getResponseCode());
            assertEquals("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + config.getErrorPageURL(),
                    c.getHeaderField("Location"));
        }
    }
}
