package zaldenor.crypto;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

/**
 ** 파일전자서명을 하기 위한 클래스이다.
 **
 */
public class FileSigner {
	private ZaldenorLib xecurelib;
	private ZaldenorConfig config;
	private int errno;
	private String errMsg;
	/**
	 * Set only by the signFileAdd methods. Until one of them runs it stays 0, and the signer
	 * getters return null.
	 */
	private int  nSigner;
	/**
	 * Each signFileAdd call replaces these with ten-slot arrays. Only the first min(nSigner, 10)
	 * slots are filled.
	 */
	private String[] szSubject;
	private String[] certPem;

	/**
	 * FileSigner 생성자. <br>
	 *
	 * @param config zaldenor_servlet.conf 설정을 담은 ZaldenorConfig 객체를 파라미터로 받는다.
	 */
	public FileSigner(ZaldenorConfig config) {
		this.config = config;
		xecurelib = new ZaldenorLib(config);
	}

	/**
	 * 오류코드 리턴.<br>
	 *
	 * @return	Verf로 부터 발생한 Error반환
	 */
	public int getLastError() {
		return errno;
	}

	/**
	 * 오류 메시지 리턴.<br>
	 *
	 * @return	Verf로 부터 발생한 Error를 문자열로 반환
	 */
	public String getLastErrorMsg() {
		if(errMsg == null) return "";
		return(errMsg);
	}

	/**
	 * 다중서명을 제외한 실제 전자서명자의 수를 반환한다. <br>
	 */
	public int getNumberOfSigners() {
		if(nSigner == 0)
			return 0;
		else
			return nSigner;
	}

	/**
	 * 서명자의 인증서를 Certificate 객체로 반환한다. <br>
	 */
	public Certificate getSignerCertificate(int index) {
		// Before any signFileAdd call there are no PEM arrays, so zero signers answers null
		// instead of indexing.
		if(nSigner==0) return null;
		Certificate signer_cert=null;
		// Any exception while building the Certificate, including an index outside the array,
		// yields null.
		try{
			signer_cert = new Certificate(config, certPem[index]);
		}catch(Exception e){}
		return signer_cert;
	}

	/**
	 * 서명자의 Subject DN을 반환한다. <br>
	 */
	public String getSignerSubject(int index) {
		// An index at or above the signer count but below 10 returns null. An index of 10 or more
		// throws.
		if(nSigner==0) return null;
		else
			return szSubject[index];
	}

	/**
	 ** 평문파일에 전자서명을 하고 결과를 만들어내는 메쏘드이다.
	 **
	 ** @param	fileIn 전자서명할 평문파일의 절대경로
	 ** @param	fileOut 생성될 전자서명메시지 파일의 절대경로
	 ** @return	오류코드 (성공 시 0)
	 **/
	public int signFile(String fileIn, String fileOut) {
		if(fileIn == null){
			ZaldenorLog.write(config,1,"FileSigner.signFile: fileIn is null");
			errno = -1;
			errMsg = new String("FileSigner.signFile: fileIn is null");
			return(errno);
		}
		if(fileOut == null){
			ZaldenorLog.write(config,1,"FileSigner.signFile: fileOut is null");
			errno = -1;
			errMsg = new String("FileSigner.signFile: fileOut is null");
			return(errno);
		}
		// The flags here are 0, 0, 0. signFile_CMS passes 1 as the first flag, and the
		// String-returning overload passes 1 as the second.
		errno = xecurelib.signFile(fileIn.getBytes(), fileOut.getBytes(), 0, 0, 0);
		if(xecurelib.errMsg != null) errMsg = new String(xecurelib.errMsg);

		if(errno != 0)	{
			ZaldenorLog.write(config,1,"FileSigner.signFile: error while signFile.");
		}

		return(errno);
	}
	
