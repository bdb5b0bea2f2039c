/*
 * Wraps a native crypto library (ZaldenorLib) behind string-in, string-out helpers for session
 * block encryption and decryption, URL, hex and Base64 coding, hashing, random bytes and a keyed
 * SHA-1 check. Each string method turns text into bytes with the charset held in encodingCharSet,
 * or the platform default when none is set or the name is rejected. It then passes the bytes to
 * the library and decodes the result the same way. Key material comes from a ZaldenorSession,
 * whose mode picks either the client or the server key set. Failures are logged through
 * ZaldenorLog and usually come back as an empty string; the byte-returning methods return null
 * instead.
 */
package zaldenor.crypto;

import java.io.UnsupportedEncodingException;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;
import zaldenor.servlet.ZaldenorSession;

/**
 *
 * 암호화 처리를 위해 이용한다.
 *
 */
public class Cipher {

	/**
	 * Passed to ZaldenorLib and to every ZaldenorLog.write call, so it must be set before any
	 * method runs.
	 */
	private ZaldenorConfig config;
	/**
	 * Native helper that does all the work here: block cipher, URL, hex and Base64 coding, and
	 * hashing.
	 */
	private ZaldenorLib  xecurelib;
	/**
	 * When null, every text-to-byte and byte-to-text step falls back to the platform default
	 * charset.
	 */
	private String     encodingCharSet = null; 		// 입력받은 캐릭터셋 값을 가진다
	
	/**
	 * Leaves encodingCharSet null, so all conversions use the platform default until
	 * setCharacterEncoding is called.
	 */
	public Cipher(ZaldenorConfig config)  {
		this.config        = config;
		this.xecurelib     = new ZaldenorLib(config);
	}
	
	/**
	 * 
	 * @param config
	 * @param encodingCharSet
	 * 
	 * 해당 생성자는 인코딩 셋팅 방식을 체크한다.
	 */
	public Cipher(ZaldenorConfig config, String encodingCharSet) {
		
		// Must come first so that config and the library exist before the null check can log
		// through config.
		this(config);
		
		// The name is stored without checking it, unlike setCharacterEncoding. An unsupported name
		// only shows up later as a logged fallback to the default charset in each method.
		if(encodingCharSet==null){
			ZaldenorLog.write(config, 1,"Cipher.constructor: encodingCharSet is null.");
		}else{
			this.encodingCharSet=encodingCharSet;
		}		
	}
	
	/**
	 * 캐릭터셋 값반환한다.
	 * 
	 * @return
	 */
	public String getCharacterEncoding() {	
		// Returns null when no charset was given or a null one was rejected by the two-argument
		// constructor.
		return this.encodingCharSet;
	}

	/**
	 * 해당하는 문자열을 입력받은 인코딩 셋으로 설정해준다.
	 * 
	 * @param enc 입력받을 캐릭터셋 값을 가집니다.
	 * 
	 * @return none
	 * 
	 */
	public void setCharacterEncoding(String enc) throws UnsupportedEncodingException {


		// Decoding an empty byte array with enc is a cheap way to make the JDK reject an unknown
		// charset name before it is stored.
		try {
			new String("".getBytes(), enc);
		}catch ( UnsupportedEncodingException e ) {
			ZaldenorLog.write(config, 1,"Cipher.setCharacterEncoding: UnsupportedEncodingException [" + enc + "]");
			// The exception is rethrown after logging, and the assignment below is skipped, so the
			// previous charset stays in force.
			throw e;
		}		
		this.encodingCharSet=enc;
		
	}
	
	
	
