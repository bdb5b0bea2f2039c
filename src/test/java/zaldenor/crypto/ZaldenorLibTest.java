/*
 * Checks that constructing ZaldenorLib from the example config prints a licence failure and loads
 * no server certificate. It also checks that the key entry loads only through set_SetServerKeyPWD
 * with the right store, DN and password.
 */
package zaldenor.crypto;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;

public class ZaldenorLibTest {

    @Test
    public void licenceIsRefusedAndKeyEntriesLoadOnlyByHand() throws Exception {
        ZaldenorConfig config = new ZaldenorConfig("example/webapp/WEB-INF/zaldenor_servlet.conf");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Stdout is captured only around the constructor and restored in finally, even if the
        // constructor throws.
        System.setOut(new PrintStream(printed));
        ZaldenorLib lib;
        try {
            lib = new ZaldenorLib(config);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("license failed"));
        assertNull(lib.getServerCertPem());
        assertNotNull(lib.errMsg);

        lib.set_SetServerKeyPWD("example/rootstore".getBytes(), "cn=nobody,c=KR".getBytes(), "x".getBytes(), 1);
        assertNotEquals(0, lib.errno);
        // The right DN with a wrong password still leaves no certificate.
        lib.set_SetServerKeyPWD("example/rootstore".getBytes(), config.getServerCertDN().getBytes(), "wrong".getBytes(), 1);
        assertNull(lib.getServerCertPem());

        // With the store, DN and password from the config, a new instance returns the example PEM,
        // so the loaded entry outlives the instance that loaded it.
        lib.set_SetServerKeyPWD(config.getKeydbDir().getBytes(), config.getServerCertDN().getBytes(),
                config.getKeyPwd().getBytes(), 1);
        assertEquals(new String(Files.readAllBytes(Paths.get("example/rootstore/server.pem"))),
                new String(new ZaldenorLib(config).getServerCertPem()));
    }
}
