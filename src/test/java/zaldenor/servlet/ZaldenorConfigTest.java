/*
 * Tests ZaldenorConfig parsing, defaults, settings logging, log rollover and transfer-mode rules
 * by loading small XML files from a temporary folder. The class holds its configuration in static
 * fields, so load resets six of them by reflection before each construction. conf wraps a body in
 * a ZaldenorServlet root of version 7.0, always under the same file name.
 */
package zaldenor.servlet;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZaldenorConfigTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** ZaldenorConfig keeps the first file it loads for the JVM; each case here starts it afresh. */
    static ZaldenorConfig load(String path) throws Exception {
        // Boolean flags become false, data gets a new ZaldenorConfigData from its no-argument
        // constructor, and the rest become null. Renaming any of these fields makes
        // getDeclaredField throw NoSuchFieldException.
        for (String name : new String[] { "isConfigSet", "isLoaded", "Conf_Name", "log_path", "license_file", "data" }) {
            Field f = ZaldenorConfig.class.getDeclaredField(name);
            f.setAccessible(true);
            if (f.getType() == boolean.class) {
                f.set(null, false);
            } else if (name.equals("data")) {
                Constructor<ZaldenorConfigData> c = ZaldenorConfigData.class.getDeclaredConstructor();
                f.set(null, c.newInstance());
            } else {
                f.set(null, null);
            }
        }
        return new ZaldenorConfig(path);
    }

    private File conf(String body) throws Exception {
        File f = new File(tmp.getRoot(), "zaldenor_servlet.conf");
        // Each call overwrites the same file, and the license test relies on its folder.
        Files.write(f.toPath(), ("<ZaldenorServlet version=\"7.0\">" + body + "</ZaldenorServlet>").getBytes());
        return f;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    @Test
    public void loadsTheExampleConfigurationAndLogsIt() throws Exception {
        ZaldenorConfig c = load("example/webapp/WEB-INF/zaldenor_servlet.conf");
        assertEquals("cn=Zaldenor Server,ou=Security,o=Zaldenor,c=KR", c.getServerCertDN());
        assertEquals("example/rootstore", c.getKeydbDir());
        assertEquals("127.0.0.1", c.getRaHost());
        assertEquals(8600, c.getRaPort());
        assertEquals(8318, c.getTSAPort());
        assertEquals("//cn=Zaldenor Root CA,ou=Security,o=Zaldenor,c=KR", c.getAcceptableDnList());
        assertEquals(8192, c.getResponseBufferSize());
        assertFalse(c.isTransferMode());
        assertEquals("example/webapp/WEB-INF/license_xw.exp", c.getLicenseFile());
        assertEquals("target/zaldenor_servlet.log", c.getLogPath());
        // Loading writes each setting as "Section-name : value" into the configured log.
        assertTrue(read(new File(c.getLogPath())).contains("Certificate-serverCertDN : cn=Zaldenor Server"));
    }

    @Test
    public void missingAttributesKeepTheirDefaults() throws Exception {
        // XECURERA gets only a port and E2E an empty prefix, so the getters below show which
        // values are filled in and which keep defaults.
        ZaldenorConfig c = load(conf("<General logLevel=\"x\"/><SFRA addr=\"127.0.0.1\" addrPort=\"8600\"/><RELAYRA/>"
                + "<XECURERA addrPort=\"8700\"/><E2E e2eParam=\"partial\" prefix=\"\"/>").getPath());
        assertEquals(0, c.getLogLevel()); // malformed number
        assertEquals(120, c.getVirtualIDTimeOut());
        assertEquals(30, c.getRaSockTimeOut());
        // -1 is the default when no length is configured.
        assertEquals(-1, c.getDecScriptLen());
        assertEquals(null, c.getLogDir());
        assertEquals("", c.getLogPath());
        // With no E2ECUST element, custonly reads as true.
        assertTrue(c.getE2ECustOnly());
        // e2eParam partial gives method 3.
        assertEquals(3, c.getE2EMethod());
        // An empty prefix attribute reads back as null.
        assertNull(c.getE2EPrefix());
        assertFalse(c.isTransferMode());
        assertEquals(0, c.getRaProtocol()); // not the port
        assertEquals(0, c.getRelayRaProtocol());
        assertEquals(0, c.getZaldenorRAType());
    }

    @Test
    public void inValidIPSetsHoldEveryListedEntry() throws Exception {
        ZaldenorConfig c = load(conf("<InValidSearchIPSettings ipSets=\"10.0.0.1,10.0.0.2\"/>").getPath());
        assertEquals(2, c.getInValidIPSetsCount());
        assertArrayEquals(new String[] { "10.0.0.1", "10.0.0.2" }, c.getInValidIPSets());
        // A count attribute alone also gives a count of 2, with no sets listed.
        assertEquals(2, load(conf("<InValidSearchIPSettings count=\"2\"/>").getPath()).getInValidIPSetsCount());
    }

    @Test
    public void settingsDumpHidesPasswordsAndPins() throws Exception {
        ZaldenorConfig c = load(conf("<General logDir=\"" + tmp.getRoot() + "\" logFile=\"app.log\"/>"
                + "<Certificate serverKeyPwd=\"secret1\" encPIN=\"secret2\"/><TimeStamp tsaPwd=\"secret3\"/>").getPath());
        String text = read(new File(tmp.getRoot(), "app.log"));
        // Passwords and PINs are logged as eight asterisks, and no secret text appears at all,
        // while getKeyPwd still returns the real value.
        assertTrue(text.contains("Certificate-serverKeyPwd : ********"));
        assertFalse(text.contains("secret"));
        assertEquals("secret1", c.getKeyPwd());
    }

    @Test
    public void seekerFromAChildFindsTheDocumentRoot() throws Exception {
        XMLConfigReader r = new XMLConfigReader(conf("<General/>"), false);
        // The seeker starts on the first child of the root, and setToRoot must climb back to the
        // element carrying version.
        XMLConfigSeeker s = new XMLConfigSeeker(r.getRootNode().getFirstChild());
        assertTrue(s.setToRoot());
        assertEquals("7.0", s.getAttribute("version"));
    }

    @Test
    public void licenseFileFollowsTheConfigurationOrItsLocation() throws Exception {
        // Without licenseFileLocation, the license sits next to the configuration file. With it, a
        // trailing slash gives the same path.
        assertEquals(tmp.getRoot() + "/license_xw.exp", load(conf("<General/>").getPath()).getLicenseFile());
        assertEquals("/lic/license_xw.exp", load(conf("<General licenseFileLocation=\"/lic\"/>").getPath()).getLicenseFile());
        assertEquals("/lic/license_xw.exp", load(conf("<General licenseFileLocation=\"/lic/\"/>").getPath()).getLicenseFile());
    }

    @Test
    public void transferModeRules() throws Exception {
        ZaldenorConfig c = load(conf("<PdaSettings transferMode=\"selective\"><Transfer dir=\"/pda\"/>"
                + "<Transfer addr=\"localhost\"/></PdaSettings>").getPath());
        // Before any directory check the instance is not in transfer mode; "/web" matches no
        // Transfer dir.
        assertFalse(c.isTransferMode());
        assertFalse(c.isTransferMode("/web"));
        // After "/pda" matches, the no-argument form answers true for this same instance.
        assertTrue(c.isTransferMode("/pda"));
        assertTrue(c.isTransferMode());
        ZaldenorConfig other = new ZaldenorConfig();
        assertFalse(other.isTransferMode()); // the match belongs to the instance that saw it
        // The Transfer addr entry localhost must match 127.0.0.1.
        assertTrue(other.isTransferModebyAddr("127.0.0.1"));
        // transferMode all matches any directory. A PdaSettings element with no mode matches none,
        // even a listed one.
        assertTrue(load(conf("<PdaSettings transferMode=\"all\"/>").getPath()).isTransferMode("/any"));
        assertFalse(load(conf("<PdaSettings/>").getPath()).isTransferMode("/pda"));
    }

    @Test(expected = FileNotFoundException.class)
    public void missingFileIsReported() throws Exception {
        load(tmp.getRoot() + "/none.conf");
    }

    @Test
    public void logWritesUpToItsLevelAndRollsOverDaily() throws Exception {
        ZaldenorConfig c = load(conf("<General logDir=\"" + tmp.getRoot() + "\" logFile=\"app.log\" logLevel=\"2\"/>").getPath());
        File log = new File(tmp.getRoot(), "app.log");
        // logLevel 2 keeps level 2 and drops level 4.
        ZaldenorLog.write(c, 4, "debug line");
        ZaldenorLog.write(c, 2, "information line");
        String text = read(log);
        assertFalse(text.contains("debug line"));
        // Each line is the time in brackets as yyyy/MM/dd HH:mm:ss, then the message and a
        // newline, and here it is the last line in the file.
        assertTrue(text.matches("(?s).*\\[\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\] information line\n"));
        assertTrue(text.contains("ZaldenorConfig : configuration file path")); // level -1 always

        // run moves the current log to app_<day>.log, where day is the date one hour before now.
        // For example, a run at 00:10 names the previous day.
        new ZaldenorLogSchedule(c).run();
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 3600 * 1000));
        assertTrue(read(new File(tmp.getRoot(), "app_" + day + ".log")).contains("information line"));
        ZaldenorLog.write(c, 1, "next day");
        // After the rollover the live log holds only lines written since.
        assertTrue(read(log).startsWith("[") && read(log).contains("next day") && !read(log).contains("information line"));
    }
}
