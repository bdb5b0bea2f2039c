package zaldenor.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class XWMessageDigest {

	/**
	 * @return the digest of data, or null when the algorithm is not available
	 */
	public static byte[] digest(String algorithm, byte[] data) {
		try {
			return MessageDigest.getInstance(algorithm).digest(data);
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}
}
