package zaldenor.crypto;

import java.io.UnsupportedEncodingException;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

/**
 * SignVerifier class.
 * This class verifies the digital signature of a signed message.
 * <P>
 * <I>Note: </I>
 * zaldenor.servlet.ZaldenorConfig class is required. Refer to ZaldenorConfig class documentation for more information.
 */
public class SignVerifier {
	/**
	 * Main Constructor.
	 * 
	 * @param config ZaldenorConfig object
	 * @param signed_msg String of the signed message to be used in the verifyMessage() method.
	 * @see #SignVerifier(ZaldenorConfig, String, int)
	 */
	public SignVerifier(ZaldenorConfig config, String signed_msg) {
		// Verification runs inside every constructor, so check getLastError() before reading any
		// getter result.
		this.config = config;
		// This overload lower-cases the signed message before verification, and so does every
		// overload without a signType.
		this.signed_msg = signed_msg.toLowerCase();
		operaterId = "internet";  
		cadn_list = "";
		xecurelib = new ZaldenorLib(config);
		verifyMessage(0);
	}

	/**
	 * Constructor with an explicit signature type.
	 */
	public SignVerifier(ZaldenorConfig config, String signed_msg, int signType) {
		this.config = config;
		// Overloads that take a signType pass the signed message to verification unchanged,
		// without lower-casing.
		this.signed_msg = signed_msg;
		operaterId = "internet";  
		cadn_list = "";
		xecurelib = new ZaldenorLib(config);
		verifyMessage(signType);
	}

	/**
	 * Anysign 서명에서의 zaldenorNonce 검사
	 */
	public SignVerifier(ZaldenorConfig config, String signed_msg, int signType, String zaldenorNonce) {
		this.config = config;
		this.signed_msg = signed_msg;
		operaterId = "internet";  
		cadn_list = "";
		// These stay null and 0 when the trailer cannot be read, so the nonce comparison below
		// rejects the message.
		String signedxecureNonce = null;
		long signedtime = 0;
		ZaldenorLog.write(config, 4, "SignVerifier.constructor: zaldenorNonce [" + zaldenorNonce + "]");
		xecurelib = new ZaldenorLib(config);
		verifyMessage(signType);
		// The nonce is checked only after the signature verified; otherwise the verification error
		// stays in errno.
		if (getLastError() == 0) {
			String verifiedMsg_Text = getVerifiedMsg_Text();
			// 서명된 메시지 끝의 zaldenorNonce (53자, 마지막 13자리는 시각 millis) 추출
			if ((verifiedMsg_Text.length() - 53) > 0) {
				// The last 53 characters are the nonce. For a 60-character text, characters 7 to
				// 59 are the nonce and characters 47 to 59 are the time.
				signedxecureNonce = verifiedMsg_Text.substring(verifiedMsg_Text.length()
						- 53, verifiedMsg_Text.length());
				ZaldenorLog.write(config, 4, "SignVerifier.constructor: signedZaldenorNonce [" + signedxecureNonce + "]");
				try {
					// The time is the last 13 characters of the nonce, read as epoch milliseconds.
					signedtime = Long.parseLong(verifiedMsg_Text.substring(verifiedMsg_Text.length()
							- 13, verifiedMsg_Text.length()));
				} catch (NumberFormatException e) {
					errno = -3310;
					errMsg = "Invalid signed message.";
					ZaldenorLog.write(config, 1,
							"SignVerifier.constructor : Invalid signed message.[" + errno + "]");
				}
			} else {
				// A text of exactly 53 characters is also rejected, because the difference must be
				// greater than zero.
				errno = -3310;
				errMsg = "Invalid signed message.";
				ZaldenorLog.write(config, 1,
						"SignVerifier.constructor : Invalid signed message.  Length is wrong ["+errno+"]");
			}
			// The allowed age is 180000 ms. A nonce signed 200000 ms ago fails, one signed 100000
			// ms ago passes.
			long xecuretime = System.currentTimeMillis();
			// 허용 시간 차: 3분
			int intervalTime = 180000;
			// zaldenorNonce value 가 일치하지 않거나 intervalTime 이 차이나면
			if (zaldenorNonce == null) {
				// This check runs after the trailer parsing, so a null zaldenorNonce turns any -3310
				// set above into -3320.
				errno = -3320;
				errMsg = "Invalid parameter. zaldenorNonce is null.";
				ZaldenorLog.write(config, 1,
						"SignVerifier.constructor : Invalid parameter. zaldenorNonce is null.");
			} else if (!zaldenorNonce.equals(signedxecureNonce) ||
					(xecuretime - signedtime) > intervalTime) {
				// A trailer that failed to parse leaves signedtime at 0, which always exceeds the
				// window.
				errno = -3310;
				errMsg = "Invalid signed message.";
				ZaldenorLog.write(config, 1,
						"SignVerifier.constructor : Invalid signed message. Nonce is wrong.[" + errno + "]");
			}
		}
	}