	/* 암호화된 문자열을 String  타입으로 리턴한다 */
	public String BlockEncrypt(ZaldenorSession session, String plain)  {

	    byte[]  bytPlain = null;
	    byte[]  bytMacKey = null;
	    byte[]  bytKey = null;
	    byte[]  bytIV = null;
	    byte[]  cipher      = null;
	
	    // Null input is logged and gives an empty string, so callers cannot tell it apart from an
	    // encryption failure.
	    if ( session == null ) {
			ZaldenorLog.write(config, 1,"Cipher.BlockEncrypt: session is null");
			return new String("");
		}
	    
		if ( plain == null ) {
			ZaldenorLog.write(config, 1,"Cipher.BlockEncrypt: plain is null");
			return new String("");
		}
	    
		// Plaintext bytes use the configured charset. If the JVM rejects that name, the platform
		// default is used instead, so the call still proceeds.
		if ( encodingCharSet != null) {
			
			try {
				bytPlain = plain.getBytes(encodingCharSet);			       
			} catch ( UnsupportedEncodingException e ) {
				ZaldenorLog.write(config, 1,"Cipher.BlockEncrypt: UnsupportedEncodingException [" + encodingCharSet + "]");
				bytPlain = plain.getBytes();
			}			
		} else {
			bytPlain = plain.getBytes();
		}
	    
	    // Mode 0 selects the client key set and any other value the server set. The session
	    // strings are turned into bytes with the platform default charset, not encodingCharSet.
	    if ( session.mode == 0 ) {
	        bytMacKey = session.client_MAC_key.getBytes();
	   		bytKey = session.client_key.getBytes();
	    	bytIV = session.client_IV.getBytes();
	    }
	    
	    else {
	        bytMacKey = session.server_MAC_key.getBytes();
	   		bytKey = session.server_key.getBytes();
	    	bytIV = session.server_IV.getBytes();
	    }
	    
	    // The session supplies the algorithm identifiers as well as the MAC key, cipher key and
	    // IV. The library returns null when it fails.
	    cipher = xecurelib.blockEnc(session.bulk_cipher_algorithm
	                               ,session.hash_algorithm
	                               ,bytMacKey
	                               ,bytKey
	                               ,bytIV
	                               ,bytPlain);
	  
	    if ( cipher == null ) {

			ZaldenorLog.write(config, 1,"Cipher.BlockEncrypt: cipher is null. error while encryption.");			
			return new String("");
		}
	    
	    // Ciphertext bytes become a String through the platform default charset. The decrypt
	    // methods turn the string back with getBytes() under that same default, so both steps must
	    // keep matching.
	    return new String(cipher);

	}


    /**
     * <b>함수 기능 : 암호화된 문자열을 String  타입으로 리턴한다 </b> <br>
	 
     * 
     */
    public String BlockEncrypt2(ZaldenorSession session, String  plain)
    {
        byte[]  bytPlain            = null;
        byte[]  bytMacKey           = null;
        byte[]  bytKey              = null;
        byte[]  bytIV               = null;
        byte[]  cipher              = null;
    
	    if ( session == null ) {
			ZaldenorLog.write(config, 1,"Cipher.BlockEncrypt: session is null");
			return new String("");
		}
	    
		if ( plain == null ) {
			ZaldenorLog.write(config, 1,"Cipher.BlockEncrypt: plain is null");
			return new String("");
		}
	    
    	if ( encodingCharSet != null) {
			
			try {
				bytPlain = plain.getBytes(encodingCharSet);			       
			} catch ( UnsupportedEncodingException e ) {
				ZaldenorLog.write(config, 1,"Cipher.BlockEncrypt: UnsupportedEncodingException [" + encodingCharSet + "]");
				bytPlain = plain.getBytes();
			}			
		} else {
			bytPlain = plain.getBytes();
		}
	    
        // Same key choice as BlockEncrypt: mode 0 means client keys. Only the native call below
        // differs.
        if ( session.mode == 0 )
        {
            bytMacKey = session.client_MAC_key.getBytes();
       		bytKey = session.client_key.getBytes();
        	bytIV = session.client_IV.getBytes();
        }

        else
        {
            bytMacKey = session.server_MAC_key.getBytes();
       		bytKey = session.server_key.getBytes();
        	bytIV = session.server_IV.getBytes();
        }
    
        // blockEnc2 is used instead of blockEnc, so the output has to be read back with a decrypt
        // method that calls blockDec2.
        cipher = xecurelib.blockEnc2(session.bulk_cipher_algorithm
                                    ,session.hash_algorithm
                                    ,bytMacKey
                                    ,bytKey
                                    ,bytIV
                                    ,bytPlain
                                    );
    
        if ( cipher == null ) {

			ZaldenorLog.write(config, 1,"Cipher.BlockEncrypt: cipher is null. error while encryption.");			
			return new String("");
		}
 
        return  new String(cipher);

    }

	
	
	
	/* 복호화된 문자열을 String  타입으로 리턴한다 */
	public String BlockDecrypt(ZaldenorSession session, String cipher)  {		

	    byte[]  bytCipher = null;
	    byte[]  bytMacKey = null;
	    byte[]  bytKey = null;
	    byte[]  bytIV = null;
	    byte[]  plain       = null;

	    if ( session == null ) {
			ZaldenorLog.write(config, 1,"Cipher.BlockDecrypt: session is null");
			return new String("");
		}
	    
		if ( cipher == null ) {
			ZaldenorLog.write(config, 1,"Cipher.BlockDecrypt: cipher is null");
			return new String("");
		}
	    
		
		// The ciphertext string is re-encoded with the platform default charset, matching how the
		// encrypt methods built it.
		bytCipher = cipher.getBytes();

	    
	    // The key choice is the reverse of BlockEncrypt: a non-zero mode selects the client keys.
	    // So text that BlockEncrypt produced under mode 1 (server keys) decrypts here under mode
	    // 0, which also selects the server keys.
	    if ( session.mode != 0 ) {
	    
	        bytMacKey = session.client_MAC_key.getBytes();
	   		bytKey = session.client_key.getBytes();
	    	bytIV = session.client_IV.getBytes();
	    }
	    
	    else {
	    	
	        bytMacKey = session.server_MAC_key.getBytes();
	   		bytKey = session.server_key.getBytes();
	    	bytIV = session.server_IV.getBytes();
	    }
	    
	    // A null result is taken as a decryption failure and turned into an empty string below.
	    plain = xecurelib.blockDec(session.bulk_cipher_algorithm
	                              ,session.hash_algorithm
	                              ,bytMacKey
	                              ,bytKey
	                              ,bytIV
	                              ,bytCipher);
	    
	    if ( plain == null ) {

			ZaldenorLog.write(config, 1,"Cipher.BlockDecrypt: plain is null. error while decryption.");			
			return new String("");
		}
	    
	    // Plaintext is decoded with the configured charset. If that name is rejected, control
	    // falls through to the platform default decode at the end.
	    if ( encodingCharSet != null) {
			
			try {
				return new String( plain, encodingCharSet);			       
			} catch ( UnsupportedEncodingException e ) {
				ZaldenorLog.write(config, 1,"Cipher.BlockDecrypt: UnsupportedEncodingException [" + encodingCharSet + "]");
			}			
		}
	    
	    return new String(plain);
	    

	}
	

