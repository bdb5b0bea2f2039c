/*
 * Wraps a servlet output stream so that page text between marker comments is encrypted and
 * replaced by script blocks that decrypt it in the browser. Bytes from write are decoded to text,
 * and print(String) scans that text for BEGIN/END markers of three kinds, holding back a marker
 * cut off at the end of a chunk. Each piece then goes to print_enc, which switches the region
 * flags, buffers text while a region is open and, on the closing marker, passes the buffer to
 * encrypt. encrypt picks a wrapper by region kind and by the first letter of the session's user
 * agent, and gets the ciphertext from Cipher. In transfer mode, markers are instead rewritten to
 * carry session key and algorithm fields, and text passes through unencrypted. Region flags, the
 * held fragment and leftover undecoded bytes live in fields, so one instance serves one response
 * in call order.
 */
package zaldenor.servlet;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

import javax.servlet.ServletOutputStream;

import zaldenor.crypto.Cipher;

/**
 * Every print and write overload ends in either print(String) or write(int), so marker handling
 * lives in those two paths.
 */
public class ZaldenorOutputStream extends ServletOutputStream
{
	
	/**
	 * Underlying response stream; every byte this class emits ends up here.
	 */
	private ServletOutputStream out;
	private zaldenor.servlet.ZaldenorSession zaldenorSession;
	/**
	 * Plain text of the currently open encryption region; cleared after each encrypt.
	 */
	private StringBuffer buffer;
	/**
	 * Initial capacity for buffer and for the StringBuffers built while wrapping ciphertext; it is
	 * not an upper limit.
	 */
	private int        buffer_size;
	/**
	 * True while inside a region of any kind; makes write(int), println and print_enc buffer
	 * instead of writing out.
	 */
	private boolean    encryptOn;
	/**
	 * Set only by BEGIN_XML_ENC and cleared at END_XML_ENC before encrypt runs, so encrypt sees it
	 * only when close or flush encrypts a region that is still open.
	 */
	private boolean    xmlEncryptOn;
 	/**
 	 * Set by END_XML_ENC just before encrypt, which then takes the xmlEncryptTr path; every BEGIN
 	 * marker clears it again.
 	 */
 	private boolean    xmlTransformOn;

	/**
	 * Set by BEGIN_EX_ENC and still true while END_EX_ENC encrypts, so rawEncrypt produces the
	 * BlockEncrypt2 and span form; it is cleared afterwards.
	 */
	private boolean    encryptExOn;
	/**
	 * Counts EX-form wrappers on this stream, giving span ids xw1, xw2 and so on.
	 */
	private int enc_count;
	private Cipher     cipher_instance;
    private boolean    transferMode;
	/**
	 * Trailing text that may be the start of a marker, held from one print call and prepended to
	 * the next; null when nothing is held.
	 */
	private String fragBuf = null;

	private static final String BEGIN_ENC_TAG       = "<!---BEGIN_ENC--->";
	private static final String END_ENC_TAG         = "<!---END_ENC--->";
 	private static final String BEGIN_XML_ENC_TAG   = "<!---BEGIN_XML_ENC--->";
 	private static final String END_XML_ENC_TAG     = "<!---END_XML_ENC--->";

	private static final String BEGIN_EX_ENC_TAG       = "<!---BEGIN_EX_ENC--->";
	private static final String END_EX_ENC_TAG         = "<!---END_EX_ENC--->";
	/**
	 * Length of the longest marker, 22 characters; findTagFrag treats a '<' at least this far from
	 * the end as not a cut-off marker.
	 */
	private static final int MAX_ENC_TAG_LEN =BEGIN_XML_ENC_TAG.length(); 
	private static final String lineSeparator =  System.getProperty("line.separator");
	/**
	 * Null unless the four-argument constructor ran; it then names the charset used to decode
	 * written bytes and to encode plain output.
	 */
	private String charSetEncoding = null;
	/**
	 * Built lazily in byteArray2String and reused by every later call.
	 */
	private CharsetDecoder decoder = null;
	/**
	 * Bytes of a multi-byte character left undecoded at the end of the previous write; they are
	 * prepended to the next write.
	 */
	private byte[] cutChar = new byte[0];

	/**
	 * Turns each byte into %xx with two lowercase hex digits, tripling the length; e.g. byte 0x41
	 * gives "%41" and 0xAB gives "%ab". Masking with 240 before the shift keeps the high nibble in
	 * 0..15, even for negative bytes.
	 */
	public static byte[] getEscape(byte[] msg) {
		byte[] c = new byte[msg.length * 3];

		short x;
		byte y;
		for (int i = 0; i < msg.length; i++) {
			c[i*3] = '%';
			x = (short)((msg[i] & 240) >> 4);
			if (x >= 10) y = (byte) (x - 10 + 'a');
			else         y = (byte)(x + '0');
			c[i*3 + 1] = y;
			x = (short)(msg[i] & 15);
			if (x >= 10) y = (byte)(x - 10 + 'a');
			else         y = (byte)(x + '0');
			c[i*3 + 2] = y;
		} 
		return c;
	}

	public static String getEscape(String msg) {
		// Uses the platform default charset for the bytes, so non-ASCII text is escaped according
		// to that encoding.
		return new String(getEscape(msg.getBytes()));
	}


