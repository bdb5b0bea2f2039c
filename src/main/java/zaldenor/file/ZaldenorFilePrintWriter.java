/*
 * Streams a file to an HTTP client as text lines, each the output of ZaldenorLib.blockEnc or
 * blockEncFile under the session's server MAC key, key and IV. The constructor loads those keys
 * and the "filename" request parameter. fileDownload() checks that path before streaming.
 * fileDownload(path, name) first sends an encrypted "FN=" line. fileDownload(path) sends an
 * encrypted decimal length line, then one encrypted line per chunk of up to 2999 bytes.
 * write(String) instead decodes hex text and emits one encrypted line for it. Data lines and the
 * short SFE error codes all leave through println(String), which forwards to the wrapped writer.
 */
package zaldenor.file;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zaldenor.crypto.Cipher;
import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorHttpServletRequest;
import zaldenor.servlet.ZaldenorHttpServletResponse;
import zaldenor.servlet.ZaldenorLog;
import zaldenor.servlet.ZaldenorSession;

/**
 * ZaldenorFilePrintWriter Class
 * <p>
 * ZaldenorWeb Library에서 Bulk 방식의 파일 다운로드가 필요할 경우 내부적으로 사용하는 암호화 Stream Class
 * <br><br>
 * Bulk 방식의 파일 다운로드와 관련된 동작을 담당하므로 이 Class에 대해서 별도로 상세하게 설명하지 않음
 * <br><br>
 */
public class ZaldenorFilePrintWriter extends PrintWriter {

	public HttpServletResponse rep;
	public HttpServletRequest req;
	private ZaldenorSession zaldenorSession;

	private PrintWriter out;

	private int buffer_size;
	private int block_size;

	private Cipher cipher_instance;
	private ZaldenorLib xecurelib;
	private ZaldenorConfig config;

	private String fn;

	byte[] mac_key;
	byte[] key;
	byte[] iv;

	/**
	 * Any exception while loading the config or session keys is logged and answered with the SFE14
	 * line instead of being thrown, so the caller still gets a constructed writer.
	 */
	public ZaldenorFilePrintWriter(ZaldenorSession zaldenorSession, ZaldenorHttpServletRequest req, ZaldenorHttpServletResponse rep, PrintWriter out) throws IOException {
		super(out);
		try {
			this.rep = rep;
			this.req = req;
			this.zaldenorSession = zaldenorSession;
			this.out = out;
			this.buffer_size = 4096;
			// block_size is the plaintext chunk length that fileDownload(path) reads and encrypts
			// into each output line.
			this.block_size = 2999;
			config = zaldenorSession.getZaldenorConfig();
			xecurelib = new ZaldenorLib(config);
			// The key strings are turned into bytes with getBytes(), which uses the platform
			// default charset; these same three arrays are passed to every encryption call in this
			// class.
			mac_key = zaldenorSession.server_MAC_key.getBytes();
			key = zaldenorSession.server_key.getBytes();
			iv = zaldenorSession.server_IV.getBytes();
			cipher_instance = new Cipher(config);

			// The name is only stored here; fileDownload() checks it before any file is opened.
			this.fn = this.req.getParameter("filename");

			ZaldenorLog.write(config, 4, "ZaldenorFilePrintWriter.constructor : session keys loaded");

		} catch(Exception e) {
			ZaldenorLog.write(config, 1, "ZaldenorFilePrintWriter.constructor : failed");
			this.println(new String("SFE14"));
		}
	}

	@Override
    public void close() {
		// Logs, then closes only the wrapped writer given to the constructor.
		ZaldenorLog.write(config, 4, "ZaldenorFilePrintWriter.close");
		out.close();
	}

	@Override
    public void flush() {
		ZaldenorLog.write(config, 4, "ZaldenorFilePrintWriter.flush");
		out.flush();	
	}

	/**
	 * Request객체의 File Name을 리턴한다.
	 */
	public String getFileName() {
		return fn;
	}

	/**
	 * 보안시스템을 경유해야 하는 파일 다운로드 요청에 대응한다.  
	 * <br><br>
	 * [Note]
     * <th><li>Request 객체의 filename 파라미터를 통하여 절대경로가 전달된다. 설정의 downloadDir 안의 경로만 허용된다.
	 * @exception throws java.io.IOException
	 */
	public void fileDownload() throws IOException {
		// A null or empty name gets SFE10, and a relative path or one that
		// ZaldenorFileOutputStream.isInDownloadDir rejects gets SFE11. Only an absolute path
		// inside the configured download directory is streamed.
		if (fn != null && !fn.equals("")) {
			File f = new File(fn);
			if(f.isAbsolute() && ZaldenorFileOutputStream.isInDownloadDir(config, fn)){
				fileDownload(fn);
			}else{		
				ZaldenorLog.write(config, 4, "Only absolute path inside downloadDir is allowed!!");
				this.println(new String("SFE11"));
			}
		} else {
			ZaldenorLog.write(config, 1, "Fail to get filename");
			this.println(new String("SFE10"));
		}
	}

