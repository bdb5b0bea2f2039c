/*
 * Runs virtual ID checks through a ZaldenorLib object and builds JavaScript snippets that carry
 * the server certificate to a page. Each verify method turns away null or malformed input with
 * errno -7001 (-7002 for a null certificate on the Ex path). Otherwise it clears the library's
 * errno, calls the library, and copies back the error code and message. When the library returns
 * zero, it stores the decoded name and IDN, plus the certificate PEM or env_vid depending on the
 * variant, and the getters read those fields. The script builders first load the server PEM into
 * srvcert_pem and return null when the library gives none. All results live in unsynchronized
 * instance fields, so each call overwrites what the previous one left.
 */
package zaldenor.crypto;

import java.io.UnsupportedEncodingException;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

/**
 * Wraps ZaldenorLib virtual ID checks. Each call overwrites the result fields, so one instance holds
 * only the outcome of its latest verification.
 */
public class VidVerifier{

    /**
     * Each instance creates its own ZaldenorLib, so the errno and result arrays read after a call
     * come only from this object's library.
     */
    public VidVerifier(ZaldenorConfig conf)
    {
	this.config = conf;
	this.xecurelib = new ZaldenorLib(conf);
    }

    /*--------------------------------------------------------------------------
     * 기능 :
     *	    발견된 에러 번호를 반환한다.
     *
     * Return : int
     *		0이면 에러가 없다.
     *--------------------------------------------------------------------------
     */
    public int getLastError()
    {
	// Holds the code from the latest verification. That includes -7001 or -7002 set here before
	// the library is reached; otherwise it is the library's code, which is reset to 0 just before
	// each call.
	return this.errno;
    }


    /*--------------------------------------------------------------------------
     * 기능 :
     *	    발견된 에러 메시지를 반환한다.
     *
     * Return : String
     *		에러 메시지가 없으면 빈 문자열을 반환한다.
     *--------------------------------------------------------------------------
     */
    public String getLastErrorMsg()
    {
	if(errMsg == null)
		return "";
	return this.errMsg;
    }


    /*--------------------------------------------------------------------------
     * 기능 :
     *		ZaldenorLib 최종 결과에서 CertPEM을 Certificate object에 저장하여 반환한다.
     *
     * Return : Certificate object
     *		object가 없으면  null을 반환한다
     *--------------------------------------------------------------------------
     */
    public Certificate getCertificate()
    {
	// A new Certificate is built on every call. If the constructor throws, null is returned.
	if(CertPem != null)
	{
	    try{ 
		cert = new Certificate(config, CertPem);
	      }catch(Exception e){ cert = null; }
	    return cert;
	}
	return null;
    }


    /*--------------------------------------------------------------------------
     * 기능 :
     *		ZaldenorLib 최종 결과에서 RealName을 String object로 반환한다.
     *
     * Return : String
     *		error나 데이터가 없으면  null을 반환한다.
     *--------------------------------------------------------------------------
     */
    public String getRealName()
    {
	// Decoded by ByteToString with encodeFrom, so it is null if that charset is unsupported. After
	// a failed verification it still holds the name from the previous success.
	return this.realName;
    }


    /*--------------------------------------------------------------------------
     * 기능 :
     *		ZaldenorLib 최종 결과에서 IDN을 String object로 반환한다.
     *
     * Return : String
     *		error나 데이터가 없으면 null을 반환한다.
     *--------------------------------------------------------------------------
     */
    public String getIdn()
    {
	return this.Idn;
    }

    public String getVid()
    {
        // Set only by a successful virtualIDVerifyEx call; it stays null until then.
        return this.env_vid;
    }

