/*
 * Stand-in for the registration-authority (RA) server, which can't be had. PublicRA reaches it through
 * the RA natives (stubs.xwservlet.RA). It listens on loopback at the configuration's SFRA address and
 * port, and at its raAdmin address and port, which serves force revocation only. Users,
 * registrations, issued certificates and issue limits live in memory.
 *
 * Protocol, one request per connection: the client sends one line, a command and its fields separated
 * by tabs, each field URL-encoded (UTF-8, a missing field empty). The server answers a line
 * "code TAB message TAB total" (code negative: the RA's error), then one line per record of
 * tab-separated key=value pairs (values URL-encoded), and closes. Commands and fields, in PublicRA's
 * order: NEW, RENEW, UPDATE (user_id, user_type, company_name, user_name, company_dept, ssn,
 * user_domain, policy_type, email, mobile, fax, zipcode, address, telno, company_zipcode,
 * company_address, company_telno); NL (user_id, cert serial, name, email, mobile); MODIFY (user_id,
 * ssn, cert serial, 30 suspend / 40 revoke / 41 restore); VIEWCERT (user_id, ssn, 1 by id / 2 by ssn /
 * 3 by both, policy_type, first record, count); RESULT (regdate, regserial, regtype, ssn); CHANGEID
 * (old, new); AUTHDATA (registration serial as hex, user_id); CONFIRM (policy_type, ssn): issues the
 * certificates of the waiting registrations and limits further issue to that person and user type;
 * STATUS (user_type, ssn, first record, count); OFFLIMITS (user_type, ssn); REVOKE, admin port only
 * (policy_type, ssn, user_id).
 *
 *   RAServer [zaldenor_servlet.conf]   (default example/webapp/WEB-INF/zaldenor_servlet.conf)
 */
package stubs.ra;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.xwservlet.XWservlet;
import zaldenor.servlet.ZaldenorConfig;

public class RAServer {

    /** The RA's error codes. */
    public static final int BAD_REQUEST = -2000, USER_EXISTS = -2001, UNKNOWN_USER = -2002, UNKNOWN_CERT = -2003,
            BAD_STATUS = -2004, LIMITED = -2005, NOTHING_TO_ISSUE = -2006, UNKNOWN_REG = -2007;

    static class User {
        String id, type, ssn, name, company, dept, domain, policy, regDate;
        String[] contact;
        Cert last;
    }

    static class Reg {
        long serial;
        String date, type, refCode, authCode, eventDate, eventType = "registered";
        User user;
        Cert cert;
    }

    static class Cert {
        String serial, dn, policy, from, to, status = "valid";
        User user;
        Reg reg;
    }

    static class RAError extends Exception {
        final int code;

        RAError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private final List<User> users = new ArrayList<User>();
    private final List<Reg> regs = new ArrayList<Reg>();
    private final List<Cert> certs = new ArrayList<Cert>();
    /** Issue limits: "ssn/user_type" to the date the limit began. */
    private final Map<String, String> limits = new HashMap<String, String>();
    private final String rootHash;
    private final ServerSocket server, admin;
    private final SecureRandom random = new SecureRandom();

