/*
 * Verifies a single-signer file signature while the instance is built, passing the key database,
 * certificate policy and registration-server settings from the configuration to the native
 * library. The signature is either extracted from the file itself (signMode 0) or supplied as a
 * string. Afterwards the signer certificate, user id, timestamp and signing time are copied out.
 * Errors are kept in errno and errMsg instead of being thrown, and resetRead parses the file's
 * header so read and saveFile can stream the embedded content.
 */
package zaldenor.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

public class FileSignVerifier 
{		  
	private ZaldenorLib verifylib = null;  
	private ZaldenorConfig config = null; 
	
	private String fileName = null; 
	private byte[] signed_msg = null; 
	private Certificate signer_cert = null;
	private int errno; 
	private String errMsg = null;

	/**
	 * Stays 1 unless the five-argument constructor supplies another value; it is passed unchanged
	 * to the native verifyFile.
	 */
	private int verifyOption = 1;

	private String userid;
	
	private String operaterId;
	private String cadn_list;
	private String timestamp_time;
	private String timestamp_accuracy;
	private String signedAttr_signTime;
	
	/**
	 * Extracts the signature from the file, using operator id internet and an empty CA list as
	 * defaults.
	 */
	public FileSignVerifier(ZaldenorConfig config, String fileName) {
		this.config = config;
		this.fileName = fileName;  
		this.operaterId = "internet";
		this.cadn_list = "";
	
		this.verifylib = new ZaldenorLib(config);
		verifyFile(0);
	}  
	
	/**
	 * A null or empty signedData forces signMode 0, so the signature is then read from the file
	 * instead of the given string.
	 */
	public FileSignVerifier(ZaldenorConfig config, String fileName, String signedData, int signMode, int verifyOption) {
		this.config = config;
		this.operaterId = "internet";
		this.cadn_list = "";
		this.fileName = fileName;
	
		if(signedData == null || signedData.equals("")){
			this.signed_msg = null;
			signMode = 0;
		}
		else
			this.signed_msg = signedData.getBytes();
		
		this.verifyOption = verifyOption;
	
		this.verifylib = new ZaldenorLib(config);
		verifyFile(signMode);
	}  
	
	/**
	 * Null or empty arguments fall back to the same defaults as the two-argument constructor.
	 */
	public FileSignVerifier(ZaldenorConfig config, String fileName, String cadn_list, String operaterId) {
		this.config = config;
		this.fileName = fileName;  
		
		if(cadn_list == null || cadn_list.equals(""))
			this.cadn_list = "";		
		else
			this.cadn_list = cadn_list;
		
		if(operaterId == null || operaterId.equals(""))
			this.operaterId = "internet";		
		else
			this.operaterId = operaterId;
	
		this.verifylib = new ZaldenorLib(config);
		verifyFile(0);
	}
	
	public int getLastError() { return errno; }
	public String getLastErrorMsg()	{
		if ( errMsg ==  null ) return "";
		return errMsg;
	}
	
	/**
	 * Null when the library returned no signer certificate or when it could not be parsed.
	 */
	public Certificate getSignerCertificate() { return signer_cert; }
	
	/**
	 * Like the other string getters here, returns an empty string when the library supplied no
	 * value.
	 */
	public String getUserID() {
		if(this.userid == null)
			return "";
		else
			return userid;
 
	}
	
	public String getTimeStampMsg() { 
		if(this.timestamp_time == null)
			return "";
		else
			return this.timestamp_time;
	}

	public String getTimeStampAccuracy() { 
		if(timestamp_accuracy == null)
			return "";
		else
			return timestamp_accuracy;
	}

	public String getSignTimeMsg() {
		if ( this.signedAttr_signTime == null )
			return "";
		else
			return this.signedAttr_signTime;
	}

