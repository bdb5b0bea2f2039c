package zaldenor.servlet;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zaldenor.crypto.Cipher;

/**
 * ZaldenorServlet class
 */
public class ZaldenorServlet {
    
    /**
     * Config used for the cipher, the logging and the session; assigned only in set(), so it stays
     * null until a constructor reaches set().
     */
    ZaldenorConfig xecConfig      = null;
    /**
     * Created in set() from the resolved session id; its user-agent letter decides chunk sizes,
     * URL encoding and which decoder script each encrypt method emits.
     */
    ZaldenorSession zaldenorSession = null; // 세션 객체   
    /**
     * Built in set(), with the response's character encoding when the config asks for the page
     * charset.
     */
    Cipher cipher_instance      = null;
    
    /**
     * Both wrappers are assigned only after the session id is checked, so they are non-null
     * whenever a constructor returns normally.
     */
    public ZaldenorHttpServletRequest request;
    public ZaldenorHttpServletResponse response;
    
    /**
     * Markup that embeds the client plugin, adds a hidden form 'zaldenor' with field 'p' and
     * includes the client script; the first constructor fills it without CODEBASE, and set()
     * builds a CODEBASE variant only if it is still null.
     */
    public String sZaldenorClientObject;

    /**
     * Counter behind the span ids made by encryptEx; it is separate from encryptionAreaCount.
     */
    private int enc_count = 0;
    
    /**
     * UTIL method : 바이트를 %xx 형태로 escape
     * @param msg
     * @return
     */
    public static byte[] getEscape(byte[] msg) {

        // Each input byte becomes three output bytes, '%' plus two lowercase hex digits; an empty
        // array gives an empty result.
        byte tmp[] = new byte[msg.length*3];

        for(int i = 0; i < msg.length; i++) {
            tmp[i*3] = (byte)'%';
            
            // The byte is widened to int with sign extension, but masking with 0xf0 keeps 0..240,
            // so the shift always gives 0..15; for 0xEA it gives 0xE0>>4 = 14, written as 'e'.
            short shortData = (short)((msg[i]&0xf0)>>4);
            // Nibbles 10..15 map to 'a'..'f' (12 gives 12-10+'a' = 'c'), others to '0'..'9', so
            // '<' (0x3C) becomes "%3c".
            tmp[i*3+1] = shortData >= 10 ? (byte)(shortData - 10 + (byte)'a') : (byte)('0' + shortData);
            
            shortData = (short)(msg[i] & 0x0f);
            tmp[i*3+2] = shortData >= 10 ? (byte)(shortData - 10 + (byte)'a') : (byte)('0' + shortData);
        }
        return tmp;
    }
    
    /**
     * UTIL method : 문자열을 %xx 형태로 escape
     * @param msg
     * @return
     */
    public static String getEscape(String msg) {

        // Uses the platform default charset, so a character encoded as several bytes yields
        // several %xx triples; a null msg throws NullPointerException.
        return new String(getEscape(msg.getBytes()));
    }

    /**
     * ZaldenorServlet protocol constructor
     * @param req httpServletRequest
     * @param res httpServletResponse
     */
    public ZaldenorServlet(HttpServletRequest req, HttpServletResponse res) throws ZaldenorServletException, ZaldenorServletConfigException {
        // A local config is passed to set(), which stores it in the field; if construction throws,
        // the empty catch leaves it null and set() raises ZaldenorServletConfigException.
        ZaldenorConfig xecConfig = null;

        try{
            xecConfig = new ZaldenorConfig();
            
            // Built before set() runs, so set() leaves this variant without CODEBASE in place for
            // this constructor.
            sZaldenorClientObject =  "<OBJECT ID='ZaldenorWeb' CLASSID='CLSID:7E9FDB80-5316-11D4-B02C-00C04F0CD404' >\n";
            sZaldenorClientObject += "<COMMENT>\n";
            sZaldenorClientObject += "<EMBED type='application/x-SoftForum-XecSSL40' hidden=true name='ZaldenorWeb'>\n";
            sZaldenorClientObject += "<NOEMBED>\n";
            sZaldenorClientObject += "</COMMENT>\n";
            sZaldenorClientObject += "No ZaldenorWeb 4.0 PlugIn\n";
            sZaldenorClientObject += "</NOEMBED>\n";
            sZaldenorClientObject += "</EMBED>\n";
            sZaldenorClientObject += "</OBJECT>\n";
            sZaldenorClientObject += "<form name='zaldenor' ><input type=hidden name='p'></form>\n";
            sZaldenorClientObject += "<script language=javascript src='/ZaldenorObject/xecureweb.js'></script>";            
        }catch(Exception e){
        }
        
        set(xecConfig, req, res);
     }
    
