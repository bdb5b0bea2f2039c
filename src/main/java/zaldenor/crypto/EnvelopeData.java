package zaldenor.crypto;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

/**
 * Wraps ZaldenorLib envelope and de-envelope calls and records the outcome of the latest call in
 * errno and errMsg. Every call on an instance overwrites that state, so concurrent calls on one
 * instance can read each other's error codes.
 */
public class EnvelopeData {

    private ZaldenorLib xecurelib;
    private ZaldenorConfig config;

    private int errno;
    private String errMsg;

    /**
     * create a new EnvelopeData.
     * 
     * @param config ZaldenorConfig
     */
    public EnvelopeData(ZaldenorConfig config) {
        this.config = config;
        // Each instance owns its own ZaldenorLib object, built from the same config that is used for
        // logging.
        xecurelib = new ZaldenorLib(config);
    }

    /**
     * create a new EnvelopeData.
     * 
     * @param config ZaldenorConfig
     * @param charset charset
     * @throws UnsupportedEncodingException 
     */
    public EnvelopeData(ZaldenorConfig config, String charset) throws UnsupportedEncodingException {

        this(config);

        if (charset == null) {
            ZaldenorLog.write(config, 1, "EnvelopeData.constructor : charset is null.");
            // A null charset is rejected here, while the one-argument constructor quietly selects
            // the platform default. The problem is logged before the exception is thrown.
            throw new NullPointerException("EnvelopeData.EnvelopeData(ZaldenorConfig config, String charset) : charset is null.");			
        }

        // Encoding a throwaway string checks the charset name now. An unknown name therefore fails
        // at construction rather than on each later call.
        try {
            "".getBytes(charset);
        }
        catch (UnsupportedEncodingException e) {
            ZaldenorLog.write(config, 1, "EnvelopeData.constructor : UnsupportedEncodingException [" + charset + "]");
            throw e;
        }

        // Assigned only after the check above passes. The one-argument constructor leaves charset
        // null.
        this.charset = charset;

        ZaldenorLog.write(config, 4, "EnvelopeData.constructor: charset [" + charset + "]");
    }

    /**
     * Gets the Digital Envelop error code for the last API called.<br>
     * 
     * @return int The return value is a error code, indicating success or failure. A return value of zero indicates no error. <br>
     */
    public int getLastError() {
        // Zero means success. The field is only ever assigned, never reset, so it reflects
        // whichever call last stored a code.
        return errno;
    }

    /**
     * Gets the message with the Digital Envelop error code for the last API called.<br>
     * 
     * @return java.lang.String The return value is a message with the error code, indicating success or failure. <br>
     */
    public String getLastErrorMsg() {
        // Never returns null. It returns an empty string when no call has produced a message yet.
        if (errMsg == null) {
            return "";
        } else {
            return errMsg;
        }
    }

    /**
     * Data 를 암호화 하여 EnvelopeData 를 리턴 한다.<br>
     * @param pem 일반 자료 암호화를 위한, 유통용 PEM 인증서
     * @param plain Envelop 할 데이터
     * 
     * @return java.lang.String Envelop 된 Data 이다. 실패시 빈 문자열이다. <br>
     */
    public String envelopeData(String pem, String plain) {

        if (pem == null) {
            ZaldenorLog.write(config, 1, "EnvelopeData.envelopeData: pem is null");
            // Error codes -5001 (null pem) and -5002 (null plain) are shared by the plain and CMS
            // envelope methods. The key-based methods use -5011 and -5012.
            errno = -5001;
            errMsg = new String("EnvelopeData.envelopeData: pem is null");
            return new String("");
        }

        if (plain == null) {
            ZaldenorLog.write(config, 1, "EnvelopeData.envelopeData: plain is null");
            errno = -5002;
            errMsg = new String("EnvelopeData.envelopeData: plain is null");
            return new String("");
        }

        byte[] btPlain = null;

        if (charset != null) {
            try {
                btPlain = plain.getBytes(charset);
            }
            catch (UnsupportedEncodingException e) {
                ZaldenorLog.write(config, 1, "EnvelopeData.envelopeData: UnsupportedEncodingException [" + charset + "]");
                // An encoding failure does not fail the call. The data is enveloped with
                // platform-default bytes, and errno is left as it was.
                btPlain = plain.getBytes();
            }
        }
        else {
            btPlain = plain.getBytes();
        }

        // Only plain is encoded with charset; the PEM text always uses the platform default.
        // Option 1 is fixed here; the byte-array overload lets callers choose.
        return envelopeData(pem.getBytes(),btPlain,1);
    }

