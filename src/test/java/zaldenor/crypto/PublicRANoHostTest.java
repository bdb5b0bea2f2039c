/*
 * Writes a copy of the example configuration with its self-closing SFRA elements removed, then
 * calls each PublicRA method that needs the RA host and expects -3010 from every one.
 */
package zaldenor.crypto;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zaldenor.servlet.ZaldenorConfig;

/** A configuration without an SFRA element: the calls that check for the RA host answer -3010. */
public class PublicRANoHostTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void missingRaHostGives3010() throws Exception {
        // The pattern matches each self-closing SFRA tag with any attributes; an element written
        // with a separate closing tag would stay in place.
        String conf = new String(Files.readAllBytes(new File("example/webapp/WEB-INF/zaldenor_servlet.conf").toPath()), "UTF-8")
                .replaceAll("<SFRA [^>]*/>", "");
        File f = tmp.newFile("zaldenor_servlet.conf");
        Files.write(f.toPath(), conf.getBytes("UTF-8"));
        PublicRA ra = new PublicRA(new ZaldenorConfig(f.getPath()));
        // Required fields are filled and optional ones are left null, so the input checks that
        // answer -1101 elsewhere do not answer first.
        assertEquals(-3010, ra.registerNewUser("u", "1", null, "n", null, "s", "d", "01", null, null, null, "1", "a", "2",
                null, null, null));
        assertEquals(-3010, ra.registerRenewUser("u", "3", null, "n", null, "s", "d", "01", null, null, null, null, null,
                null, null, null, null));
        assertEquals(-3010, ra.registerUpdateUser("u", "3", null, "n", null, "s", "d", "01", null, null, null, null, null,
                null, null, null, null));
        assertEquals(-3010, ra.registerNlNewUser("u", "c", null, null, null));
        assertEquals(-3010, ra.changeUserID("u", "v"));
        assertEquals(-3010, ra.viewCertificateNew("u", "s", "1", "01", 1, 5));
        assertEquals(-3010, ra.viewUserStatus("1", "s", 1, 5));
        assertEquals(-3010, ra.offLimitsIssued("1", "s"));
        // The message is read after offLimitsIssued, the last call, and names the configuration
        // file to check.
        assertEquals("raHost value is null. Check zaldenor_servlet.conf", ra.getLastErrorMsg());
    }
}