    /**
     * ZaldenorServlet protocol constructor
     * @param xecConfig  zaldenor config
     * @param req  httpServletRequest
     * @param res  httpServletResponse
     */
    public ZaldenorServlet(ZaldenorConfig xecConfig, HttpServletRequest req, HttpServletResponse res) throws ZaldenorServletException, ZaldenorServletConfigException {
        set(xecConfig, req, res);
     }

    /**
     * Order matters: the config check comes first, then the cipher, the agent letter and the
     * session id, and the wrappers come last once the session is valid, so any failure throws
     * before request and response are assigned.
     */
    private void set(ZaldenorConfig xecConfig, HttpServletRequest req, HttpServletResponse res) throws ZaldenorServletException, ZaldenorServletConfigException {
        String userAgent = req.getHeader("User-Agent");
        String clientAddress = req.getRemoteAddr();
        this.xecConfig = xecConfig;

        //config 실패시
        if ( this.xecConfig == null ) {
            throw new ZaldenorServletConfigException("ZaldenorWeb : Cannot get zaldenor config file. You have to set 'ZaldenorServletConfFilePath' init parameter to your servlet engine, or make a 'ZaldenorConf' link to xecureweb 'conf' directory in servlet engine runner's home directory.");
        }
        // Only the three-argument constructor arrives here with a null value; this variant adds a
        // CODEBASE whose version comes from the config.
        if ( sZaldenorClientObject == null ) {
            
            sZaldenorClientObject = "<OBJECT ID='ZaldenorWeb' CLASSID='CLSID:7E9FDB80-5316-11D4-B02C-00C04F0CD404' CODEBASE='/ZaldenorObject/xw40_install.cab#Version=" + this.xecConfig.getClientVersion() + "' >\n";
            sZaldenorClientObject += "<COMMENT>\n";
            sZaldenorClientObject += "<EMBED type='application/x-SoftForum-XecSSL40' hidden=true name='ZaldenorWeb'>\n";
            sZaldenorClientObject += "<NOEMBED>\n";
            sZaldenorClientObject += "</COMMENT>\n";
            sZaldenorClientObject += "No ZaldenorWeb 4.0 PlugIn\n";
            sZaldenorClientObject += "</NOEMBED>\n";
            sZaldenorClientObject += "</EMBED>\n";
            sZaldenorClientObject += "</OBJECT>\n";
            sZaldenorClientObject += "<form name='zaldenor' ><input type=hidden name='p'></form>\n";
            sZaldenorClientObject += "<script language=javascript src='/ZaldenorObject/xecureweb.js'></script>";            
        }
        // The response charset is used only when the flag is on and a response exists; otherwise
        // the single-argument Cipher is built.
        if( this.xecConfig.getUsePageCharset() && res!=null ){
            cipher_instance = new Cipher(this.xecConfig, res.getCharacterEncoding());
        }
        else{
            cipher_instance = new Cipher(this.xecConfig);
        }
        
        //agent 확인해서 M, N, G, I 중 하나로
        String agent_type = "M";
        // A missing User-Agent or any containing MSIE gives M, and M also stays the default.
        if(userAgent==null || userAgent.indexOf("MSIE")!=-1){
            agent_type = "M";
        }else{  
            if(userAgent.indexOf("Gecko")<=0 && userAgent.indexOf("Opera")==-1){
                agent_type = "N";
            }
            else if(userAgent.indexOf("iPhone")>0 || userAgent.indexOf("iPad")>0){
                agent_type = "I";       
            }else{
                agent_type = "G";
            }
        }
        
        //세션 아이디 구하기
        String zaldenorSid = this.getZaldenorSessionId(req, res);
        // Null means neither a usable q parameter nor, when enabled, an SID cookie was found.
        if(zaldenorSid == null) {
            ZaldenorLog.write(this.xecConfig, 1, "ZaldenorHttpServlet.service : ["+clientAddress+"] invalid request. no session id.");
            throw new ZaldenorServletException("ZaldenorWeb : no session id.");
        } 
        
        //session 생성
        zaldenorSession = new ZaldenorSession(this.xecConfig, zaldenorSid, req.getRequestURI(), agent_type);
        
        //세션실패
        if(zaldenorSession.getSessionId() == null) {
            // The session reports a null id when the given id is not accepted, and the request is
            // refused.
            ZaldenorLog.write(this.xecConfig, 1, "ZaldenorHttpServlet.service : ["+clientAddress+"] invalid session id , or expired session id.");
            throw new ZaldenorServletException("ZaldenorWeb : Invalid session id, expired session id. ["+zaldenorSid+"]");
        }            
        
        ZaldenorLog.write(this.xecConfig, 4, "ZaldenorHttpServlet.service : ["+clientAddress+"]");
        
        // Downstream code reads the request and response through these wrappers, which share the
        // session just opened.
        this.request = new ZaldenorHttpServletRequest(zaldenorSession , req);
        this.response = new ZaldenorHttpServletResponse(zaldenorSession ,res);
    }
    