    /**
     * Data 를 암호화 하여 EnvelopeData 를 리턴 한다.<br>
     * 
     * @param pem 일반 자료 암호화를 위한, 유통용 PEM 인증서
     * @param plain Envelop 할 데이터
     * 
     * @return java.lang.String Envelop 된 Data 이다. 실패시 빈 문자열이다. <br>
     */
    public String envelopeData(String pem, byte[] plain) {
        if (pem == null) {
            ZaldenorLog.write(config, 1, "EnvelopeData.envelopeData: pem is null");
            errno = -5001;
            errMsg = new String("EnvelopeData.envelopeData: pem is null");
            return new String("");
        }

        if (plain == null) {
            ZaldenorLog.write(config, 1, "EnvelopeData.envelopeData: plain is null");
            errno = -5002;
            errMsg = new String("EnvelopeData.envelopeData: plain is null");
            return new String("");
        }

        return envelopeData(pem.getBytes(),plain,1);
    }

    /**
     * Data 를 암호화 하여 EnvelopeData 를 리턴 한다.<br>
     * 
     * @param pem 일반 자료 암호화를 위한, 유통용 PEM 인증서
     * @param plain Envelop 할 데이터
     * @param option 1메길 or 2메길
     * 
     * @return java.lang.String Envelop 된 Data 이다. 실패시 빈 문자열이다. <br>
     */
    public String envelopeData(byte[] pem, byte[] plain, int option) {
        // Both the result and the error state come from the library. errno is copied even on
        // success so that an earlier failure is cleared.
        byte [] pszResult = xecurelib.envelopeData(pem,plain, option);
        errno = xecurelib.errno;
        // errMsg is replaced only when the library supplies a message. Otherwise the previous
        // message stays, so errno and errMsg can come from different calls.
        if (xecurelib.errMsg != null) errMsg = new String(xecurelib.errMsg);

        if(pszResult == null){
            ZaldenorLog.write(config, 1, "EnvelopeData.envelopeDataCore: enveloped data is null. error while enveloping.");
            return new String("");
        }

        // The library result is decoded with the platform default encoding, not charset. Decoders
        // below turn it back into bytes the same way with getBytes().
        return new String(pszResult);
    }

    /**
     * Data 를 암호화 하여 EnvelopeData 를 리턴 한다.<br>
     * @param key key
     * @param plain Envelop 할 데이터
     * 
     * @return java.lang.String Envelop 된 Data 이다. 실패시 빈 문자열이다. <br>
     */
    public String keKeyEnvelopeData(byte[] key, String plain) {

        if (key == null) {
            ZaldenorLog.write(config, 1, "EnvelopeData.keKeyEnvelopeData: key is null");
            errno = -5011;
            errMsg = new String("EnvelopeData.keKeyEnvelopeData: key is null");
            return new String("");
        }

        if (plain == null) {
            ZaldenorLog.write(config, 1, "EnvelopeData.keKeyEnvelopeData: plain is null");
            errno = -5012;
            errMsg = new String("EnvelopeData.keKeyEnvelopeData: plain is null");
            return new String("");
        }

        byte[] btPlain = null;

        if (charset != null) {
            try {
                btPlain = plain.getBytes(charset);
            }
            catch (UnsupportedEncodingException e) {
                ZaldenorLog.write(config, 1, "EnvelopeData.keKeyEnvelopeData: UnsupportedEncodingException [" + charset + "]");			
                btPlain = plain.getBytes();
            }
        }
        else {
            btPlain = plain.getBytes();
        }

        // Option 1 is fixed for both String and byte[] overloads of keKeyEnvelopeData. Use the
        // three-argument form for the other mode.
        return keKeyEnvelopeData(key,btPlain, 1);
    }

