/*
 * Stand-in for the registration-authority natives of the native library XWservlet:
 * each one carries its request to the RA server (stand-in: stubs.ra.RAServer, whose comment gives the
 * protocol) at the host and port the caller passes, and fills the result fields PublicRA reads. The
 * raProtocol argument names the real RA's wire format, of which the stand-in has one; the type and
 * useRmpAgent arguments select real-RA variants it does not have, so neither is sent.
 */
package stubs.xwservlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.ra.RAServer;
import zaldenor.crypto.jni.ZaldenorLib;

public class RA {

    /** One RA answer: its code (negative: the RA's error), message, record total and records. */
    static class Reply {
        int code, total;
        String msg;
        final List<Map<String, String>> recs = new ArrayList<Map<String, String>>();
    }

    /** Sends one request; on failure sets errno and errMsg and returns a reply with a negative code. */
    static Reply ask(ZaldenorLib lib, byte[] host, int port, String cmd, Object... fields) {
        StringBuilder req = new StringBuilder(cmd);
        for (Object f : fields)
            req.append('\t').append(RAServer.enc(f instanceof byte[] ? new String((byte[]) f) : f == null ? "" : f.toString()));
        Reply r = new Reply();
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(XWservlet.str(host), port), XWservlet.timeoutSFRA * 1000);
            s.setSoTimeout(XWservlet.timeoutSFRA * 1000);
            s.getOutputStream().write((req + "\n").getBytes("UTF-8"));
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            String[] head = in.readLine().split("\t", -1);
            r.code = Integer.parseInt(head[0]);
            r.msg = URLDecoder.decode(head[1], "UTF-8");
            r.total = Integer.parseInt(head[2]);
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                Map<String, String> rec = new HashMap<String, String>();
                for (String kv : line.split("\t"))
                    rec.put(kv.substring(0, kv.indexOf('=')), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), "UTF-8"));
                r.recs.add(rec);
            }
        } catch (Exception e) {
            r.code = -3001;
            r.msg = "RA [" + XWservlet.str(host) + ":" + port + "] " + cmd + ": " + e;
        } finally {
            try {
                s.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
        if (r.code < 0)
            XWservlet.fail(lib, r.code, r.msg);
        else
            lib.errno = 0;
        return r;
    }

    /**
     * Sets the fields named prefix + key (case ignored) from a record: a byte[] field, or slot i
     * of a byte[][] or int[] field. The reply's code and message fill the Code and Message fields.
     */
    static void fill(ZaldenorLib lib, String prefix, int i, Reply r, Map<String, String> rec) {
        Map<String, String> values = new HashMap<String, String>();
        values.put("code", String.valueOf(r.code));
        values.put("message", r.msg);
        for (Map.Entry<String, String> e : rec.entrySet())
            values.put(e.getKey().toLowerCase(), e.getValue());
        try {
            for (Field f : ZaldenorLib.class.getFields()) {
                if (!f.getName().startsWith(prefix) || f.getName().indexOf('_', prefix.length()) >= 0)
                    continue;
                String v = values.get(f.getName().substring(prefix.length()).toLowerCase());
                Class<?> t = f.getType();
                if (t == byte[].class && i < 0)
                    f.set(lib, v == null ? null : v.getBytes());
                else if (t == byte[][].class && v != null && i < ((byte[][]) f.get(lib)).length)
                    ((byte[][]) f.get(lib))[i] = v.getBytes();
                else if (t == int[].class && v != null && i < ((int[]) f.get(lib)).length)
                    ((int[]) f.get(lib))[i] = Integer.parseInt(v);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A call with one result: on success its fields replace the prefix's fields. */
    static int one(ZaldenorLib lib, String prefix, Reply r) {
        if (r.code >= 0)
            fill(lib, prefix, -1, r, r.recs.isEmpty() ? Collections.<String, String>emptyMap() : r.recs.get(0));
        return r.code;
    }

    /** A view: the records go to slots 0.. of the caller's arrays, and the total to TotalRecNum. */
    static int view(ZaldenorLib lib, String prefix, Reply r) {
        if (r.code < 0)
            return r.code;
        for (int i = 0; i < r.recs.size(); i++)
            fill(lib, prefix, i, r, r.recs.get(i));
        try {
            ZaldenorLib.class.getField(prefix + "TotalRecNum").setInt(lib, r.total);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return r.code;
    }

    public static int registerNewUser(ZaldenorLib lib, byte[] host, int port, int protocol, byte[] userId,
            byte[] userType, byte[] company, byte[] userName, byte[] dept, byte[] ssn, byte[] domain, byte[] policy,
            byte[] email, byte[] mobile, byte[] fax, byte[] zipcode, byte[] address, byte[] telno, byte[] companyZipcode,
            byte[] companyAddress, byte[] companyTelno) {
        return one(lib, "reguser_", ask(lib, host, port, "NEW", userId, userType, company, userName, dept, ssn, domain,
                policy, email, mobile, fax, zipcode, address, telno, companyZipcode, companyAddress, companyTelno));
    }

    public static int registerRenewUser(ZaldenorLib lib, byte[] host, int port, int protocol, byte[] userId,
            byte[] userType, byte[] company, byte[] userName, byte[] dept, byte[] ssn, byte[] domain, byte[] policy,
            byte[] email, byte[] mobile, byte[] fax, byte[] zipcode, byte[] address, byte[] telno, byte[] companyZipcode,
            byte[] companyAddress, byte[] companyTelno) {
        return one(lib, "reguser_", ask(lib, host, port, "RENEW", userId, userType, company, userName, dept, ssn, domain,
                policy, email, mobile, fax, zipcode, address, telno, companyZipcode, companyAddress, companyTelno));
    }

    public static int registerUpdateUser(ZaldenorLib lib, byte[] host, int port, int protocol, byte[] userId,
            byte[] userType, byte[] company, byte[] userName, byte[] dept, byte[] ssn, byte[] domain, byte[] policy,
            byte[] email, byte[] mobile, byte[] fax, byte[] zipcode, byte[] address, byte[] telno, byte[] companyZipcode,
            byte[] companyAddress, byte[] companyTelno) {
        return one(lib, "reguser_", ask(lib, host, port, "UPDATE", userId, userType, company, userName, dept, ssn, domain,
                policy, email, mobile, fax, zipcode, address, telno, companyZipcode, companyAddress, companyTelno));
    }

    public static int registerNlNewUser(ZaldenorLib lib, byte[] host, int port, int protocol, byte[] userId,
            byte[] certSerial, byte[] name, byte[] email, byte[] mobile) {
        return one(lib, "reguser_", ask(lib, host, port, "NL", userId, certSerial, name, email, mobile));
    }

    public static int modifyCertStatus(ZaldenorLib lib, byte[] host, int port, int protocol, byte[] userId, byte[] ssn,
            byte[] certSerial, byte[] serviceCode, int type, int useRmpAgent) {
        return ask(lib, host, port, "MODIFY", userId, ssn, certSerial, serviceCode).code;
    }

    public static int viewCertificate(ZaldenorLib lib, byte[] host, int port, int protocol, byte[] userId, byte[] ssn,
            byte[] serviceCode, byte[] policy, int start, int rows, int type, int useRmpAgent) {
        return view(lib, "viewcert_", ask(lib, host, port, "VIEWCERT", userId, ssn, serviceCode, policy, start, rows));
    }

    public static int viewCertificateNew(ZaldenorLib lib, byte[] host, int port, int protocol, byte[] userId, byte[] ssn,
            byte[] serviceCode, byte[] policy, int start, int rows, int type, int useRmpAgent) {
        return view(lib, "viewcertNew_", ask(lib, host, port, "VIEWCERT", userId, ssn, serviceCode, policy, start, rows));
    }

    public static int viewRegisterUserResult(ZaldenorLib lib, byte[] host, int port, int protocol, byte[] regDate,
            byte[] regSerial, byte[] regType, byte[] ssn) {
        return one(lib, "resultview_", ask(lib, host, port, "RESULT", regDate, regSerial, regType, ssn));
    }

    public static int changeUserID(ZaldenorLib lib, byte[] host, int port, int protocol, byte[] oldId, byte[] newId) {
        return one(lib, "change_uid_", ask(lib, host, port, "CHANGEID", oldId, newId));
    }

    /** Goes to the RA admin host and port. */
    public static int forceRevokeCertificate(ZaldenorLib lib, byte[] adminHost, int adminPort, byte[] policy, byte[] ssn,
            byte[] userId, int type) {
        return one(lib, "forceRevoke_", ask(lib, adminHost, adminPort, "REVOKE", policy, ssn, userId));
    }

    public static int authDataView(ZaldenorLib lib, byte[] host, int port, int protocol, byte[] hexCode, byte[] userId) {
        return one(lib, "reguser_", ask(lib, host, port, "AUTHDATA", hexCode, userId));
    }

    public static int certIssueConfirm(ZaldenorLib lib, byte[] host, int port, int protocol, byte[] policy, byte[] ssn) {
        return ask(lib, host, port, "CONFIRM", policy, ssn).code;
    }

    public static int viewUserStatus(ZaldenorLib lib, byte[] host, int port, int protocol, byte[] userType, byte[] ssn,
            int start, int rows) {
        return view(lib, "viewUserStatus_", ask(lib, host, port, "STATUS", userType, ssn, start, rows));
    }

    public static int offLimitsIssued(ZaldenorLib lib, byte[] host, int port, int protocol, byte[] userType, byte[] ssn) {
        return one(lib, "offLimitsIssued_", ask(lib, host, port, "OFFLIMITS", userType, ssn));
    }
}
