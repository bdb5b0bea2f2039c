/*
 * Reads and opens the header at the start of an enveloped stream. The stream starts with a 4-byte
 * length and that many bytes of enveloped data, which ZaldenorToolLib.deEnvelopeBinData opens with
 * the recipient certificate and private key. The resulting plaintext holds the cipher and hash
 * algorithm ids, then the length-prefixed MAC key, key and IV, then optionally the file size and a
 * length-prefixed file name. unmarshal reads exactly the header bytes from the stream, leaving it
 * positioned at the body for BodyUnmarshaller.
 */
package zaldenor.file.tool;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;

import zaldenor.file.tool.jni.ZaldenorToolLib;

public class HeaderUnmarshaller {
    private InputStream _reader;
    byte[] _privateKey;
    byte[] _cert;
    private ZaldenorToolLib xecurelib = new ZaldenorToolLib();
    
    private String errMsg;
	
    public HeaderUnmarshaller(InputStream reader, byte[] cert, byte[] privateKey) {
    	_cert = cert;
        _privateKey = privateKey;
        
        _reader = reader;
    }
    
    public EnvelopHeader unmarshal() {
        byte[] plainText = null;
        try {
        	DataInputStream dis = new DataInputStream(_reader);

        	//read Envelop Data.
        	int size = dis.readInt();
        	byte[] envelop = new byte[size];
        	// readFully blocks until all size bytes arrive and throws at end of stream. The
        	// envelope is then opened with the given certificate and key, or with two empty arrays
        	// when either one is null.
        	dis.readFully(envelop, 0, size);
          
            //de envelope.
            if(_cert != null && _privateKey != null)
            	plainText = xecurelib.deEnvelopeBinData(_cert, _privateKey, envelop);
            else
            	plainText = xecurelib.deEnvelopeBinData("".getBytes(), "".getBytes(), envelop);
             
            // The library's own message is preferred when it has one.
            if(plainText == null) {
            	this.errMsg = (xecurelib.errMsg != null ? new String(xecurelib.errMsg) : "error in deEnvelopeBinData");
            	return null;
            }
        	
        	//Get Header Infomation
        	DataInputStream hdi = new DataInputStream(new ByteArrayInputStream(plainText));
        	// Integers are big-endian as DataInputStream reads them; each key field is a 4-byte
        	// length n followed by n bytes.
        	EnvelopHeader eh = new EnvelopHeader();
        	
        	//암호 알고리즘
        	eh.bulk_cipher_algorithm = hdi.readInt();
        	//해쉬 알고리즘
        	eh.hash_algorithm = hdi.readInt();
            //Hash MAC 암호용 키
            size = hdi.readInt();
            eh.mac_key = new byte[size];
            hdi.read(eh.mac_key, 0, size);
            //암호용 키
            size = hdi.readInt();
            eh.key = new byte[size];
            hdi.read(eh.key, 0, size);
            //암호용 iv
            size = hdi.readInt();
            eh.iv = new byte[size];
            hdi.read(eh.iv, 0, size);
        	// A separate try lets plaintext that ends after the IV still yield a header, with
        	// fileSize left at 0 and fileName at null.
        	try {
        		eh.fileSize = hdi.readInt();
	            size = hdi.readInt();
	            eh.fileName = new byte[size];
	            hdi.read(eh.fileName, 0, size);
        	} catch(EOFException e) {
        		// file size and name are optional in the header
        	}
            
            return eh;
        } catch (Exception e) {
        	errMsg = "error in HeaderUnmarshaller.unmarshal : " + e;
        	return null;
        }
    }
    
	public String getLastErrorMsg() {
		if(errMsg == null)
			return "";
		else
			return errMsg;
	}

}