    /**
     * Data 를 암호화 하여 EnvelopeData 를 리턴 한다.<br>
     * @param key key
     * @param plain Envelop 할 데이터
     * 
     * @return java.lang.String Envelop 된 Data 이다. 실패시 빈 문자열이다. <br>
     */
    public String keKeyEnvelopeData(byte[] key, byte[] plain) {
        if (key == null) {
            ZaldenorLog.write(config, 1, "EnvelopeData.keKeyEnvelopeData: key is null");
            errno = -5011;
            errMsg = new String("EnvelopeData.keKeyEnvelopeData: key is null");
            return new String("");
        }

        if (plain == null) {
            ZaldenorLog.write(config, 1, "EnvelopeData.keKeyEnvelopeData: plain is null");
            errno = -5012;
            errMsg = new String("EnvelopeData.keKeyEnvelopeData: plain is null");
            return new String("");
        }

        return keKeyEnvelopeData(key,plain, 1);
    }

    /**
     * Data 를 암호화 하여 EnvelopeData 를 리턴 한다.<br>
     * @param key key
     * @param plain Envelop 할 데이터
     * @param option 1메길 or 2메길
     * 
     * @return java.lang.String Envelop 된 Data 이다. 실패시 빈 문자열이다. <br>
     */
    public String keKeyEnvelopeData(byte[] key, byte[] plain, int option) {
        byte [] pszResult = xecurelib.keKeyEnvelopeData(key,plain, option);
        errno = xecurelib.errno;
        if (xecurelib.errMsg != null) errMsg = new String(xecurelib.errMsg);

        if(pszResult == null){
            ZaldenorLog.write(config, 1, "EnvelopeData.keKeyEnvelopeDataEx: enveloped data is null. error while enveloping.");
            return new String("");
        }

        return new String(pszResult);
    }

    /**
     * Data 를 암호화 하여 CMS 형식의 EnvelopeData 를 리턴 한다.<br>
     * @param pem 일반 자료 암호화를 위한, 유통용 PEM 인증서
     * @param plain Envelop 할 데이터
     * 
     * @return java.lang.String Envelop 된 Data 이다. 실패시 빈 문자열이다. <br>
     */
    public String envelopeData_CMS(String pem, String plain) {

        if (pem == null) {
            ZaldenorLog.write(config, 1, "EnvelopeData.envelopeData_CMS: pem is null");
            errno = -5001;
            errMsg = new String("EnvelopeData.envelopeData_CMS: pem is null");
            return new String("");
        }

        if (plain == null) {
            ZaldenorLog.write(config, 1, "EnvelopeData.envelopeData_CMS: plain is null");
            errno = -5002;
            errMsg = new String("EnvelopeData.envelopeData_CMS: plain is null");
            return new String("");
        }

        byte[] btPlain = null;

        if (charset != null) {
            try {
                btPlain = plain.getBytes(charset);
            }
            catch (UnsupportedEncodingException e) {
                ZaldenorLog.write(config, 1, "EnvelopeData.envelopeData_CMS: UnsupportedEncodingException [" + charset + "]");			
                btPlain = plain.getBytes();
            }
        }
        else {
            btPlain = plain.getBytes();
        }

        return envelopeData_CMS(pem.getBytes(),btPlain,1);
    }