	/**
	 * Anysign 서명에서의 zaldenorNonce 검사
	 */
	public SignVerifier(ZaldenorConfig config, String signed_msg, String charset, int signType, String zaldenorNonce)
			throws UnsupportedEncodingException {
		this.config = config;
		this.signed_msg = signed_msg;
		operaterId = "internet";  
		cadn_list = "";
		// A null charset throws before any verification runs, so no result is produced.
		if (charset == null) {
			ZaldenorLog.write(config, 1, "SignVerifier.constructor : charset is null.");
			throw new NullPointerException("SignVerifier.SignVerifier(ZaldenorConfig config, String signed_msg, String charset) : charset is null.");
		}	
		// Encoding an empty string checks the charset name now, so a bad name fails here with
		// UnsupportedEncodingException and not later in getVerifiedMsg_Text().
		try {
			"".getBytes(charset);
		} catch (UnsupportedEncodingException e ) {
			ZaldenorLog.write(config, 1, "SignVerifier.constructor : UnsupportedEncodingException [" + charset + "]");
			throw e;
		}
		this.charset = charset;
		ZaldenorLog.write(config, 4, "SignVerifier.constructor: charset [" + charset + "]");
		ZaldenorLog.write(config, 4, "SignVerifier.constructor: zaldenorNonce [" + zaldenorNonce + "]");
		xecurelib = new ZaldenorLib(config);
		verifyMessage(signType);
		// The nonce check below works the same as in the previous constructor, but decodes the
		// text with the given charset.
		String signedxecureNonce = null;
		long signedtime = 0;
		if (getLastError() == 0) {
			// for Anysign with zaldenorNonce //
			String verifiedMsg_Text = getVerifiedMsg_Text();
			// 서명된 메시지 끝의 zaldenorNonce (53자, 마지막 13자리는 시각 millis) 추출
			if ((verifiedMsg_Text.length() - 53) > 0) {
				signedxecureNonce = verifiedMsg_Text.substring(verifiedMsg_Text.length()
						- 53, verifiedMsg_Text.length());
				ZaldenorLog.write(config, 4, "SignVerifier.constructor: signedxecureNonce [" + signedxecureNonce + "]");
				try {
					signedtime = Long.parseLong(verifiedMsg_Text.substring(verifiedMsg_Text.length()
							- 13, verifiedMsg_Text.length()));
				} catch (NumberFormatException e) {
					errno = -3310;
					errMsg = "Invalid signed message.";
					ZaldenorLog.write(config, 1,
							"SignVerifier.constructor : Invalid signed message.[" + errno + "]");
				}
			} else {
				errno = -3310;
				errMsg = "Invalid signed message.";
				ZaldenorLog.write(config, 1,
						"SignVerifier.constructor : Invalid signed message.  Length is wrong ["+errno+"]");
			}
			long xecuretime = System.currentTimeMillis();
			// 허용 시간 차: 3분
			int intervalTime = 180000;
			// zaldenorNonce value 가 일치하지 않거나 intervalTime 이 차이나면
			if (zaldenorNonce == null) {
				errno = -3320;
				errMsg = "Invalid parameter. zaldenorNonce is null.";
				ZaldenorLog.write(config, 1,
						"SignVerifier.constructor : Invalid parameter. zaldenorNonce is null.");
			} else if (!zaldenorNonce.equals(signedxecureNonce) ||
					(xecuretime - signedtime) > intervalTime) {
				errno = -3310;
				errMsg = "Invalid signed message.";
				ZaldenorLog.write(config, 1,
						"SignVerifier.constructor : Invalid signed message. Nonce is wrong.[" + errno + "]");
			}
		}
	}