    /**
     * <b>함수 기능 : 복호화된 문자열을 String  타입으로 리턴한다 </b> <br>

     * 
     */ 
    public String BlockDecrypt2(ZaldenorSession session, String cipher)
    {
        byte[]  bytCipher           = null;
        byte[]  bytMacKey           = null;
        byte[]  bytKey              = null;
        byte[]  bytIV               = null;
        byte[]  plain               = null;
    
	    if ( session == null ) {
			ZaldenorLog.write(config, 1,"Cipher.BlockDecrypt: session is null");
			return new String("");
		}
	    
		if ( cipher == null ) {
			ZaldenorLog.write(config, 1,"Cipher.BlockDecrypt: cipher is null");
			return new String("");
		}
	    	
		bytCipher = cipher.getBytes();
	    
        // Reversed key choice as in BlockDecrypt, paired with blockDec2 below.
        if ( session.mode != 0 )
        {

            bytMacKey = session.client_MAC_key.getBytes();
       		bytKey = session.client_key.getBytes();
        	bytIV = session.client_IV.getBytes();
        }

        else
        {

            bytMacKey = session.server_MAC_key.getBytes();
       		bytKey = session.server_key.getBytes();
        	bytIV = session.server_IV.getBytes();
        }
    
        // Pairs with blockEnc2, so this reads output made by BlockEncrypt2 with the opposite mode.
        plain = xecurelib.blockDec2( session.bulk_cipher_algorithm
                                    ,session.hash_algorithm
                                    ,bytMacKey
                                    ,bytKey
                                    ,bytIV
                                    ,bytCipher
                                    );
    
        if ( plain == null ) {

			ZaldenorLog.write(config, 1,"Cipher.BlockDecrypt: plain is null. error while decryption.");			
			return new String("");
		}
        
        if ( encodingCharSet != null) {
			
			try {
				return new String( plain, encodingCharSet);			       
			} catch ( UnsupportedEncodingException e ) {
				ZaldenorLog.write(config, 1,"Cipher.BlockDecrypt: UnsupportedEncodingException [" + encodingCharSet + "]");
			}			
		}
        
        return new String(plain);        

    }
	
	
	/* 문자열을 urlencoding처리한다 */
    public String urlEncode(String str)
    {

    	byte[]  bytStr = null;
        byte[]  encode  = null;
    
    	if ( str == null ) {
			ZaldenorLog.write(config, 1,"Cipher.urlEncode: string is null.");
			return new String("");
		}	
    
    	
		// URL encoding works on bytes, so the charset chosen here decides how non-ASCII characters
		// are turned into escapes.
		if ( encodingCharSet != null) {
			
			try {
				bytStr = str.getBytes(encodingCharSet);			       
			} catch ( UnsupportedEncodingException e ) {
				ZaldenorLog.write(config, 1,"Cipher.urlEncode: UnsupportedEncodingException [" + encodingCharSet + "]");
				bytStr = str.getBytes();
			}			
		} else {
			bytStr = str.getBytes();
		}
		
		
        // A null result from the library is logged and turned into an empty string.
        encode = xecurelib.urlEnc(bytStr);
        
        if ( encode == null ) {

			ZaldenorLog.write(config, 1,"Cipher.urlEncode: encoded string is null.");			
			return new String("");
		}
        
        // The encoded bytes are decoded with the same charset used on input. If that name is
        // rejected, the platform default is used instead.
        if ( encodingCharSet != null) {
			
			try {
				return new String( encode, encodingCharSet);			       
			} catch ( UnsupportedEncodingException e ) {
				ZaldenorLog.write(config, 1,"Cipher.urlEncode: UnsupportedEncodingException [" + encodingCharSet + "]");
			}			
		}
        
        return new String(encode);
        
        
    }

	
	/* urlencoded된 문자열을 url decoding처리한다 */
    public String urlDecode(String str)
    {

    	byte[]  bytStr = null;
        byte[]  decode  = null;
    
    	if ( str == null ) {
			ZaldenorLog.write(config, 1,"Cipher.urlEncode: string is null.");
			return new String("");
		}	
		
		
		// The escaped text is first turned into bytes with the configured charset, and the library
		// then undoes the escaping on those bytes.
		if ( encodingCharSet != null) {
			
			try {
				bytStr = str.getBytes(encodingCharSet);			       
			} catch ( UnsupportedEncodingException e ) {
				ZaldenorLog.write(config, 1,"Cipher.urlEncode: UnsupportedEncodingException [" + encodingCharSet + "]");
				bytStr = str.getBytes();
			}			
		} else {
			bytStr = str.getBytes();
		}
	
        // As in urlEncode, the result is decoded with the configured charset, or the platform
        // default if that name is rejected.
        decode = xecurelib.urlDec(bytStr);
        
        if ( decode == null ) {

			ZaldenorLog.write(config, 1,"Cipher.urlDecode: decoded string is null.");			
			return new String("");
		}
        
        if ( encodingCharSet != null) {
			
			try {
				return new String( decode, encodingCharSet);			       
			} catch ( UnsupportedEncodingException e ) {
				ZaldenorLog.write(config, 1,"Cipher.urlDecode: UnsupportedEncodingException [" + encodingCharSet + "]");
			}			
		}
        
        return new String(decode);
    }