	/**
	 * 보안시스템을 경유해야 하는 파일 다운로드 요청에 대응한다.  
	 * @param filePath 파일의 절대 경로
	 * @exception throws java.io.IOException
	 */
	public void fileDownload(String filePath) throws IOException {

		DataInputStream dataInputStream = null;
		FileInputStream fileInputStream = null;
		int rsize;
		byte[] readBuffer = null;
		// buf_size equals block_size, so each read asks for at most 2999 bytes.
		int buf_size = block_size;
		
		File file = new File(filePath);
		String strSizeBuffer = "";
		
		try
		{
			if(file.exists())
			{
			 	// The length goes out as decimal text, e.g. a 10000-byte file sends the bytes of
			 	// "10000", encrypted as the first line before any data.
			 	long nSize = file.length();
			 	strSizeBuffer += nSize;
			 	byte[] fsizeB = strSizeBuffer.getBytes();
			 	
				byte[] encrypted=xecurelib.blockEnc(zaldenorSession.bulk_cipher_algorithm,zaldenorSession.hash_algorithm,mac_key, key, iv,fsizeB);
				if (encrypted == null) {
					this.println(new String("SFE13"));
					return;
				}
				this.println(new String(encrypted));			                		                		
				ZaldenorLog.write(config, 4, "File Length is " + strSizeBuffer );	 
				
				fileInputStream = new FileInputStream(filePath);
				dataInputStream = new DataInputStream(fileInputStream);

				// Example with full reads: a 7000-byte file gives lines for 2999, 2999 and 1002
				// bytes, then read returns -1 and the loop ends.
				while(true) {
					readBuffer = new byte[block_size];
					rsize = dataInputStream.read(readBuffer, 0, buf_size);    
					ZaldenorLog.write(config, 4, "Read Size " + rsize);

					byte[] enc = null;
					if (rsize == -1) {
						dataInputStream.close();
						break;
					} else if (rsize < block_size) {
						// A short read is copied into an exactly sized array so blockEnc sees only
						// the bytes read, not the zero tail of readBuffer; a full read passes
						// readBuffer as is.
						byte[] tmp = new byte[rsize];
						for (int i = 0; i < rsize; i++) {
							tmp[i] = readBuffer[i];
						}
						enc = xecurelib.blockEnc(zaldenorSession.bulk_cipher_algorithm,zaldenorSession.hash_algorithm,mac_key, key, iv, tmp);
					} else {
						enc = xecurelib.blockEnc(zaldenorSession.bulk_cipher_algorithm,zaldenorSession.hash_algorithm,mac_key, key, iv, readBuffer);
					}

					// A failed encryption sends SFE13 and stops the stream; lines already written
					// stay written.
					if (enc == null) {
						this.println(new String("SFE13"));
						break;
					} else {
						this.println(new String(enc));
					}	
				}

				if (dataInputStream != null) {
					dataInputStream.close();
				}
			}
			else
			{
				ZaldenorLog.write(config, 1, filePath  + " not found");
				
				this.println(new String("SFE11"));
			}		

		} catch (IOException e) {
			ZaldenorLog.write(config, 1, "Error ocurred while trying to read : " + e.getMessage());
			this.println(new String("SFE12"));
        } finally {
			if (fileInputStream != null) {
				fileInputStream.close();
			}
		}
	}
	/**
	 * 보안시스템을 경유해야 하는 파일 다운로드 요청에 대응한다. 
	 * RealFileName을 설정하여 다운로드 시 원하는 이름으로 저장할수 있다.
	 * 
	 * @param filePath 파일의 절대 경로
	 * @param fileName 다운로드 시 저장될 파일명
	 * @exception throws java.io.IOException
	 */
	public void fileDownload(String filePath, String fileName) throws IOException {
		File file = new File(filePath);
		
		// Sends the save-as name as the encrypted text "FN=" plus the name, then hands over to
		// fileDownload(filePath) for the length and data lines; a null name or missing file gets
		// SFE11 and nothing more.
		if (fileName != null && file.exists()) {
		    byte[] tmp = ("FN=" + fileName).getBytes();
		
			byte[] encrypted= xecurelib.blockEnc(zaldenorSession.bulk_cipher_algorithm,zaldenorSession.hash_algorithm,mac_key, key, iv,tmp);
			if (encrypted == null) {
				this.println(new String("SFE13"));
				return;
			}
			this.println(new String(encrypted));			                		                		
			ZaldenorLog.write(config, 4, "File Name is " + fileName);
		} else {
			ZaldenorLog.write(config, 1, filePath  + " not found");
			this.println(new String("SFE11"));
			return;
		}
        	
        	fileDownload(filePath);
	}