	/**
	 * Without a charset, written bytes are decoded, and plain output encoded, with the platform
	 * default charset.
	 */
	public ZaldenorOutputStream(ZaldenorSession zaldenorSession, ServletOutputStream out, int buffer_size)
	{
		this.out = out;

		this.zaldenorSession = zaldenorSession;
		this.buffer_size = buffer_size; 
		this.enc_count=0;
		encryptExOn = false;
		encryptOn = false;
		xmlEncryptOn    = false;
		xmlTransformOn  = false; 
		buffer = new StringBuffer(buffer_size);
		transferMode = zaldenorSession.getZaldenorConfig().isTransferMode();
		cipher_instance = new Cipher(zaldenorSession.getZaldenorConfig());
		zaldenor.servlet.ZaldenorLog.write(zaldenorSession.getZaldenorConfig(),
			4, 
			"ZaldenorOutputStream.constructor : buffer size [" +buffer_size +"]");
	}
	 

	/**
	 * The charset is kept for decoding and encoding page text and is also given to Cipher.
	 */
	public ZaldenorOutputStream(ZaldenorSession zaldenorSession, ServletOutputStream out, int buffer_size, String charSet)
	{
		this.out = out;
		this.zaldenorSession = zaldenorSession;
		this.buffer_size = buffer_size; 
		this.enc_count=0;
		encryptExOn = false;
		encryptOn = false;
		xmlEncryptOn    = false;
		xmlTransformOn  = false; 
		buffer = new StringBuffer(buffer_size);
		transferMode = zaldenorSession.getZaldenorConfig().isTransferMode();
		cipher_instance = new Cipher(zaldenorSession.getZaldenorConfig(),charSet);
		zaldenor.servlet.ZaldenorLog.write(zaldenorSession.getZaldenorConfig(),
			4, 
			"ZaldenorOutputStream.constructor : buffer size [" +buffer_size +"] charset : [" +charSet +"]");
		charSetEncoding = charSet;
	}
	 
	public void close() throws IOException 
	{ 
		zaldenor.servlet.ZaldenorLog.write(zaldenorSession.getZaldenorConfig(),
			4, "ZaldenorOutputStream.close");

		// A held fragment is never a complete marker, so print_enc treats it as text: buffered if
		// a region is open, written out otherwise.
		if (fragBuf != null) {
			print_enc(fragBuf);
			fragBuf = null;
		}

		// A region left open: an error heading is written, then the buffered text is encrypted
		// with the current flags and written before the underlying stream is closed.
		if(encryptOn==true){
			    out.println("<h2>Error:< !---END_ENC---> tag needed.</h2>");
                String out_buffer = this.encrypt(buffer.toString());
                out.println(out_buffer);
                buffer.setLength(0);
		}

		out.close();		 
	}

	public void flush() throws IOException 
	{	
		zaldenor.servlet.ZaldenorLog.write(zaldenorSession.getZaldenorConfig(),
			4, "ZaldenorOutputStream.flush");
			
		// Unlike close, this leaves fragBuf and encryptOn as they are, so the region stays open
		// and later text keeps buffering into the emptied buffer.
		if(encryptOn==true){
                out.println("<h2>Error:< !---END_ENC---> tag needed.</h2>");
                String out_buffer = this.encrypt(buffer.toString());
                out.println(out_buffer);
                buffer.setLength(0);
                out.flush();
		}

		out.flush();		 
	}


	/**
	 * Bytes of a character cut at the end of b are kept and decoded with the next call.
	 */
	protected String byteArray2String(byte[] b,int offset, int len)
	{
		// The decoder is built once; an unknown charset name is logged and the platform default
		// decoder kept. Malformed or unmappable bytes become replacement characters instead of
		// throwing.
		if (decoder == null) {
			decoder = Charset.defaultCharset().newDecoder();
			if (charSetEncoding != null) {
				try {
					decoder = Charset.forName(charSetEncoding).newDecoder();
				}
				catch(IllegalArgumentException e) {
					zaldenor.servlet.ZaldenorLog.write(zaldenorSession.getZaldenorConfig(),
					1,
					"ZaldenorOutputStream.byteArray2String: UnsupportedEncodingException ["+charSetEncoding+"]");

				}
			}
			decoder.onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
		}
		// Leftover bytes from the previous call go first, so a split character is completed.
		ByteBuffer in = ByteBuffer.allocate(cutChar.length + len);
		in.put(cutChar).put(b, offset, len);
		in.flip();
		// Sized so the decoded text always fits: maxCharsPerByte chars per input byte, plus one.
		CharBuffer chars = CharBuffer.allocate((int) (in.remaining() * decoder.maxCharsPerByte()) + 1);
		// With endOfInput false, the decoder stops before an incomplete trailing sequence instead
		// of replacing it. E.g. in UTF-8, a three-byte character split 2+1 leaves 2 bytes in in;
		// they become cutChar and are joined to the 1 byte of the next call.
		decoder.decode(in, chars, false);
		cutChar = new byte[in.remaining()];
		in.get(cutChar);
		chars.flip();
		return chars.toString();

	}

	/**
	 * Page text goes out in the charset that write decodes it with.
	 */
	protected byte[] string2ByteArray(String s)
	{
		// An unsupported charset name falls through to the platform default.
		if (charSetEncoding != null) {
			try {
				return s.getBytes(charSetEncoding);
			}
			catch(UnsupportedEncodingException e) {
			}
		}
		return s.getBytes();
	}

/* implement ServletOutputStream interface */

