/*
 * Reads the body of an enveloped file as length-prefixed records and decrypts each one with
 * ZaldenorToolLib.blockDec, using the algorithms and keys of an EnvelopHeader. Callers alternate
 * hasMoreData(), which reads the next 4-byte big-endian length, with unmarshalLine(), which reads
 * that many bytes and decrypts them. _readNum carries the pending length between the two calls.
 */
package zaldenor.file.tool;

import java.io.DataInputStream;
import java.io.InputStream;

import zaldenor.file.tool.jni.ZaldenorToolLib;

public class BodyUnmarshaller {
	private ZaldenorToolLib xecurelib;
	private String errMsg = null;
	private DataInputStream _reader;
	EnvelopHeader _header;
	
	int _readNum;
	
	public BodyUnmarshaller(InputStream reader, EnvelopHeader header) {
		xecurelib = new ZaldenorToolLib();

		_reader = new DataInputStream(reader);	
		_header = header;
		// -100 means no length is pending, so unmarshalLine returns null until hasMoreData has
		// read one.
		_readNum = -100;
	}
	
	public byte[] unmarshalLine() {
		if (_readNum == -100)
			return null;
		
		byte[] in = null;		
		
		try {
			in = new byte[_readNum];
			_reader.readFully(in, 0, _readNum);
			
		} catch(Exception e) {
			errMsg = "BodyUnmarshaller.unmarshalLine : " + e;
			return null;
		}
		// Resetting here lets each length serve only one record.
		_readNum = -100;
		
		byte[] r = xecurelib.blockDec(_header.bulk_cipher_algorithm, _header.hash_algorithm, _header.mac_key, _header.key, _header.iv, in);
		if (r == null) {
			errMsg = (xecurelib.errMsg != null ? new String(xecurelib.errMsg) : "error in blockDec.");
			return null;
		} else {
			return r;			
		}
	}
	
	public boolean hasMoreData() {
		try {
			_readNum = _reader.readInt();			
		} catch (Exception e) {
			// the data ends with a length of -1: end of stream before it is an error too
			errMsg = "BodyUnmarshaller.hasMoreData : " + e;
		}
		
		// A length of zero or less ends the body. When readInt fails, _readNum still holds the
		// -100 set by the constructor or by the last unmarshalLine, so the result is false as
		// well.
		if (_readNum <= 0)
			return false;
		else
			return true;
	}
	public String getLastErrorMsg() {
		if(errMsg == null)
			return "";
		else
			return errMsg;
	}
	

}