    /**
     * Data 를 암호화 하여 CMS 형식의 EnvelopeData 를 리턴 한다.<br>
     * 
     * @param pem 일반 자료 암호화를 위한, 유통용 PEM 인증서
     * @param plain Envelop 할 데이터
     * 
     * @return java.lang.String Envelop 된 Data 이다. 실패시 빈 문자열이다. <br>
     */
    public String envelopeData_CMS(String pem, byte[] plain) {
        if (pem == null) {
            ZaldenorLog.write(config, 1, "EnvelopeData.envelopeData_CMS: pem is null");
            errno = -5001;
            errMsg = new String("EnvelopeData.envelopeData_CMS: pem is null");
            return new String("");
        }

        if (plain == null) {
            ZaldenorLog.write(config, 1, "EnvelopeData.envelopeData_CMS: plain is null");
            errno = -5002;
            errMsg = new String("EnvelopeData.envelopeData_CMS: plain is null");
            return new String("");
        }

        return envelopeData_CMS(pem.getBytes(),plain,1);
    }

    /**
     * Data 를 암호화 하여 CMS 형식의 EnvelopeData 를 리턴 한다.<br>
     * 
     * @param pem 일반 자료 암호화를 위한, 유통용 PEM 인증서
     * @param plain Envelop 할 데이터
     * @param option 1메길 or 2메길
     * 
     * @return java.lang.String Envelop 된 Data 이다. 실패시 빈 문자열이다. <br>
     */
    public String envelopeData_CMS(byte[] pem, byte[] plain, int option) {
        // Same contract as envelopeData(byte[], byte[], int) but produces the CMS format through
        // envelopeDataCMS.
        byte [] pszResult = xecurelib.envelopeDataCMS(pem,plain, option);
        errno = xecurelib.errno;
        if (xecurelib.errMsg != null) errMsg = new String(xecurelib.errMsg);

        if(pszResult == null){
            ZaldenorLog.write(config, 1, "EnvelopeData.envelopeDataCore: enveloped data is null. error while enveloping.");
            return new String("");
        }

        return new String(pszResult);
    }

    /**
     * 복수의 수신자용 인증서를 이용하여 envelop 데이터를 생성한다.
     * 
     * @param pem 일반 자료 암호화를 위한, 유통용 PEM 인증서
     * @param plain Envelop 할 데이터
     * @param option 1메길 or 2메길
     * 
     * @return java.lang.String Envelop 된 Data 이다. 실패시 빈 문자열이다. <br>
     */
    public String multiCertsEnvData_CMS(byte[][] pem, byte[] plain, int option){
        // pem holds one certificate per recipient, and both arrays go to the library as given. An
        // empty result string means failure.
        byte [] pszResult = xecurelib.multiCertsEnvDataCMS(pem,plain, option);
        errno = xecurelib.errno;
        if (xecurelib.errMsg != null) errMsg = new String(xecurelib.errMsg);

        if(pszResult == null){
            ZaldenorLog.write(config, 1, "EnvelopeData.envelopeDataCore: enveloped data is null. error while enveloping.");
            return new String("");
        }

        return new String(pszResult);
    }


    /**
     * Data 를 암호화 하여 CMS 형식의 EnvelopeData 를 리턴 한다.<br>
     * @param key key
     * @param plain Envelop 할 데이터
     * 
     * @return java.lang.String Envelop 된 Data 이다. 실패시 빈 문자열이다. <br>
     */
    public String keKeyEnvelopeData_CMS(byte[] key, String plain) {

        if (key == null) {
            ZaldenorLog.write(config, 1, "EnvelopeData.keKeyEnvelopeData_CMS: key is null");
            errno = -5011;
            errMsg = new String("EnvelopeData.keKeyEnvelopeData_CMS: key is null");
            return new String("");
        }

        if (plain == null) {
            ZaldenorLog.write(config, 1, "EnvelopeData.keKeyEnvelopeData_CMS: plain is null");
            errno = -5012;
            errMsg = new String("EnvelopeData.keKeyEnvelopeData_CMS: plain is null");
            return new String("");
        }

        byte[] btPlain = null;

        if (charset != null) {
            try {
                btPlain = plain.getBytes(charset);
            }
            catch (UnsupportedEncodingException e) {
                ZaldenorLog.write(config, 1, "EnvelopeData.keKeyEnvelopeData_CMS: UnsupportedEncodingException [" + charset + "]");
                btPlain = plain.getBytes();
            }
        }
        else {
            btPlain = plain.getBytes();
        }

        return keKeyEnvelopeData_CMS(key,btPlain, 1);
    }