	/**
	 * The key database directory and certificate policy are required: without either, errno is set
	 * to -3010 and the native call is skipped. The registration-server settings are optional, and
	 * each missing one is logged and sent as a single space.
	 */
	private void verifyFile(int signMode) {
		String keydbDir = this.config.getKeydbDir();
		
		this.verifylib.errno = 0;
		
		if ( keydbDir == null ) {
			ZaldenorLog.write(config, 1, "SignVerifier.verifyMessage : keydbDir value is null. Check zaldenor_servlet.conf");
			errno = -3010;
			errMsg = "keydbDir value is null. Check zaldenor_servlet.conf";
			return; 
		}  

		if ( this.config.getCertPolicy() == null ) {
			ZaldenorLog.write(config, 1, "SignVerifier.verifyMessage : certPolicy value is null. Check zaldenor_servlet.conf");
			errno = -3010;
			errMsg = "certPolicy value is null. Check zaldenor_servlet.conf"; 
			return;
		
		}  
	
		String raHost;
		String privateRaAddr;
		String privateSrvCertFN;
		String privateSrvKeyFN;
		String privateRaCertFN;
		
		if ( this.config.getRaHost() == null ) {
			ZaldenorLog.write(config, 4, "SignVerifier.verifyMessage : raHost value is null.");
			raHost = new String(" ");
		} else {
			raHost = this.config.getRaHost();
		}
		if ( this.config.getPrivateRaAddr() == null ) {
			ZaldenorLog.write(config, 4, "SignVerifier.verifyMessage : privateRaAddr value is null.");
			privateRaAddr = new String(" ");
		} else {
			privateRaAddr = this.config.getPrivateRaAddr();
		}
		if ( this.config.getPrivateSrvCertFN() == null ) {
			ZaldenorLog.write(config, 4, "SignVerifier.verifyMessage : privateSrvCertFN value is null.");
			privateSrvCertFN = new String(" ");
		} else {
			privateSrvCertFN = this.config.getPrivateSrvCertFN();
		} 
		if ( this.config.getPrivateSrvKeyFN() == null ) {
			ZaldenorLog.write(config, 4, "SignVerifier.verifyMessage : privateSrvKeyFN value is null.");
			privateSrvKeyFN = new String(" ");
		} else {
			privateSrvKeyFN = this.config.getPrivateSrvKeyFN();
		}
		if ( this.config.getPrivateRaCertFN() == null ) {
			ZaldenorLog.write(config, 4, "SignVerifier.verifyMessage : privateRaCertFN value is null.");
			privateRaCertFN = new String(" ");
		} else {
			privateRaCertFN = this.config.getPrivateRaCertFN();
		}
			
		// Only signMode 0 reads the signature from the file; otherwise signed_msg already holds
		// the bytes given to the constructor.
		if ( signMode == 0 ) {
			this.signed_msg = verifylib.getSignedDataFromFile(fileName.getBytes()); 
			errno = verifylib.errno;
			if ( errno != 0 ) {
				errMsg = new String(verifylib.errMsg);
				return;
			}
		}

		// One slot for the native call to fill with the signer's signing time.
		verifylib.signedAttr_signTime = new byte[1][];
		
		this.errno = verifylib.verifyFile(fileName.getBytes(), signed_msg,
										keydbDir.getBytes(),
										raHost.getBytes(), this.config.getRaPort(), this.config.getCertPolicy().getBytes(),
										privateRaAddr.getBytes(), this.config.getPrivateRaPort(), privateSrvCertFN.getBytes(),
										privateSrvKeyFN.getBytes(), privateRaCertFN.getBytes(), this.operaterId.getBytes(),
										this.cadn_list.getBytes(), signMode, this.verifyOption);
		
		// Results are still copied below when errno is nonzero, so the getters can hold values
		// from a failed verification.
		if ( errno != 0) {
			errMsg = new String(verifylib.errMsg);
		}
		
		// 기타 인증서 정보들
		if ( verifylib.signer_pem != null ) {
			try {
				// A certificate that fails to parse is ignored, leaving signer_cert null.
				signer_cert = new Certificate(config, verifylib.signer_pem);
			} catch(Exception e) {}
		}
		if ( verifylib.userid != null )
			userid = new String(verifylib.userid); 
			
		if ( verifylib.timestamp_time != null ) 
		timestamp_time = new String(verifylib.timestamp_time);

		if ( verifylib.timestamp_accuracy != null ) 
			timestamp_accuracy = new String(verifylib.timestamp_accuracy);

		if ( verifylib.signedAttr_signTime != null && verifylib.signedAttr_signTime[0] != null )
			signedAttr_signTime = new String(verifylib.signedAttr_signTime[0]);
	}





