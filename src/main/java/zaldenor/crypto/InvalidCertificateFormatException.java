package zaldenor.crypto;

public class InvalidCertificateFormatException extends Exception {

	public InvalidCertificateFormatException() {
		super();
	}
}