    /* 암호화된 문자열을 String  타입으로 리턴한다 */
	public String BlockCrpdtEncrypt(ZaldenorSession session, String plain)  {
	
	    byte[]  bytPlain = null;
	    byte[]  bytMacKey = null;
	    byte[]  bytKey = null;
	    byte[]  bytIV = null;
	    byte[]  cipher            = null;
	
	    if ( session == null ) {
			ZaldenorLog.write(config, 1,"Cipher.BlockCrpdtEncrypt: session is null");
			return new String("");
		}
	    
		if ( plain == null ) {
			ZaldenorLog.write(config, 1,"Cipher.BlockCrpdtEncrypt: plain is null");
			return new String("");
		}
	    
		if ( encodingCharSet != null) {
			
			try {
				bytPlain = plain.getBytes(encodingCharSet);			       
			} catch ( UnsupportedEncodingException e ) {
				ZaldenorLog.write(config, 1,"Cipher.BlockCrpdtEncrypt: UnsupportedEncodingException [" + encodingCharSet + "]");
				bytPlain = plain.getBytes();
			}			
		} else {
			bytPlain = plain.getBytes();
		}
	    
     
        // Non-zero mode selects the client keys, the reverse of BlockEncrypt. So BlockCrpdtEncrypt
        // under mode 1 uses the same keys as BlockEncrypt under mode 0.
        if ( session.mode != 0 )
        {
            bytMacKey = session.client_MAC_key.getBytes();
       		bytKey = session.client_key.getBytes();
        	bytIV = session.client_IV.getBytes();
        }

        else
        {
            bytMacKey = session.server_MAC_key.getBytes();
       		bytKey = session.server_key.getBytes();
        	bytIV = session.server_IV.getBytes();
        }

        // Uses the same native routine as BlockEncrypt; only the key set differs.
        cipher = xecurelib.blockEnc(session.bulk_cipher_algorithm
    	                           ,session.hash_algorithm
    	                           ,bytMacKey
    	                           ,bytKey
    	                           ,bytIV
    	                           ,bytPlain);
    
    
        if(cipher == null) {
        	ZaldenorLog.write(config, 1,"Cipher.BlockCrpdtEncrypt: cipher is null. error while encryption.");			
			return new String("");
        }
        return  new String(cipher);
    
}

