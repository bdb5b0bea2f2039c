/*
 * Decrypts one enveloped file from the command line into a file of the same name without the
 * ".enveloped" suffix. main loads a certificate and a password-protected private key, then lets
 * HeaderUnmarshaller open the header at the start of the input stream. It then passes the same
 * stream to BodyUnmarshaller and writes each decrypted record to the output. The helper methods
 * copy the native library's error text into errMsg, which getLastErrorMsg reports as "" when
 * nothing was recorded.
 */
package zaldenor.file.tool;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import zaldenor.file.tool.jni.ZaldenorToolLib;

public class Decrypter {
	private ZaldenorToolLib zaldenorToolLib;
	private String errMsg;
	
	public Decrypter() {
		zaldenorToolLib = new ZaldenorToolLib();
	}

	public String eraseEnvelopedSuffix(String inputFilePath) {
		// E.g. "b.txt.enveloped" becomes "b.txt"; a name without the suffix is returned unchanged.
		if (!inputFilePath.endsWith(".enveloped"))
			return inputFilePath;
		return inputFilePath.substring(0, inputFilePath.lastIndexOf(".enveloped"));
	}
	public byte[] getCertFromFile(String certPath) {
		byte[] cert = zaldenorToolLib.readBinaryData(certPath.getBytes());
		// On a null result errMsg is updated only if the library supplied a message; otherwise it
		// keeps its earlier value.
		if (cert == null) {
			if (zaldenorToolLib.errMsg != null)
				errMsg = new String(zaldenorToolLib.errMsg);			
		}
		return cert;
	}
	
	public byte[] getPrivateKey(String keyFilePath) {
		byte[] privateKey = zaldenorToolLib.readBinaryData(keyFilePath.getBytes());
		if (privateKey == null) {
			if (zaldenorToolLib.errMsg != null)
				errMsg = new String(zaldenorToolLib.errMsg);
		}
		return privateKey;
	}
	
	public byte[] getPrivateKey(String keyFilePath, String pwdFilePath) {
		byte[] pwd = zaldenorToolLib.readBinaryData(pwdFilePath.getBytes());
		byte[] key = zaldenorToolLib.readBinaryData(keyFilePath.getBytes());
		// An empty password file counts as no password, and then the key bytes are returned
		// exactly as read.
		if (pwd != null && pwd.length == 0)
			pwd = null;
		
		if (pwd != null) {
			// The password file's content is decrypted first and the result then decodes the key;
			// if either step yields null, the method returns null.
			byte[] decedPwd = zaldenorToolLib.decryptPassword(pwd);
			if (decedPwd == null) {
				if (zaldenorToolLib.errMsg != null)
					errMsg = new String(zaldenorToolLib.errMsg);
				return null;
			}	
			
			key = zaldenorToolLib.decodePasswordKey(decedPwd, key);
			if (key == null) {
				if (zaldenorToolLib.errMsg != null)
					errMsg = new String(zaldenorToolLib.errMsg);
				return null;
			}
		}
		
		return key;
	}
	
	public String getLastErrorMsg() {
		if(errMsg == null)
			return "";
		else
			return errMsg;
	}
	

	public static void main(String[] args) {
		FileInputStream inputStream = null;
		FileOutputStream outputStream = null;
		try {
			Decrypter tool = new Decrypter();
		
			/* Get input stream */
			String inputFilePath = "/home/devuser/work/sample/xecureweb_ver7_java/lib/java/jni/23020.enveloped";
			inputStream = new FileInputStream(inputFilePath);
			
			/* Get Certificate */
			byte[] cert = tool.getCertFromFile("/home/devuser/work/sample/xecureweb_ver7_java/lib/java/jni/signCert.der");
			if (cert == null) {
				System.out.println(tool.getLastErrorMsg());
				return;
			}
			
			/*
			 * Get Private Key:
			 * If you use a key file protected by a password, you should use this method. 
			 */
			byte[] privateKey = tool.getPrivateKey("/home/devuser/work/sample/xecureweb_ver7_java/lib/java/jni/signPri.key", "/home/devuser/work/sample/xecureweb_ver7_java/lib/java/jni/passwd.txt");
			if (privateKey == null) {
				System.out.println(tool.getLastErrorMsg());
				return;
			}
			
			/* Get output stream */
			String outputFilePath = null;
			// outputFilePath starts as null, so here the output path is always derived from the
			// input path.
			if (outputFilePath == null)
				outputFilePath = tool.eraseEnvelopedSuffix(inputFilePath);
			outputStream = new FileOutputStream(outputFilePath);
			
			// Header and body come from the same stream in order, so the header must be read first
			// to leave the stream at the first body record.
			HeaderUnmarshaller headerUnmarshaller = new HeaderUnmarshaller(inputStream, cert, privateKey);
			EnvelopHeader header = headerUnmarshaller.unmarshal();
			if (header == null) {
				System.out.println(headerUnmarshaller.getLastErrorMsg());
				return;
			}
			
			BodyUnmarshaller bodyUnmarshaller = new BodyUnmarshaller(inputStream, header);
			// The loop stops at the terminating length or at the first record that fails to
			// decrypt. A message is printed afterwards if either call recorded one, including when
			// the stream ends without a terminating length.
			while (bodyUnmarshaller.hasMoreData()) {
				byte[] tmp = bodyUnmarshaller.unmarshalLine();
				if (tmp == null)
					break;
				outputStream.write(tmp, 0, tmp.length);
			}
			if (bodyUnmarshaller.getLastErrorMsg().length() > 0)
				System.out.println(bodyUnmarshaller.getLastErrorMsg());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (outputStream != null)
					outputStream.close();
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