    /**
     * Passes the configured virtual ID timeout and an empty byte array as the certificate. On
     * success it also stores the returned certificate PEM that getCertificate parses. Returns 0 on
     * success and -1 on any failure, with details in getLastError and getLastErrorMsg.
     */
    public int virtualIDVerify(String vidInfo)
    {
	if(vidInfo == null)
	{
	    ZaldenorLog.write(config, 1, "VidVerifier.virtualIDVerifier: data is null");
	    errno = -7001;
	    errMsg = new String("VidVerifier.virtualIDVerifier: data is null");
	    return -1;
	}

	// Cleared first so that the errno copied back below belongs to this call and not to an earlier
	// one.
	xecurelib.errno = 0;
	int ret = xecurelib.virtualIDVerify(vidInfo.getBytes(),
						config.getVirtualIDTimeOut(), "".getBytes());

	errno = xecurelib.errno;
	// errMsg is replaced only when the library supplies a message; otherwise the previous text
	// stays.
	if(xecurelib.errMsg != null)
		errMsg = new String(xecurelib.errMsg);

	if(ret != 0)
	{
	    ZaldenorLog.write(config, 1, "VidVerifier.virtualIDVerifier: error while virtualIDVerify.");
	    return -1;
	}

	// The name is decoded with encodeFrom, while the IDN and certificate use the platform default
	// charset.
	realName = ByteToString(xecurelib.vid_RealName);
	Idn = new String(xecurelib.vid_Idn);
	CertPem = new String(xecurelib.vid_CertPem);
	return 0;
    }

    /**
     * Same as the one-argument form, except that certPem's bytes go to the library in place of the
     * empty array. Unlike the S and Ex variants, certPem is not checked here.
     */
    public int virtualIDVerify(String vidInfo, String certPem)
    {
	if(vidInfo == null)
	{
	    ZaldenorLog.write(config, 1, "VidVerifier.virtualIDVerifier: data is null");
	    errno = -7001;
	    errMsg = new String("VidVerifier.virtualIDVerifier: data is null");
	    return -1;
	}

	xecurelib.errno = 0;
	int ret = xecurelib.virtualIDVerify(vidInfo.getBytes(),
		config.getVirtualIDTimeOut(), certPem.getBytes());

	errno = xecurelib.errno;
	if(xecurelib.errMsg != null)
		errMsg = new String(xecurelib.errMsg);

	if(ret != 0)
	{
	    ZaldenorLog.write(config, 1, "VidVerifier.virtualIDVerifier: error while virtualIDVerify.");
	    return -1;
	}
	realName = ByteToString(xecurelib.vid_RealName);
	Idn = new String(xecurelib.vid_Idn);
	CertPem = new String(xecurelib.vid_CertPem);
	return 0;
    }

    /**
     * The certificate text must begin with the PEM header followed directly by a newline, so a
     * header ending in a carriage return and newline is rejected with -7001. Calls the library's S
     * entry point with an empty environment string and no configured timeout.
     */
    public int virtualIDVerifyS(String vid_info, String user_cert)
    {
	if(vid_info == null)
	{
	    ZaldenorLog.write(config, 1, "VidVerifier.virtualIDVerifyS: data is null");
	    errno = -7001;
	    errMsg = new String("VidVerifier.virtualIDVerifyS: data is null");
	    return -1;
	}

	if(user_cert== null)
	{
	    ZaldenorLog.write(config, 1, "VidVerifier.virtualIDVerifyS: certPem is null");
	    errno = -7001;
	    errMsg = new String("VidVerifier.virtualIDVerifyS: certPem is null");
	    return -1;
	}

	if( user_cert.startsWith("-----BEGIN CERTIFICATE-----\n") == false )
	{
	    ZaldenorLog.write(config, 1, "VidVerifier.virtualIDVerifyS: certPem is invalid");
	    errno = -7001;
	    errMsg = new String("VidVerifier.virtualIDVerifyS: certPem is invalid");
	    return -1;
	}

	xecurelib.errno = 0;
	int ret = xecurelib.virtualIDVerifyS(vid_info.getBytes(),
						user_cert.getBytes(), "".getBytes());

	errno = xecurelib.errno;
	if(xecurelib.errMsg != null)
		errMsg = new String(xecurelib.errMsg);

	if(ret != 0)
	{
	    ZaldenorLog.write(config, 1, "VidVerifier.virtualIDVerifierS: error while virtualIDVerifyS.");
	    return -1;
	}
	// CertPem is not updated here, so getCertificate still reflects the last successful
	// virtualIDVerify call.
	Idn = new String(xecurelib.vid_Idn);
	realName = ByteToString(xecurelib.vid_RealName);
	return 0;
    }