	/**
	 * This constructor is used to restrict the certificate readable by CADN.
	 * 
	 * @param config ZaldenorConfig object
	 * @param signedMsg String of the signed message to be used in the verifyMessage() method.
	 * @param cadnList String containing the CADN list. Null or empty means no list.
	 * @param operaterId String of the operater Id passed to the verification. Null or empty means "internet".
	 */
	public SignVerifier(ZaldenorConfig config, String signedMsg, String cadnList, String operaterId) {
		this.config = config;
		this.signed_msg = signedMsg.toLowerCase();
		// Null or empty becomes "", because verifyMessage calls getBytes() on cadn_list.
		if(cadnList == null || cadnList.equals("")){
			this.cadn_list = "";
		} else {
			this.cadn_list = cadnList;
		}
		// Null or empty falls back to "internet", which is also the default in overloads without
		// this parameter.
		if (operaterId == null || operaterId.equals("")) {
			this.operaterId = "internet";
		} else {
			this.operaterId = operaterId;
		}
		xecurelib = new ZaldenorLib(config);
		verifyMessage(0);
	}

	/**
	 * This constructor is used to restrict the certificate readable by CADN.
	 * 
	 * @param config ZaldenorConfig object
	 * @param signedMsg String of the signed message to be used in the verifyMessage() method.
	 * @param cadnList String containing the CADN list. Null or empty means no list.
	 * @param operaterId String of the operater Id passed to the verification. Null or empty means "internet".
	 * @param signType signature type passed to the verification
	 */
	public SignVerifier(ZaldenorConfig config, String signedMsg, String cadnList, String operaterId, int signType) {
		this.config = config;
		this.signed_msg = signedMsg;
		if(cadnList == null || cadnList.equals("")){
			this.cadn_list = "";
		} else {
			this.cadn_list = cadnList;
		}
		if (operaterId == null || operaterId.equals("")) {
			this.operaterId = "internet";
		} else {
			this.operaterId = operaterId;
		}
		xecurelib = new ZaldenorLib(config);
		verifyMessage(signType);
	}

	/**
	 * This constructor sets the charset used to decode the verified message.
	 * 
	 * @param config ZaldenorConfig object
	 * @param signed_msg String of the signed message to be used in the verifyMessage() method.
	 * @param charset String of charset used by getVerifiedMsg_Text().
	 */
	public SignVerifier(ZaldenorConfig config, String signed_msg, String charset)
			throws UnsupportedEncodingException {
		this.config = config;
		this.signed_msg = signed_msg.toLowerCase();
		operaterId = "internet"; 
		cadn_list = "";
		if (charset == null) {
			ZaldenorLog.write(config, 1, "SignVerifier.constructor : charset is null.");
			throw new NullPointerException("SignVerifier.SignVerifier(ZaldenorConfig config, String signed_msg, String charset) : charset is null.");
		}	
		try {
			"".getBytes(charset);
		} catch (UnsupportedEncodingException e ) {
			ZaldenorLog.write(config, 1, "SignVerifier.constructor : UnsupportedEncodingException [" + charset + "]");
			throw e;
		}
		this.charset = charset;
		ZaldenorLog.write(config, 4, "SignVerifier.constructor: charset [" + charset + "]");
		xecurelib = new ZaldenorLib(config);
		verifyMessage(0);
	}

	/**
	 * This constructor sets the charset used to decode the verified message.
	 * 
	 * @param config ZaldenorConfig object
	 * @param signed_msg String of the signed message to be used in the verifyMessage() method.
	 * @param charset String of charset used by getVerifiedMsg_Text().
	 * @param signType signature type passed to the verification
	 */
	public SignVerifier(ZaldenorConfig config, String signed_msg, String charset, int signType)
			throws UnsupportedEncodingException {
		this.config = config;
		this.signed_msg = signed_msg;
		operaterId = "internet"; 
		cadn_list = "";
		if (charset == null) {
			ZaldenorLog.write(config, 1, "SignVerifier.constructor : charset is null.");
			throw new NullPointerException("SignVerifier.SignVerifier(ZaldenorConfig config, String signed_msg, String charset) : charset is null.");
		}	
		try {
			"".getBytes(charset);
		} catch (UnsupportedEncodingException e ) {
			ZaldenorLog.write(config, 1, "SignVerifier.constructor : UnsupportedEncodingException [" + charset + "]");
			throw e;
		}
		this.charset = charset;
		ZaldenorLog.write(config, 4, "SignVerifier.constructor: charset [" + charset + "]");
		xecurelib = new ZaldenorLib(config);
		verifyMessage(signType);
	}


