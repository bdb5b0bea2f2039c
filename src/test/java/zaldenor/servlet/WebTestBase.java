/*
 * Shared setup for the servlet tests. start writes the example configuration, changed by text
 * pairs, to a temporary file and loads it into ZaldenorConfig. It then starts XGate and the
 * example Tomcat on free ports. Helpers add servlets to the running context, build encrypted q
 * parameters, send one HTTP request and return its parts, and open a page with a session's keys.
 * Subclasses call start in their @BeforeClass before servlet or http, and stop closes Tomcat and
 * then XGate after the class.
 */
package zaldenor.servlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.Servlet;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;

import example.Launcher;
import stubs.xgate.XGate;

/**
 * Starts the XGATE stand-in and the example web application, with the example configuration
 * changed by (old, new) text pairs and loaded first (ZaldenorConfig keeps one per JVM).
 */
public abstract class WebTestBase {

    /**
     * Static state shared by every test of one class and set by start. base is the application
     * URL, and confPath is the temporary configuration file.
     */
    static XGate xgate;
    static Tomcat tomcat;
    static Context ctx;
    static String base, confPath;

    /**
     * Four user agent strings. Only N changes how open reads a page.
     */
    static final String M = "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1)";
    static final String N = "curl/8.0";
    static final String G = "Mozilla/5.0 (X11; Linux x86_64; rv:115.0) Gecko/20100101 Firefox/115.0";
    static final String I = "Mozilla/5.0 (iPhone; CPU iPhone OS 16_0) AppleWebKit/605 (KHTML, like Gecko)";

    static void start(String... changes) throws Exception {
        String conf = new String(Files.readAllBytes(Paths.get("example/webapp/WEB-INF/zaldenor_servlet.conf")));
        // Pairs apply in order, each on the result of the last. An odd count reaches past the
        // array at changes[i + 1].
        for (int i = 0; i < changes.length; i += 2)
            conf = conf.replace(changes[i], changes[i + 1]);
        File f = File.createTempFile("zaldenor_servlet", ".conf");
        f.deleteOnExit();
        Files.write(f.toPath(), conf.getBytes());
        confPath = f.getPath();
        // The instance is discarded; building it is what loads this file into ZaldenorConfig
        // before the application starts.
        new ZaldenorConfig(confPath);
        // Port 0 lets XGate take a free port, and tests read it back with getPort.
        xgate = new XGate(0);
        // Also on port 0. The connector's local port then gives the real port for base.
        tomcat = Launcher.start(0);
        ctx = (Context) tomcat.getHost().findChild("/example");
        base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/example";
    }

    @AfterClass
    public static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
        xgate.close();
    }

    /** Adds a servlet to the running example application. */
    static void servlet(String path, Servlet s) {
        // The init parameter points each added servlet at the temporary configuration instead of
        // the application's own file.
        Tomcat.addServlet(ctx, path, s).addInitParameter("ZaldenorServletConfFilePath", confPath);
        // The servlet's name and its URL pattern are both the given path.
        ctx.addServletMappingDecoded(path, path);
    }

    static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** q=SID;<form encrypted as the browser does it> */
    static String q(XGate.Session s, String form) throws Exception {
        // The SID, a semicolon and the encrypted form are URL-encoded together, for example
        // q=SID%3B... for the form a=1.
        return "q=" + enc(s.values.get("SID") + ";" + XGate.encrypt(s.values, form));
    }

    /** status, Location, Set-Cookie and body of one request (body: POST form, else GET query). */
    static String[] http(String path, String agent, String cookie, String query, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path + (query == null ? "" : "?" + query)).openConnection();
        // Redirects are not followed, so tests can check a 302 and its Location themselves.
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("User-Agent", agent);
        if (cookie != null)
            c.setRequestProperty("Cookie", cookie);
        // Writing a body makes HttpURLConnection send a POST; without one the request is a GET.
        if (body != null) {
            c.setDoOutput(true);
            OutputStream out = c.getOutputStream();
            out.write(body.getBytes());
            out.close();
        }
        // For status 400 and above the error stream is read, which can be null; the loop below
        // then reads nothing.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; in != null && (n = in.read(buf)) > 0;)
            b.write(buf, 0, n);
        // The body is decoded as UTF-8 whatever charset the page declares.
        return new String[] { String.valueOf(c.getResponseCode()), c.getHeaderField("Location"),
                c.getHeaderField("Set-Cookie"), b.toString("UTF-8") };
    }

    /** The page as the browser shows it to the user. */
    static String open(XGate.Session s, String agent, String page) {
        // The third argument is true only for agent N, matching the page format sent to that
        // agent.
        return XGate.open(s.values, page, agent == N);
    }
}