	/**
	 * Null until resetRead has parsed the header; the getters and read use this to parse lazily.
	 */
	private FileInputStream	in  = null;
	private String OrgFileName = null;
	private long   OrgFileLen  = -1;
	private Date   OrgFileDate = null;

	public String getOrgFileName() throws IOException {
		if ( this.in == null ) this.resetRead(); return this.OrgFileName; }
	public long   getOrgFileLength() throws IOException {
		if ( this.in == null ) this.resetRead(); return this.OrgFileLen; }
	public Date   getOrgFileDate() throws IOException {
		if ( this.in == null ) this.resetRead(); return this.OrgFileDate; }

	public int read( byte[] b ) throws IOException { 
		return this.read( b, 0, b.length );
	}
	
	/**
	 * After resetRead the stream sits just past the header, so reads return only the embedded
	 * content.
	 */
	public int read( byte[] b, int offset, int len ) throws IOException {
		if ( this.in == null ) this.resetRead();
		return this.in.read( b, offset, len );
	}

	/**
	 * Writes under the base name of the original file name, resolved against the working
	 * directory.
	 */
	public boolean saveFile(boolean overwrite) throws IOException {
		if ( this.in == null ) this.resetRead();
		return this.saveFile(baseName(this.OrgFileName), overwrite);
	}

	private static String baseName(String name) {
		int i = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(i + 1);
	}

	/**
	 * Reparses first so copying starts at the content even after earlier reads. Existing
	 * directories, and existing files without overwrite, raise IOException. The modification time
	 * is set to the header date, and the stream is closed and cleared in all cases; a total
	 * differing from OrgFileLen returns false.
	 */
	public boolean saveFile(String path, boolean overwrite) throws IOException {
		this.resetRead();
		ZaldenorLog.write(config, 4, "SignVerifier.saveFile : after resetRead()");
		final int BUFF_SIZE = 4096;
		long totalSize = 0;
		int byte_read = 0;
		
		File f = new File(path);
		if ( f.exists() ) {
			ZaldenorLog.write(config, 4, "SignVerifier.saveFile : if(file.exists()) ");
			if ( f.isDirectory() )
			 	throw new IOException("Can't create file. ["+path+"] is directory.");
			if ( !overwrite )
			 	throw new IOException("["+path+"] already exists.");
			
			ZaldenorLog.write(config, 4, "SignVerifier.saveFile : if(overwrite) "+overwrite);
			f.delete();
			if ( !f.createNewFile() ) {
				throw new IOException("Can't create file["+path+"].");
			}
				
		} else {
			if ( !f.createNewFile() )
				throw new IOException("Can't create file["+path+"].");
		}
		FileOutputStream out = new FileOutputStream(f);
		byte[] b = new byte[BUFF_SIZE];

		try {
			while( (byte_read = this.read(b)) > 0 ) {
				totalSize += byte_read;
				out.write(b, 0, byte_read); 
			}
			f.setLastModified( this.getOrgFileDate().getTime() );
		} finally {
			out.close();
			if ( this.in != null ) { this.in.close(); this.in = null; }
		}

		if ( totalSize != this.OrgFileLen ) {
			return false;
		}
		
		return true;
	}