    /**
     * Data 를 암호화 하여 CMS 형식의 EnvelopeData 를 리턴 한다.<br>
     * @param key key
     * @param plain Envelop 할 데이터
     * 
     * @return java.lang.String Envelop 된 Data 이다. 실패시 빈 문자열이다. <br>
     */
    public String keKeyEnvelopeData_CMS(byte[] key, byte[] plain) {
        if (key == null) {
            ZaldenorLog.write(config, 1, "EnvelopeData.keKeyEnvelopeData_CMS: key is null");
            errno = -5011;
            errMsg = new String("EnvelopeData.keKeyEnvelopeData_CMS: key is null");
            return new String("");
        }

        if (plain == null) {
            ZaldenorLog.write(config, 1, "EnvelopeData.keKeyEnvelopeData_CMS: plain is null");
            errno = -5012;
            errMsg = new String("EnvelopeData.keKeyEnvelopeData_CMS: plain is null");
            return new String("");
        }

        return keKeyEnvelopeData_CMS(key,plain, 1);
    }

    /**
     * Data 를 암호화 하여 CMS 형식의 EnvelopeData 를 리턴 한다.<br>
     * @param key key
     * @param plain Envelop 할 데이터
     * @param option 1메길 or 2메길
     * 
     * @return java.lang.String Envelop 된 Data 이다. 실패시 빈 문자열이다. <br>
     */
    public String keKeyEnvelopeData_CMS(byte[] key, byte[] plain, int option) {
        // CMS form of the key-based envelope. On failure it returns an empty string with errno
        // taken from the library.
        byte [] pszResult = xecurelib.keKeyEnvelopeDataCMS(key,plain, option);
        errno = xecurelib.errno;
        if (xecurelib.errMsg != null) errMsg = new String(xecurelib.errMsg);

        if(pszResult == null){
            ZaldenorLog.write(config, 1, "EnvelopeData.keKeyEnvelopeDataCMSEx: enveloped data is null. error while enveloping.");
            return new String("");
        }

        return new String(pszResult);
    }

    /**
     * KeKey EnvelopeData 를 복호화 하여 PlainText 를 리턴 한다.<br>
     * 
     * @param key key
     * @param enveloped keKey로 Envelop 된 데이터이다.
     * 
     * @return java.lang.String Envelop 되었던 Plain Text 이다. 실패시 빈 문자열이다. <br>
     */
    public String keKeyDeEnvelopeData(byte[] key, String enveloped) {

        // These early returns leave errno and errMsg untouched, so getLastError still reports the
        // previous call. The envelope methods, by contrast, set -5011/-5012 or -5001/-5002.
        if (key == null) {
            ZaldenorLog.write(config, 1, "EnvelopeData.keKeyDeEnvelopeData: key is null");
            return new String("");
        }

        if (enveloped == null) {
            ZaldenorLog.write(config, 1, "EnvelopeData.keKeyDeEnvelopeData: enveloped is null");
            return new String("");
        }

        // The enveloped text is encoded with the platform default, matching how the envelope
        // methods decoded it. Only the recovered plaintext is decoded with charset.
        byte[] pszResult = xecurelib.keKeyDeEnvelopeData(key, enveloped.getBytes());
        errno = xecurelib.errno;
        if (xecurelib.errMsg != null) errMsg = new String(xecurelib.errMsg);

        if(pszResult == null){
            ZaldenorLog.write(config, 1, "EnvelopeData.keKeyDeEnvelopeData: DeEnveloped data is null. error while DeEnveloping.");
            return new String("");
        }

        // charset was validated in the constructor, so the fallback below is not expected to run.
        // If it does, the plaintext comes back in platform-default decoding without any error
        // code.
        if (charset != null) {
            try {
                return new String(pszResult, charset);
            }
            catch (UnsupportedEncodingException e) {
                ZaldenorLog.write(config, 1, "EnvelopeData.keKeyDeEnvelopeData: UnsupportedEncodingException [" + charset + "]");
                return new String(pszResult);
            }
        }
        else {
            return new String(pszResult);
        }
    }