	/**
	 * Signs fileIn and returns the signed message as a String instead of writing a file. It
	 * returns "" on null input or on failure, and the code is then in getLastError. reserved is
	 * passed unchanged as the last native argument.
	 */
	public String signFile(String fileIn, int reserved) {
		if(fileIn == null){
			ZaldenorLog.write(config,1,"FileSigner.signFile: fileIn is null");
			errno = -1;
			errMsg = new String("FileSigner.signFile: fileIn is null");
			return("");
		}
		// With an empty output path and the second flag set to 1, the result is read back from
		// signFileMsg, not from a file.
		errno = xecurelib.signFile(fileIn.getBytes(), "".getBytes(), 0, 1, reserved);
		if(xecurelib.errMsg != null) errMsg = new String(xecurelib.errMsg);

		if(errno != 0)	{
			ZaldenorLog.write(config,1,"FileSigner.signFile: error while signFile.");
			return( "" );
		}

		// Decoded with the platform default charset.
		return( new String(xecurelib.signFileMsg) );
	}

	/**
	 ** 평문파일에 전자서명을 하고 TSA에게서 signature_timestamp Attribute 를 받는 메쏘드이다.
	 ** 메소드 단독으로 signature_timestamp를 추가하고자 할 때 사용된다.
	 ** delimiter = 30 으로 수행됨
	 **
	 ** @param	fileIn 전자서명할 평문파일의 절대경로
	 ** @param	fileOut 생성될 전자서명메시지 파일의 절대경로
	 ** @return	오류코드 (성공 시 0)
	 **/
	public int addTimeStampMessage(String fileIn, String fileOut) {
		// Same as the three-argument form with delimiter 30.
		return addTimeStampMessage(fileIn, fileOut, 30);
	}

	/**
	 ** 평문파일에 전자서명을 하고 TSA에게서 signature_timestamp Attribute 를 받는 메쏘드이다.
	 ** 메소드 단독으로 signature_timestamp를 추가하고자 할 때 사용된다.
	 ** CMS(PKCS#7) 평문메시지를 전자서명하고자 할 때 사용되는 메소드이다.
	 ** delimiter = 30 으로 수행됨
	 **
	 ** @param	fileIn 전자서명할 평문파일의 절대경로
	 ** @param	fileOut 생성될 전자서명메시지 파일의 절대경로
	 ** @return	오류코드 (성공 시 0)
	 **/
	public int addTimeStampMessage_CMS(String fileIn, String fileOut) {
		return addTimeStampMessage_CMS(fileIn, fileOut, 30);
	}
	
	/**
	 ** 평문파일에 전자서명을 하고 TSA에게서 signature_timestamp Attribute 를 받는 메쏘드이다.
	 ** 메소드 단독으로 signature_timestamp를 추가하고자 할 때 사용된다.
	 **
	 ** @param	fileIn 전자서명할 평문파일의 절대경로
	 ** @param	fileOut 생성될 전자서명메시지 파일의 절대경로
	 ** @return	오류코드 (성공 시 0)
	 **/
	public int addTimeStampMessage(String fileIn, String fileOut, int delimiter) {
		if(fileIn == null){
			ZaldenorLog.write(config,1,"FileSigner.addTimeStampMessage: fileIn is null");
			errno = -1;
			errMsg = new String("FileSigner.signFile: fileIn is null");
			return(errno);
		}
		if(fileOut == null){
                        ZaldenorLog.write(config,1,"FileSigner.addTimeStampMessage: fileOut is null");
                        errno = -1;
                        errMsg = new String("FileSigner.signFile: fileOut is null");
                        return(errno);
                }

		// The TSA address and port are read from the config on every call. The last argument, 0
		// here and 1 in addTimeStampMessage_CMS, is the only difference between the two methods.
		errno = xecurelib.addFileTimeStampMsg(fileIn.getBytes(), fileOut.getBytes(), config.getTSAIp().getBytes(), config.getTSAPort(), delimiter, 0);
		if(xecurelib.errMsg != null) errMsg = new String(xecurelib.errMsg);

                if(errno != 0)  {
                        ZaldenorLog.write(config,1,"FileSigner.addTimeStampMessage: add_timestamp_msg data is null. error while addTimeStampMessage.");
                }
		return(errno);
	}
	
