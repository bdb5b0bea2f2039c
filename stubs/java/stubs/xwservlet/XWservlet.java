/*
 * Stand-in for the native library XWservlet (setup, licence, codecs and the session block cipher).
 * Called through stubs/native/XWservlet.c: each method takes the calling ZaldenorLib first and sets
 * its public result fields. The other XWservlet natives are in Envelope, Signing and RA beside it.
 */
package stubs.xwservlet;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

import zaldenor.crypto.jni.ZaldenorLib;

/**
 * Implements the setup, licence, codec, hash, random-bytes and session block-cipher entry points
 * as static methods that take the calling ZaldenorLib and report failure by setting its errno and
 * errMsg through fail. The setup calls store their arguments in process-wide static fields.
 * set_SetServerKeyPWD scans a directory's *.pem files in sorted order for a certificate whose
 * subject DN matches certdn, ignoring case, and loads the private key from the .key file of the
 * same name into entryCert and entryKey; getServerCertPem later reads entry 1. The licence check
 * and the HSM key loader always fail. Every block method goes through one routine: it accepts only
 * cipher id 1, which is SEED in CBC mode with PKCS5 padding, appends an HMAC of the cipher text
 * and base64-encodes the result; opening checks the MAC before decrypting and rejects an empty
 * plain text. The static block registers Bouncy Castle because the digest, MAC, cipher and
 * key-conversion calls all name the "BC" provider.
 */
public class XWservlet {

    static {
        if (Security.getProvider("BC") == null)
            Security.addProvider(new BouncyCastleProvider());
    }

    /** Process-wide state that the setup natives set, as the real library keeps it. */
    public static String logDir, logFile;
    public static int logLevel;
    /** Key entries 1 server, 2 RMP, 3 RA, 4 CA. */
    public static final X509Certificate[] entryCert = new X509Certificate[5];
    public static final PrivateKey[] entryKey = new PrivateKey[5];
    public static String tsaKeydbDir, tsaCert, tsaSerial, tsaId, tsaPwd;
    public static String accDnList;
    public static String authorityCode, raHost2;
    public static int raPort2, useRmpAgent;
    public static int timeoutSFRA = 30, timeoutCA = 30, timeoutLDAP = 30;

    // ---- helpers shared by the stand-ins ----

    public static <T> T fail(ZaldenorLib lib, int errno, String msg) {
        lib.errno = errno;
        lib.errMsg = msg.getBytes();
        return null;
    }

    public static int failInt(ZaldenorLib lib, int errno, String msg) {
        fail(lib, errno, msg);
        return errno;
    }

    public static String str(byte[] b) {
        return b == null ? null : new String(b);
    }

    /** DN text: lower-case keys, most specific first, joined by "," (cn=...,ou=...,o=...,c=...). */
    public static String dn(X500Name name) {
        RDN[] rdns = name.getRDNs();
        StringBuilder sb = new StringBuilder();
        for (int i = rdns.length - 1; i >= 0; i--) {
            ASN1ObjectIdentifier type = rdns[i].getFirst().getType();
            String key = BCStyle.INSTANCE.oidToDisplayName(type);
            if (sb.length() > 0)
                sb.append(',');
            sb.append(key == null ? type.getId() : key.toLowerCase())
              .append('=').append(IETFUtils.valueToString(rdns[i].getFirst().getValue()));
        }
        return sb.toString();
    }

    public static String dn(javax.security.auth.x500.X500Principal p) {
        return dn(X500Name.getInstance(p.getEncoded()));
    }

