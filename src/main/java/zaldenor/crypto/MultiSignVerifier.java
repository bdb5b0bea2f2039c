package zaldenor.crypto;

import java.io.UnsupportedEncodingException;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

/**
 ** 서명문을 검증하기 위한 클래스이다.
 **
 */
public class MultiSignVerifier {
  private ZaldenorLib xecurelib;
  private ZaldenorConfig config;
  private String signed_msg;
  private Certificate signer_cert;
  private byte[] verified_msg;
  private int errno;
  private String errMsg;
  /**
   * Allocated with ten slots only when the configuration checks pass. If verification stops on a
   * missing setting, these stay null.
   */
  String[] Subject;
  String[] CertPem;
  String[] signedAttr_signTime;
  int nSigner;
  /**
   * MultiSignVerifier 생성자. <br>
   *
   * @param config zaldenor_servlet.conf 설정을 담은 ZaldenorConfig 객체를 파라미터로 받는다.
   * @param signed_msg 검증할 서명문.
   */
  public MultiSignVerifier(ZaldenorConfig config, String signed_msg) {

    this.config = config;
    this.signed_msg = signed_msg;

    xecurelib = new ZaldenorLib(config);
    // Verification runs inside the constructor. Results and errors are read afterwards through the
    // getters.
    verifyMultiSignMessage();
  }

	/**
	 * MultiSignVerifier 생성자. <br>
	 *
	 * @param config zaldenor_servlet.conf 설정을 담은 ZaldenorConfig 객체를 파라미터로 받는다.
	 * @param signed_msg 검증할 서명문.
	 * @param charset charset to get byte array from String
	 */
	public MultiSignVerifier(ZaldenorConfig config, String signed_msg, String charset) throws UnsupportedEncodingException {
		// The field initializer for charset runs before this body, so this assignment is not
		// overwritten.
		this.charset = charset;
		if(charset == null) {
			ZaldenorLog.write(config,1,"MultiSignVerifier.constructor : charset is null.");
			throw new NullPointerException("MultiSignVerifier.MultiSignVerifier(ZaldenorConfig config, String signed_msg, String charset) : charset is null.");
		}
		// Encoding an empty string only probes whether the charset name is supported. An unknown
		// name then fails here instead of in getVerifiedMsg_Text.
		try {
			"".getBytes(charset);
		} catch(java.io.UnsupportedEncodingException e) {
			ZaldenorLog.write(config,1,"MultiSignVerifier.constructor : UnsupportedEncodingException ["+charset+"]");
			throw e;
		}
		ZaldenorLog.write(config,4,"MultiSignVerifier.constructor: charset ["+charset+"]");
		
		this.config = config;
		this.signed_msg = signed_msg;

		xecurelib = new ZaldenorLib(config);
		verifyMultiSignMessage();
	}
  
  /**
   * 오류코드 리턴.<br>
   *
   * @return	Verf로 부터 발생한 Error반환
   */
  public int getLastError() {
    return(errno);
  }

  /**
   * 오류 메시지 리턴.<br>
   *
   * @return	Verf로 부터 발생한 Error를 문자열로 반환
   */
  public String getLastErrorMsg() {
    if(errMsg == null) return("");
    return(errMsg);
  }
  
	
	public Certificate getSignerCertificate(int index) {

		try{
			signer_cert = new Certificate(config, CertPem[index]);
		}catch(Exception e){ signer_cert = null; }
    	return(signer_cert);
	}

	/**
	 * 서명자의 Certificate PEM 값을 반환한다. <br>
	 *
	 * @return	서명자의 Certificate PEM 값을 반환
	 */
	public String getSignerCertificateS(int index) {
		return( CertPem[index] );
	}

	/**
	 * 서명자의 Subject DN을 반환한다. <br>
	 * @return	서명자의 Subject DN을 반환
	 */
	public String getSignerSubject(int index) {
		return( Subject[index] );
	}

	/**
	 ** 서명시간 문자열을 리턴한다. <br>
	 ** 서명시간이 없으면 빈 문자열을 리턴한다.
	 **/
	public String getSignTimeMsg(int index) {
		// Signers without a signing-time attribute have null slots and come back as "".
		if((signedAttr_signTime != null) && (signedAttr_signTime[index] != null)){
			return (signedAttr_signTime[index]);
		}else{
			return ("");
		}
	}

	/**
   	 * 다중서명을 포함한 전자서명자의 수를 반환한다. <br>
   	 */
	public int getNumberOfSigner() {
		return( nSigner );
	}
  
  /**
   * 검증 성공 시 원문을 byte[] 형태로 반환한다.<br>
   * 실패 시 null이 반환된다.
   *
   * @return	원문을 byte[] 형태로 반환한다.
   */
  public byte[] getVerifiedMsg() {
    return(verified_msg);
  }