	public void write( byte[] b, int off,int len) throws IOException 
	{
		// Decoding to text first lets print(String) find markers; bytes of a split character yield
		// no text until the next write.
		String s = byteArray2String(b,off,len);
		zaldenor.servlet.ZaldenorLog.write(zaldenorSession.getZaldenorConfig(),
			4, 
			"ZaldenorOutputStream: buf [" + s + "] off [" +off + "] len [" + len + "]");
		print(s);
	}


	/**
	 * Bypasses byte decoding and marker scanning. The value is appended as a char to the open
	 * region, or else written straight to out, which keeps only its low byte.
	 */
	public void write( int f ) throws IOException
	{
		if (encryptOn == true)
			buffer.append((char) f);
		else{
			out.write(f);		
		}


	}

	public void write( byte f[]) throws IOException 
	{
		write( f,0,f.length);
	}

	public void print(boolean f) throws IOException 
	{ 
		// Goes through write(byte[]), so the text is decoded and scanned for markers like any
		// other output.
		write(String.valueOf(f).getBytes()); 
	}

	public void print(char f) throws IOException 
	{ 
		// Unlike the other print overloads, this goes to write(int) and so skips marker scanning.
		write(f);
	}

	public void print(int f) throws IOException 
	{
		write(String.valueOf(f).getBytes()); 
	}

	public void print(long f) throws IOException 
	{ 
		write(String.valueOf(f).getBytes()); 
	}

	public void print(float f) throws IOException 
	{ 
		write(String.valueOf(f).getBytes());
	}

	public void print(double f) throws IOException 
	{ 
		write(String.valueOf(f).getBytes()); 
	}

	public void println() throws IOException 
	{ 
		// The separator follows wherever the preceding text went: into the open region, onto a
		// held fragment, or straight out.
		if (encryptOn == true)
			buffer.append(lineSeparator);
		else if(fragBuf != null){
			// Appended to the held fragment rather than written, so it stays behind the fragment's
			// text in the output.
			fragBuf = fragBuf.concat(lineSeparator);
		}
		else   
			out.println(); 

	}

	public void println(boolean f) throws IOException 
	{ 
		print(f);
		println(); 
	}

	public void println(char f) throws IOException 
	{ 
		print(f);
		println();
	}

	public void println(int f) throws IOException 
	{ 
		print(f);
		println();
	}

	public void println(long f) throws IOException 
	{ 
		print(f);
		println();
	}

	public void println(float f) throws IOException 
	{ 
		print(f);
		println();
	}

	public void println(double f) throws IOException { 
		print(f);
		println();
	}

	public void println(String f) throws IOException { 
		print(f);
		println();
	}