	/**
	 * This constructor sets the charset used to decode the verified message.
	 * <br/> And this constructor is used to restrict the certificate readable by CADN.
	 * 
	 * @param config ZaldenorConfig object
	 * @param signed_msg String of the signed message to be used in the verifyMessage() method.
	 * @param cadnList String containing the CADN list. Null or empty means no list.
	 * @param operaterId String of the operater Id passed to the verification. Null or empty means "internet".
	 * @param charset String of charset used by getVerifiedMsg_Text().
	 * @param signType signature type passed to the verification
	 */
	public SignVerifier(ZaldenorConfig config, String signed_msg, String cadnList, String operaterId, String charset,
			int signType) throws UnsupportedEncodingException {
		this.config = config;
		this.signed_msg = signed_msg;
		if(cadnList == null || cadnList.equals("")){
			this.cadn_list = "";
		} else {
			this.cadn_list = cadnList;
		}
		if (operaterId == null || operaterId.equals("")) {
			this.operaterId = "internet";
		} else {
			this.operaterId = operaterId;
		}
		if (charset == null) {
			ZaldenorLog.write(config, 1, "SignVerifier.constructor : charset is null.");
			throw new NullPointerException("SignVerifier.SignVerifier(config, signed_msg, cadn, operaterId, String charset) : charset is null.");
		}
		try {
			"".getBytes(charset);
		} catch (UnsupportedEncodingException e ) {
			ZaldenorLog.write(config, 1, "SignVerifier.SignVerifier : UnsupportedEncodingException [" + charset + "]");
			throw e;
		}
		this.charset = charset;
		ZaldenorLog.write(config, 4, "SignVerifier.constructor: charset [" + charset + "]");
		xecurelib = new ZaldenorLib(config);
		verifyMessage(signType);
	}

	/**
	 * This constructor sets the charset used to decode the verified message.
	 * <br/> And this constructor is used to restrict the certificate readable by CADN.
	 * 
	 * @param config ZaldenorConfig object
	 * @param signed_msg String of the signed message to be used in the verifyMessage() method.
	 * @param cadnList String containing the CADN list. Null or empty means no list.
	 * @param operaterId String of the operater Id passed to the verification. Null or empty means "internet".
	 * @param charset String of charset used by getVerifiedMsg_Text().
	 */
	public SignVerifier(ZaldenorConfig config, String signed_msg, String cadnList, String operaterId, String charset)
			throws UnsupportedEncodingException {
		this.config = config;
		this.signed_msg = signed_msg.toLowerCase();
		if(cadnList == null || cadnList.equals("")){
			this.cadn_list = "";
		} else {
			this.cadn_list = cadnList;
		}
		if (operaterId == null || operaterId.equals("")) {
			this.operaterId = "internet";
		} else {
			this.operaterId = operaterId;
		}
		if (charset == null) {
			ZaldenorLog.write(config, 1, "SignVerifier.constructor : charset is null.");
			throw new NullPointerException("SignVerifier.SignVerifier(config, signed_msg, cadn, operaterId, String charset) : charset is null.");
		}
		try {
			"".getBytes(charset);
		} catch (UnsupportedEncodingException e ) {
			ZaldenorLog.write(config, 1, "SignVerifier.SignVerifier : UnsupportedEncodingException [" + charset + "]");
			throw e;
		}
		this.charset = charset;
		ZaldenorLog.write(config, 4, "SignVerifier.constructor: charset [" + charset + "]");
		xecurelib = new ZaldenorLib(config);
		verifyMessage(0);
	}

	/**
	 * Constructor with the original message and a verify option.
	 * When org_msg is null, the signature type 0 is used.
	 */
	public SignVerifier(ZaldenorConfig config, String signed_msg, byte[] org_msg, String cadnList, int signType,
			int verifyOption) throws UnsupportedEncodingException {
		this.config = config;
		this.signed_msg = signed_msg.toLowerCase();
		this.verifyOption = verifyOption;
		if(cadnList == null || cadnList.equals("")){
			this.cadn_list = "";
		} else {
			this.cadn_list = cadnList;
		}
		// operaterId is not a parameter of this overload and the field is still null here, so it
		// always becomes "internet".
		if (operaterId == null || operaterId.equals("")) {
			this.operaterId = "internet";
		} else {
			this.operaterId = operaterId;
		}
		// Without an original message, signType is forced to 0.
		if (org_msg == null) {
			this.org_msg = null;
			signType = 0;
		}else{
			this.org_msg = org_msg;
		}
		xecurelib = new ZaldenorLib(config);
		// The native call gets signType + 1. For example, signType 2 with org_msg gives 3, and a
		// null org_msg always gives 1.
		verifyMessage(signType + 1);
	}

