/*
 * Stand-in for the native library XWfileTool (ZaldenorToolLib: the offline decryption of ".enveloped"
 * upload files) and for XWservlet's envelopeBinData, which writes their header. Called through
 * stubs/native/XWfileTool.c and XWservlet.c: each method takes the calling object first and sets its
 * errno and errMsg on failure.
 *
 * The header is enveloped as CMS EnvelopedData (DER) to the recipient certificate. Private keys are
 * PKCS#8, DER or PEM; a password-protected key is encrypted PKCS#8 PEM. A password file is plain:
 * its first line is the key's password.
 */
package stubs.xwfiletool;

import java.io.File;
import java.io.StringReader;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

import stubs.xwservlet.XWservlet;
import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.file.tool.jni.ZaldenorToolLib;

public class XWfileTool {

    static {
        if (Security.getProvider("BC") == null)
            Security.addProvider(new BouncyCastleProvider());
    }

    static byte[] fail(ZaldenorToolLib tool, int errno, String msg) {
        tool.errno = errno;
        tool.errMsg = msg.getBytes();
        return null;
    }

    /** A private key from PKCS#8 DER or unencrypted PEM, or null. */
    static PrivateKey privateKey(byte[] data) {
        try {
            if (new String(data).trim().startsWith("-----BEGIN")) {
                PEMParser parser = new PEMParser(new StringReader(new String(data)));
                try {
                    return XWservlet.key(parser.readObject(), null);
                } finally {
                    parser.close();
                }
            }
            return new JcaPEMKeyConverter().setProvider("BC").getPrivateKey(PrivateKeyInfo.getInstance(data));
        } catch (Exception e) {
            return null;
        }
    }

    /** ZaldenorLib.envelopeBinData(recipient certificate file content, header): CMS EnvelopedData, DER. */
    public static byte[] envelopeBinData(ZaldenorLib lib, byte[] cert, byte[] data) {
        X509Certificate c = cert == null ? null : XWservlet.cert(cert);
        if (c == null || data == null)
            return XWservlet.fail(lib, -130, "envelopeBinData: no recipient certificate or no data");
        try {
            CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
            gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(c).setProvider("BC"));
            byte[] out = gen.generate(new CMSProcessableByteArray(data),
                    new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider("BC").build()).getEncoded();
            lib.errno = 0;
            return out;
        } catch (Exception e) {
            return XWservlet.fail(lib, -131, "envelopeBinData: " + e.getMessage());
        }
    }

    /** The content of the file at the given path. */
    public static byte[] readBinaryData(ZaldenorToolLib tool, byte[] path) {
        byte[] out = path == null ? null : XWservlet.read(new File(new String(path)));
        return out == null ? fail(tool, -140, "readBinaryData: cannot read [" + XWservlet.str(path) + "]") : out;
    }

    /** The password that a password file's content holds: its first line. */
    public static byte[] decryptPassword(ZaldenorToolLib tool, byte[] passwd) {
        String s = passwd == null ? "" : new String(passwd).split("\r?\n", 2)[0];
        return s.length() == 0 ? fail(tool, -141, "decryptPassword: no password in the password file") : s.getBytes();
    }

    /** The private key of an encrypted PKCS#8 PEM key file opened with the password, as PKCS#8 DER. */
    public static byte[] decodePasswordKey(ZaldenorToolLib tool, byte[] password, byte[] key) {
        if (password == null || key == null)
            return fail(tool, -142, "decodePasswordKey: no password or no key");
        try {
            PEMParser parser = new PEMParser(new StringReader(new String(key)));
            try {
                return XWservlet.key(parser.readObject(), new String(password)).getEncoded();
            } finally {
                parser.close();
            }
        } catch (Exception e) {
            return fail(tool, -143, "decodePasswordKey: wrong password or not a key file (" + e.getMessage() + ")");
        }
    }

    /** Opens the enveloped header (what envelopeBinData gave) with the recipient certificate and its private key. */
    public static byte[] deEnvelopeBinData(ZaldenorToolLib tool, byte[] cert, byte[] key, byte[] envelope) {
        X509Certificate c = cert == null || cert.length == 0 ? null : XWservlet.cert(cert);
        if (c == null)
            return fail(tool, -150, "deEnvelopeBinData: no recipient certificate");
        PrivateKey k = key == null || key.length == 0 ? null : privateKey(key);
        if (k == null)
            return fail(tool, -151, "deEnvelopeBinData: no usable private key (a password-protected key needs its password)");
        if (!(k instanceof RSAKey && c.getPublicKey() instanceof RSAKey)
                || !((RSAKey) k).getModulus().equals(((RSAKey) c.getPublicKey()).getModulus()))
            return fail(tool, -152, "deEnvelopeBinData: the private key does not belong to the certificate");
        try {
            RecipientInformation ri = new CMSEnvelopedData(envelope).getRecipientInfos().get(new JceKeyTransRecipientId(c));
            if (ri == null)
                return fail(tool, -153, "deEnvelopeBinData: not enveloped to [" + XWservlet.dn(c.getSubjectX500Principal()) + "]");
            byte[] out = ri.getContent(new JceKeyTransEnvelopedRecipient(k).setProvider("BC"));
            tool.errno = 0;
            return out;
        } catch (Exception e) {
            return fail(tool, -154, "deEnvelopeBinData: " + e.getMessage());
        }
    }

    /** ToolLib blockDec: opens one upload line exactly as ZaldenorLib.blockDecFile does (the same session cipher). */
    public static byte[] blockDec(ZaldenorToolLib tool, int alg, int hash, byte[] macKey, byte[] key, byte[] iv, byte[] data) {
        String[] error = new String[1];
        byte[] out = XWservlet.block(false, alg, hash, macKey, key, iv, data, error);
        if (out == null)
            return fail(tool, -120, "blockDec: " + error[0]);
        if (out.length == 0)
            return fail(tool, -121, "blockDec: empty plain text");
        tool.errno = 0;
        return out;
    }
}