	/**
	 * Splits the text at the encryption tags and hands every piece to print_enc.
	 * A tag cut off at the end of the text is held back until the next call (or close).
	 * In transfer mode the BEGIN_ENC tags are rewritten with the session parameters instead.
	 */
	public void print(String f) throws IOException 
	{	
		// A null string prints as "null", as PrintStream does.
		if(f==null)
		{	f = "null";
		}

		int after_pos = 0;
		int endPos	  = 0;		
		int startPos  = 0;
		int nextPos   = -1;
		int len_of_BEGIN_TAG = BEGIN_ENC_TAG.length();
		int len_of_END_TAG   = END_ENC_TAG.length();

		String BEGIN_TAG;  

		// A fragment held from the previous call is completed by this text before any scanning.
		if (this.fragBuf != null){
			zaldenor.servlet.ZaldenorLog.write(zaldenorSession.getZaldenorConfig(),
				4, 
				"ZaldenorOutputStream.print : Tag Fragmentation added [" + this.fragBuf + "]");
			f = this.fragBuf.concat(f);
			this.fragBuf = null;	
		}


		// Only the tail that could start a marker is held back. A cut at position 0 means the
		// whole text is a fragment, so nothing is output until more text arrives or close runs.
		int tagFrag = findTagFrag(f);

		if(tagFrag>0)
		{
			fragBuf = f.substring(tagFrag);
			zaldenor.servlet.ZaldenorLog.write(zaldenorSession.getZaldenorConfig(),
			4, 
			"ZaldenorOutputStream.print : Tag Fragmentation found [" + this.fragBuf + "]");
			f = f.substring(0,tagFrag);
		}
		else if(tagFrag==0)
		{	fragBuf = f; 
			zaldenor.servlet.ZaldenorLog.write(zaldenorSession.getZaldenorConfig(),
				4, 
				"ZaldenorOutputStream.print : Tag Fragmentation found [" + this.fragBuf + "]");
			return;
		}


		// Transfer mode: each BEGIN_ENC marker is replaced by one carrying the session's MAC key,
		// key, IV, user agent and algorithm names, and all text is written unencrypted. print_enc
		// is not used, so no region flag changes.
		if(zaldenorSession.getZaldenorConfig().isTransferMode()==true)
		{	
			BEGIN_TAG = new String(
			     "<!---BEGIN_ENC?SMACKEY="+zaldenorSession.server_MAC_key +
				 "&SKEY="+zaldenorSession.server_key+
				 "&SIV="+zaldenorSession.server_IV+
				 "&UAGENT=" + zaldenorSession.getUserAgent() +
				 "&BALGO=" + zaldenorSession.bulk_cipher_algorithm+
				 "&HALGO=" + zaldenorSession.hash_algorithm + "&--->");
		
			// Text before the first marker goes straight out; with no marker, the whole text is
			// written and the call ends. A marker at position 0 writes nothing here.
			if((startPos = f.indexOf(BEGIN_ENC_TAG))>0)
			{   out.write(string2ByteArray(f.substring(0,startPos))); }
			else if(startPos == -1)
			{   out.write(string2ByteArray(f)); return; }
		
			while( true )
			{
				startPos = f.indexOf(BEGIN_ENC_TAG, after_pos);
				endPos   = f.indexOf(END_ENC_TAG, after_pos);	 
			 			 	
				// nextPos is the following BEGIN_ENC marker; the text between the two markers, END
				// markers included, is written as is.
				if((f.length()-startPos) > len_of_BEGIN_TAG) 
				{	nextPos = f.indexOf(BEGIN_ENC_TAG, startPos + len_of_BEGIN_TAG); }
				else
				{	nextPos = -1; }
		
				if((startPos == -1) && (endPos == -1))
				{	out.write(string2ByteArray(f)); break; }
		
				out.write(BEGIN_TAG.getBytes());
									
		
				if (nextPos == -1)
				{	out.write(string2ByteArray(f.substring(startPos+len_of_BEGIN_TAG))); break; }
				
				out.write(string2ByteArray(f.substring((startPos + len_of_BEGIN_TAG), nextPos)));
				
			
				if (startPos > endPos) after_pos = startPos + len_of_BEGIN_TAG; 		
				else after_pos = endPos + len_of_END_TAG;
				
		
				// Jumping to nextPos makes the next indexOf return that marker as startPos.
				if (after_pos < nextPos) after_pos = nextPos;			
			}
		
		}
		else // processing for the BEGIN and END tags
		{
			// Each pass finds the next BEGIN_ and END_ marker from after_pos and sends the text
			// and the markers to print_enc as separate strings, so print_enc's equals checks see
			// whole markers. E.g. for "a<!---BEGIN_ENC--->b<!---END_ENC--->c", startPos is 1 and
			// endPos is 20; "a", the BEGIN marker, "b" and the END marker are sent, after_pos
			// becomes 20+16=36, and the next pass finds nothing and sends "c".
			while( true )
			{  int beginVariantPos;
			   int endVariantPos;
		       startPos = f.indexOf("<!---BEGIN_", after_pos);
				if (startPos > -1)
				{
					// Checks the text right after the 11-character "<!---BEGIN_" prefix; a prefix
					// with any other suffix counts as no marker and stays in the text.
					if ((f.regionMatches(startPos+11,"ENC--->",0,7)))
					{
						beginVariantPos = -1;
						len_of_BEGIN_TAG = BEGIN_ENC_TAG.length();						
					}
					else if ((f.regionMatches(startPos+11,"XML_ENC--->",0,11)))
					{
						beginVariantPos = startPos+11;
						len_of_BEGIN_TAG = BEGIN_XML_ENC_TAG.length();						
					}

					else if ((f.regionMatches(startPos+11,"EX_ENC--->",0,10)))
					{
						beginVariantPos = startPos+10;
						len_of_BEGIN_TAG = BEGIN_EX_ENC_TAG.length();						
					}

					// unsupported tag: treat as no begin tag
					else
					{
						startPos = -1;
						beginVariantPos = -1;
						len_of_BEGIN_TAG = BEGIN_ENC_TAG.length();						
					}
				}
				else
				{
					beginVariantPos = -1;
					startPos = -1;
					len_of_BEGIN_TAG = BEGIN_ENC_TAG.length();						
				}

				endPos=f.indexOf("<!---END_", after_pos);
				if (endPos > -1)
				{
					// Same check after the 9-character "<!---END_" prefix.
					if ((f.regionMatches(endPos+9,"ENC--->",0,7)))
					{
						endVariantPos = -1;
						len_of_END_TAG = END_ENC_TAG.length();
					}
					else if ((f.regionMatches(endPos+9,"XML_ENC--->",0,11)))
					{
						endVariantPos = endPos+9;
						len_of_END_TAG = END_XML_ENC_TAG.length();
					}
					else if ((f.regionMatches(endPos+9,"EX_ENC--->",0,10)))
					{
						endVariantPos = endPos+9;
						len_of_END_TAG = END_EX_ENC_TAG.length();
					}
					// unsupported tag: treat as no end tag
					else
					{
						endPos = -1;
						endVariantPos = -1;
						len_of_END_TAG = END_ENC_TAG.length();
					}
				}
				else
				{
					endVariantPos = -1;
					endPos = -1;
					len_of_END_TAG = END_ENC_TAG.length();
				}
 

				// No markers are left, so the rest goes out and the loop ends.
				if ((startPos == -1) && (endPos == -1))
				{
					print_enc(f.substring(after_pos));
					break;
				 }
				// END comes first: text up to it, the END marker, the text between, then the BEGIN
				// marker; the next pass starts after the BEGIN marker.
				if (startPos > endPos && endPos != -1)
				{
    				print_enc(f.substring(after_pos, endPos));
					print_enc(f.substring(endPos, endPos+len_of_END_TAG));					
					print_enc(f.substring(endPos+len_of_END_TAG, startPos));
					print_enc(f.substring(startPos, startPos+len_of_BEGIN_TAG));										
 				 }
				else if (startPos < endPos && startPos != -1)
				{
					// BEGIN comes first: text before it, the marker, the region body, then the END
					// marker.
					print_enc(f.substring(after_pos, startPos));
					print_enc(f.substring(startPos, startPos+len_of_BEGIN_TAG));
					// ex. <!---BEGIN_XML_ENC---><b>This is a comment</b><!---END_XML_ENC--->
					print_enc(f.substring(startPos+len_of_BEGIN_TAG, endPos));
					print_enc(f.substring(endPos, endPos+len_of_END_TAG));
 				}
				else
				{
					// Only one kind of marker is left: text up to it, then the marker itself.
					if(startPos>=0)
					{
						print_enc(f.substring(after_pos, startPos));
						print_enc(f.substring(startPos, startPos+len_of_BEGIN_TAG));						
					}
					else if(endPos>=0)
					{
						print_enc(f.substring(after_pos, endPos));
						print_enc(f.substring(endPos, endPos+len_of_END_TAG));
					}
				 }
				//next loop
				if (startPos > endPos)
					after_pos = startPos + len_of_BEGIN_TAG;
				else 
					after_pos = endPos + len_of_END_TAG;
			}
		} // finish processing for tag

	}