    /**
     * KeKey EnvelopeData 를 복호화 하여 PlainText 를 리턴 한다.<br>
     * @param key key
     * @param enveloped keKey로 Envelop 된 데이터이다.
     * 
     * @return byte[] Envelop 되었던 Plain Text 이다. 실패시 null값이다. <br>
     */
    public byte[] keKeyDeEnvelopeData(byte[] key, byte[] enveloped) {

        if (key == null) {
            ZaldenorLog.write(config, 1, "EnvelopeData.keKeyDeEnvelopeData: key is null");
            // The byte[] variants signal failure with null instead of an empty string. Callers
            // must null-check the result.
            return null;
        }

        if (enveloped == null) {
            ZaldenorLog.write(config, 1, "EnvelopeData.keKeyDeEnvelopeData: enveloped is null");
            return null;
        }

        byte[] pszResult = xecurelib.keKeyDeEnvelopeData(key, enveloped);
        errno = xecurelib.errno;
        if (xecurelib.errMsg != null) errMsg = new String(xecurelib.errMsg);

        if(pszResult == null){
            ZaldenorLog.write(config, 1, "EnvelopeData.keKeyDeEnvelopeData: DeEnveloped data is null. error while DeEnveloping.");
            return null;
        }

        return pszResult;
    }

    /**
     * EnvelopeData 를 복호화 하여 PlainText 를 리턴 한다.<br>
     * @param enveloped envelop된 데이터이다.
     * 
     * @return java.lang.String Envelop 되었던 Plain Text 이다. 실패시 빈 문자열이다. <br>
     */
    public String deEnvelopeData(String enveloped) {

        if (enveloped == null) {
            ZaldenorLog.write(config, 1, "EnvelopeData.deEnvelopeData: enveloped is null");
            return new String("");
        }

        // The byte[] overload passes its input straight through. This one converts the text with
        // the platform default first.
        byte[] pszResult = xecurelib.deEnvelopeData(enveloped.getBytes());
        errno = xecurelib.errno;
        if (xecurelib.errMsg != null) errMsg = new String(xecurelib.errMsg);

        if(pszResult == null){
            ZaldenorLog.write(config, 1, "EnvelopeData.envelopeData: DeEnveloped data is null. error while DeEnveloping.");
            return new String("");
        }

        if (charset != null) {
            try {
                return new String(pszResult, charset);
            }
            catch (UnsupportedEncodingException e) {
                ZaldenorLog.write(config, 1, "EnvelopeData.keKeyDeEnvelopeData: UnsupportedEncodingException [" + charset + "]");
                return new String(pszResult);
            }
        }
        else {
            return new String(pszResult);
        }
    }

    /**
     * EnvelopeData 를 복호화 하여 PlainText 를 리턴 한다.<br>
     * @param enveloped envelop된 데이터이다.
     * 
     * @return byte[] Envelop 되었던 Plain Text 이다. 실패시 null값이다. <br>
     */
    public byte[] deEnvelopeData(byte[] enveloped) {

        if (enveloped == null) {
            ZaldenorLog.write(config, 1, "EnvelopeData.deEnvelopeData: enveloped is null");
            return null;
        }

        byte[] pszResult = xecurelib.deEnvelopeData(enveloped);
        errno = xecurelib.errno;
        if (xecurelib.errMsg != null) errMsg = new String(xecurelib.errMsg);

        if(pszResult == null){
            ZaldenorLog.write(config, 1, "EnvelopeData.envelopeData: DeEnveloped data is null. error while DeEnveloping.");
            return null;
        }

        return pszResult;
    }