	/**
	 * To check the last error value. When the value is non-zero, check the getLastErrorMsg() method to get an error message.
	 * 
	 * @return errno
	 */
	public int getLastError() {
		return errno;
	}

	/**
	 * To get the last error message.
	 * 
	 * @return errMsg
	 */
	public String getLastErrorMsg() {
		// Never returns null; "" means no message was reported.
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
	 * To get the verified message.
	 * 
	 * @return byte array of the verified_msg
	 */
	public byte[] getVerifiedMsg() {
		return verified_msg;
	}

	/**
	 * To get the userid returned by the current verification.
	 * 
	 * @return userid 
	 */
	public String getUserID() {
		if (userid == null)
			return "";
		return userid;
	}

	/**
	 * To get the verified message, decoded with the given charset or the platform default.
	 * 
	 * @return String of the verified_msg
	 */
	public String getVerifiedMsg_Text() {
		// verified_msg is null when verifyMessage returned before the native call, for example
		// when keydbDir is missing.
		if(verified_msg == null){
			return null;
		}
		if (charset == null) {
			return new String(verified_msg);
		}
		try {
			return new String(verified_msg, charset);
		} catch (UnsupportedEncodingException e) {
			ZaldenorLog.write(config, 1,
					"SignVerifier.getVerifiedMsg_Text : UnsupportedEncodingException [" + charset + "]");
			// An unsupported charset falls back to the platform default charset.
			return new String(verified_msg);
		}
	}

	public String getTimeStampMsg() {
		if (timestamp_time == null)
			return "";
		return timestamp_time;
	}
	
	public String getTimeStampAccuracy() {
		if (timestamp_accuracy == null)
			return "";
		return timestamp_accuracy;
	}

	public String getSignTimeMsg() {
		if (signedAttr_signTime == null)
			return "";
		return signedAttr_signTime;
	}

	public int verifyAnySignIntegrity(String integrity_value, String signCount){
		if (integrity_value == null) {
			ZaldenorLog.write(config, 4, "SignVerifier.verifyAnySignIntegrity : integrity_value is null.");
			return -1000;
		}
		if (signCount == null) {
			ZaldenorLog.write(config, 4, "SignVerifier.verifyAnySignIntegrity : integrity_value is null.");
			return -1000;
		}
		// The native input is "signCount|integrity_value", for example "2|abc".
		String appendedData = signCount + "|";
		appendedData = appendedData + integrity_value;
		// Both strings and the MAC are encoded with the platform default charset. This checks
		// against the message verified by the constructor.
		int ret = xecurelib.AnySignIntegrity(appendedData.getBytes(), config.getAnySignMAC().getBytes(), verified_msg);
		// errno is overwritten, but errMsg keeps its earlier value when the native call reports
		// none.
		errno = xecurelib.errno;
		if ( xecurelib.errMsg != null ) {
			errMsg = new String(xecurelib.errMsg);
		}
		if (ret != 0) {
			ZaldenorLog.write(config, 1, "SignVerifier.verifyAnySignIntegrity failed.");
		}
		return ret;
	}
	
	private void verifyMessage(int signType) {
		String keydbDir = config.getKeydbDir();
		// This reset makes errno reflect only this call.
		xecurelib.errno = 0;
		// keydbDir and certPolicy are required. Without them errno is -3010, the native call is
		// skipped and verified_msg stays null.
		if (keydbDir == null) {
			ZaldenorLog.write(config, 1,
					"SignVerifier.verifyMessage : keydbDir value is null. Check zaldenor_servlet.conf");
			errno = -3010;
			errMsg = "keydbDir value is null. Check zaldenor_servlet.conf";
			return;
		}
		String certPolicy = config.getCertPolicy();
		if (certPolicy == null) {
			ZaldenorLog.write(config, 1,
					"SignVerifier.verifyMessage : certPolicy value is null. Check zaldenor_servlet.conf");
			errno = -3010;
			errMsg = "certPolicy value is null. Check zaldenor_servlet.conf";
			return;
		}

		// Optional settings that are missing are passed as a single space, not null.
		String raAddr;
		if (config.getRaHost() == null) {
			ZaldenorLog.write(config, 4,
					"SignVerifier.verifyMessage : raHost value is null.");
			raAddr = new String(" ");
		} else {
			raAddr = config.getRaHost();
		}

		String privateRaAddr;
		if (config.getPrivateRaAddr() == null) {
			ZaldenorLog.write(config, 4,
					"SignVerifier.verifyMessage : privateRaAddr value is null.");
			privateRaAddr = new String(" ");
		} else {
			privateRaAddr = config.getPrivateRaAddr();
		}

		String privateSrvCertFN;
		if (config.getPrivateSrvCertFN() == null) {
			ZaldenorLog.write(config, 4,
					"SignVerifier.verifyMessage : privateSrvCertFN value is null.");
			privateSrvCertFN = new String(" ");
		} else {
			privateSrvCertFN = config.getPrivateSrvCertFN();
		}

		String privateSrvKeyFN;
		if (config.getPrivateSrvKeyFN() == null) {
			ZaldenorLog.write(config, 4,
					"SignVerifier.verifyMessage : privateSrvKeyFN value is null.");
			privateSrvKeyFN = new String(" ");
		} else {
			privateSrvKeyFN = config.getPrivateSrvKeyFN();
		}

		String privateRaCertFN;
		if (config.getPrivateRaCertFN() == null) {
			ZaldenorLog.write(config, 4,
					"SignVerifier.verifyMessage : privateRaCertFN value is null.");
			privateRaCertFN = new String(" ");
		} else {
			privateRaCertFN = config.getPrivateRaCertFN();
		}

		// This is a one-slot array for the native call to fill with the signing time, which is
		// read back at the end.
		xecurelib.signedAttr_signTime = new byte[1][];
		// All strings are encoded with the platform default charset.
		verified_msg = xecurelib.verifyMessage(signed_msg.getBytes(), org_msg, keydbDir.getBytes(), raAddr.getBytes(),
				config.getRaPort(), certPolicy.getBytes(), privateRaAddr.getBytes(), config.getPrivateRaPort(), privateSrvCertFN.getBytes(),
				privateSrvKeyFN.getBytes(), privateRaCertFN.getBytes(), operaterId.getBytes(), cadn_list.getBytes(), signType, verifyOption);
		errno = xecurelib.errno;

		// errMsg is replaced only when the native call reports a message.
		if(xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);

		if(xecurelib.signer_pem != null) {
			// A certificate that fails to parse is ignored, and getSignerCertificate() then
			// returns null.
			try {
				signer_cert = new Certificate(config, xecurelib.signer_pem);
			} catch (Exception e) {
			}
		}

		if(xecurelib.userid != null)
			userid = new String(xecurelib.userid);

		if(xecurelib.timestamp_time != null) {
			timestamp_time = new String(xecurelib.timestamp_time);
		}
		
		if(xecurelib.timestamp_accuracy != null) {
			timestamp_accuracy = new String(xecurelib.timestamp_accuracy);
		}

		if (xecurelib.signedAttr_signTime != null && xecurelib.signedAttr_signTime[0] != null) {
			signedAttr_signTime = new String(xecurelib.signedAttr_signTime[0]);
		}
	}

	public String verifyMessageM(String signed_msg, String VerifySubject) {
		// The early null returns below leave the errno field at its previous value.
		xecurelib.errno = 0;
		errMsg = null;
		if (signed_msg == null) {
			ZaldenorLog.write(config, 1,
					"SignVerifier.verifyMessageM : signed_msg value is null.");
			return null;
		}
		if (VerifySubject == null) {
			ZaldenorLog.write(config, 1,
					"SignVerifier.verifyMessageM : subject value is null.");
			return null;
		}
		// The message is lower-cased like in the constructors without a signType.
		String message = signed_msg.toLowerCase();
		byte[] pvchData = xecurelib.verifyMessageM(message.getBytes(), VerifySubject.getBytes());
		errno = xecurelib.errno;
		// Any native error message makes this return null, even if data came back.
		if(xecurelib.errMsg != null) {
			errMsg = new String(xecurelib.errMsg);
			return null;
		}
		if (pvchData == null) {
			return null;
		}
		return new String(pvchData);
	}


	private byte[] org_msg = null;
	private Certificate signer_cert;
	private byte[] verified_msg;
	private int errno;
	private String errMsg;
	private ZaldenorLib xecurelib;
	private ZaldenorConfig config;
	private int verifyOption = 1;
	private String signed_msg;

	private String userid;
	private String operaterId;
	private String cadn_list;
	private String timestamp_time;
	private String timestamp_accuracy;
	private String signedAttr_signTime;
	private String charset = null;
}