    /** Listens at host:port and adminHost:adminPort (0: a free port), both loopback. */
    public RAServer(String host, int port, String adminHost, int adminPort, String rootStoreDir) throws Exception {
        List<X509Certificate> roots = XWservlet.storeCAs(rootStoreDir);
        rootHash = roots.isEmpty() ? "" : hex(MessageDigest.getInstance("SHA-1").digest(roots.get(0).getEncoded()));
        server = listen(host, port, false);
        admin = listen(adminHost, adminPort, true);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public int getAdminPort() {
        return admin.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
        admin.close();
    }

    private ServerSocket listen(String host, int port, final boolean isAdmin) throws IOException {
        InetAddress addr = InetAddress.getByName(host);
        if (!addr.isLoopbackAddress())
            throw new IOException("the RA stand-in listens on loopback only, not on [" + host + "]");
        final ServerSocket ss = new ServerSocket(port, 50, addr);
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (!ss.isClosed()) {
                    try {
                        Socket s = ss.accept();
                        try {
                            s.setSoTimeout(10000);
                            String line = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine();
                            s.getOutputStream().write(answer(line == null ? "" : line, isAdmin).getBytes("UTF-8"));
                        } finally {
                            s.close();
                        }
                    } catch (IOException e) {
                        // closed, or the client went away
                    }
                }
            }
        }, "RA stand-in " + ss.getLocalPort());
        t.setDaemon(true);
        t.start();
        return ss;
    }

    /** The answer to one request line. */
    synchronized String answer(String line, boolean isAdmin) {
        String[] f = line.split("\t", -1);
        String[] a = new String[f.length - 1];
        List<Map<String, String>> recs = new ArrayList<Map<String, String>>();
        try {
            for (int i = 0; i < a.length; i++)
                a[i] = URLDecoder.decode(f[i + 1], "UTF-8");
            if (isAdmin != f[0].equals("REVOKE"))
                throw new RAError(BAD_REQUEST, "request [" + f[0] + "] is not served on this port");
            String msg = handle(f[0], a, recs);
            int total = recs.size();
            if (!f[0].equals("VIEWCERT") && !f[0].equals("STATUS"))
                return reply(0, msg, total, recs);
            recs = page(recs, Integer.parseInt(a[a.length - 2]), Integer.parseInt(a[a.length - 1]));
            return reply(recs.size(), msg, total, recs);
        } catch (RAError e) {
            return reply(e.code, e.getMessage(), 0, new ArrayList<Map<String, String>>());
        } catch (Exception e) {
            return reply(BAD_REQUEST, "bad request [" + f[0] + "]: " + e, 0, new ArrayList<Map<String, String>>());
        }
    }

    private String handle(String cmd, String[] a, List<Map<String, String>> recs) throws RAError {
        if (cmd.equals("NEW") || cmd.equals("RENEW") || cmd.equals("UPDATE")) {
            User u = user(a[0]);
            if (cmd.equals("NEW")) {
                if (u != null)
                    throw new RAError(USER_EXISTS, "user id [" + a[0] + "] is already registered");
                if (limits.containsKey(a[5] + "/" + a[1]))
                    throw new RAError(LIMITED, "issue is limited for this person since " + limits.get(a[5] + "/" + a[1]));
                u = new User();
                u.regDate = now(0);
                users.add(u);
            } else if (u == null || !u.ssn.equals(a[5])) {
                throw new RAError(UNKNOWN_USER, "unknown user [" + a[0] + "]");
            }
            u.id = a[0];
            u.type = a[1];
            u.company = a[2];
            u.name = a[3];
            u.dept = a[4];
            u.ssn = a[5];
            u.domain = a[6];
            u.policy = a[7];
            u.contact = Arrays.copyOfRange(a, 8, 17);
            Reg r = register(u, cmd.toLowerCase());
            recs.add(rec("RegDate", r.date, "RegSerial", serial(r), "Company", u.company.isEmpty() ? null : u.company,
                    "UserName", u.name, "UserId", u.id, "Ssn", u.ssn, "RefCode", r.refCode, "AuthCode", r.authCode,
                    "PolicyType", u.policy, "RootHash", rootHash));
            return cmd.toLowerCase() + " registration " + serial(r) + " accepted";
        }
        if (cmd.equals("NL")) {
            User u = known(a[0], null);
            Cert c = cert(a[1]);
            if (c == null || c.user != u)
                throw new RAError(UNKNOWN_CERT, "user [" + a[0] + "] has no certificate [" + a[1] + "]");
            Reg r = register(u, "nl");
            r.cert = c;
            return "NL user [" + a[2] + "] registered for certificate " + c.serial + " as " + serial(r);
        }
        if (cmd.equals("MODIFY")) {
            if (!a[3].matches("30|40|41"))
                throw new RAError(BAD_REQUEST, "unknown status change [" + a[3] + "]");
            User u = known(a[0], a[1]);
            Cert c = cert(a[2]);
            if (c == null || c.user != u)
                throw new RAError(UNKNOWN_CERT, "user [" + a[0] + "] has no certificate [" + a[2] + "]");
            String from = a[3].equals("30") || a[3].equals("40") ? "valid" : "suspended";
            String to = a[3].equals("30") ? "suspended" : a[3].equals("40") ? "revoked" : "valid";
            if (!c.status.equals(from) && !(a[3].equals("40") && c.status.equals("suspended")))
                throw new RAError(BAD_STATUS, "certificate " + c.serial + " is " + c.status + ", it cannot become " + to);
            status(c, to);
            return "certificate " + c.serial + " " + to;
        }
        if (cmd.equals("VIEWCERT")) {
            boolean byId = !a[2].equals("2"), bySsn = !a[2].equals("1");
            boolean anyUser = false;
            for (User u : users)
                anyUser |= (!byId || u.id.equals(a[0])) && (!bySsn || u.ssn.equals(a[1]));
            if (!anyUser)
                throw new RAError(UNKNOWN_USER, "unknown user [" + (byId ? a[0] : a[1]) + "]");
            for (Cert c : certs)
                if ((!byId || c.user.id.equals(a[0])) && (!bySsn || c.user.ssn.equals(a[1]))
                        && (a[3].trim().isEmpty() || c.policy.equals(a[3])))
                    recs.add(rec("Serial", c.serial, "UserId", c.user.id, "UserDN", c.dn, "Ssn", c.user.ssn,
                            "Validfrom", c.from, "Validto", c.to, "Status", c.status, "PolicyType", c.policy,
                            "CorpName", c.user.company));
            return recs.size() + " certificate(s)";
        }
        if (cmd.equals("RESULT")) {
            for (Reg r : regs)
                if (r.date.equals(a[0]) && serial(r).equalsIgnoreCase(a[1]) && r.user.ssn.equals(a[3])
                        && (a[2].isEmpty() || r.type.equals(a[2]))) {
                    Cert c = r.cert;
                    recs.add(rec("RegDate", r.date, "RegSerial", serial(r), "RegType", r.type, "Company", r.user.company,
                            "UserName", r.user.name, "UserId", r.user.id, "Ssn", r.user.ssn, "RefCode", r.refCode,
                            "AuthCode", r.authCode, "EventDate", r.eventDate, "EventType", r.eventType,
                            "CertSerial", c == null ? "" : c.serial, "Validfrom", c == null ? "" : c.from,
                            "Validto", c == null ? "" : c.to, "Dn", c == null ? "" : c.dn, "PolicyType", r.user.policy,
                            "RootHash", rootHash));
                    return "registration " + serial(r) + " " + r.eventType;
                }
            throw new RAError(UNKNOWN_REG, "no registration [" + a[0] + " " + a[1] + "] for this ssn");
        }
        if (cmd.equals("CHANGEID")) {
            User u = known(a[0], null);
            if (user(a[1]) != null)
                throw new RAError(USER_EXISTS, "user id [" + a[1] + "] is already registered");
            u.id = a[1];
            return "user id [" + a[0] + "] changed to [" + a[1] + "]";
        }
        if (cmd.equals("AUTHDATA")) {
            long serial = new BigInteger(a[0], 16).longValue();
            for (Reg r : regs)
                if (r.serial == serial && (a[1].isEmpty() || r.user.id.equals(a[1]))) {
                    recs.add(rec("RefCode", r.refCode, "AuthCode", r.authCode));
                    return "auth data of registration " + serial(r);
                }
            throw new RAError(UNKNOWN_REG, "no registration [" + a[0] + "] for user [" + a[1] + "]");
        }
        if (cmd.equals("CONFIRM")) {
            int n = 0;
            for (Reg r : regs)
                if (r.cert == null && !r.type.equals("nl") && r.user.ssn.equals(a[1]) && r.user.policy.equals(a[0])) {
                    issue(r);
                    n++;
                }
            if (n == 0)
                throw new RAError(NOTHING_TO_ISSUE, "no registration waiting for issue with policy [" + a[0] + "]");
            return n + " certificate(s) issued";
        }
        if (cmd.equals("STATUS") || cmd.equals("OFFLIMITS")) {
            String key = a[1] + "/" + a[0], since = limits.get(key);
            for (User u : users)
                if (u.ssn.equals(a[1]) && u.type.equals(a[0]))
                    recs.add(rec("IsLimited", since == null ? "N" : "Y", "LimitsCorpType", since == null ? "" : a[0],
                            "LimitsRegDate", since == null ? "" : since,
                            "UserStatusCode", u.last == null ? "registered" : u.last.status, "UserRegDate", u.regDate,
                            "UserRegCorpName", u.company, "PolicyType", u.policy, "UserId", u.id));
            if (recs.isEmpty())
                throw new RAError(UNKNOWN_USER, "unknown user [" + a[1] + "] of type [" + a[0] + "]");
            if (cmd.equals("STATUS"))
                return recs.size() + " user(s)";
            recs.clear();
            if (limits.remove(key) == null)
                throw new RAError(BAD_STATUS, "issue is not limited for this person");
            return "issue limit since " + since + " lifted";
        }
        if (cmd.equals("REVOKE")) {
            User u = known(a[2], a[1]);
            int n = 0;
            for (Cert c : certs)
                if (c.user == u && c.policy.equals(a[0]) && !c.status.equals("revoked")) {
                    status(c, "revoked");
                    n++;
                }
            if (n == 0)
                throw new RAError(UNKNOWN_CERT, "user [" + a[2] + "] has no certificate to revoke with policy [" + a[0] + "]");
            recs.add(rec("PolicyType", a[0], "Ssn", u.ssn, "UserId", u.id));
            return n + " certificate(s) revoked";
        }
        throw new RAError(BAD_REQUEST, "unknown request [" + cmd + "]");
    }

    private Reg register(User u, String type) {
        Reg r = new Reg();
        r.serial = regs.size() + 1;
        r.date = r.eventDate = now(0);
        r.type = type;
        r.user = u;
        r.refCode = String.format("%08d", random.nextInt(100000000));
        r.authCode = hex(random(8)).toUpperCase();
        regs.add(r);
        return r;
    }

    private void issue(Reg r) {
        User u = r.user;
        // Issue here only records a certificate: no key pair, X.509 structure or CA signature is
        // made, and the serial, subject DN and one-year validity exist only as strings for the
        // replies, unlike a real issue, which yields a signed certificate.
        Cert c = new Cert();
        c.serial = hex(random(8));
        c.dn = "cn=" + u.name + "(" + u.id + "),ou=" + u.domain + ",o=" + (u.company.isEmpty() ? "personal" : u.company) + ",c=KR";
        c.policy = u.policy;
        c.from = now(0);
        c.to = now(1);
        c.user = u;
        c.reg = r;
        certs.add(c);
        r.cert = u.last = c;
        r.eventType = "issued";
        r.eventDate = c.from;
        if (!limits.containsKey(u.ssn + "/" + u.type))
            limits.put(u.ssn + "/" + u.type, c.from);
    }

    private void status(Cert c, String status) {
        c.status = c.reg.eventType = status;
        c.reg.eventDate = now(0);
    }

    private User user(String id) {
        for (User u : users)
            if (u.id.equals(id))
                return u;
        return null;
    }

    /** The user with this id (and ssn, when given), or the RA's unknown-user error. */
    private User known(String id, String ssn) throws RAError {
        User u = user(id);
        if (u == null || (ssn != null && !u.ssn.equals(ssn)))
            throw new RAError(UNKNOWN_USER, "unknown user [" + id + "]");
        return u;
    }

    private Cert cert(String serial) {
        for (Cert c : certs)
            if (c.serial.equalsIgnoreCase(serial))
                return c;
        return null;
    }

    /** Records first..first+count-1 (1-based), each numbered by RecNum. */
    static List<Map<String, String>> page(List<Map<String, String>> all, int first, int count) {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        for (int i = Math.max(first, 1) - 1; i < all.size() && out.size() < count; i++) {
            all.get(i).put("RecNum", String.valueOf(i + 1));
            out.add(all.get(i));
        }
        return out;
    }

    static String hex(byte[] b) {
        return String.format("%0" + 2 * b.length + "x", new BigInteger(1, b));
    }

    static String serial(Reg r) {
        return String.format("%08x", r.serial);
    }

    private byte[] random(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    static String now(int years) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, years);
        return new SimpleDateFormat("yyyyMMddHHmmss").format(c.getTime());
    }

    static Map<String, String> rec(String... kv) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (int i = 0; i < kv.length; i += 2)
            if (kv[i + 1] != null)
                m.put(kv[i], kv[i + 1]);
        return m;
    }

    static String reply(int code, String msg, int total, List<Map<String, String>> recs) {
        StringBuilder sb = new StringBuilder().append(code).append('\t').append(enc(msg)).append('\t').append(total).append('\n');
        for (Map<String, String> m : recs) {
            String sep = "";
            for (Map.Entry<String, String> e : m.entrySet()) {
                sb.append(sep).append(e.getKey()).append('=').append(enc(e.getValue()));
                sep = "\t";
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    public static String enc(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        ZaldenorConfig c = new ZaldenorConfig(args.length > 0 ? args[0] : "example/webapp/WEB-INF/zaldenor_servlet.conf");
        RAServer ra = new RAServer(c.getRaHost(), c.getRaPort(), c.getRaAdminHost(), c.getRaAdminPort(), c.getKeydbDir());
        System.out.println("RA stand-in on " + c.getRaHost() + ":" + ra.getPort() + " (admin " + c.getRaAdminHost() + ":"
                + ra.getAdminPort() + ")");
        Thread.currentThread().join();
    }
}