	/**
	 * Every field comes from the file itself: a skipped leading block, the UTF8String name (0x0C),
	 * the UTCTime date (0x17), then an OCTET STRING (0x04) whose length becomes OrgFileLen,
	 * leaving the stream at the start of the content.
	 */
	public void resetRead() throws IOException {
		if ( this.in != null ) { this.in.close(); this.in = null; }
		try { 
			this.in = new FileInputStream(this.fileName);
		}catch(FileNotFoundException fe) { throw new IOException("File not found : ["+this.fileName+"]"); }
		
		int asn1_type;
		long length;
		byte[] blob;

		asn1_type = getASNType(in);
		length = getASNValueSize(in);
		if ( (in.skip(length)) != length )
			throw new IOException("Illegel File Sign Format : ["+this.fileName+"]");
			
		asn1_type = getASNType(in);
		if ( asn1_type != 0x0C )
			throw new IOException("Illegel File Sign Format : ["+this.fileName+"]");
		length = getASNValueSize(in);
		blob = new byte[(int)length];
		// A single read must fill the name buffer; a shorter read is treated as a malformed
		// header.
		if ( in.read(blob) != length )
			throw new IOException("Illegel File Sign Format : ["+this.fileName+"]");
		this.OrgFileName = new String(blob, "UTF-8");

		asn1_type = getASNType(in);
		if ( asn1_type != 0x17 )
			throw new IOException("Illegel File Sign Format : ["+this.fileName+"]");
		// The length is consumed only to advance the stream; getUTCTime always reads 13 bytes.
		length = getASNValueSize(in);
		this.OrgFileDate = getUTCTime(in);

		asn1_type = getASNType(in);
		if ( asn1_type != 0x04 )
			throw new IOException("Illegel File Sign Format : ["+this.fileName+"]");
		length = getASNValueSize(in);
		this.OrgFileLen = length;
	}

	private int getASNType(FileInputStream in) throws IOException {
		int asn1_type;
		if ( (asn1_type = in.read()) < 0 )
			throw new IOException("Illegel File Sign Format : ["+this.fileName+"]");
		return asn1_type;
	}

	/**
	 * Short-form lengths below 0x80 are returned directly; the long form reads 1 to 7 big-endian
	 * bytes, so 0x81 0xC8 gives 200. The indefinite form (0x80) is rejected.
	 */
	private long getASNValueSize(FileInputStream in) throws IOException {
		int length1;
		int length2;
		long length;

		if ( (length1 = in.read()) < 0 )
			throw new IOException("Illegel File Sign Format : ["+this.fileName+"]");
		if ( length1 < 0x80 )
			return length1;

		length2 = length1 - 0x80;
		if ( length2 > 7 || length2 == 0x00 )
			throw new IOException("Illegel File Sign Format : ["+this.fileName+"]");
		length = 0;
		while ( length2-- > 0 ) {
			if ( (length1 = in.read()) < 0 )
				throw new IOException("Illegel File Sign Format : ["+this.fileName+"]");
			length += (long)length1 << (8*length2);
		}
		return length;
	}

	/**
	 * Two-digit years below 50 map to 20xx and the others to 19xx; the month is shifted to
	 * Calendar's zero-based form, and milliseconds are cleared since the calendar otherwise keeps
	 * those of the current instant.
	 */
	private Date getUTCTime(FileInputStream in) throws IOException {
		byte[] blob = new byte[13];
		if ( in.read(blob) != blob.length )
			throw new IOException("Illegel File Sign Format : ["+this.fileName+"]");

		// yymmddhhmmssZ
		int yy = Integer.parseInt(new String(blob, 0, 2)); if ( yy < 50 ) yy += 2000; else yy += 1900;
		int mm = Integer.parseInt(new String(blob, 2, 2));
		int dd = Integer.parseInt(new String(blob, 4, 2));
		int hh = Integer.parseInt(new String(blob, 6, 2));
		int MM = Integer.parseInt(new String(blob, 8, 2));
		int ss = Integer.parseInt(new String(blob, 10, 2));

		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.set(yy, mm-1, dd, hh, MM, ss);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}
}