    /**
     * EnvelopeData 를 복호화 하여 PlainText 를 파일로 쓴다.<br>
     * 
     * @param enveloped envelop된 데이터이다.
     * @param filePath 복호화된 데이터를 쓸 파일 경로
     * 
     * @return int 오류 코드이다. 0 이면 성공이다. <br>
     */
    public int deEnvelopeDataEx(byte[] enveloped, String filePath) {

        // For this method -1 covers a null input, a null path and file open or write failures.
        // Library failures return the library's own errno.
        if (enveloped == null) {
            errno = -1;
            errMsg = new String("EnvelopeData.deEnvelopeDataEx: enveloped is null");
            ZaldenorLog.write(config, 1, "EnvelopeData.deEnvelopeDataEx: enveloped is null");
            return errno;
        }

        if (filePath == null) {
            errno = -1;
            errMsg = new String("EnvelopeData.deEnvelopeDataEx : file path is null");
            ZaldenorLog.write(config, 1, "EnvelopeData.deEnvelopeDataEx : file path is null");
            return errno;
        }

        // Uses the same library call as deEnvelopeData(byte[]) and writes the raw bytes without
        // any charset conversion.
        byte[] pszResult = xecurelib.deEnvelopeData(enveloped);
        errno = xecurelib.errno;
        if (xecurelib.errMsg != null) errMsg = new String(xecurelib.errMsg);

        if(pszResult == null){
            ZaldenorLog.write(config, 1, "EnvelopeData.envelopeDataEx : DeEnveloped data is null. error while DeEnveloping.");
            // Returns before any file is opened, so a failed de-envelope neither creates nor
            // truncates the target file.
            return errno;
        }

        FileOutputStream fos = null;

        try {

                // FileOutputStream truncates an existing file at filePath. The file is opened only
                // after decryption succeeds.
                fos = new FileOutputStream(filePath);
                fos.write(pszResult);
        }
        catch(FileNotFoundException e) {
            errno = -1;
            errMsg = new String("EnvelopeDataEx file open Exception : " + e.toString());
            ZaldenorLog.write(config, 0, "EnvelopeDataEx file open Exception : " + e.toString());
        }
        catch(IOException e) {
            errno = -1;
            errMsg = new String("EnvelopeDataEx writing file Exception : " + e.toString());
            ZaldenorLog.write(config, 0, "EnvelopeDataEx writing file Exception : " + e.toString());
        }
        finally {
            if(fos != null) {
                try {
                    // A failure while closing is only logged. errno keeps its earlier value, so
                    // the method can still return 0.
                    fos.close();
                }
                catch(IOException e) {
                    ZaldenorLog.write(config, 0, "EnvelopeDataEx closing file Exception : " + e.toString());
                }
            }
        }

        // Zero only when decryption, open and write all succeeded.
        return errno;
    }

    /**
     * KeKey hash 알고리즘 유형 - MD5
     */
    public static final int KEKEY_HASH_ALG_MD5  = 1;

    /**
     * KeKey hash 알고리즘 유형 - SHA1
     */
    public static final int KEKEY_HASH_ALG_SHA1 = 2;