	@Override
    public void write(int c) {
  		// Single characters skip encryption and logging and go straight to the wrapped writer.
  		out.write(c);
	}	

	@Override
    public void println() {
		out.println();
	}
	
	@Override
    public void println(String x) {
		// Goes through this class's print so the text is logged, then adds the wrapped writer's
		// line separator, giving each encrypted block a line of its own.
		print(x);
		println();
  	}
	
	@Override
    public void print(String x) {
		// For a null argument nothing is printed, not even the text "null".
		if (x == null) {
			String nullStr = "null";
			return;
		}
		ZaldenorLog.write(config, 4, "Encrypted data " + x);
  		out.print(x);
	}

	/** 
	 *  header를 만들어서 내보낸다.
	 * 
	 *  @param i 파일 길이
	 */
	public void writeHeader(int i)
	{
		int length = i;
		String strSize="";
		
		strSize+=length;
	
		byte[] tmp = strSize.getBytes();					                		
		// Sends the caller's length as decimal text, e.g. 512 becomes "512", using blockEncFile
		// rather than the blockEnc used by fileDownload.
		byte[] encrypted= xecurelib.blockEncFile(zaldenorSession.bulk_cipher_algorithm,zaldenorSession.hash_algorithm,mac_key, key, iv,tmp);
		this.println(new String(encrypted));			                		                		
		ZaldenorLog.write(config, 4, "File Length is " + strSize );
			                		
	}
	/** 
	 * Hex 문자열을 바이트로 변환한 뒤 암호화하여 내보낸다.
	 * 
	 * @param hexString Hex 문자열
	 */	
	@Override
    public void write(String hexString) {
		// Null input gets SFE12 and empty input writes nothing; otherwise the whole hex text
		// becomes one encrypted line, e.g. "0aff" decodes to the two bytes 0x0a and 0xff.
		if (hexString != null) {
			if( hexString.length() == 0 ) {
			 	return;
			}

			byte[] tmp = decHexa(hexString.getBytes());
			

			byte[] encrypted= xecurelib.blockEncFile(zaldenorSession.bulk_cipher_algorithm,zaldenorSession.hash_algorithm,mac_key, key, iv,tmp);

			if(encrypted != null) {
				this.println(new String(encrypted));			
				ZaldenorLog.write(config, 4, "ZaldenorFilePrintWriter.write : [" + tmp.length + "] bytes written");
			} else {
				this.println(new String("SFE13"));
				
				ZaldenorLog.write(config, 1, "ZaldenorFilePrintWriter.write : Encryption error in writing " + hexString);
			}
		} else {
			this.println(new String("SFE12"));
        	
			ZaldenorLog.write(config, 1, "ZaldenorFilePrintWriter.write : input buffer is null");
		}
	}

	/**
	 * Turns each pair of hex digits into one byte, high digit first, accepting either letter case;
	 * an odd-length input returns null. Example "Af": ('A'-'A'+10)<<4 = 160, plus 'f'-'a'+10 = 15,
	 * gives 175, stored as byte -81.
	 */
	private byte[] decHexa(byte[] p) {
      	int i;
      	int len = p.length;	

      	if(len%2==1) return null;
		
		byte[] r = new byte[len/2];
	
		int tmp;

      	for(i=0;i<len;i+=2) {
	 		// The tests run from 'a' down because lowercase letters sort above uppercase letters,
	 		// which sort above digits.
	 		if(p[i]>='a') {
	    		tmp = ((p[i]-'a') + 0xa) << 4;	   
	 		}
	 		else if(p[i]>='A') {
	    		tmp = ((p[i]-'A') + 0xa) << 4;	   
	 		}
	 		else {
	    		tmp = (p[i]-'0') << 4;
	 		}
	        
	 		if(p[i+1]>='a') {
	    		tmp += ((p[i+1] - 'a') + 0xa);	    
	 		}
	 		else if(p[i+1]>='A') {
	    		tmp += ((p[i+1] - 'A') + 0xa);
	 		}
	 	   	else {
	    		tmp += (p[i+1] - '0');
	 		}

	 		r[i/2] = (byte)tmp;
      	}
      	
      
      return r;
    }
}
