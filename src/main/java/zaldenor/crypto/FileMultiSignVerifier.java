/*
 * Verifies a file signed by several signers while the instance is built, then exposes per-signer
 * results and the signed content. The one-argument constructor verifies a file that carries its
 * own signature. The other two first merge detached signature data with signer certificates
 * through SplitFileSign, then verify that against the plain content file. Verification failures
 * are stored in errno and errMsg instead of being thrown. resetRead parses the signature header to
 * recover the original name, date and length, and positions the stream used by read and saveFile.
 */
package zaldenor.crypto;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

public class FileMultiSignVerifier
{
	private ZaldenorLib xecurelib = null;
	private ZaldenorConfig config = null;

	private byte[] signed_msg = null; 
	private String fileName = null;
	private Certificate signer_cert = null;
	private byte[] verified_msg = null;
	private int errno;
	private String errMsg;

	/**
	 * Per-signer results for indexes 0 to nSigner - 1, each sized for ten signers by the verify
	 * methods; later slots stay null.
	 */
	String [] Subject;
	String [] CertPem;
	String [] signedAttr_signTime;

	int nSigner;

	/**
	 * 0 for a file embedding its signature, 1 for PEM signer certificates, 2 for DER ones;
	 * verifyFileMultiS and resetRead branch on it.
	 */
	int verifyOption = 0;
	String [] certPemIn = null;
	byte [][] certDerIn = null;
	byte [] splitedSignData = null;

	/**
	 * Verification runs inside the constructor, so results are ready when it returns; a null
	 * splitedSignData makes the constructor throw NullPointerException.
	 */
	public FileMultiSignVerifier(ZaldenorConfig config, byte[] splitedSignData, String fileName, byte[][] certDerIn) {
		this.config = config;
		this.fileName = fileName;
		this.certDerIn = certDerIn;
		this.splitedSignData = splitedSignData;
		this.verifyOption = 2;
		
		this.xecurelib = new ZaldenorLib(config);
		this.verifyFileMultiS();
	}

	public FileMultiSignVerifier(ZaldenorConfig config, byte[] splitedSignData, String fileName, String[] certPemIn) {
		this.config = config;
		this.fileName = fileName;
		this.certPemIn = certPemIn;
		this.splitedSignData = splitedSignData;
		this.verifyOption = 1;
		
		this.xecurelib = new ZaldenorLib(config);
		this.verifyFileMultiS();
	}


	public FileMultiSignVerifier(ZaldenorConfig config, String fileName) {
		this.config = config;
		this.fileName = fileName;
		this.xecurelib = new ZaldenorLib(config);
		verifyFileMulti();
	}

	public int getLastError() { return errno; }
	public String getLastErrorMsg()
	{
		if ( errMsg ==  null ) return "";
		return errMsg;
	}

	/**
	 * Parses the stored PEM for the signer at index; any exception, including an index past the
	 * ten slots, returns null.
	 */
	public Certificate getSignerCertificate(int index) { 
		try { signer_cert = new Certificate(config, CertPem[index]); }
		catch(Exception e) { signer_cert = null; } 
		return signer_cert;
	}
	public String getSignerCertificateS(int index) { return CertPem[index]; }

	public String getSignerSubject(int index) { return Subject[index]; }

	public String getSignTimeMsg(int index)
	{
		if ( signedAttr_signTime == null || signedAttr_signTime[index] == null )
			return "";
		return signedAttr_signTime[index];
	}
	
	public int getNumberOfSigner() { return nSigner; }

	public byte[] getVerifiedMsg() { return verified_msg; }
	public String getVerifiedMsg_Text()
	{
		if ( verified_msg == null ) return null;
		return new String(verified_msg);
	}
	