	/**
	 * The first BEGIN of any kind opens a region and sets its mode. A BEGIN while a region is open
	 * is kept as text in the buffer. An END of any kind closes the open region, whatever kind
	 * opened it.
	 */
	private void print_enc(String s) throws IOException
	{ 
 		// Without a session id nothing is encrypted or buffered, and markers are written out as
 		// plain text.
 		if (zaldenorSession.getSessionId() == null) {
			out.write(string2ByteArray(s)); 
			return;
		}

		if( s.equals(BEGIN_ENC_TAG)) {
			if(encryptOn==false) {  
 				xmlEncryptOn   = false;  
				xmlTransformOn = false;  
				encryptOn = true; 
   			}
			else {
				 buffer.append(s);
  			}
 		}	
 		
		else if( s.equals(END_ENC_TAG)){
			// encryptExOn is cleared before encrypt, so rawEncrypt takes the BlockEncrypt path.
			// Encrypted output is written with the platform default charset, unlike plain text.
			if(encryptOn == true) {
				encryptOn = false; 
				encryptExOn = false;

				xmlTransformOn = false;  
				String out_buffer = this.encrypt(buffer.toString());
				out.write(out_buffer.getBytes());
				buffer.setLength(0);
			}
			else {
				// An END with no open region passes through as text.
				out.write(s.getBytes());
			}
		}	

 		else if( s.equals(BEGIN_XML_ENC_TAG)) {
			if(encryptOn == false) {
				encryptOn       = true; 
				xmlEncryptOn    = true;
				xmlTransformOn  = false; 
			}
			else {
				buffer.append(s);
 			}
		}
		else if( s.equals(END_XML_ENC_TAG)){
			// The flags are switched before encrypt, so this region is wrapped by xmlEncryptTr
			// rather than returned as bare csEncrypt output.
			if(encryptOn == true) {
				encryptOn = false; 
				encryptExOn = false;

				xmlTransformOn = true;  
				xmlEncryptOn   = false;

				String out_buffer = this.encrypt(buffer.toString());
				out.write(out_buffer.getBytes());
				buffer.setLength(0);
			}
			else  {
				out.write(s.getBytes());
			}
		}	

	else if( s.equals(BEGIN_EX_ENC_TAG)) {
			if(encryptOn == false) {
 				xmlEncryptOn   = false; 
				xmlTransformOn = false;
				encryptOn      = true;
				encryptExOn = true;
			}
			else {
				buffer.append(s);
  			}
		}	
 		
		else if( s.equals(END_EX_ENC_TAG)){
			// encryptExOn stays true during encrypt, so the EX form is produced; the result goes
			// out through println, so a line separator follows it.
			if(encryptOn == true) {
				encryptOn = false; 
				xmlTransformOn = false;  
				String out_buffer =this.encrypt(buffer.toString());

				encryptExOn = false;
 
				out.println(out_buffer);
				buffer.setLength(0);
			}
			else{
				out.print(s);
			}
		}	
		else {
			// Ordinary text is buffered inside a region, otherwise written in the page charset.
			if(encryptOn==true)  {
				buffer.append(s);
			}
			else 
				out.write(string2ByteArray(s));
			}
		}

	private String encrypt(String msg) {
		zaldenor.servlet.ZaldenorLog.write(zaldenorSession.getZaldenorConfig(),
			4, 
			"ZaldenorOutputStream.encrypt plain [" + msg + "]");
		// Empty or null text, or no session id, yields an empty string, so an empty region leaves
		// nothing in the output.
		if(zaldenorSession.getSessionId()==null || msg == null || msg.length() == 0)
			return new String("");
		if (xmlEncryptOn){
 			return this.csEncrypt(msg);
		}
		else if (xmlTransformOn){
			return this.xmlEncryptTr(msg);
		}
		else {
 		String user_agent = zaldenorSession.getUserAgent();
 		String result_msg = null;
		// Netscape clients: every script block is encrypted separately
		if (user_agent != null && user_agent.length() > 0 && (user_agent.charAt(0) == 'N')){
 			String msg_upper = msg.toUpperCase();
 			
			StringBuffer buffer = new StringBuffer(this.buffer_size);
			String m = null;
			int last = 0;
			String S_END_OF_SCRIPT_TAG = "</SCRIPT>";
			int len_of_scriptTAGEND = S_END_OF_SCRIPT_TAG.length();			
			int index = -1;
			do {
				index = msg_upper.indexOf(S_END_OF_SCRIPT_TAG, last);
				if (index == -1) {
					m = msg.substring(last);//to the last of String
				}
				else {
					m = msg.substring(last, index+len_of_scriptTAGEND);
					last = index + len_of_scriptTAGEND;
  				}  
				m = this.rawEncrypt(m);
  				buffer.append(m);
			} while (index != -1);
			result_msg = buffer.toString();
		}
		else
			result_msg = this.rawEncrypt(msg);  

		return result_msg;

		
	}
}