	/**
	 * 검증 성공 시 원문을 String 형태로 반환한다.<br>
	 * verified_msg가 byte[] 배열이므로 인코딩 설정이 되어있지 않으면 값이 깨진다.<br>
	 * 생성자에서 지정한 charset이 있으면 그 인코딩으로 원문을 읽어들인다.
	 *
	 * @return	원문을 String 형태로 반환한다.
	 */
	public String getVerifiedMsg_Text() {
		if(verified_msg==null)
			return( null );
		// Falls back to the platform default charset if decoding with the stored name fails.
		if(charset!=null){
			try{
				return new String(verified_msg, charset);
			}catch(java.io.UnsupportedEncodingException e){
				ZaldenorLog.write(config,1,"MultiSignVerifier.getVerifiedMsg_Text : UnsupportedEncodingException ["+charset+"]");
				return new String(verified_msg);
			}
		}
		return new String(verified_msg);
	}
  

  /**
   * 서명문 검증을 하고 결과를 저장한다.
   */
  private void verifyMultiSignMessage() {
    String keydbDir = config.getKeydbDir();
    // Cleared so that the code read back after the native call belongs to this verification.
    xecurelib.errno = 0;

    if(keydbDir == null){
      ZaldenorLog.write(config,1,"MultiSignVerifier.verifyMultiSignMessage : keydbDir value is null. Check zaldenor_servlet.conf");
      // -3010 marks a missing configuration value. Verification is skipped and nSigner stays 0.
      errno=-3010;
      errMsg="keydbDir value is null. Check zaldenor_servlet.conf";
      return;
    }

    if(config.getCertPolicy() == null){
      ZaldenorLog.write(config,1,"MultiSignVerifier.verifyMultiSignMessage : certPolicy value is null. Check zaldenor_servlet.conf");
      errno=-3010;
      errMsg="certPolicy value is null. Check zaldenor_servlet.conf";
      return;
    }
		String raHost, privateRaAddr, privateRaCertFN;

		if(config.getRaHost()==null){
			ZaldenorLog.write(config,4,"MultiSignVerifier.verifyMultiSignMessage : raHost value is null.");
			// Unset RA settings are passed to the native call as a single space rather than as
			// null.
			raHost=new String(" ");
		}else{
			raHost=config.getRaHost();
		}

		if(config.getPrivateRaAddr()==null){
			ZaldenorLog.write(config,4,"MultiSignVerifier.verifyMultiSignMessage : privateRaAddr value is null.");
			privateRaAddr=new String(" ");
		}else{
			privateRaAddr=config.getPrivateRaAddr();
		}

		if(config.getPrivateRaCertFN()==null){
			ZaldenorLog.write(config,4,"MultiSignVerifier.verifyMultiSignMessage : privateRaCertFN value is null.");
			privateRaCertFN=new String(" ");
		}else{
			privateRaCertFN=config.getPrivateRaCertFN();
		}

    xecurelib.szVerifySubject = new byte[10][];
		xecurelib.VerfiyCertPem = new byte[10][];
		xecurelib.signedAttr_signTime = new byte[10][];

		Subject = new String[10];
		CertPem = new String[10];
		signedAttr_signTime = new String[10];

		verified_msg = xecurelib.verifyMultiSignMessage(
			signed_msg.getBytes(),
			keydbDir.getBytes(),
			raHost.getBytes(),
			config.getRaPort(),
			config.getCertPolicy().getBytes(),
			privateRaAddr.getBytes(),
			config.getPrivateRaPort(),
			privateRaCertFN.getBytes()
		);

    // The error comes from the library field, because the call's return value is the verified
    // message bytes.
    errno = xecurelib.errno;
    if(xecurelib.errMsg != null) 
    	errMsg = new String(xecurelib.errMsg);

    if(errno != 0)	{
      ZaldenorLog.write(config,1,"MultiSignVerifier.verifyMultiSignMessage: error while VerifyMultiSignMessage.");
      return;
    }

		// Signer data is copied only on success. On failure nSigner keeps its initial 0.
		nSigner = xecurelib.VerifynSigner;

		for(int i=0; i<nSigner; i++) {
			Subject[i] = new String(xecurelib.szVerifySubject[i]);
			CertPem[i] = new String(xecurelib.VerfiyCertPem[i]);

			if( (xecurelib.signedAttr_signTime != null) && (xecurelib.signedAttr_signTime[i] != null) ){
				signedAttr_signTime[i] = new String(xecurelib.signedAttr_signTime[i]);
			}
		}
    return;
  }
  

	/**
	 * Null unless the three-argument constructor is used. getVerifiedMsg_Text then decodes with
	 * the platform default charset.
	 */
	private String charset = null; // encoding information for parsing verifiedMsg
}