	/**
	 * The native call fills the byte arrays allocated here, so they must exist before it runs. On
	 * an error it returns early with nSigner left at 0, so the getters report no signers.
	 */
	private void verifyFileMulti()
	{
		xecurelib.errno = 0;

		xecurelib.szVerifySubject = new byte[10][];
		xecurelib.VerfiyCertPem = new byte[10][];
		xecurelib.signedAttr_signTime = new byte[10][];
		
		Subject = new String[10];
		CertPem = new String[10];
		signedAttr_signTime = new String[10];

		this.signed_msg = this.xecurelib.getSignedDataFromFile(fileName.getBytes());

		errno = xecurelib.errno;
		if ( errno != 0) {
			errMsg = new String(xecurelib.errMsg);
			return;
		}

		errno = xecurelib.verifyFileMulti(fileName.getBytes(), this.signed_msg);
		if ( errno != 0 ) {
			errMsg = new String(xecurelib.errMsg);
			ZaldenorLog.write(config, 1, "FileMultiSignVerifier.verifyFileMulti: error while verifyFileMulti.");
			return;
		}

		this.nSigner = xecurelib.VerifynSigner;
		for (int i=0; i<this.nSigner; i++) {
			Subject[i] = new String(this.xecurelib.szVerifySubject[i]);
			CertPem[i] = new String(this.xecurelib.VerfiyCertPem[i]);
			// Signing time is optional per signer; a missing entry leaves the slot null, which
			// getSignTimeMsg turns into an empty string.
			if ( this.xecurelib.signedAttr_signTime != null && this.xecurelib.signedAttr_signTime[i] != null )
				signedAttr_signTime[i] = new String(this.xecurelib.signedAttr_signTime[i]);
		}
	}



	private void verifyFileMultiS()
	{
		if ( this.splitedSignData == null ) {
			ZaldenorLog.write(config, 1, "FileMultiSignVerifier.verifyFileMultiS: splitedSignData value is null.");
			throw new NullPointerException("splitedSignData value is null.");
		}
			
				
		xecurelib.errno = 0;

		xecurelib.szVerifySubject = new byte[10][];
		xecurelib.VerfiyCertPem = new byte[10][];
		xecurelib.signedAttr_signTime = new byte[10][];
				
		Subject = new String[10];
		CertPem = new String[10];
		signedAttr_signTime = new String[10];

		SplitFileSign sign = new SplitFileSign(config);
		if ( verifyOption == 1 )
			signed_msg = sign.mergeSign( splitedSignData, certPemIn );
		else
			signed_msg = sign.mergeSign( splitedSignData, certDerIn );

		// mergeSign can return null without an error code, so that case is reported as -1 to keep
		// errno nonzero.
		errno = sign.getLastError();
		if ( errno != 0 || signed_msg == null ) {
			if ( errno == 0 ) errno = -1;
			errMsg = sign.getLastErrorMsg();
			ZaldenorLog.write(config, 1, "FileMultiSignVerifier.verifyFileMultiS: error while mergeSign. ["+errno+":"+errMsg+"]");
			return;
		}
		
		errno = xecurelib.verifyFileMultiS(fileName.getBytes(), this.signed_msg);
		if ( errno != 0 ) {
			errMsg = new String(xecurelib.errMsg);
			ZaldenorLog.write(config, 1, "FileMultiSignVerifier.verifyFileMultiS: error while verifyFileMultiS.");
			return;
		}
		
	
		this.nSigner = xecurelib.VerifynSigner;
		for (int i=0; i<this.nSigner; i++) {
			Subject[i] = new String(this.xecurelib.szVerifySubject[i]);
			CertPem[i] = new String(this.xecurelib.VerfiyCertPem[i]);
			if ( this.xecurelib.signedAttr_signTime != null && this.xecurelib.signedAttr_signTime[i] != null )
				signedAttr_signTime[i] = new String(this.xecurelib.signedAttr_signTime[i]);
		}
	}



	/**
	 * Null until the header has been parsed; the lazy getters and read test it to decide whether
	 * to call resetRead.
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
	 * In embedded mode the stream sits just past the header, so reads return only the content; in
	 * split mode the header comes from a buffer and the file stream is left at its first byte, so
	 * the whole content file is read.
	 */
	public int read( byte[] b, int offset, int len ) throws IOException {
		if ( this.in == null ) this.resetRead();
		return this.in.read( b, offset, len );
	}

	public boolean saveFile(boolean overwrite) throws IOException {
		if ( this.in == null ) this.resetRead();
		return this.saveFile(baseName(this.OrgFileName), overwrite);
	}

	/**
	 * Keeps what follows the later of the last slash or backslash: for C:\docs/report.pdf the
	 * index is 7, giving report.pdf; a name with neither separator is returned whole.
	 */
	private static String baseName(String name) {
		int i = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(i + 1);
	}

