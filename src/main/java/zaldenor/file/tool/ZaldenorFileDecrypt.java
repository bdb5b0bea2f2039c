package zaldenor.file.tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import zaldenor.file.tool.jni.ZaldenorToolLib;

/**
 * 파일을 복호화 하는 기능을 수행한다. 기본적으로 복호화하고자 하는 파일 및 수신자의 인증서 인증서 암호화가 적용된 경우 개인키 비밀번호를 보내야한다.
 * 복호화 생성자를 이용해서 복호화 객체를 생성한 후 이 객체의 writeStream 또는 writeFile 메소드를 호출하면 파일 복호화가 수행된다.
 * 
 */
public class ZaldenorFileDecrypt
{
    //입력스트림
    private InputStream reader = null;
    //파일명으로 연 입력 파일 (다 읽거나 실패하면 닫는다)
    private FileInputStream fileInput = null;
    //헤더
    private EnvelopHeader header = null;
    //Error Message
    private String errMsg = null;
    //BodyUnmarshaller
    private BodyUnmarshaller bodyUnmarshaller = null;
    //ZaldenorToolLib
    private ZaldenorToolLib zaldenorToolLib = null;

    /**
     * InputStream과 인증서 byte값과 개인키 byte 값을 이용해서 암호화 파일 복호화 객체를 만든다.
     * 
     * @param reader -> 입력 스트림
     * @param cert -> 인증서 byte 값
     * @param privateKey -> 개인키 byte 값
     */
    public  ZaldenorFileDecrypt(InputStream reader, byte[] cert, byte[] privateKey) {
        this.reader = reader;

        if(!unmarshalHeader(reader, cert, privateKey)) return;
        
        bodyUnmarshaller = new BodyUnmarshaller(reader, header);
    }
    
    /**
     * InputStream과 인증서 파일 경로 및 개인키 파일 경로, 개인키 비밀번호를 이용해서 암호화 파일 복호화 객체를 만든다.
     * 
     * @param reader -> 입력 스트림
     * @param certPath -> 인증서 byte 경로
     * @param keyPath -> 개인키 byte 경로
     * @param pwdPath -> 비밀번호 byte 값
     */
    public  ZaldenorFileDecrypt(InputStream reader, byte[] certPath, byte[] keyPath, byte[] pwdPath) {
        this.reader = reader;
    
        byte[] cert, key;
        cert = getCertFromFile(certPath);
        key = getKeyFromFile(keyPath, pwdPath);
        
        if (cert == null || key == null) {
        	errMsg = "missing certificate file path or key file path";
        	return;
        }
        
        if(!unmarshalHeader(reader, cert, key)) return;
        
        bodyUnmarshaller = new BodyUnmarshaller(reader, header);
    }
    
	/**
	 * 복호화 할 대상 파일 경로와 인증서, 개인키등을 직접 바이트 형식으로 가지고 있는 경우 사용한다.
	 * 
	 * @param fileName -> 대상파일명
	 * @param cert -> 사용자 인증서
	 * @param privateKey -> 사용자 개인키
	 * @exception throws java.io.FileNotFoundException 파라미터로 명시한 파일을 찾을 수 없거나 읽기 권한이 없는 경우 발생
	 */
    public  ZaldenorFileDecrypt(String fileName, byte[] cert, byte[] privateKey) throws FileNotFoundException {
        reader = fileInput = new FileInputStream(new File(fileName));

        if(!unmarshalHeader(reader, cert, privateKey)) return;
        
        bodyUnmarshaller = new BodyUnmarshaller(reader, header);
    }
    
	/**
	 * 복호화 할 대상 파일 경로와 암호화가 적용된 개인키등을 사용한다.
	 * 
	 * @param fileName 대상파일명
	 * @param certPath 사용자 인증서 경로
	 * @param keyPath 사용자 개인키 경로
	 * @param pwdPath 사용자 개인키 암호화 비밀번호 값
	 * @exception throws java.io.FileNotFoundException 파라미터로 명시한 파일을 찾을 수 없거나 읽기 권한이 없는 경우 발생
	 */
	public  ZaldenorFileDecrypt(String fileName, byte[] certPath, byte[] keyPath, byte[] pwdPath) throws FileNotFoundException {
		reader = fileInput = new FileInputStream(new File(fileName));

		byte[] cert, key;
		cert = getCertFromFile(certPath);
		key = getKeyFromFile(keyPath, pwdPath);
		if (cert == null || key == null) {
			errMsg = "missing certificate file name or key file name";
			closeFile();
			return;
		}
		
		if(!unmarshalHeader(reader, cert, key)) return;
		
		bodyUnmarshaller = new BodyUnmarshaller(reader, header);
	}

    private boolean unmarshalHeader(InputStream reader, byte[] cert, byte[] privateKey) {
        HeaderUnmarshaller headerUnmarshaller = new HeaderUnmarshaller(reader, cert, privateKey);

        header = headerUnmarshaller.unmarshal();
        if (header == null) {
        	errMsg = headerUnmarshaller.getLastErrorMsg();
        	closeFile();
        	return false;
        }
        
        return true;
    }

    private void closeFile() {
    	try {
    		if (fileInput != null)
    			fileInput.close();
    	} catch (IOException e) {
    	}
    }

    private byte[] getCertFromFile(byte[] certPath) {
    	if (zaldenorToolLib == null)
    		zaldenorToolLib = new ZaldenorToolLib();
    	return zaldenorToolLib.readBinaryData(certPath);
    }
    
