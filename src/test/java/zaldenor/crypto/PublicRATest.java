/*
 * Runs PublicRA calls against an RAServer started once for the class on loopback, with a copy of
 * the example configuration whose ports are rewritten to the ones the server got. One test follows
 * a person from registration through issuance, suspension, status change, a registration by serial
 * and forced revocation. Another follows a company through issuance, the issue limit, renewal,
 * update and a user ID change. A third checks the codes PublicRA returns for bad input and the
 * RA's own error codes. The tests share one server, so each uses its own IDs and number values.
 */
package zaldenor.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.ra.RAServer;
import zaldenor.servlet.ZaldenorConfig;

/** PublicRA against the RA stand-in, started here on free loopback ports that the test's configuration names. */
public class PublicRATest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static RAServer server;
    static ZaldenorConfig config;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 for both the service and the admin listener lets the system pick free ports,
        // which getPort and getAdminPort read back.
        server = new RAServer("127.0.0.1", 0, "127.0.0.1", 0, "example/rootstore");
        // The example configuration holds the ports as the quoted strings "8600" and "8601", and
        // each is replaced by the matching port.
        String conf = new String(Files.readAllBytes(new File("example/webapp/WEB-INF/zaldenor_servlet.conf").toPath()), "UTF-8")
                .replace("\"8600\"", "\"" + server.getPort() + "\"").replace("\"8601\"", "\"" + server.getAdminPort() + "\"");
        File f = tmp.newFile("zaldenor_servlet.conf");
        Files.write(f.toPath(), conf.getBytes("UTF-8"));
        config = new ZaldenorConfig(f.getPath());
    }

    @AfterClass
    public static void stop() throws Exception {
        // Closes the server once, after all tests of the class.
        server.close();
    }

    /**
     * Registers a person, type "1" with policy "01", under the given ID and number; the other
     * positional fields are fixed sample values.
     */
    static int person(PublicRA ra, String id, String ssn) {
        return ra.registerNewUser(id, "1", null, "Hong Gildong", null, ssn, "zaldenor.kr", "01", "hong@zaldenor.kr",
                "010-1234-5678", null, "04524", "Seoul", "02-123-4567", null, null, null);
    }

    @Test
    public void personRegisteredIssuedAndManaged() {
        PublicRA ra = new PublicRA(config);
        String ssn = "8001011234567";
        assertEquals(0, person(ra, "hong01", ssn));
        // The registration date, serial and codes are kept to compare with what the result view
        // and the auth data view report later.
        String regDate = ra.getResponseFromRegUser("REGDATE"), regSerial = ra.getResponseFromRegUser("REGSERIAL");
        String refCode = ra.getResponseFromRegUser("REFCODE"), authCode = ra.getResponseFromRegUser("AUTHCODE");
        assertEquals("hong01", ra.getResponseFromRegUser("USERID"));
        assertEquals("01", ra.getResponseFromRegUser("POLICYTYPE"));
        // A person registration has no company, so that field is null.
        assertNull(ra.getResponseFromRegUser("COMPANY"));
        // ROOTHASH must be 40 characters long.
        assertEquals(40, ra.getResponseFromRegUser("ROOTHASH").length());
        assertTrue(refCode.length() > 0 && authCode.length() > 0);

        // Before certIssueConfirm, the result view reads registered; after it, the same view reads
        // issued and carries the certificate serial.
        assertEquals(0, ra.viewRegisterUserResult(regDate, regSerial, "new", ssn));
        assertEquals("registered", ra.getResponseFromResultView("EVENTTYPE"));
        assertEquals(authCode, ra.getResponseFromResultView("AUTHCODE"));
        assertEquals(0, ra.authDataView(regSerial, "hong01"));
        assertEquals(refCode, ra.getResponseFromAuthDataView("REFCODE"));
        assertEquals(authCode, ra.getResponseFromAuthDataView("AUTHCODE"));

        assertEquals(0, ra.certIssueConfirm("01", ssn));
        // viewCertificate returns the number of records, one here; index 0 holds TOTALRECNUM and
        // records start at index 1, so index 2 is null.
        assertEquals(1, ra.viewCertificate("hong01", ssn, "1", "01", 1, 5));
        assertEquals(1, ra.getResponseFromCertView("TOTALRECNUM", 0));
        assertEquals("valid", ra.getResponseFromCertView("STATUS", 1));
        assertEquals("cn=Hong Gildong(hong01),ou=zaldenor.kr,o=personal,c=KR", ra.getResponseFromCertView("USERDN", 1));
        assertNull(ra.getResponseFromCertView("SERIAL", 2));
        // The serial is kept for the status changes, the serial-based registration and the
        // revocation below.
        String serial = (String) ra.getResponseFromCertView("SERIAL", 1);
        assertEquals(0, ra.viewRegisterUserResult(regDate, regSerial, "new", ssn));
        assertEquals("issued", ra.getResponseFromResultView("EVENTTYPE"));
        assertEquals(serial, ra.getResponseFromResultView("SERIAL"));

        // Status code "30" suspends the certificate, which viewCertificateNew then shows with an
        // empty policy type.
        assertEquals(0, ra.modifyCertStatus("hong01", ssn, serial, "30"));
        assertEquals(1, ra.viewCertificateNew("hong01", ssn, "2", "", 1, 5));
        assertEquals("suspended", ra.getResponseFromCertViewNew("STATUS", 1));
        assertEquals(1, ra.getResponseFromCertViewNew("RECNUM", 1));
        // suspending again is refused by the RA
        assertEquals(RAServer.BAD_STATUS, ra.modifyCertStatus("hong01", ssn, serial, "30", 2));
        assertTrue(ra.getLastErrorMsg().contains("suspended"));
        // Code "41" with the trailing 2 is accepted on the suspended certificate.
        assertEquals(0, ra.modifyCertStatus("hong01", ssn, serial, "41", 2));

        // registerNlNewUser registers against the issued serial, and its response, read through
        // getResponseFromRegUser, has CODE "0" and a message naming that serial.
        assertEquals(0, ra.registerNlNewUser("hong01", serial, "Kim", null, null));
        assertEquals("0", ra.getResponseFromRegUser("CODE"));
        assertTrue(ra.getResponseFromRegUser("MESSAGE").contains(serial));

        // After forced revocation, CORPCODE is an empty string for a person, not null, and the
        // seven-argument viewCertificate shows the certificate as revoked.
        assertEquals(0, ra.forceRevokeCertificate("01", ssn, "hong01", 1));
        assertEquals("hong01", ra.getResponseFromForceRevoke("USERID"));
        assertEquals("", ra.getResponseFromForceRevoke("CORPCODE"));
        assertEquals("0", ra.getResponseFromForceRevoke("CODE"));
        assertEquals(1, ra.viewCertificate("hong01", ssn, "3", "01", 1, 5, 2));
        assertEquals("revoked", ra.getResponseFromCertView("STATUS", 1));
        // nothing left to revoke
        assertEquals(RAServer.UNKNOWN_CERT, ra.forceRevokeCertificate("01", ssn, "hong01", 1));
    }

    @Test
    public void companyRenewedUpdatedRenamedAndLimited() {
        PublicRA ra = new PublicRA(config);
        String ssn = "1234567890";
        // A company registration: type "2" with policy "02", and the company name, department and
        // company address fields filled.
        assertEquals(0, ra.registerNewUser("corp01", "2", "Zaldenor Co", "Lee", "Security", ssn, "zaldenor.kr", "02",
                null, null, null, null, null, null, "06236", "Seoul", "02-555-0000"));
        assertEquals("Zaldenor Co", ra.getResponseFromRegUser("COMPANY"));
        assertEquals(0, ra.certIssueConfirm("02", ssn));
        // A second confirm with nothing pending returns NOTHING_TO_ISSUE instead of 0.
        assertEquals(RAServer.NOTHING_TO_ISSUE, ra.certIssueConfirm("02", ssn));

        // issued once, the person is limited: a second registration is refused until the limit is lifted
        assertEquals(1, ra.viewUserStatus("2", ssn, 1, 5));
        assertEquals("Y", ra.getResponseFromUserStatusView("ISLIMITED", 1));
        assertEquals("valid", ra.getResponseFromUserStatusView("USERSTATUSCODE", 1));
        assertEquals("Zaldenor Co", ra.getResponseFromUserStatusView("USERREGCORPNAME", 1));
        assertEquals(RAServer.LIMITED, ra.registerNewUser("corp02", "2", "Zaldenor Co", "Lee", null, ssn, "zaldenor.kr",
                "02", null, null, null, null, null, null, "06236", "Seoul", "02-555-0000"));
        // Lifting the limit sets ISLIMITED to N; lifting it a second time is refused with
        // BAD_STATUS.
        assertEquals(0, ra.offLimitsIssued("2", ssn));
        assertTrue(ra.getResponseFromOffLimitsIssued("MESSAGE").contains("lifted"));
        assertEquals("0", ra.getResponseFromOffLimitsIssued("CODE"));
        assertEquals(RAServer.BAD_STATUS, ra.offLimitsIssued("2", ssn));
        assertEquals(1, ra.viewUserStatus("2", ssn, 1, 5));
        assertEquals("N", ra.getResponseFromUserStatusView("ISLIMITED", 1));

        // The serial from the registration response PublicRA still holds is kept, to show that
        // renewal gets a new one.
        String first = ra.getResponseFromRegUser("REGSERIAL");
        assertEquals(0, ra.registerRenewUser("corp01", "2", "Zaldenor Co", "Lee", "Security", ssn, "zaldenor.kr", "02",
                null, null, null, null, null, null, "06236", "Seoul", "02-555-0000"));
        String renewSerial = ra.getResponseFromRegUser("REGSERIAL"), refCode = ra.getResponseFromRegUser("REFCODE");
        assertNotEquals(first, renewSerial);
        // The update changes the company name and address, gets a new registration serial, and
        // keeps the reference code from the renewal.
        assertEquals(0, ra.registerUpdateUser("corp01", "2", "Zaldenor Ltd", "Lee", "Security", ssn, "zaldenor.kr", "02",
                null, null, null, null, null, null, "06236", "Busan", "051-555-0000"));
        assertNotEquals(renewSerial, ra.getResponseFromRegUser("REGSERIAL"));
        assertEquals(refCode, ra.getResponseFromRegUser("REFCODE"));
        assertEquals(0, ra.certIssueConfirm("02", ssn));

        // After the ID change, the certificate view works under corp99 and shows the updated
        // company name.
        assertEquals(0, ra.changeUserID("corp01", "corp99"));
        assertEquals("0", ra.getResponseFromChangeUserID("CODE"));
        assertTrue(ra.getResponseFromChangeUserID("MESSAGE").contains("corp99"));
        // three certificates, paged two at a time
        assertEquals(1, ra.viewCertificateNew("corp99", ssn, "3", "02", 3, 2));
        assertEquals(3, ra.getResponseFromCertViewNew("TOTALRECNUM", 0));
        assertEquals(3, ra.getResponseFromCertViewNew("RECNUM", 1));
        assertEquals("Zaldenor Ltd", ra.getResponseFromCertViewNew("CORPNAME", 1));
        assertNull(ra.getResponseFromCertViewNew("SERIAL", 2));
    }

    /**
     * Builds a registration whose ID, type, company, policy and address the caller sets; the
     * company also fills the last three fields, and the rest is fixed.
     */
    static int reg(PublicRA ra, String id, String type, String company, String policy, String address) {
        return ra.registerNewUser(id, type, company, "Name", null, "800101", "d.kr", policy, null, null, null, "1",
                address, "2", company, company, company);
    }

    @Test
    public void rejectedInputsAndRAErrors() {
        PublicRA ra = new PublicRA(config);
        // Each line changes one input and expects its own code: empty ID -1101, null address
        // -1102, type 2 without a company -1103, type 9 -1104, policy 99 -1105, a person with
        // policy 02 -1106, and a company with policy 01 -1107.
        assertEquals(-1101, reg(ra, "", "1", null, "01", "a"));
        assertEquals(-1102, reg(ra, "u", "1", null, "01", null));
        assertEquals(-1103, reg(ra, "u", "2", null, "02", "a"));
        assertEquals(-1104, reg(ra, "u", "9", null, "01", "a"));
        assertEquals(-1105, reg(ra, "u", "1", null, "99", "a"));
        assertEquals(-1106, reg(ra, "u", "1", null, "02", "a"));
        assertEquals(-1107, reg(ra, "u", "2", "x", "01", "a"));
        // Null or empty required strings give -1101 from the other kinds of call too.
        assertEquals(-1101, ra.registerRenewUser(null, "1", null, "n", null, "s", "d", "01", null, null, null, "1", "a",
                "2", null, null, null));
        assertEquals(-1101, ra.registerUpdateUser("u", "1", null, "n", null, "", "d", "01", null, null, null, "1", "a",
                "2", null, null, null));
        assertEquals(-1101, ra.registerNlNewUser("u", null, null, null, null));
        assertEquals(-1101, ra.changeUserID("u", ""));
        assertEquals(-1101, ra.forceRevokeCertificate("01", "", "u", 1));
        assertEquals(-1101, ra.certIssueConfirm(null, "s"));
        assertEquals(-1101, ra.viewUserStatus("1", null, 1, 5));
        assertEquals(-1101, ra.offLimitsIssued("", "s"));

        // the RA's own error for an unknown user, through each kind of call
        assertEquals(RAServer.UNKNOWN_USER, ra.changeUserID("nobody", "somebody"));
        // The message names the unknown ID in brackets.
        assertEquals("unknown user [nobody]", ra.getLastErrorMsg());
        assertEquals(RAServer.UNKNOWN_USER, ra.viewCertificate("nobody", "0", "1", "01", 1, 5));
        assertEquals(RAServer.UNKNOWN_USER, ra.viewUserStatus("1", "0000000000000", 1, 5));
        assertEquals(RAServer.UNKNOWN_USER, ra.registerRenewUser("nobody", "1", null, "n", null, "s", "d", "01", null,
                null, null, "1", "a", "2", null, null, null));
        assertEquals(RAServer.UNKNOWN_USER, ra.forceRevokeCertificate("01", "s", "nobody", 1));
        // An unknown registration date and serial give UNKNOWN_REG, and getLastError holds the
        // same code as the return value.
        assertEquals(RAServer.UNKNOWN_REG, ra.viewRegisterUserResult("20000101000000", "ffffffff", "new", "s"));
        assertEquals(RAServer.UNKNOWN_REG, ra.getLastError());
    }
}
