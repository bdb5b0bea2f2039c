/*
 * Signs data and verifies signatures through a ZaldenorLib object created per instance. After each
 * call it copies the library's error code and message, so getLastError and getLastErrorMsg report
 * the latest operation. An optional charset, checked at construction, decides how GenSignature
 * turns its text into bytes; without one the platform default is used.
 */
package zaldenor.crypto;

import java.io.UnsupportedEncodingException;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

/**
 * Signs and verifies through ZaldenorLib, and keeps the error code and message of the latest call.
 */
public class ZaldenorCrypto{

    public ZaldenorCrypto(ZaldenorConfig pConfig)
    {
	config = pConfig;
	xecurelib = new ZaldenorLib(config);
    }

    public ZaldenorCrypto(ZaldenorConfig pConfig, String charset) throws UnsupportedEncodingException
    {
	config = pConfig;
	xecurelib = new ZaldenorLib(config);
	if( charset == null )
	{
	    ZaldenorLog.write(config, 1, "ZaldenorCrypto.constructor : charset is null.");
	    throw new NullPointerException("ZaldenorCrypto.constructor : charset is null.");
	}
	// Encoding an empty string is enough to make getBytes throw for an unknown charset, so the
	// name is checked before it is stored.
	try{ "".getBytes(charset); ;}
	catch(UnsupportedEncodingException e)
	{
	    ZaldenorLog.write(config, 1, 
		    "ZaldenorCrypto.constructor : UnsupportedEncodingException [" + charset + "]");
	    throw e;
	}
	this.charset = charset;
	ZaldenorLog.write(config, 4, "ZaldenorCrypto.constructor: charset [" + charset + "]");
    }

    public String GenSignature(String data, int mode)
    {
	byte[] byData = null;
	if( charset != null )
	{
	    try { byData = data.getBytes(charset);}
	    catch(UnsupportedEncodingException e)
	    {
		ZaldenorLog.write(config, 1,
		    "Signer.GenSignature: UnsupportedEncodingException [" + charset + "]");
		// Falls back to the platform default encoding instead of failing.
		byData = data.getBytes();
	    }
	}
	else { byData = data.getBytes();}

	byte[] signed_msg = xecurelib.genSignature(byData, mode);
	errno = xecurelib.errno;
	if(xecurelib.errMsg != null)
		errMsg = new String(xecurelib.errMsg);

	if(signed_msg == null)
	{
	    ZaldenorLog.write(config, 1, 
		    "Signer.GenSignature: signed_msg data is null. error while GenSignature.");
	    // Failure yields an empty string, not null; getLastError tells it apart from a real
	    // result.
	    return new String("");
	}
	return new String(signed_msg);
    }

    public int verifySignature(byte[] signed_msg, byte[] data, int srv_keytype, byte[] extra)
    {

	// The library's result code is returned unchanged.
	int ret = xecurelib.verifySignature(signed_msg, data, srv_keytype, extra);

	errno = xecurelib.errno;
	if(xecurelib.errMsg != null)
		errMsg = new String(xecurelib.errMsg);

	return ret;
    }

    public int getLastError()
    {
	return errno;
    }

    public String getLastErrorMsg()
    {
	if(errMsg == null)
		return "";
	return errMsg;
    }

    private ZaldenorLib xecurelib;
    private ZaldenorConfig config;
    private int errno;
    private String errMsg;

    /**
     * null means GenSignature uses the platform default charset; only the two-argument constructor
     * sets it.
     */
    private String charset = null;
}