    /**
     * Same checks and results as the two-argument form, but it forwards szEnvInfo's bytes instead
     * of the empty environment string.
     */
    public int virtualIDVerifyS(String vid_info, String user_cert, String szEnvInfo)
    {
	if(vid_info == null)
	{
	    ZaldenorLog.write(config, 1, "VidVerifier.virtualIDVerifyS: data is null");
	    errno = -7001;
	    errMsg = new String("VidVerifier.virtualIDVerifyS: data is null");
	    return -1;
	}

	if(user_cert== null)
	{
	    ZaldenorLog.write(config, 1, "VidVerifier.virtualIDVerifyS: certPem is null");
	    errno = -7001;
	    errMsg = new String("VidVerifier.virtualIDVerifyS: certPem is null");
	    return -1;
	}

	if( user_cert.startsWith("-----BEGIN CERTIFICATE-----\n") == false )
	{
	    ZaldenorLog.write(config, 1, "VidVerifier.virtualIDVerifyS: certPem is invalid");
	    errno = -7001;
	    errMsg = new String("VidVerifier.virtualIDVerifyS: certPem is invalid");
	    return -1;
	}

	xecurelib.errno = 0;
	int ret = xecurelib.virtualIDVerifyS(vid_info.getBytes(),
				user_cert.getBytes(), szEnvInfo.getBytes());

	errno = xecurelib.errno;
	if(xecurelib.errMsg != null)
		errMsg = new String(xecurelib.errMsg);

	if(ret != 0)
	{
	    ZaldenorLog.write(config, 1, "VidVerifier.virtualIDVerifierS: error while virtualIDVerifyS.");
	    return -1;
	}
	Idn = new String(xecurelib.vid_Idn);
	realName = ByteToString(xecurelib.vid_RealName);
	return 0;
    }

    /**
     * Byte-array form: env_vid and its length reach the library exactly as given.
     */
    public int virtualIDVerifyEx(String vid_info, String user_cert, String szEnvInfo, byte[] env_vid, int env_vid_len)
    {
	return VidVerifyEx(vid_info, user_cert, szEnvInfo, env_vid, env_vid_len);
    }

    public int virtualIDVerifyEx(String vid_info, String user_cert, String szEnvInfo, String env_vid)
    {
	// The string is encoded with the platform default charset, and the length passed is its byte
	// count; for "ab123" that is 5.
	return VidVerifyEx(vid_info, user_cert, szEnvInfo, env_vid.getBytes(), env_vid.getBytes().length);
    }

    /**
     * Shared body of both Ex overloads. It differs from the S variants in two ways: a null
     * certificate gives -7002, and on success it also stores the library's env_vid for getVid.
     */
    private int VidVerifyEx(String vid_info, String user_cert, String szEnvInfo, byte[] env_vid, int env_vid_len)
    {
	if(vid_info == null)
	{
	    ZaldenorLog.write(config, 1, "VidVerifier.virtualIDVerifyEx: data is null");
	    errno = -7001;
	    errMsg = new String("VidVerifier.virtualIDVerifyEx: data is null");
	    return -1;
	}

	if(user_cert== null)
	{
	    ZaldenorLog.write(config, 1, "VidVerifier.virtualIDVerifyEx: certPem is null");
	    errno = -7002;
	    errMsg = new String("VidVerifier.virtualIDVerifyEx: certPem is null");
	    return -1;
	}

	if( user_cert.startsWith("-----BEGIN CERTIFICATE-----\n") == false )
	{
	    ZaldenorLog.write(config, 1, "VidVerifier.virtualIDVerifyEx: certPem is invalid");
	    errno = -7001;
	    errMsg = new String("VidVerifier.virtualIDVerifyEx: certPem is invalid");
	    return -1;
	}

	xecurelib.errno = 0;
	int ret = xecurelib.virtualIDVerifyEx(vid_info.getBytes(),
			user_cert.getBytes(), szEnvInfo.getBytes(), env_vid, env_vid_len);

	errno = xecurelib.errno;
	if(xecurelib.errMsg != null)
		errMsg = new String(xecurelib.errMsg);

	if(ret != 0)
	{
	    ZaldenorLog.write(config, 1, "VidVerifier.virtualIDVerifierEx: error while virtualIDVerifyEx.");
	    return -1;
	}
	Idn = new String(xecurelib.vid_Idn);
	realName = ByteToString(xecurelib.vid_RealName);
        this.env_vid = new String(xecurelib.env_vid);
	return 0;
    }

