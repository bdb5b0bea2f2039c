package zaldenor.crypto;

import java.io.UnsupportedEncodingException;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

/**
 * SignVerifierM class.
 * <P>
 * <I>Note: </I>
 * zaldenor.servlet.ZaldenorConfig class is required. Refer to ZaldenorConfig class documentation for more information.
 */
public class SignVerifierM {
	/**
	 * Main Constructor.
	 *
	 * @param config ZaldenorConfig object
	 * @param signed_msg String of the signed message to be used in the verifyMessage() method.
	 * @see #SignVerifierM(ZaldenorConfig, String, String)
	 */
	public SignVerifierM(ZaldenorConfig config, String signed_msg) {
		this.config = config;
		// The signed message is passed unchanged, without lower-casing.
		this.signed_msg = signed_msg;
		xecurelib = new ZaldenorLib(config);
		verifyMessage();

	}
	
	/**
	 * The charset overloaded Constructor.
	 *
	 * @see #SignVerifierM(ZaldenorConfig, String)
	 */
	public SignVerifierM(ZaldenorConfig config, String signed_msg, String charset)
	throws UnsupportedEncodingException {
		this.config = config;
		this.signed_msg = signed_msg;
		if (charset == null) {
			ZaldenorLog.write(config, 1, "SignVerifierM.constructor : charset is null.");
			throw new NullPointerException("SignVerifierM.SignVerifierM(ZaldenorConfig config, String signed_msg, String charset) : charset is null.");
		}	
		try {
			"".getBytes(charset);
		} catch (UnsupportedEncodingException e ) {
			ZaldenorLog.write(config, 1, "SignVerifierM.constructor : UnsupportedEncodingException [" + charset + "]");
			throw e;
		}
		this.charset = charset;
		ZaldenorLog.write(config, 4, "SignVerifierM.constructor: charset [" + charset + "]");
		xecurelib = new ZaldenorLib(config);
		verifyMessage();
	}

	private void verifyMessage() {
		// A single space byte is passed for every string argument not supplied here.
		byte[] text= new byte[1] ;
		text[0]=(byte)0x20;
		xecurelib.errno = 0;
		// Each result array has ten slots for the native call to fill, but only slot 0 is read.
		xecurelib.szVerifySubject = new byte[10][];
		xecurelib.VerfiyCertPem = new byte[10][];
		xecurelib.signedAttr_signTime = new byte[10][];
		verified_msg = xecurelib.verifyMultiSignMessage(signed_msg.getBytes(), text, text, 1, text, text, 1, text);
		errno = xecurelib.errno;

		if(xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);

		// Results are read only on success. On failure Subject, CertPem and signer_cert stay null
		// and nSigner stays 0.
		if ( errno==0 ) {
			nSigner=xecurelib.VerifynSigner;
			if (nSigner>0) {
				Subject = new String(xecurelib.szVerifySubject[0]);
				CertPem= new String(xecurelib.VerfiyCertPem[0]);
				// A parse failure is ignored and leaves signer_cert null.
				try {
					signer_cert = new Certificate(config, CertPem);
				} catch (Exception e) {
				}
			}
			if (xecurelib.signedAttr_signTime != null && xecurelib.signedAttr_signTime[0] != null) {
				signedAttr_signTime = new String(xecurelib.signedAttr_signTime[0]);
			}
		} else {
			ZaldenorLog.write(config, 1, "SignVerifierM.verifyMessage: error while VerifyMessage.");
		}
	}

	public int verifyCertificate() {
		// This needs a signer certificate. signer_cert is null when verification failed, found no
		// signer, or the PEM did not parse; that is reported as -1.
		if (signer_cert == null) {
			errno = -1;
			errMsg = "SignVerifierM.verifyCertificate: no signer certificate";
			return errno;
		}
		errno = signer_cert.VerifyCertificate();

		if( errno != 0 ) {
			errMsg = signer_cert.getLastErrorMsg();
		} else {
			errMsg=null;
		}
		return errno;
	}

	/**
	 * To check the last error value. When the value is non-zero, check the getLastErrorMsg() method to get an error message.
	 * 
	 * @return int errno
	 */
	public int getLastError() {
		return errno;
	}

	/**
	 * To get the last error message.
	 * 
	 * @return String errMsg
	 */
	public String getLastErrorMsg() {
		if (errMsg == null)
			return "";
		return errMsg;
	}

	/**
	 * To get the sender certificate. 
	 * 
	 * @return signer_cert (Certificate object)
	 */
	public Certificate getSignerCertificate() {
		return signer_cert;
	}

	/**
	 * To get the sender certificate.
	 * 
	 * @return String signer_cert in String type
	 */
	public String getSignerCertificateS() {
		return CertPem;
	}

	/**
	 * To get the sender certificate subject.
	 * 
	 * @return String subject of the signer
	 */
	public String getSignerSubject() {
		return Subject;
	}

	/**
	 * To get the signing time attribute.
	 * 
	 * @return String signedAttr_signTime
	 */
	public String getSignTimeMsg() {
		return signedAttr_signTime == null ? "" : signedAttr_signTime;
	}

	public int getNumberOfSigner() {
		return nSigner;
	}

	/**
	 * To get the verified message.
	 * 
	 * @return verified_msg
	 */
	public byte[] getVerifiedMsg() {
		return verified_msg;
	}

	/**
	 * To get the verified message, decoded with the given charset or the platform default.
	 * 
	 * @return String of the verified_msg
	 */
	public String getVerifiedMsg_Text() {
		// verified_msg must be non-null here, so call this only after a successful verification.
		if (charset == null) {
			return new String(verified_msg);
		}
		try {
			return new String(verified_msg, charset);
		} catch (UnsupportedEncodingException e) {
			ZaldenorLog.write(config, 1,
					"SignVerifierM.getVerifiedMsg_Text : UnsupportedEncodingException [" + charset + "]");
			return new String(verified_msg);
		}

	}

	private byte[] verified_msg;
	private Certificate signer_cert;
	private ZaldenorLib xecurelib;
	private ZaldenorConfig config;
	private int errno;
	private String errMsg;
    private String signed_msg;
    private String Subject;
    private String CertPem;
    private String signedAttr_signTime;
	private int nSigner;
	private String charset = null;

}