	/**
	 * Reparses the header first so copying starts at the content regardless of earlier reads. An
	 * existing directory, or an existing file without overwrite, raises IOException. The stream is
	 * closed and cleared in all cases, so the next read reparses; a byte count differing from
	 * OrgFileLen returns false and leaves the written file in place.
	 */
	public boolean saveFile(String path, boolean overwrite) throws IOException {
		this.resetRead();
		final int BUFF_SIZE = 4096;
		long totalSize = 0;
		int byte_read = 0;
		File f = new File(path);
		if ( f.exists() ) {
			if ( f.isDirectory() )
			 	throw new IOException("Can't create file. ["+path+"] is directory.");
			if ( !overwrite )
			 	throw new IOException("["+path+"] already exists.");
			f.delete();
			if ( !f.createNewFile() )
				throw new IOException("Can't create file["+path+"].");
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

		if ( totalSize != this.OrgFileLen )
			return false;

		return true;
	}

	/**
	 * Header fields are read in a fixed order: a leading block skipped unchecked, the original
	 * name as a UTF8String (tag 0x0C), the date as a UTCTime (0x17), and in embedded mode an OCTET
	 * STRING (0x04) whose length is the content size. A wrong tag or truncated field raises
	 * IOException.
	 */
	public void resetRead() throws IOException {
		if ( this.in != null ) { this.in.close(); this.in = null; }
		try {
			this.in = new FileInputStream(this.fileName);
		} catch(FileNotFoundException fe) { throw new IOException("File not found : ["+this.fileName+"]"); }
		
		// split signatures carry the header in splitedSignData, the original content stays in the file
		InputStream s;
		if(verifyOption == 0)
			s = this.in;
		else
			s = new ByteArrayInputStream(this.splitedSignData);

		int asn1_type;
		long length;
		byte[] blob;

		asn1_type = getASNType(s);
		length = getASNValueSize(s);
		if ( (s.skip(length)) != length )
			throw new IOException("Illegel File Sign Format : [sign data length]");

		asn1_type = getASNType(s);
		if ( asn1_type != 0x0C )
			throw new IOException("Illegel File Sign Format : [file name tag]");
		length = getASNValueSize(s);
		blob = new byte[(int)length];
		if ( s.read(blob) != length )
			throw new IOException("Illegel File Sign Format : [file name length]");
		this.OrgFileName = new String(blob, "UTF-8");

		asn1_type = getASNType(s);
		if ( asn1_type != 0x17 )
			throw new IOException("Illegel File Sign Format : [UTC Time tag]");
		length = getASNValueSize(s);
		this.OrgFileDate = getUTCTime(s);

		if(this.verifyOption == 0){
			asn1_type = getASNType(s);
			if ( asn1_type != 0x04 )
				throw new IOException("Illegel File Sign Format : [file tag]");
			length = getASNValueSize(s);
			this.OrgFileLen = length;
		}else{
			// Split mode has no content tag, so the expected length is the content file's size on
			// disk.
			File f = new File(this.fileName);
			this.OrgFileLen = f.length();
		}
	}

	private int getASNType(InputStream s) throws IOException {
		int asn1_type;
		if ( (asn1_type = s.read()) < 0 )
			throw new IOException("Illegel File Sign Format : ["+this.fileName+"]");
		return asn1_type;
	}

	/**
	 * Decodes a DER length: a first byte below 0x80 is the length itself; otherwise its low bits
	 * count the big-endian bytes that follow. For 0x82 0x01 0x00 the count is 2 and the result is
	 * 0x01 << 8 = 256. A count of 0 or above 7 is rejected, which keeps the value within a long.
	 */
	private long getASNValueSize(InputStream s) throws IOException {
		int length1;
		int length2;
		long length;

		if ( (length1 = s.read()) < 0 )
			throw new IOException("Illegel File Sign Format : ["+this.fileName+"]");
		if ( length1 < 0x80 )
			return length1;

		length2 = length1 - 0x80;
		if ( length2 > 7 || length2 == 0x00 )
			throw new IOException("Illegel File Sign Format : ["+this.fileName+"]");
		length = 0;
		while ( length2-- > 0 ) {
			if ( (length1 = s.read()) < 0 )
				throw new IOException("Illegel File Sign Format : ["+this.fileName+"]");
			length += (long)length1 << (8*length2);
		}
		return length;
	}

	/**
	 * Reads the fixed 13-byte YYMMDDhhmmssZ form in GMT; two-digit years below 50 become 20xx and
	 * the rest 19xx. The month is lowered by one because Calendar months start at 0, and
	 * milliseconds are cleared because the calendar otherwise keeps those of the current instant.
	 */
	private Date getUTCTime(InputStream s) throws IOException {
		byte[] blob = new byte[13];
		if ( s.read(blob) != blob.length )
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