	/**
	 ** 평문파일에 전자서명을 하고 TSA에게서 signature_timestamp Attribute 를 받는 메쏘드이다.
	 ** 메소드 단독으로 signature_timestamp를 추가하고자 할 때 사용된다.
	 ** CMS(PKCS#7) 평문메시지를 전자서명하고자 할 때 사용되는 메소드이다.
	 **
	 ** @param	fileIn 전자서명할 평문파일의 절대경로
	 ** @param	fileOut 생성될 전자서명메시지 파일의 절대경로
	 ** @return	오류코드 (성공 시 0)
	 **/
	public int addTimeStampMessage_CMS(String fileIn, String fileOut, int delimiter) {
		if(fileIn == null){
			ZaldenorLog.write(config,1,"FileSigner.addTimeStampMessage: fileIn is null");
			errno = -1;
			errMsg = new String("FileSigner.signFile: fileIn is null");
			return(errno);
		}
		if(fileOut == null){
                        ZaldenorLog.write(config,1,"FileSigner.addTimeStampMessage: fileOut is null");
                        errno = -1;
                        errMsg = new String("FileSigner.signFile: fileOut is null");
                        return(errno);
                }

		// Last argument 1 selects the CMS form. Otherwise this is identical to
		// addTimeStampMessage.
		errno = xecurelib.addFileTimeStampMsg(fileIn.getBytes(), fileOut.getBytes(), config.getTSAIp().getBytes(), config.getTSAPort(), delimiter, 1);
		if(xecurelib.errMsg != null) errMsg = new String(xecurelib.errMsg);

                if(errno != 0)  {
                        ZaldenorLog.write(config,1,"FileSigner.addTimeStampMessage_CMS: add_timestamp_msg data is null. error while addTimeStampMessage.");
                }
		return(errno);
	}

	/**
	 ** CMS(PKCS#7) 평문파일을 전자서명하고자 할 때 사용되는 메소드이다.
	 **
	 ** @param	fileIn 전자서명할 평문파일의 절대경로
	 ** @param	fileOut 생성될 전자서명메시지 파일의 절대경로
	 */
	public int signFile_CMS(String fileIn, String fileOut) {
		if(fileIn == null){
			ZaldenorLog.write(config,1,"FileSigner.signFile_CMS: fileIn is null");
			errno = -1;
			errMsg = new String("FileSigner.signFile_CMS: fileIn is null");
			return(errno);
		}
		if(fileOut == null){
			ZaldenorLog.write(config,1,"FileSigner.signFile_CMS: fileOut is null");
			errno = -1;
			errMsg = new String("FileSigner.signFile_CMS: fileOut is null");
			return(errno);
		}
		errno = xecurelib.signFile(fileIn.getBytes(), fileOut.getBytes(), 1, 0, 0);
		if(xecurelib.errMsg != null) errMsg = new String(xecurelib.errMsg);
		if(errno != 0)	{
			ZaldenorLog.write(config,1,"FileSigner.signFile_CMS: error while signFile.");
		}
		

		return(errno);
	}

	/**
	 ** 1:N 전자서명에 이미 서명된 서명자라면 추가된다. <br>
	 ** 평문파일에 전자서명을 하고 결과를 만들어내는 메쏘드이다.
	 **
	 ** @param	fileIn 전자서명할 평문파일의 절대경로
	 ** @param	fileOut 생성될 전자서명메시지 파일의 절대경로
	 */
	public int signFileAdd(String fileIn, String fileOut) {
		if(fileIn == null){
			ZaldenorLog.write(config,1,"FileSigner.signFileAdd: fileIn is null");
			errno = -1;
			errMsg = new String("FileSigner.signFileAdd: fileIn is null");
			return(errno);
		}
		if(fileOut == null){
			ZaldenorLog.write(config,1,"FileSigner.signFileAdd: fileOut is null");
			errno = -1;
			errMsg = new String("FileSigner.signFileAdd: fileOut is null");
			return(errno);
		}
		// Fresh buffers on every call, so no subject or PEM from an earlier call is kept.
		xecurelib.szSubject = new byte[10][];
		xecurelib.certPem = new byte[10][];
		szSubject = new String[10];
		certPem = new String[10];

		errno = xecurelib.signFileMulti(fileIn.getBytes(), fileOut.getBytes(), 0);
		if(xecurelib.errMsg != null) errMsg = new String(xecurelib.errMsg);
		
		// Taken even when errno is nonzero, so getNumberOfSigners reports whatever count the
		// native layer left.
		nSigner=xecurelib.nSigner;

		// Capped at 10 to stay inside the arrays allocated above. nSigner itself is not clamped,
		// so getNumberOfSigners can report more than ten.
		for(int i=0; i<nSigner && i<10; i++) {
			szSubject[i] = new String(xecurelib.szSubject[i]);
			certPem[i] = new String(xecurelib.certPem[i]);
		}
		
		if(errno != 0)	{
			ZaldenorLog.write(config,1,"FileSigner.signFileAdd: error while signFileAdd.");
		}

		return(errno);
	}
	