    /** A certificate from PEM text or DER bytes, or null. */
    public static X509Certificate cert(byte[] data) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new java.io.ByteArrayInputStream(data));
        } catch (Exception e) {
            return null;
        }
    }

    public static String pem(X509Certificate c) {
        try {
            String b64 = Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(c.getEncoded());
            return "-----BEGIN CERTIFICATE-----\n" + b64 + "\n-----END CERTIFICATE-----\n";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The certificates (*.pem) of a root store directory. */
    public static List<File> storeFiles(String dir) {
        List<File> out = new ArrayList<File>();
        File[] files = dir == null ? null : new File(dir.trim()).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files)
                if (f.getName().endsWith(".pem"))
                    out.add(f);
        }
        return out;
    }

    /** The CA certificates of a root store directory: the trusted roots. */
    public static List<X509Certificate> storeCAs(String dir) {
        List<X509Certificate> out = new ArrayList<X509Certificate>();
        for (File f : storeFiles(dir)) {
            X509Certificate c = cert(read(f));
            if (c != null && c.getBasicConstraints() >= 0)
                out.add(c);
        }
        return out;
    }

    public static byte[] read(File f) {
        try {
            return java.nio.file.Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            return null;
        }
    }

    /** A PKCS#8 PEM private key, password-encrypted, or plain when password is blank. */
    public static PrivateKey readKey(File f, String password) throws Exception {
        PEMParser parser = new PEMParser(new FileReader(f));
        try {
            return key(parser.readObject(), password);
        } finally {
            parser.close();
        }
    }

    public static PrivateKey key(Object o, String password) throws Exception {
        JcaPEMKeyConverter conv = new JcaPEMKeyConverter().setProvider("BC");
        if (o instanceof PKCS8EncryptedPrivateKeyInfo)
            return conv.getPrivateKey(((PKCS8EncryptedPrivateKeyInfo) o).decryptPrivateKeyInfo(
                    new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider("BC").build(password.toCharArray())));
        if (o instanceof PrivateKeyInfo)
            return conv.getPrivateKey((PrivateKeyInfo) o);
        if (o instanceof org.bouncycastle.openssl.PEMKeyPair)
            return conv.getPrivateKey(((org.bouncycastle.openssl.PEMKeyPair) o).getPrivateKeyInfo());
        throw new IllegalArgumentException("not a private key");
    }

    // ---- setup and licence ----

    public static void init_jni_log(ZaldenorLib lib, byte[] dir, byte[] file, int level) {
        logDir = str(dir);
        logFile = str(file);
        logLevel = level;
    }

    /** Stands in for a licence check: it always refuses. */
    public static int check_license(ZaldenorLib lib, byte[] licenseFile) {
        return failInt(lib, -100, "license refused: no valid license for [" + str(licenseFile) + "]");
    }

    /** Loads key entry 1-4: the root store certificate whose subject is certdn, and its key. */
    public static void set_SetServerKeyPWD(ZaldenorLib lib, byte[] keydbDir, byte[] certdn, byte[] password, int entry) {
        String wanted = str(certdn);
        for (File f : storeFiles(str(keydbDir))) {
            X509Certificate c = cert(read(f));
            if (c == null || !dn(c.getSubjectX500Principal()).equalsIgnoreCase(wanted))
                continue;
            File keyFile = new File(f.getPath().replaceAll("\\.pem$", ".key"));
            try {
                entryKey[entry] = readKey(keyFile, str(password).trim());
                entryCert[entry] = c;
                lib.errno = 0;
            } catch (Exception e) {
                fail(lib, -101, "key entry " + entry + ": cannot read key [" + keyFile + "]: " + e.getMessage());
            }
            return;
        }
        fail(lib, -102, "key entry " + entry + ": no certificate [" + wanted + "] in [" + str(keydbDir) + "]");
    }

    public static void set_SetServerKeyPWD_HSM(ZaldenorLib lib, int slot, byte[] pin, int keyObj, int certObj,
            byte[] keydbDir, byte[] certdn, int entry) {
        fail(lib, -103, "key entry " + entry + ": no HSM present");
    }

    public static void set_TSACertificate(ZaldenorLib lib, byte[] keydbDir, byte[] tsa, byte[] serial, byte[] id, byte[] pwd) {
        tsaKeydbDir = str(keydbDir);
        tsaCert = str(tsa);
        tsaSerial = str(serial);
        tsaId = str(id);
        tsaPwd = str(pwd);
    }

    public static void set_acc_dn_list(ZaldenorLib lib, byte[] list) {
        accDnList = str(list);
    }

    public static void set_SetAuthorityCode(ZaldenorLib lib, byte[] code, byte[] host, int port) {
        authorityCode = str(code);
        raHost2 = str(host);
        raPort2 = port;
    }

    public static void set_SetUseRmpAgent(ZaldenorLib lib, int use) {
        useRmpAgent = use;
    }

    public static int setSocketTimeOut_SFRA(ZaldenorLib lib, int second) {
        timeoutSFRA = second;
        return 0;
    }

    public static int setSocketTimeOut_ZaldenorCA(ZaldenorLib lib, int second) {
        timeoutCA = second;
        return 0;
    }

    public static int setSocketTimeOut_LDAP(ZaldenorLib lib, int second) {
        timeoutLDAP = second;
        return 0;
    }

    public static byte[] getServerCertPem(ZaldenorLib lib) {
        if (entryCert[1] == null)
            return fail(lib, -104, "no server certificate loaded");
        return pem(entryCert[1]).getBytes();
    }

    public static long UTCTime(ZaldenorLib lib) {
        return System.currentTimeMillis();
    }

    // ---- codecs ----

    public static byte[] urlEnc(ZaldenorLib lib, byte[] raw) {
        StringBuilder sb = new StringBuilder();
        for (byte b : raw) {
            int c = b & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.*".indexOf(c) >= 0)
                sb.append((char) c);
            else
                sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                  .append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
        }
        return sb.toString().getBytes();
    }

    public static byte[] urlDec(ZaldenorLib lib, byte[] enc) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < enc.length; i++) {
            if (enc[i] == '+') {
                out.write(' ');
            } else if (enc[i] == '%' && i + 2 < enc.length
                    && Character.digit(enc[i + 1], 16) >= 0 && Character.digit(enc[i + 2], 16) >= 0) {
                out.write(Character.digit(enc[i + 1], 16) * 16 + Character.digit(enc[i + 2], 16));
                i += 2;
            } else {
                out.write(enc[i]);
            }
        }
        return out.toByteArray();
    }

    public static byte[] hexDec(ZaldenorLib lib, byte[] hex) {
        return hex(hex);
    }

    /** Hex text to bytes, or null. */
    public static byte[] hex(byte[] hex) {
        if (hex == null || hex.length % 2 != 0)
            return null;
        byte[] out = new byte[hex.length / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex[2 * i], 16), lo = Character.digit(hex[2 * i + 1], 16);
            if (hi < 0 || lo < 0)
                return null;
            out[i] = (byte) (hi * 16 + lo);
        }
        return out;
    }

    public static byte[] base64Enc(ZaldenorLib lib, byte[] raw) {
        return Base64.getEncoder().encode(raw);
    }

    public static byte[] base64Dec(ZaldenorLib lib, byte[] text) {
        try {
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            return fail(lib, -110, "base64Dec: " + e.getMessage());
        }
    }

    /** JCA names of the hash ids that Cipher.getHash maps; HAS160 has no provider here. */
    static final String[] HASH = { null, "MD2", "MD5", "SHA-1", null, "RIPEMD160", "SHA-256", "SHA-384", "SHA-512", "SHA-224" };

    public static String hashName(int id) {
        return id > 0 && id < HASH.length ? HASH[id] : null;
    }

    public static byte[] getHash(ZaldenorLib lib, int alg, byte[] data) {
        if (hashName(alg) == null)
            return fail(lib, -111, "getHash: unsupported hash algorithm [" + alg + "]");
        try {
            return MessageDigest.getInstance(hashName(alg), "BC").digest(data);
        } catch (Exception e) {
            return fail(lib, -111, "getHash: " + e.getMessage());
        }
    }

    public static byte[] getRamdomMessage(ZaldenorLib lib, int length) {
        if (length <= 0)
            return fail(lib, -112, "getRamdomMessage: bad length [" + length + "]");
        byte[] out = new byte[length];
        new SecureRandom().nextBytes(out);
        return out;
    }

    // ---- session block cipher: base64(CBC cipher text || HMAC(cipher text)) on one line ----

    /** Encrypts (true) or opens (false) under (bulk cipher id, hash id, MAC key, key, IV) in their hex text form. */
    public static byte[] block(boolean encrypt, int alg, int hash, byte[] macKey, byte[] key, byte[] iv, byte[] data,
            String[] error) {
        if (alg != 1) {
            error[0] = "unsupported bulk cipher algorithm [" + alg + "]";
            return null;
        }
        if (hashName(hash) == null) {
            error[0] = "unsupported hash algorithm [" + hash + "]";
            return null;
        }
        byte[] mk = hex(macKey), k = hex(key), v = hex(iv);
        if (mk == null || k == null || v == null || data == null) {
            error[0] = "bad session key material";
            return null;
        }
        try {
            Mac mac = Mac.getInstance("HMAC" + hashName(hash).replace("-", ""), "BC");
            mac.init(new SecretKeySpec(mk, "HMAC"));
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("SEED/CBC/PKCS5Padding", "BC");
            if (encrypt) {
                c.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "SEED"), new IvParameterSpec(v));
                byte[] ct = c.doFinal(data);
                byte[] tag = mac.doFinal(ct);
                byte[] all = Arrays.copyOf(ct, ct.length + tag.length);
                System.arraycopy(tag, 0, all, ct.length, tag.length);
                return Base64.getEncoder().encode(all);
            }
            byte[] all = Base64.getDecoder().decode(new String(data).trim());
            int n = all.length - mac.getMacLength();
            if (n <= 0 || !MessageDigest.isEqual(mac.doFinal(Arrays.copyOf(all, n)), Arrays.copyOfRange(all, n, all.length))) {
                error[0] = "integrity check failed";
                return null;
            }
            c.init(javax.crypto.Cipher.DECRYPT_MODE, new SecretKeySpec(k, "SEED"), new IvParameterSpec(v));
            return c.doFinal(all, 0, n);
        } catch (Exception e) {
            error[0] = e.toString();
            return null;
        }
    }

    static byte[] block(ZaldenorLib lib, String name, boolean encrypt, int alg, int hash, byte[] macKey, byte[] key,
            byte[] iv, byte[] data) {
        String[] error = new String[1];
        byte[] out = block(encrypt, alg, hash, macKey, key, iv, data, error);
        if (out == null)
            return fail(lib, -120, name + ": " + error[0]);
        if (!encrypt && out.length == 0)
            return fail(lib, -121, name + ": empty plain text");
        lib.errno = 0;
        return out;
    }

    public static byte[] blockEnc(ZaldenorLib lib, int alg, int hash, byte[] macKey, byte[] key, byte[] iv, byte[] data) {
        return block(lib, "blockEnc", true, alg, hash, macKey, key, iv, data);
    }

    public static byte[] blockDec(ZaldenorLib lib, int alg, int hash, byte[] macKey, byte[] key, byte[] iv, byte[] data) {
        return block(lib, "blockDec", false, alg, hash, macKey, key, iv, data);
    }

    public static byte[] blockEnc2(ZaldenorLib lib, int alg, int hash, byte[] macKey, byte[] key, byte[] iv, byte[] data) {
        return block(lib, "blockEnc2", true, alg, hash, macKey, key, iv, data);
    }

    public static byte[] blockDec2(ZaldenorLib lib, int alg, int hash, byte[] macKey, byte[] key, byte[] iv, byte[] data) {
        return block(lib, "blockDec2", false, alg, hash, macKey, key, iv, data);
    }

    public static byte[] blockEncFile(ZaldenorLib lib, int alg, int hash, byte[] macKey, byte[] key, byte[] iv, byte[] data) {
        return block(lib, "blockEncFile", true, alg, hash, macKey, key, iv, data);
    }

    public static byte[] blockDecFile(ZaldenorLib lib, int alg, int hash, byte[] macKey, byte[] key, byte[] iv, byte[] data) {
        return block(lib, "blockDecFile", false, alg, hash, macKey, key, iv, data);
    }
}