    /**
     * request에서 세션 아이디를 뽑아냄
     * @param httpServletRequest
     * @return session id(string)
     */
    private String getZaldenorSessionId(HttpServletRequest desRequest, HttpServletResponse res) {
        // A non-empty q parameter takes precedence; the SID cookie is consulted only when q is
        // null or empty and the config enables SID cookies.
        String paramString=desRequest.getParameter("q");
        String SID=null;
        if( (paramString==null) || paramString.equals("")) {
            if(xecConfig.isUseSIDCookie() == false) {
                return null;
            } else {
                ZaldenorLog.write(xecConfig, 4, "ZaldenorHttpServlet.getZaldenorSessionId : UseSIDCookie is on. Try to find cookie SID");
                Cookie[] cookies = desRequest.getCookies();
                if( cookies == null ) {
                    ZaldenorLog.write(xecConfig, 4, "ZaldenorHttpServlet.getZaldenorSessionId : UseSIDCookie is on. There is no cookie SID ");
                    return null;
                }
                // The first cookie named exactly SID wins, even if its value is empty.
                for ( int i = 0; i < cookies.length; i++ ) {
                    String cookieName = cookies[i].getName();
                    if ( cookieName != null && cookieName.equals("SID") ) {
                        String cookieValue = cookies[i].getValue();
                        ZaldenorLog.write(xecConfig, 4, "ZaldenorHttpServlet.getZaldenorSessionId : UseSIDCookie is on. find cookie SID");
                        return cookieValue;
                    }
                }
                ZaldenorLog.write(xecConfig, 4, "ZaldenorHttpServlet.getZaldenorSessionId : UseSIDCookie is on. There is no cookie SID ");
                return null;
            }
        }
                
        //q= 값에서 ';' 앞까지가 세션 아이디
        int index = paramString.indexOf(';');
        // A q starting with ';' yields no session id, for example ";abc".
        if(index==0) return null;
        if(index<0) index = paramString.length();
        // The session id is the text before the first ';': "abc;def" gives "abc", and "abc" with
        // no ';' gives "abc".
        SID=paramString.substring(0,index);

        // Writing the id back as an SID cookie on path "/" lets later requests that omit q find it
        // through the cookie branch.
        if(xecConfig.isUseSIDCookie() == true) {
            Cookie sidCookie = new Cookie("SID", SID);
            sidCookie.setPath("/");
            String domainName = xecConfig.getCookieDomainName();
            if ( domainName != null && !domainName.equals("")) {
                sidCookie.setDomain(domainName);
            }
            res.addCookie(sidCookie);
            ZaldenorLog.write(xecConfig, 4, "ZaldenorHttpServlet.getZaldenorSessionId : UseSIDCookie is on. SID cookie is set");            
        } 
        return SID;
    }
    