	/**
	 ** 1:N 전자서명에 이미 서명된 서명자라면 추가된다. <br>
	 ** keyWithCertificate encoded byte array와 keyWithCertificate 안에서 추출한 비밀번호를 사용해서 전자서명을 추가한다. <br>
	 ** 평문파일에 전자서명을 하고 결과를 만들어내는 메쏘드이다.
	 **
	 ** @param	aCert keyWithCertificate encoded byte array
	 ** @param	fileIn 전자서명할 평문파일의 절대경로
	 ** @param	fileOut 생성될 전자서명메시지 파일의 절대경로
	 */
	public int signFileAddWithKey(byte[] aCert, byte[] aKey, byte[] aPassword, String fileIn, String fileOut){
		// All five arguments must be non-null. Each null returns -1 before any signer buffers are
		// reset.
		if(aCert == null){
			ZaldenorLog.write(config,1,"FileSigner.signFileAddWithKey: aCert is null");
			errno = -1;
			errMsg = new String("FileSigner.signFileAddWithKey: aCert is null");
			return(errno);			
		}
		if(aKey == null){
			ZaldenorLog.write(config,1,"FileSigner.signFileAddWithKey: aKey is null");
			errno = -1;
			errMsg = new String("FileSigner.signFileAddWithKey: aKey is null");
			return(errno);			
		}
		if(aPassword == null){
			ZaldenorLog.write(config,1,"FileSigner.signFileAddWithKey: aPassword is null");
			errno = -1;
			errMsg = new String("FileSigner.signFileAddWithKey: aPassword is null");
			return(errno);			
		}
		if(fileIn == null){
			ZaldenorLog.write(config,1,"FileSigner.signFileAddWithKey: fileIn is null");
			errno = -1;
			errMsg = new String("FileSigner.signFileAddWithKey: fileIn is null");
			return(errno);			
		}
		if(fileOut == null){
			ZaldenorLog.write(config,1,"FileSigner.signFileAddWithKey: fileOut is null");
			errno = -1;
			errMsg = new String("FileSigner.signFileAddWithKey: fileOut is null");
			return(errno);			
		}

		xecurelib.szSubject = new byte[10][];
		xecurelib.certPem = new byte[10][];
		szSubject = new String[10];
		certPem = new String[10];

		ZaldenorLog.write(config,4,"FileSigner.signFileAddWithKey.."+"["+fileIn+"]"+"["+fileOut+"]"+"["+aPassword+"]");

		// Last argument 0 selects the non-CMS form, as in signFileAdd.
		errno = xecurelib.signFileMultiWithKey (aCert, aKey, aPassword, fileIn.getBytes(),  fileOut.getBytes(), 0);
		if(xecurelib.errMsg != null) errMsg = new String(xecurelib.errMsg);
		
		nSigner=xecurelib.nSigner;

		for(int i=0; i<nSigner && i<10; i++) {
			szSubject[i] = new String(xecurelib.szSubject[i]);
			certPem[i] = new String(xecurelib.certPem[i]);
		}
		
		if(errno != 0)	{
			ZaldenorLog.write(config,1,"FileSigner.signFileAddWithKey: error while signFileMultiWithKey.");
		}
		
		return errno;
	}