    /*--------------------------------------------------------------------------
     * 기능 :
     *		ZaldenorLib에서 TimeInMillis를 long으로 반환한다.
     *
     * Return : long
     *--------------------------------------------------------------------------
     */
    private long getTimeInMillis()
    {
	// Read fresh from the library each time VerifyVidScript runs.
	return xecurelib.UTCTime();
    }


    /*--------------------------------------------------------------------------
     * 기능 :
     *		ZaldenorLib 최종 결과에서 ServerCertPem을 String object로  srvcert_pem에 저장한다.
     *
     * Return : srvcert_pem에 String으로 저장한다.
     *		error나 데이터가 없으면  -1를 반환한다.
     *--------------------------------------------------------------------------
     */
    private int getServerCertPem()
    {
	// On failure srvcert_pem keeps whatever an earlier call stored. The script builders then
	// return null.
	byte[] srv_cert_pem = xecurelib.getServerCertPem();

	if(srv_cert_pem == null)
	{
	    ZaldenorLog.write(config, 1, "VidVerifier.getServerCertPem: srv_cert_pem data is null. error while getServerCertPem.");
	    return -1;
	}

	srvcert_pem = new String(srv_cert_pem);

	return 0;
    }


    /*--------------------------------------------------------------------------
     * 기능 :
     *		IDN과 ServerCert, TimeInMillis를 가져와서 VerifyVirtualID함수를 호출하는
     *		위변조 검증용 Javascript code를 생성한다.
     *
     * Return : String (Script code)
     *		ServerCert가 없으면 null을 반환한다.
     *--------------------------------------------------------------------------
     */
    public String VerifyVidScript(String idn)
    {
	// Taken before the server PEM is fetched, then embedded as a quoted string argument in the
	// generated call.
	long timeInMillis = getTimeInMillis();

	if(getServerCertPem() != 0)
	    return null;

	StringBuffer s = new StringBuffer(6*1024);

	s.append("var vmsg = '';\n");
	s.append("var s = '';\n");
	s.append("s += '");
	String tmp;

	// Each PEM line becomes its own single-quoted append. A newline is written as an escaped
	// newline and closes the literal, and a carriage return is dropped. For PEM text AB, CR, LF,
	// CD, the output is the two lines s += 'AB\n'; and s += 'CD';.
	for(int i = 0; i < srvcert_pem.length(); i++)
	{
	    tmp = srvcert_pem.substring(i, i+1);

	    if(tmp.equals("\n"))
	    {
		s.append("\\n';\n");
		s.append("s += '");
	    }
	    else if(tmp.equals("\r")){}
	    else
		s.append(tmp);
	}
	s.append("';\n");

	if(idn != null)
	{
	    ZaldenorLog.write(config, 1, "IDN != NULL");
	    // escape for use inside a single-quoted JavaScript string
	    String safeIdn = idn.replace("\\", "\\\\").replace("'", "\\'");
	    // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
	    // are not doubled again; a'b becomes a\'b.
	    s.append("vmsg = VerifyVirtualID('" + safeIdn + "'" + "," + "'" + timeInMillis + "'" + ",s);\n");
	}
	else
	{
	    ZaldenorLog.write(config, 1, "IDN == NULL");
	    // With no IDN, an empty string literal is passed as the first argument.
	    s.append("vmsg = VerifyVirtualID('','" + timeInMillis + "'" + ",s);\n");
	}

	return s.toString();
    }