    public ZaldenorSession getZaldenorSession() {
        return zaldenorSession;
    }

    /*//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    encryption 

    @param String
    @return String(encrypt)
    
    *//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    private int encryptionAreaCount = 0;
    /**
     * Post-increment, so the first call returns "EncryptionAreaID_0" and the next
     * "EncryptionAreaID_1"; rawEncrypt and encryptEx share it, which keeps div ids distinct within
     * one instance.
     */
    public String getEncryptionAreaID(){
        return("EncryptionAreaID_"+encryptionAreaCount++);
    }
    
    /**
     * 암호화된 데이터를 얻는다.
     * @param str  plain data
     * @return     cipher data
     */
    public String encrypt(String str) { // 암호화 함수

        // Returns an empty string rather than failing; rawEncrypt, csEncrypt and xmlEncrypt do not
        // make this session check.
        if ( zaldenorSession.getSessionId() == null || str==null) {
            return new String("");
        }
        
        ZaldenorLog.write(xecConfig , 4, "ZaldenorServlet.encrypt : plain length ["+str.length()+"]");
        StringBuffer cipher = new StringBuffer();
        String  agent_org        = zaldenorSession.getUserAgent();
        
        // For N agents the text is cut after each closing script tag, and each piece is encrypted
        // and wrapped separately.
        if (agent_org!=null && agent_org.length() > 0 && agent_org.charAt(0) == 'N') {
            String upstr = str.toUpperCase();
            //'script' 태그를 통째로 인식해야하기 때문에 하나씩 다 encrypt해야함
            int i=0; 
            int j=0,k=0;
            int endTagLen = "</SCRIPT>".length();
            do{
                // Searching the upper-cased copy matches the tag in any letter case, and the
                // offset found is applied to the original str.
                j=upstr.indexOf("</SCRIPT>",i);
                if(j==-1){
                    j = str.length();
                    cipher.append(rawEncrypt(str.substring(i, j)));
                    break;
                }else{
                    // The cut is placed after the tag, so "a</script>b" yields pieces "a</script>"
                    // and "b".
                    k=j+endTagLen;
                }
                cipher.append(rawEncrypt(str.substring(i,k)));
                i = k;
            }while(j!=-1);
        } else {
            cipher.append(rawEncrypt(str));
        }
        return  cipher.toString();
    }
    