	/**
	 * Per-stream counter that gives each wrapped region a distinct element id: EncryptionAreaID_0,
	 * EncryptionAreaID_1 and so on; each call consumes one.
	 */
	private int encrptionAreaCount = 0;
	public String getEncryptionAreaID() 
	{
		return "EncryptionAreaID_" + (encrptionAreaCount++);
	}

	/**
	 * Builds the HTML that replaces one region: an optional empty span, then a div holding a
	 * script that assigns the ciphertext to s, followed by a loader script emitted through
	 * document.write(unescape(...)). The decoder call and element id depend on the EX flag and the
	 * user agent's first letter.
	 */
	public String rawEncrypt(String plain)
	{
 		String cipher_msg = null;
		String target_id = null;
		String span_menu = null; 
 
		if (plain == null)
			return new String("");

		String user_agent = zaldenorSession.getUserAgent();
		String escape_msg = null;
		String escape_msg_AnySign = null;
 		// For user agents starting with 'N', Cipher URL-encodes the text before it is encrypted.
 		if (user_agent != null && user_agent.length() > 0 && (user_agent.charAt(0) == 'N')){
			plain = cipher_instance.urlEncode(plain);
  		}
 		zaldenor.servlet.ZaldenorLog.write(zaldenorSession.getZaldenorConfig(),
				4,
				"ZaldenorOutputStream.rawEncrypt : plain [" + plain + "]");
		
         if (this.encryptExOn && (user_agent.charAt(0) != 'N')) {
                cipher_msg=cipher_instance.BlockEncrypt2(zaldenorSession, plain);
         }
         else {
                cipher_msg=cipher_instance.BlockEncrypt(zaldenorSession, plain);
         }

  		zaldenor.servlet.ZaldenorLog.write(zaldenorSession.getZaldenorConfig(),
				4,
				"ZaldenorOutputStream.rawEncrypt : cipher [" + cipher_msg + "]");
				
		StringBuffer buffer = new StringBuffer(this.buffer_size);

		// The empty span with id xw<n> is the target passed to BlockDecEx below; it sits outside
		// the div.
		if (this.encryptExOn && (user_agent.charAt(0) != 'N')) {
				escape_msg = new String( 
                                 "");

			this.enc_count++;
			target_id="xw"+this.enc_count;
			buffer.append("<span id="+target_id+">");
			buffer.append("</span>");
		
			
		}
		
		zaldenor.servlet.ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), 2, "ZaldenorOutputStream.rawEncrypt : add EncryptionArea tag <div>");
		String eaID = getEncryptionAreaID();
		buffer.append("<div id='" + eaID + "'>");
		buffer.append("<script language='javascript' type='text/javascript'>\n");
		buffer.append("//<![CDATA[\n");
		// Ciphertext goes into the script as quoted literals. A negative configured length means
		// chunks of 4096 characters for 'N' agents and 128 otherwise, zero means one literal, and
		// a positive value sets the chunk size. E.g. 300 characters at 128 give two full chunks
		// and a 44-character remainder.
		int dec_script_len = zaldenorSession.getZaldenorConfig().getDecScriptLen();
		if (dec_script_len < 0) {
			if (user_agent != null && user_agent.length() > 0 && (user_agent.charAt(0) == 'N')){

				buffer.append("var s = '';\n");
				int i;
				for (i = 0; i < cipher_msg.length()/4096; i++) {
					buffer.append("s += '");
       					buffer.append(cipher_msg.substring(i * 4096, i * 4096 + 4096));
					buffer.append("';\n");
				}
				if (cipher_msg.length() % 4096 > 0) {
					buffer.append("s += '");
					buffer.append(cipher_msg.substring(i * 4096));
					buffer.append("';\n");
				}
			}
			else {
				buffer.append("var s = '';\n");
				int i;
				for (i = 0; i < cipher_msg.length()/128; i++) {
					buffer.append("s += '");
     					buffer.append(cipher_msg.substring(i * 128, i * 128 + 128));
					buffer.append("';\n");	
				}
				if (cipher_msg.length() % 128 > 0) {
					buffer.append("s += '");
					buffer.append(cipher_msg.substring(i * 128));
					buffer.append("';\n");	
				}
			}

		}
		else if (dec_script_len == 0) {
			buffer.append("var s = '");
			buffer.append(cipher_msg);
			buffer.append("';\n");
		}
		else {
			buffer.append("var s = '';\n");
			int i;
			for (i = 0; i < cipher_msg.length()/dec_script_len; i++) {
				buffer.append("s += '");
     				buffer.append(cipher_msg.substring(i * dec_script_len, i * dec_script_len + dec_script_len));
				buffer.append("';\n");	
			}
			if (cipher_msg.length() % dec_script_len > 0) {
				buffer.append("s += '");
				buffer.append(cipher_msg.substring(i * dec_script_len));
				buffer.append("';\n");	
			}
		}
		buffer.append("//]]>");
		buffer.append("</script>");
		// EX form: the loader naming the span id is hex-escaped with getEscape and emitted through
		// document.write(unescape(...)).
		if (this.encryptExOn && (user_agent.charAt(0) != 'N')) {
  			escape_msg = "<script language='javascript' type='text/javascript'>\r\n" +
                         "//<![CDATA[\n" +
                         "BlockDecEx(s,'"+target_id+"');\r\n" +
						 "//]]>\n" +
                         "</script>";
  			escape_msg = getEscape(escape_msg);
 
			buffer.append("<script language='javascript' type='text/javascript'>\n");
			buffer.append("//<![CDATA[\n");
			buffer.append("document.write(unescape('" + escape_msg + "'));\n");
			buffer.append("//]]>");
			buffer.append("</script>");
			buffer.append("</div>");
		}
		else if ((user_agent != null) && (user_agent.length() > 0) && (user_agent.charAt(0) == 'I')){
			buffer.append("<script language='javascript' type='text/javascript'>\n");
			buffer.append("//<![CDATA[\n");
			buffer.append("document.write(unescape('%3c%73%63%72%69%70%74%3e%0d%0a%64%6f%63%75%6d%65%6e%74%2e%77%72%69%74%65%28%42%6c%6f%63%6b%44%65%63%28%73%29%29%3b%0d%0a%3c%2f%73%63%72%69%70%74%3e'));\n");
			buffer.append("//]]>");
			buffer.append("</script>");
			buffer.append("</div>");
		}
		else {
			buffer.append("<script language='javascript' type='text/javascript'>\n");
			buffer.append("//<![CDATA[\n");
			escape_msg_AnySign =
                         "<script language='javascript' type='text/javascript'>\r\n" +
                         "document.write(BlockDec(s, "+eaID +"));\r\n" +
			 "</script>";
			escape_msg_AnySign = getEscape(escape_msg_AnySign);
			buffer.append("document.write(unescape('" + escape_msg_AnySign + "'));\n");
			zaldenor.servlet.ZaldenorLog.write(zaldenorSession.getZaldenorConfig(),				
				4,
				"ZaldenorOutputStream.rawEncrypt : escape_msg_AnySign [" + escape_msg_AnySign + "]");
			buffer.append("//]]>");
			buffer.append("</script>");
			buffer.append("</div>");		
		}
 
		cipher_msg = buffer.toString();
 		zaldenor.servlet.ZaldenorLog.write(zaldenorSession.getZaldenorConfig(),
				4,
				"ZaldenorOutputStream.rawEncrypt : cipher script [" + cipher_msg + "]");
		
		return cipher_msg;
	}




	/**
	 * Like rawEncrypt without the EX and per-agent loader choices: optional URL-encoding for 'N'
	 * agents, BlockEncrypt, a div with the chunked s literals, then a fixed pre-escaped loader.
	 */
	public String xmlEncryptTr(String plain) {
 		String cipher_msg=null;
  		if (plain == null)
			return new String("");
		String user_agent = zaldenorSession.getUserAgent();
		if (user_agent != null && user_agent.length() > 0 && (user_agent.charAt(0) == 'N')){
			plain = cipher_instance.urlEncode(plain);
   
		}
 

		zaldenor.servlet.ZaldenorLog.write(zaldenorSession.getZaldenorConfig() , 
			4 ,
			"ZaldenorOutputStream.rawEncryptTr : plain [" +plain +"]");

	
		cipher_msg = cipher_instance.BlockEncrypt(zaldenorSession, plain);
		
		zaldenor.servlet.ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), 
			4, 
			"ZaldenorOutputStream.rawEncryptTr : cipher [" +cipher_msg +"]");
	 
		StringBuffer buffer = new StringBuffer(this.buffer_size);

		zaldenor.servlet.ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), 2, "ZaldenorOutputStream.rawEncrypt : add EncryptionArea tag <div>");
		String eaID = getEncryptionAreaID();
		buffer.append("<div id='" + eaID + "'>");
 	 
		buffer.append("<script language='javascript' type='text/javascript'>\n");
		buffer.append("//<![CDATA[\n");
		// Chunking follows the same rules as in rawEncrypt.
		int dec_script_len = zaldenorSession.getZaldenorConfig().getDecScriptLen();
		if (dec_script_len < 0) {
			if (user_agent != null && user_agent.length() > 0 && (user_agent.charAt(0) == 'N')){
				buffer.append("var s = '';\n");
				int i;
				for (i = 0; i < cipher_msg.length()/4096; i++) {
					buffer.append("s += '");
       					buffer.append(cipher_msg.substring(i * 4096, i * 4096 + 4096));
					buffer.append("';\n");
				}
				if (cipher_msg.length() % 4096 > 0) {
					buffer.append("s += '");
					buffer.append(cipher_msg.substring(i * 4096));
					buffer.append("';\n");
				}
			}
			else {
				buffer.append("var s = '';\n");
				int i;
				for (i = 0; i < cipher_msg.length()/128; i++) {
					buffer.append("s += '");
     					buffer.append(cipher_msg.substring(i * 128, i * 128 + 128));
					buffer.append("';\n");	
				}
				if (cipher_msg.length() % 128 > 0) {
					buffer.append("s += '");
					buffer.append(cipher_msg.substring(i * 128));
					buffer.append("';\n");	
				}
			}

		}
		else if (dec_script_len == 0) {
			buffer.append("var s = '");
			buffer.append(cipher_msg);
			buffer.append("';\n");
		}
		else {
			buffer.append("var s = '';\n");
			int i;
			for (i = 0; i < cipher_msg.length()/dec_script_len; i++) {
				buffer.append("s += '");
     				buffer.append(cipher_msg.substring(i * dec_script_len, i * dec_script_len + dec_script_len));
				buffer.append("';\n");	
			}
			if (cipher_msg.length() % dec_script_len > 0) {
				buffer.append("s += '");
				buffer.append(cipher_msg.substring(i * dec_script_len));
				buffer.append("';\n");	
			}
		}

		buffer.append("//]]>\n");

		buffer.append("</script>");
		buffer.append("<script language='javascript' type='text/javascript'>\n");
		buffer.append("//<![CDATA[\n");
  		buffer.append("document.write(unescape('%3c%73%63%72%69%70%74%3e%0d%0a%64%6f%63%75%6d%65%6e%74%2e%77%72%69%74%65%28%42%6c%6f%63%6b%58%4d%4c%44%65%63%28%73%29%29%3b%0d%0a%3c%2f%73%63%72%69%70%74%3e'));\n");
		buffer.append("//]]>");
		buffer.append("</script>");

 		cipher_msg = buffer.toString();
 		zaldenor.servlet.ZaldenorLog.write(zaldenorSession.getZaldenorConfig(),
				4,
				"ZaldenorOutputStream.rawEncryptTr : cipher script [" + cipher_msg + "]");
		
		return cipher_msg;
     }


	/**
	 * Returns bare ciphertext with no script wrapper; used by encrypt while an XML region is still
	 * open and by cs_print.
	 */
	public String csEncrypt(String plain)
	{
  		if (plain == null)
			return new String("");
		return cipher_instance.BlockEncrypt(zaldenorSession, plain);
	}

	/**
	 * Encrypts and writes straight to out, bypassing marker scanning, any open region and any held
	 * fragment; the bytes use the platform default charset.
	 */
	public void cs_print(String s)throws java.io.IOException
	{
		zaldenor.servlet.ZaldenorLog.write(zaldenorSession.getZaldenorConfig(),
			4, 
			"ZaldenorOutputStream.cs_print : plain [" +s +"]");
		s = csEncrypt(s);
		zaldenor.servlet.ZaldenorLog.write(zaldenorSession.getZaldenorConfig(),
			4, 
			"ZaldenorOutputStream.cs_print : cipher [" +s +"]");
		out.write(s.getBytes());

	}


	/**
	 * Returns the position of an encryption tag cut off at the end of s, or -1.
	 */
	protected int findTagFrag(String s)
	{
		if (s == null)
		{
			return -1;
		}

		int ix_tag;
		int tag_len;

		// Only the last '<' can start a cut-off marker.
		if ((ix_tag = s.lastIndexOf('<')) < 0)
		{
			return -1;
		}

		// A '<' at least MAX_ENC_TAG_LEN from the end would already hold a full marker, if it were
		// one.
		if ((tag_len = s.length() - ix_tag) >= MAX_ENC_TAG_LEN)
		{
			return -1;
		}
 		else
		{
			// A lone trailing '<' may start any marker.
			if (tag_len == 1)
				return ix_tag;
 
			// A '>' after it means the tag is complete, so nothing is held back.
			if (s.indexOf('>', ix_tag+1) >= 0)
			{
 
				return -1;
			}
			tag_len -= 1;
 
			// Short tails are checked against the shared "!---" opening only.
			if (tag_len <= 4) {   
				if (s.regionMatches(ix_tag+1, "!---", 0, tag_len)) {
					return ix_tag;
				}
			}
			else	{
 				// Longer tails must match "!---" and then the rest of some marker from its sixth
 				// character. E.g. text ending in "<!---BEG" has tag_len 7, then 3, and "BEG"
 				// matches BEGIN_ENC_TAG from index 5, so the position of its '<' is returned.
 				if (s.regionMatches(ix_tag+1, "!---", 0, 4)) {
					tag_len -= 4;
					if (s.regionMatches(ix_tag+5, BEGIN_ENC_TAG, 5, tag_len))  {					
						return ix_tag;
					}
					else if (s.regionMatches(ix_tag+5, END_ENC_TAG, 5, tag_len))  {					
						return ix_tag;
					}
					else if (s.regionMatches(ix_tag+5, BEGIN_XML_ENC_TAG, 5, tag_len))
					{
 
						return ix_tag;
					}
					else if (s.regionMatches(ix_tag+5, END_XML_ENC_TAG, 5, tag_len))
					{
 
						return ix_tag;
					}
					else if (s.regionMatches(ix_tag+5, BEGIN_EX_ENC_TAG, 5, tag_len)) {					
						return ix_tag;
					}
					else if (s.regionMatches(ix_tag+5, END_EX_ENC_TAG, 5, tag_len)) {					
						return ix_tag;
					}
				}
			}
		}

		// Any other tail, such as a cut-off "<b", is not held back.
		return -1;
	}

}