	public String BlockOwnDecrypt(ZaldenorSession session, String cipher)  {
	
	    byte[]  plain = null;
	    byte[]  bytMacKey = null;
	    byte[]  bytKey = null;
	    byte[]  bytIV = null;
	    byte[]  bytCipher = null;
	
	    if ( session == null ) {
				ZaldenorLog.write(config, 1,"Cipher.BlockOwnDecrypt: session is null");
				return new String("");
			}
		    
		if ( cipher == null ) {
			ZaldenorLog.write(config, 1,"Cipher.BlockOwnDecrypt: cipher is null");
			return new String("");
		}		
	    
	    bytCipher = cipher.getBytes();
	    
	    
	    // Mode 0 selects the client keys, the same side BlockEncrypt uses. So with an unchanged
	    // mode this reads back what BlockEncrypt produced.
	    if ( session.mode == 0 ) {
	        bytMacKey = session.client_MAC_key.getBytes();
	   		bytKey = session.client_key.getBytes();
	    	bytIV = session.client_IV.getBytes();
	    }
	    
	    else {
	        bytMacKey = session.server_MAC_key.getBytes();
	   		bytKey = session.server_key.getBytes();
	    	bytIV = session.server_IV.getBytes();
	    }
	
	    plain = xecurelib.blockDec( session.bulk_cipher_algorithm
		                           ,session.hash_algorithm
		                           ,bytMacKey
		                           ,bytKey
		                           ,bytIV
		                           ,bytCipher
		   						 );
	
	    // A decryption failure returns null here. A null session or null cipher still returns an
	    // empty string, so callers must handle both.
	    if(plain == null){
	    	ZaldenorLog.write(config, 1,"Cipher.BlockOwnDecrypt: plain is null. error while decryption.");			
			return null;
	    }
	    
	    
	    if ( encodingCharSet != null) {
			
			try {
				return new String( plain, encodingCharSet);			       
			} catch ( UnsupportedEncodingException e ) {
				ZaldenorLog.write(config, 1,"Cipher.BlockOwnDecrypt: UnsupportedEncodingException [" + encodingCharSet + "]");
			}			
		}
	    
	    return new String(plain);
	}


