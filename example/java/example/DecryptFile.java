package example;

import zaldenor.file.tool.Decrypter;
import zaldenor.file.tool.ZaldenorFileDecrypt;

/**
 * Offline decryption of an upload saved as NAME.enveloped (FileServlet's /file/envelope): writes NAME
 * beside it, opened with the recipient's certificate and private key (and the key's password file).
 * <pre>DecryptFile FILE.enveloped CERT KEY [PASSWORD_FILE]</pre>
 */
public class DecryptFile {

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.out.println("usage: DecryptFile FILE.enveloped CERT KEY [PASSWORD_FILE]");
			return;
		}
		Decrypter tool = new Decrypter();
		byte[] cert = tool.getCertFromFile(args[1]);
		byte[] key = args.length > 3 ? tool.getPrivateKey(args[2], args[3]) : tool.getPrivateKey(args[2]);
		if (cert == null || key == null) {
			System.out.println(tool.getLastErrorMsg());
			return;
		}
		ZaldenorFileDecrypt dec = new ZaldenorFileDecrypt(args[0], cert, key);
		String out = tool.eraseEnvelopedSuffix(args[0]);
		if (dec.writeFile(out, false))
			System.out.println(out + ": " + new String(dec.getFileName()) + ", " + dec.getFileSize() + " bytes");
		else
			System.out.println(dec.getLastErrorMsg());
	}
}