    private byte[] getKeyFromFile(byte[] keyPath, byte[] pwdPath) {
    	if (zaldenorToolLib == null)
    		zaldenorToolLib = new ZaldenorToolLib();
    	
        byte[] key = zaldenorToolLib.readBinaryData(keyPath);
        if (key == null)
        	return null;

        if (pwdPath != null) {
	        byte[] pwd = zaldenorToolLib.decryptPassword(pwdPath);
	        key = zaldenorToolLib.decodePasswordKey(pwd, key);
        }
        
        return key;
    }
    
	/**
	 * 비밀번호파일에서 처리해야 할 경우 처리하여 반환한다.
	 * 
	 * @param path -> 비밀번호 파일 경로
	 * @return 비밀번호 바이트 값
	 * @throws IOException
	 */
    public static byte[] getPwdFromFile(String path) throws IOException{
		
		File file = new File(path);
		FileInputStream fin = new FileInputStream(file);
		int nSize = (int)file.length();
		if(nSize <= 0) {
			fin.close();
			return null;
		}
		byte[] b = new byte[nSize];
		fin.read(b);
		fin.close();
		return b;
	}
    
    private byte[] readBlock() {
    	byte[] block = null;
        if (bodyUnmarshaller.hasMoreData()) {
            block = bodyUnmarshaller.unmarshalLine();
            if (block == null) {
            	errMsg = "error in decrypting body : " + bodyUnmarshaller.getLastErrorMsg();
            }
        } else if (bodyUnmarshaller.getLastErrorMsg().length() > 0) {
        	errMsg = "error in reading body : " + bodyUnmarshaller.getLastErrorMsg();
        }
        if (block == null)
        	closeFile();
        return block;
    }

    /**
     * 복호화가 끝난 데이터를 파라미터로 정의한 OutputStream 객체로 쓰는 작업을 수행한다.
     * 
     * @param oStream 복호화된 내용을 담을 OutputStream
     * @throws IOException
     * @return 복호화 성공 여부에 따름
     */
    public boolean writeStream(OutputStream oStream) throws IOException {

    	if (errMsg != null)
    		return false;
    	
    	byte[] decedData = null;
    	try {
    		while((decedData = readBlock()) != null)
    			oStream.write(decedData);
    	} finally {
    		closeFile();
    	}
    	
    	if (errMsg != null) {
    		return false;
    	} else {
    		errMsg = "Operation has been finished. Try another instance.";
    		return true;
    	}
    }
    
    /**
     * 복호화가 끝난 데이터를 파라미터로 정의한 PrintWriter 객체로 쓰는 작업을 수행한다. Hex값으로 내보낸다.
     * 
     * @param oStream 복호화된 내용을 담을 PrintWriter
     */
	public boolean writeStream(PrintWriter oStream) throws IOException {

    	if (errMsg != null)
    		return false;
    	
    	byte[] decedData = null;
    	while((decedData = readBlock()) != null)
    		oStream.write(new String(encHexa(decedData)));
    	
    	if (errMsg != null) {
    		return false;
    	} else {
    		errMsg = "Operation has been finished. Try another instance.";
    		return true;
    	}
    }
    
    /**
     * 복호화가 완료된 데이터를 파일로 기록하도록 한다.
     * 
     * @param fileName 복호화된 내용을 담을 파일명 또는 해당 파일이 존재하는 상대 경로
     * @param overwrite overwrite true : 파일이 존재하지 않으면 새로 만드는데 파일이 이미 존재하는 경우에는 기존 파일을 지우고 새로 생성, false : 파일이 존재하지 않으면 새로 만들고 파일이 이미 존재하는 경우에는 error 처리. 즉, 덮어 쓰지 않음.
     * @throws IOException
     * @return 복호화 성공 여부에 따름
     */
    public boolean writeFile(String fileName, boolean overwrite) throws IOException {
    	if (errMsg != null)
    		return false;
    	
    	FileOutputStream oStream = null;
    	File file = null;
    	file = new File(fileName);
    	if (file.exists()) {
    		if(file.isDirectory()) {
    			errMsg = new String(fileName + " already exists as directory.");
				return false;
    		} if (!overwrite) {
    			errMsg = new String(fileName + " already exists.");
    			return false;
    		} else {
    			file.delete();
    		}
    	}
    	
    	file.createNewFile();    	
    	oStream = new FileOutputStream(file); 

    	try {
    		return writeStream(oStream);
    	} finally {
    		oStream.close();
    	}
    }
    
    /**
     * Operation 수행 중 발생한 Error Message를 전달한다.
     * 
     * @return last error message
     */
    public String getLastErrorMsg() {
    	if(errMsg == null)
    		return "";
    	else
    		return errMsg;
    }
    
	/**
	 * 파일 사이즈를 반환한다.
	 * 
	 * @return 파일사이즈
	 */
    public int getFileSize() {
    	return header.fileSize;
    }
    
	/**
	 * 파일 이름을 반환한다.
	 * 
	 * @return 파일명
	 */
    public byte[] getFileName() {
    	return header.fileName;
    }
    
    private byte[] encHexa(byte[] p) {
        int i;
        int len = 0;

        if (p == null) return null;
        len = p.length;
        if (len == 0) return "".getBytes();

        byte[] r = new byte[2 * len];

        int tmp;
        int res;

        for (i = 0; i < len; i++) {
            tmp = (p[i] & 0xf0) >> 4;
            if (tmp>=0xa) {
            	r[2*i] = (byte)(0x57+tmp);
            }
            else {
            	r[2*i] = (byte)(0x30+tmp);
            }   
            
            res = p[i] & 0x0f;

            if (res>=0xa) {
            	r[2*i+1] = (byte)(0x57+res);
            }
            else {
            	r[2*i+1] = (byte)(0x30+res);
            }
        }    
        
      return r;
    }
}