    /**
     * <b>함수 기능 : 복호화된 문자열을 String  타입으로 리턴한다 </b> <br>

     * 
     */ 
    public String BlockOwnDecrypt2(ZaldenorSession session, String cipher)
    {

        byte[]  plain               = null;
        byte[]  bytMacKey           = null;
        byte[]  bytKey              = null;
        byte[]  bytIV               = null;
        byte[]  bytCipher           = null;
        
	    if ( session == null ) {
				ZaldenorLog.write(config, 1,"Cipher.BlockOwnDecrypt2: session is null");
				return new String("");
			}
	    
		if ( cipher == null ) {
			ZaldenorLog.write(config, 1,"Cipher.BlockOwnDecrypt2: cipher is null");
			return new String("");
		}	
       
		bytCipher = cipher.getBytes();
        
        // Same-side key choice as BlockOwnDecrypt, paired with blockDec2 to read BlockEncrypt2
        // output under the same mode.
        if ( session.mode == 0 )
        {
            bytMacKey = session.client_MAC_key.getBytes();
       		bytKey = session.client_key.getBytes();
        	bytIV = session.client_IV.getBytes();
        }

        else
        {
            bytMacKey = session.server_MAC_key.getBytes();
       		bytKey = session.server_key.getBytes();
        	bytIV = session.server_IV.getBytes();
        }


        plain = xecurelib.blockDec2(    session.bulk_cipher_algorithm
                                        ,session.hash_algorithm
                                        ,bytMacKey
                                        ,bytKey
                                        ,bytIV
                                        ,bytCipher
                                    );

        // Unlike BlockOwnDecrypt, this variant returns an empty string on failure.
        if ( plain == null ) {
	    	ZaldenorLog.write(config, 1,"Cipher.BlockOwnDecrypt2: plain is null. error while decryption.");			
			return new String("");
	    }
        
	    if ( encodingCharSet != null) {
			
			try {
				return new String( plain, encodingCharSet);			       
			} catch ( UnsupportedEncodingException e ) {
				ZaldenorLog.write(config, 1,"Cipher.BlockOwnDecrypt2: UnsupportedEncodingException [" + encodingCharSet + "]");
			}			
		}
	    
	    return new String(plain);
        

    }

	

	
	/**
	 * Builds a keyed digest by running SHA-1 over the MAC key bytes followed by the message bytes,
	 * then hex-encodes it. A 20-byte SHA-1 result gives 40 lowercase hex characters.
	 */
	public String getHMAC(ZaldenorSession session, String str)  {

	    byte[] bytMacKey = null;
	    byte[] bytMessage = null;
	    byte[] bHMAC = null;
	    
	    if(session == null) {
	    	ZaldenorLog.write(config, 1,"Cipher.BlockOwnDecrypt: session is null");
			return new String("");
	    }
	
	    // The MAC key follows the same mode rule as BlockEncrypt: 0 selects the client key,
	    // anything else the server key.
	    if(session.mode == 0)
	        bytMacKey = session.client_MAC_key.getBytes();
	    else
	    	bytMacKey = session.server_MAC_key.getBytes();
	    
	    // An unsupported charset here prints a stack trace instead of going through ZaldenorLog,
	    // then falls back to the default charset.
	    if ( encodingCharSet != null) {
			
			try {
				bytMessage = str.getBytes(encodingCharSet);			       
			} catch ( UnsupportedEncodingException e ) {
				e.printStackTrace() ;
				bytMessage = str.getBytes();
			}			
		} else {
			bytMessage = str.getBytes();
		}
	    
	    
	    // 키 바이트 뒤에 메시지 바이트를 이어 붙여 SHA-1 로 다이제스트한다
	    byte[] allMessage = new byte[bytMacKey.length + bytMessage.length];
	    
	    // The key fills the front of the buffer and the message starts right after it at offset
	    // bytMacKey.length. For example, a 20-byte key and a 5-byte message give a 25-byte input.
	    System.arraycopy(bytMacKey, 0, allMessage, 0, bytMacKey.length);
	    System.arraycopy(bytMessage, 0, allMessage, bytMacKey.length, bytMessage.length);

	    
	    // The algorithm name is spelled "SHA-1" here, unlike the "SHA1" spelling getHash accepts.
	    bHMAC = XWMessageDigest.digest("SHA-1", allMessage);
	
	    return (toHexString(bHMAC));
	}
	
	/**
	 * Splits strM into a message and a hex MAC at the delimiter, recomputes getHMAC over the
	 * message and compares the two. Returns false when the delimiter is missing or the session is
	 * null.
	 */
	public boolean verifyHMAC(ZaldenorSession session, String strM, String strDelimeter)  
	{

	    boolean result = false;
	    String strMessage = null;
	    String strHMAC = null;
	    int position = -1;
	
	    // indexOf finds the first match, so the message part must not contain the delimiter, but
	    // the MAC part may. With an empty delimiter the position is 0: the message is empty and
	    // the whole string is treated as the MAC.
	    position = strM.indexOf(strDelimeter);
	    if(position == -1)
	    {
	    	ZaldenorLog.write(config, 1,"Cipher.verifyHMAC : delimeter was not found");	        
	        return result;
	    }
	
	    // For example, "hello|ab12" with delimiter "|" splits at position 5, giving message
	    // "hello" and MAC "ab12".
	    strMessage = strM.substring(0, position);
	    strHMAC = strM.substring(position + strDelimeter.length());
	    
	    // MessageDigest.isEqual compares the two hex byte arrays. The expected value is computed
	    // only when the session is non-null, because of the short-circuit.
	    if(session != null && java.security.MessageDigest.isEqual(strHMAC.getBytes(), getHMAC(session, strMessage).getBytes()))
	        result = true;
	    else
	        result = false;
	
	    return result;	    
	}