    /**
     * 암호화된 데이터를 script 태그로 감싸서 얻는다.
     * @param str  plain data
     * @return     cipher data
     */
    public String rawEncrypt(String str) { // 암호화 함수

        // No session check here, unlike encrypt.
        if ( str==null )    return new String("");

        String escape_msg  = null;
        String cipher      = null;

        StringBuffer scriptBuf = null;
        String  agent_org      = zaldenorSession.getUserAgent();
        
        if (agent_org!=null && agent_org.length() > 0 && agent_org.charAt(0) == 'N') {
            // Only N agents get URL encoding before encryption; encryptEx does the same, while
            // csEncrypt and xmlEncrypt never do.
            str = cipher_instance.urlEncode(str);
        }
        
        ZaldenorLog.write(xecConfig , 4, "ZaldenorServlet.rawEncrypt : plain length ["+str.length()+"]");
        cipher = cipher_instance.BlockEncrypt(zaldenorSession,str);
       
        ZaldenorLog.write(xecConfig , 4, "ZaldenorServlet.rawEncrypt : cipher ["+cipher+"]");
       
        // 응답 데이터를 위한 버퍼 생성...
        scriptBuf = new StringBuffer(xecConfig.getResponseBufferSize());
        
        ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), 2,"ZaldenorServlet.rawEncrypt : add EncryptionArea tag <div>");

        // The area id names the wrapping div and is also handed to BlockDec in the decoder script
        // below.
        String encryptionAreaID = getEncryptionAreaID();
        scriptBuf.append("<div id='"+encryptionAreaID+"'>");
        scriptBuf.append("<script language='javascript' type='text/javascript'>\n");
        scriptBuf.append("//<![CDATA[\n");
        
        if (agent_org!=null && agent_org.length() > 0 && agent_org.charAt(0) == 'N') {
            scriptBuf.append("var s = '';\n");
            int     i;
            // The ciphertext is split into JavaScript string literals: 4096 characters for N, 128
            // for other agents. For 300 characters at 128, 300/128 = 2 full chunks (0..127 and
            // 128..255) are written here, and the 44-character remainder from 256 is appended
            // below.
            for( i=0; i<cipher.length()/4096; ++i) {
                scriptBuf.append("s += '");
                scriptBuf.append(cipher.substring(i*4096, i*4096+4096));
                scriptBuf.append("';\n");
            }
            // An exact multiple of the chunk size leaves no remainder and adds no extra line.
            if (cipher.length()%4096 > 0) {
                scriptBuf.append("s += '");
                scriptBuf.append(cipher.substring(i*4096));
                scriptBuf.append("';\n");
            }
        } else {
            scriptBuf.append("var s = '';\n");
            int     i;
            for( i=0; i<cipher.length()/128; ++i) {
                scriptBuf.append("s += '");
                scriptBuf.append(cipher.substring(i*128, i*128+128));
                scriptBuf.append("';\n");
            }
            if (cipher.length()%128 > 0) {
                scriptBuf.append("s += '");
                scriptBuf.append(cipher.substring(i*128));
                scriptBuf.append("';\n");
            }
        }
        scriptBuf.append("//]]>\n");        
        scriptBuf.append("</script>");
        
        
        if (agent_org!=null && agent_org.length() > 0 && agent_org.charAt(0) == 'I') { //iphone 
            scriptBuf.append("<script language='javascript' type='text/javascript'>\n");
            scriptBuf.append("//<![CDATA[\n");
            scriptBuf.append("document.write(unescape('%3c%73%63%72%69%70%74%3e%0d%0a%64%6f%63%75%6d%65%6e%74%2e%77%72%69%74%65%28%42%6c%6f%63%6b%44%65%63%28%73%29%29%3b%0d%0a%3c%2f%73%63%72%69%70%74%3e'));\n");            
            scriptBuf.append("//]]>");
            scriptBuf.append("</script>");            
            scriptBuf.append("</div>");
        }
        else {
            scriptBuf.append("<script language='javascript' type='text/javascript'>\n");
            scriptBuf.append("//<![CDATA[\n");
            // The inner script is %-escaped and written out with document.write(unescape(...)), so
            // its literal script tags never appear in the text of the enclosing script; it calls
            // BlockDec with s and the area id.
            escape_msg = getEscape("<script language='javascript' type='text/javascript'>\r\ndocument.write(BlockDec(s, "+ encryptionAreaID +"));\r\n</script>");
            scriptBuf.append("document.write(unescape('" + escape_msg + "'));\n");            
            ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), 4,"ZaldenorServlet.rawEncrypt : escape_msg ["+escape_msg+"]");
            scriptBuf.append("//]]>\n");            
            scriptBuf.append("</script>");
            scriptBuf.append("</div>");
        }

        String cipherScript = scriptBuf.toString();
        
        ZaldenorLog.write(xecConfig , 4, "ZaldenorServlet.rawEncrypt : cipher script ["+cipherScript +"]");

        return cipherScript ;
    }

    
	//-----------------------------------------------------------
	/**
	* 암호화된 데이터를 얻는다.(anysign연동)
	* @param str  plain data
	* @return     cipher data
	*/
	public String encryptEx(String str) { // 암호화 함수

		// Variant of rawEncrypt: non-N agents use BlockEncrypt2 and an empty span that BlockDecEx
		// fills, while N agents get the BlockDec output as in rawEncrypt.
		String SpanID = null;
		String cipher_org = null; 
		String escape_msg = null; 
		
		StringBuffer cipher = null; 
		String  agent_org          = "N";

		if ( str==null )
			return new String("");

		// 카운트 증가
		enc_count++;
 
		//걍 넷스케이프 처리.
		agent_org = zaldenorSession.getUserAgent();
		if (agent_org!=null && agent_org.length() > 0 && agent_org.charAt(0) == 'N') {
			str = cipher_instance.urlEncode(str);
		}
		ZaldenorLog.write(xecConfig , 4, "ZaldenorServlet.rawEncrypt : plain length ["+str.length()+"]");
		// Any agent letter other than N selects BlockEncrypt2; N keeps BlockEncrypt on the
		// URL-encoded text.
		if(agent_org.charAt(0) != 'N') //넷스케이프가 아니면 BlockEncrypt2
			cipher_org = cipher_instance.BlockEncrypt2(zaldenorSession,str);
		else
			cipher_org = cipher_instance.BlockEncrypt(zaldenorSession,str);
		ZaldenorLog.write(xecConfig , 4, "ZaldenorServlet.rawEncrypt : cipher ["+cipher_org+"]");

		
		// 응답 데이터를 위한 버퍼 생성...
		cipher = new StringBuffer(xecConfig.getResponseBufferSize());
		
		
		// Empty span placed ahead of the div; its id is the target handed to BlockDecEx below.
		if(agent_org.charAt(0) != 'N'){// 넷스케이프가 아니면 태그생성
			StringBuffer span = new StringBuffer();
			// enc_count is raised once on entry and again here, so the first non-N call yields
			// span id "xw2" and the next "xw4".
			enc_count++;
			SpanID = "xw" + enc_count;
			span.append("<span id=" + SpanID + ">");
			span.append("</span>");
			cipher.append(span);
		}

		ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), 2,"ZaldenorServlet.rawEncrypt : add AnySign tag <div>");

		String encryptionAreaID = getEncryptionAreaID();
		cipher.append("<div id='"+encryptionAreaID+"'>");
		cipher.append("<script language='javascript' type='text/javascript'>\n");
		cipher.append("//<![CDATA[\n");
		
		if (agent_org!=null && agent_org.length() > 0 && agent_org.charAt(0) == 'N') {
			cipher.append("var s = '';\n");
			int     i;
			for( i=0; i<cipher_org.length()/4096; ++i) {
				cipher.append("s += '");
				cipher.append(cipher_org.substring(i*4096, i*4096+4096));
				cipher.append("';\n");
			}
			if (cipher_org.length()%4096 > 0) {
				cipher.append("s += '");
				cipher.append(cipher_org.substring(i*4096));
				cipher.append("';\n");
			}
		} else {
			cipher.append("var s = '';\n");
			int     i;
			for( i=0; i<cipher_org.length()/128; ++i) {
				cipher.append("s += '");
				cipher.append(cipher_org.substring(i*128, i*128+128));
				cipher.append("';\n");
			}
			if (cipher_org.length()%128 > 0) {
				cipher.append("s += '");
				cipher.append(cipher_org.substring(i*128));
				cipher.append("';\n");
			}
		}
		cipher.append("//]]>\n");
		cipher.append("</script>");

		if(agent_org.charAt(0) != 'N') //넷스케이프가 아니면 BlockDecEx로 span에 복호화
		{
			escape_msg = getEscape("<script>\r\nBlockDecEx(s,'" + SpanID + "');\r\n</script>");
			cipher.append("<script language='javascript' type='text/javascript'>\ndocument.write(unescape('"+ escape_msg +"'));\n</script>");
			cipher.append("</div>");
		}
		else if (agent_org!=null && agent_org.length() > 0 && agent_org.charAt(0) == 'I') { //iphone 
			cipher.append("<script language='javascript' type='text/javascript'>\n");
			cipher.append("//<![CDATA[\n");
			cipher.append("document.write(unescape('%3c%73%63%72%69%70%74%3e%0d%0a%64%6f%63%75%6d%65%6e%74%2e%77%72%69%74%65%28%42%6c%6f%63%6b%44%65%63%28%73%29%29%3b%0d%0a%3c%2f%73%63%72%69%70%74%3e'));\n");            
			cipher.append("//]]>");
			cipher.append("</script>");            
			cipher.append("</div>");
		} else {
			// N agents end here, with the same BlockDec decoder script as rawEncrypt.
			cipher.append("<script language='javascript' type='text/javascript'>\n");
			cipher.append("//<![CDATA[\n");
			escape_msg = getEscape("<script language='javascript' type='text/javascript'>\r\ndocument.write(BlockDec(s, "+ encryptionAreaID +"));\r\n</script>");
			cipher.append("document.write(unescape('" + escape_msg + "'));\n");
			ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), 4,"ZaldenorServlet.rawEncrypt : escape_msg ["+escape_msg+"]");
			cipher.append("//]]>\n");
			cipher.append("</script>");
			cipher.append("</div>");
		}
		
		String cipherScript = cipher.toString();
		ZaldenorLog.write(xecConfig , 4, "ZaldenorServlet.rawEncrypt : cipher script ["+cipherScript +"]");

		return cipherScript ;
	}
    //-----------------------------------------------------------

    /**
     * 암호화된 데이터를 얻는다(client 사용용)
     * @param str  plain data
     * @return     cipher data
     */
    public String csEncrypt(String str) { // 암호화 함수

        // Returns the bare ciphertext with no script wrapper, no URL encoding and no session
        // check.
        if ( str==null )    return new String("");
        
        return cipher_instance.BlockEncrypt(zaldenorSession,str);
    }

    /**
     * 암호화된 데이터를 javascript tag 로 쌓여서 얻는다(File로 적용시).
     * @param str  plain data
     * @return     cipher data
     */
    public String xmlEncrypt(String str) {
        // An empty string is also returned unchanged, unlike rawEncrypt, which encrypts it.
        if( (str==null)||str.equals("") )    return new String("");
        
        String  agent_org     = zaldenorSession.getUserAgent();
        
        ZaldenorLog.write(xecConfig , 4, "ZaldenorServlet.xmlEncrypt : call cipher.BlockEncrypt");
        String cipher = cipher_instance.BlockEncrypt(zaldenorSession, str);        
        ZaldenorLog.write(xecConfig , 4, "ZaldenorServlet.xmlEncrypt : cipher.BlockEncrypt cipher="+cipher);
        StringBuffer cipherScript = new StringBuffer();

        cipherScript.append("<script language='javascript' type='text/javascript'>\n");
        cipherScript.append("var xmlfilepath = '';\n");
        cipherScript.append("var file = 'file://';\n");        
        cipherScript.append("var encXML = '';\n");
                
        // N agents get 4096-character chunks, others 1024.
        if (agent_org!=null && agent_org.length() > 0 && agent_org.charAt(0) == 'N') {
            int     i;
            for(i=0; i<cipher.length()/4096; ++i) {
                cipherScript.append("encXML += '");
                cipherScript.append(cipher.substring(i*4096, i*4096+4096));
                cipherScript.append("';\n");
            }
            if (cipher.length()%4096 > 0) {
                cipherScript.append("encXML += '");
                cipherScript.append(cipher.substring(i*4096));
                cipherScript.append("';\n");
            }
        } 
        else {
            int     i;
            // For 2500 characters, 2500/1024 = 2 full chunks are written here, and the
            // 452-character remainder starting at 2048 is appended below.
            for(i=0; i<cipher.length()/1024; ++i) {
                cipherScript.append("encXML += '");
                cipherScript.append(cipher.substring(i*1024, i*1024+1024));
                cipherScript.append("';\n");
            }
            if (cipher.length()%1024 > 0) {
                cipherScript.append("encXML += '");
                cipherScript.append(cipher.substring(i*1024));
                cipherScript.append("';\n");
            }
        }
        cipherScript.append("xmlfilepath = file + BlockXMLDec(encXML);\n");
        cipherScript.append("</script>\n");

        String cipherScriptEx = cipherScript.toString();
        ZaldenorLog.write(xecConfig , 4, "xmlEncrypt() ="+cipherScriptEx);
        return cipherScriptEx;
    }



}