    /**
     * Data 를 암호화 하여 EnvelopeData 를 리턴 한다.<br>
     * @param key key
     * @param iAlg 해쉬 알고리즘 선택 <br>
     * - 1 = MD5 / 2 = SHA 로 설정 <br>
     * @param plain Envelop 할 데이터
     * @param isTwoMessage true/false = 2메길 / 1메길
     * 
     * @return java.lang.String Envelop 된 Data 이다. 실패시 빈 문자열이다. <br>
     */
    public String keKeyEnvelopeData(byte[] key, int iAlg, String plain, boolean isTwoMessage) {

        if (key == null) {
            ZaldenorLog.write(config, 1, "EnvelopeData.keKeyEnvelopeData: key is null");
            errno = -5011;
            errMsg = new String("EnvelopeData.keKeyEnvelopeData: key is null");
            return new String("");
        }

        if (plain == null) {
            ZaldenorLog.write(config, 1, "EnvelopeData.keKeyEnvelopeData: plain is null");
            errno = -5012;
            errMsg = new String("EnvelopeData.keKeyEnvelopeData: plain is null");
            return new String("");
        }
        
        if (iAlg != KEKEY_HASH_ALG_MD5 && iAlg != KEKEY_HASH_ALG_SHA1) {
        	errno = -1;
        	errMsg = new String("EnvelopeData.keKeyEnvelopeData: invalid keKey hash algorithm");
        	ZaldenorLog.write(config, 1, "EnvelopeData.keKeyEnvelopeData: invalid keKey hash algorithm");
        	return new String("");
        }

        byte[] btPlain = null;

        if (charset != null) {
            try {
                btPlain = plain.getBytes(charset);
            }
            catch (UnsupportedEncodingException e) {
                ZaldenorLog.write(config, 1, "EnvelopeData.keKeyEnvelopeData: UnsupportedEncodingException [" + charset + "]");			
                btPlain = plain.getBytes();
            }
        }
        else {
            btPlain = plain.getBytes();
        }

        // This variant passes the hash algorithm and a boolean for the message mode instead of the
        // int option. errno and errMsg are then taken from the library result.
        byte [] pszResult = xecurelib.keKeyEnvelopeDataEx(key,iAlg,btPlain, isTwoMessage);
        errno = xecurelib.errno;
        if (xecurelib.errMsg != null) errMsg = new String(xecurelib.errMsg);

        if(pszResult == null){
            ZaldenorLog.write(config, 1, "EnvelopeData.keKeyEnvelopeData: enveloped data is null. error while enveloping.");
            return new String("");
        }

        return new String(pszResult);
    }


    /**
     * KeKey EnvelopeData 를 복호화 하여 PlainText 를 리턴 한다.<br>
     * 
     * @param key key
     * @param iAlg 해쉬 알고리즘 선택 <br>
     * - 1 = MD5 / 2 = SHA 로 설정 <br>
     * @param enveloped keKey로 Envelop 된 데이터이다.
     * 
     * @return java.lang.String Envelop 되었던 Plain Text 이다. 실패시 빈 문자열이다. <br>
     */
    public String keKeyDeEnvelopeData(byte[] key, int iAlg, String enveloped) {

        if (key == null) {
            ZaldenorLog.write(config, 1, "EnvelopeData.keKeyDeEnvelopeData: key is null");
            return new String("");
        }

        if (enveloped == null) {
            ZaldenorLog.write(config, 1, "EnvelopeData.keKeyDeEnvelopeData: enveloped is null");
            return new String("");
        }
        
        if (iAlg != KEKEY_HASH_ALG_MD5 && iAlg != KEKEY_HASH_ALG_SHA1) {
            errno = -1;
            errMsg = new String("EnvelopeData.keKeyDeEnvelopeData: invalid keKey hash algorithm");
            ZaldenorLog.write(config, 1, "EnvelopeData.keKeyDeEnvelopeData: invalid keKey hash algorithm");
            return new String("");
        }

        // The enveloped text goes to the library as platform-default bytes. The result is decoded
        // with charset below.
        byte[] pszResult = xecurelib.keKeyDeEnvelopeDataEx(key,iAlg, enveloped.getBytes());
        errno = xecurelib.errno;
        if (xecurelib.errMsg != null) errMsg = new String(xecurelib.errMsg);

        if(pszResult == null){
            ZaldenorLog.write(config, 1, "EnvelopeData.keKeyDeEnvelopeData: DeEnveloped data is null. error while DeEnveloping.");
            return new String("");
        }

        if (charset != null) {
            try {
                return new String(pszResult, charset);
            }
            catch (UnsupportedEncodingException e) {
                ZaldenorLog.write(config, 1, "EnvelopeData.keKeyDeEnvelopeData: UnsupportedEncodingException [" + charset + "]");
                return new String(pszResult);
            }
        }
        else {
            return new String(pszResult);
        }
    }


    /**
     * Although declared last, this initializer runs inside this(config), before the two-argument
     * constructor body, so the assignment in that body is not overwritten. A null value means
     * every String conversion in this class uses the platform default encoding.
     */
    private String charset = null;   
}