	/**
	 * Hashes text with a named algorithm through the native library and returns lowercase hex.
	 * Unknown names, empty text and library failures all give an empty string.
	 */
	public String getHash(String hash_algorithm, String plain)  
	{
	
	    byte[]  bytPlain = null;
	    byte[]  hash    = null;
	    int     alg   = 0;
	    
	    // An empty string is rejected as well as null, so there is no way to hash zero bytes
	    // through this method.
	    if(plain==null || plain.equals("")) {
	    	ZaldenorLog.write(config, 1,"Cipher.getHash: plain is null");
			return new String("");
	    }
	    
	    if(hash_algorithm==null || hash_algorithm.equals("")) {
	    	ZaldenorLog.write(config, 1,"Cipher.getHash: hash_algorithm is null");
			return new String("");
	    }
	    
	    // Logged at level 4, while every error path in this file logs at level 1.
	    ZaldenorLog.write(config, 4,"Cipher.getHash : hash_algorithm ["+hash_algorithm+"]");
	    
	    if ( encodingCharSet != null) {
			
			try {
				bytPlain = plain.getBytes(encodingCharSet);			       
			} catch ( UnsupportedEncodingException e ) {
				e.printStackTrace() ;
				bytPlain = plain.getBytes();
			}			
		} else {
			bytPlain = plain.getBytes();
		}    
	    
	
	    // Names are matched exactly and are case-sensitive, and map to codes 1 to 9 for the
	    // library. For example, "SHA256" gives 6, while "sha256" or "SHA-256" leaves alg at 0 and
	    // is rejected below.
	    if(hash_algorithm.equals("MD2"))        alg =1;
	    else if(hash_algorithm.equals("MD5"))   alg =2;
	    else if(hash_algorithm.equals("SHA1"))  alg =3;
	    else if(hash_algorithm.equals("HAS160"))  alg =4;
	    else if(hash_algorithm.equals("RIPEMD160"))  alg =5;
	    else if(hash_algorithm.equals("SHA256"))  alg =6;
	    else if(hash_algorithm.equals("SHA384"))  alg =7;
	    else if(hash_algorithm.equals("SHA512"))  alg =8;
	    else if(hash_algorithm.equals("SHA224"))  alg =9;
	    
	    if(alg == 0){
	    	ZaldenorLog.write(config, 1,"Cipher.getHash: hash_algorithm is invalid");			
			return new String("");
	    }
	    // The numeric code, not the name, is what the library sees.
	    hash = xecurelib.getHash(alg, bytPlain);
	    
	    if( hash == null ) {
	    	ZaldenorLog.write(config, 1,"Cipher.getHash: Hashed is null. error while Hash.");			
			return new String("");
	    }
	    
	
	    // Each digest byte becomes two hex characters, so a 32-byte SHA256 digest yields 64
	    // characters.
	    return (toHexString(hash));
	}

	
	/**
	 * Returns length random bytes from the library as lowercase hex, so the string is twice as
	 * long as the request. For example, 16 gives 32 characters.
	 */
	public String getRamdomMsg(int length)  
	{
	
	    byte[]  aRandom = null;
	    
	
	    // Zero and any value above 256 are refused with an empty string.
	    if(length == 0 || length > 256){
	    	ZaldenorLog.write(config, 1,"Cipher.getRamdomMsg: length is invalid");			
			return new String("");
	    }
	    aRandom = xecurelib.getRamdomMessage(length);
	    
	    if( aRandom == null )
	    {
	    	ZaldenorLog.write(config, 1,"Cipher.getRamdomMsg : aRandom is null. error while Hash.");	        
			return new String("");
	    }
	    
	
	    return (toHexString(aRandom));
	}