	/**
	 ** CMS(PKCS#7) 평문파일에 1:N 전자서명에 이미 서명된 서명자라면 추가된다. <br>
	 ** 평문파일에 전자서명을 하고 결과를 만들어내는 메쏘드이다.
	 **
	 ** @param	fileIn 전자서명할 평문파일의 절대경로
	 ** @param	fileOut 생성될 전자서명메시지 파일의 절대경로
	 */
	public int signFileAdd_CMS(String fileIn, String fileOut) {
		if(fileIn == null){
			ZaldenorLog.write(config,1,"FileSigner.signFileAdd_CMS: fileIn is null");
			errno = -1;
			errMsg = new String("FileSigner.signFileAdd_CMS: fileIn is null");
			return(errno);
		}
		if(fileOut == null){
			ZaldenorLog.write(config,1,"FileSigner.signFileAdd_CMS: fileOut is null");
			errno = -1;
			errMsg = new String("FileSigner.signFileAdd_CMS: fileOut is null");
			return(errno);
		}

		xecurelib.szSubject = new byte[10][];
		xecurelib.certPem = new byte[10][];
		szSubject = new String[10];
		certPem = new String[10];

		// 1 selects the CMS form; signFileAdd passes 0.
		errno = xecurelib.signFileMulti(fileIn.getBytes(), fileOut.getBytes(), 1);
		nSigner=xecurelib.nSigner;

		for(int i=0; i<nSigner && i<10; i++) {
			szSubject[i] = new String(xecurelib.szSubject[i]);
			certPem[i] = new String(xecurelib.certPem[i]);
		}
		
		if(xecurelib.errMsg != null) errMsg = new String(xecurelib.errMsg);
		if(errno != 0)	{
			ZaldenorLog.write(config,1,"FileSigner.signFileAdd_CMS: error while signFileAdd.");
		}

		return(errno);
	}

	/**
	 * Combines a detached signature with its content file and writes the result to outFilePath.
	 * Null paths return -1, but a null signature throws NullPointerException.
	 */
	public int detachedFileSignCombine( String outFilePath, String contentFilePath, byte[] detachedFileSign ){
		if(contentFilePath == null){
			ZaldenorLog.write(config,1, "FileSigner.detachedsignFileCombine: contentFilePath is null");
			errno = -1;
			errMsg = new String("FileSigner.detachedsignFileCombine: contentFilePath is null");
			return(errno);
		}
		
		if(outFilePath == null){
			ZaldenorLog.write(config,1, "FileSigner.detachedsignFileCombine: fileOutPath is null");
			errno = -1;
			errMsg = new String("FileSigner.detachedsignFileCombine: fileOutPath is null");
			return(errno);
		}
		
		if(detachedFileSign == null){
			ZaldenorLog.write(config,1, "FileSigner.detachedsignFileCombine: detachedFileSign value is null.");
			throw new NullPointerException("detachedFileSign value is null.");
		}
		
		// The native argument order differs from this method's: output, signature, content.
		errno = xecurelib.detachedFileSignCombine(outFilePath.getBytes(), detachedFileSign, contentFilePath.getBytes());
		
		if(xecurelib.errMsg != null) errMsg = new String(xecurelib.errMsg);
		if( errno != 0 ){
			ZaldenorLog.write(config,1,"FileSigner.detachedsignFileCombine: error while signFileAdd.");
		}
		
		return errno;
	}

	/**
	 * Two hex digits per byte, case-insensitive. For example, "0aFF" gives {0x0A, (byte)0xFF},
	 * which is {10, -1}. Null or empty input returns null. An odd trailing digit is ignored, and a
	 * non-hex pair throws NumberFormatException.
	 */
	public static byte[] hexToByteArray(String hexString) {
		if (hexString == null || hexString.length() == 0) {
			return null;
		}
		byte[] ba = new byte[hexString.length() / 2];
		for (int i = 0; i < ba.length; i++) {
			ba[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
		}
		return ba;
	}
}