    /*--------------------------------------------------------------------------
     * 기능 :
     *		ServerCert를 가져와서 위변조 검증용 Javascript code를 생성한다.
     *
     * Return : String (Script code)
     *		ServerCert가 없으면 null을 반환한다.
     *--------------------------------------------------------------------------
     */
    public String ServerCertWriteScript()
    {
	// Emits the same certificate-building lines as VerifyVidScript into a variable named s,
	// without the vmsg declaration or the verification call.
	if(getServerCertPem() != 0)
	    return null;

	StringBuffer s = new StringBuffer(6*1024);
	s.append("var s = '';\n");
	s.append("s += '");

	String tmp;

	for(int i = 0; i < srvcert_pem.length(); i++)
	{
	    tmp = srvcert_pem.substring(i, i+1);

	    if(tmp.equals("\n"))
	    {
		s.append("\\n';\n");
		s.append("s += '");
	    }
	    else if(tmp.equals("\r")){}
	    else
		s.append(tmp);
	}
	s.append("';\n");

	return s.toString();
    }


    /*--------------------------------------------------------------------------
     * 기능 :
     *		ServerCert를 가져와서 인수를 변수명으로 하는 위변조 검증용 Javascript code를 생성한다.
     *
     * Return : String (Script code)
     *		ServerCert가 없으면 null을 반환한다.
     *--------------------------------------------------------------------------
     */
    public String ServerCertWriteScript(String arg)
    {
	if(getServerCertPem() != 0)
	    return null;

	StringBuffer s = new StringBuffer(6*1024);
	// arg is inserted unescaped as the variable name on every line, so it must be a valid
	// JavaScript identifier.
	s.append("var " + arg + " = '';\n");
	s.append(arg + " += '");

	String tmp;

	for(int i = 0; i < srvcert_pem.length(); i++)
	{
	    tmp = srvcert_pem.substring(i, i+1);

	    if(tmp.equals("\n"))
	    {
		s.append("\\n';\n");
		s.append(arg + " += '");
	    }
	    else if(tmp.equals("\r")){}
	    else
		s.append(tmp);
	}
	s.append("';\n");

	return s.toString();
    }

    /*--------------------------------------------------------------------------
     * 기능 :
     *	    데이터를 String Object로 반환한다.
     *	    Object가 없으면 null를 반환한다.
     *
     * Return : String Object
     *		Object가 없으면 null을 반환한다.
     *--------------------------------------------------------------------------
     */
    public String ByteToString(byte[] p)
    {
	String str_temp = null;
	try {
	    // Decodes with the encodeFrom charset. If the charset is unsupported, it logs and returns
	    // null.
	    str_temp = new String(p, encodeFrom);
	} catch (UnsupportedEncodingException e) {
	    ZaldenorLog.write(config, 1, "VidVerifier.ByteToString() : UnsupportedEncodingException");
	}
	return str_temp;
    }

    /*--------------------------------------------------------------------------
     * 기능 :
     *		ServerCert를 가져와서 String object로 반환한다.
     *--------------------------------------------------------------------------
     */
    public String ServerCert()
    {
	if(getServerCertPem() != 0)
	    return null;

	StringBuffer s= new StringBuffer(6*1024);
	// Returns the stored PEM text unchanged, carriage returns included, unlike the script
	// builders.
	s.append(srvcert_pem.substring(0, srvcert_pem.length()));

	return s.toString();
    }
    

    private ZaldenorLib xecurelib;
    private ZaldenorConfig config;
    private int errno;
    private String errMsg;
    
    private String realName;
    private String Idn;
    private String CertPem;
    private Certificate cert;

    /**
     * Refilled by getServerCertPem on each successful fetch and shared by all the script builders
     * and ServerCert.
     */
    private String srvcert_pem;
    private String env_vid;

    /**
     * Charset ByteToString uses for the name bytes the library returns.
     */
    private String encodeFrom = new String("euc-kr");
}