	/**
	 * Lowercase digit table indexed by a 4-bit value from 0 to 15; toHexString depends on its
	 * order.
	 */
	private static char[] hexChar = { '0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};

	/**
	 * Static, so it can run without a Cipher instance. The buffer is sized at two characters per
	 * byte up front.
	 */
	public static String toHexString(byte[] bytes){
	        StringBuffer buffer=new StringBuffer(bytes.length*2);
	        for(int i=0;i<bytes.length;i++)
	        {
	                // Masking before the unsigned shift removes sign extension. For byte 0xA7
	                // (-89), the high nibble gives (0xA7 & 0xf0) >>> 4 = 10, which is 'a', and the
	                // low nibble 0x07 gives '7', making "a7".
	                buffer.append(hexChar[(bytes[i] & 0xf0)>>>4]);
	                buffer.append(hexChar[bytes[i] & 0x0f]);
	        }
	        return buffer.toString();
	 }
	
	
	
	/**
	 * Decodes hex text to raw bytes through the library. Returns null both for null input and when
	 * the library fails, never an empty array.
	 */
	public byte[] hexToByteArray(String hexEncodedString) {

    	byte[]  bytHexEncodedString = null;
        byte[]  retval  = null;
    	        
        if ( hexEncodedString == null ) {
			ZaldenorLog.write(config, 1,"Cipher.hexToByteArray : Input string is null.");
			return null;
		}    
    	
		if ( encodingCharSet != null) {
			
			try {
				bytHexEncodedString = hexEncodedString.getBytes(encodingCharSet);			       
			} catch ( UnsupportedEncodingException e ) {
				ZaldenorLog.write(config, 1,"Cipher.hexToByteArray: UnsupportedEncodingException [" + encodingCharSet + "]");
				bytHexEncodedString = hexEncodedString.getBytes();
			}			
		} else {
			bytHexEncodedString = hexEncodedString.getBytes();
		}
		
		
		// The hex digits are ASCII, so any ASCII-compatible charset gives the same input bytes
		// here.
		retval = xecurelib.hexDec(bytHexEncodedString);
        
        if ( retval == null ) {

			ZaldenorLog.write(config, 1,"Cipher.hexToByteArray: decoded string is null.");			
			return null;
		}
        
        return retval;
	}
	
    /**
     * Returns the Base64 text as a String. Null input or a library failure gives an empty string
     * rather than null.
     */
    public String base64Encode(byte[] bytBuffer) {
    	
        byte[]  bytBase64 = null;
        
    	
        if ( bytBuffer == null ) {
			ZaldenorLog.write(config, 1,"Cipher.base64Encode : Input byte is null.");
			return new String("");
		}
        
        bytBase64 = xecurelib.base64Enc(bytBuffer);
        
        if ( bytBase64 == null ) {

			ZaldenorLog.write(config, 1,"Cipher.base64Encode: encoded string is null.");			
			return new String("");
		}
        
        // The Base64 output bytes are decoded with the configured charset, or the platform default
        // when that name is rejected.
        if ( encodingCharSet != null) {
			
			try {
				return new String( bytBase64, encodingCharSet);			       
			} catch ( UnsupportedEncodingException e ) {
				ZaldenorLog.write(config, 1,"Cipher.base64Encode: UnsupportedEncodingException [" + encodingCharSet + "]");
			}			
		}
        
        return new String(bytBase64);
    }


    /**
     * <code>byte</code> 배열을 인자로 받아, base64 인코딩 한다..  <p>
     *
     * @param  bytBuffer  [IN] 입력된 버퍼 
     *
     * @return <code>byte[]</code> base64 인코딩된 바이트 배열.
     *
     */
    public byte[] base64EncodeEx(byte[] bytBuffer) {
        // Passes the buffer straight to the library with no null check or logging, so the
        // library's own result, including any null, reaches the caller.
        return xecurelib.base64Enc(bytBuffer);
    }

    
	/* base64로 인코딩된 문자열을 byte array 형태로 리턴한다 */
    public byte[] base64Decode(String str)
    {

    	byte[]  bytStr = null;
        byte[]  base64  = null;
    
        
        // Returns null here and on library failure, matching hexToByteArray rather than the
        // empty-string convention of the text methods.
        if ( str == null ) {
			ZaldenorLog.write(config, 1,"Cipher.base64Decode : Input string is null.");
			return null;
		}   
    	

		if ( encodingCharSet != null) {
			
			try {
				bytStr = str.getBytes(encodingCharSet);			       
			} catch ( UnsupportedEncodingException e ) {
				ZaldenorLog.write(config, 1,"Cipher.base64Decode: UnsupportedEncodingException [" + encodingCharSet + "]");
				bytStr = str.getBytes();
			}			
		} else {
			bytStr = str.getBytes();
		}

        
        
        // The Base64 text is first turned into bytes with the configured charset, and the library
        // decodes those bytes.
        base64 = xecurelib.base64Dec(bytStr);

        if ( base64 == null ) {

			ZaldenorLog.write(config, 1,"Cipher.base64Decode: decoded string is null.");			
			return null;
		}
        
        return base64;

    }
	
}
