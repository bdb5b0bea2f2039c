/*
 * Wraps routines from the native XWfileTool library as instance methods that take and return byte
 * arrays. The static block loads the library when the class is first initialized. If loading
 * fails, it only prints a message to standard output, so each native method then throws
 * UnsatisfiedLinkError when called.
 */
package zaldenor.file.tool.jni;

public class ZaldenorToolLib {
    
    public byte[] errMsg;
    public int errno;
    
    public ZaldenorToolLib() {
    }
    
    static {
        try {
            System.loadLibrary("XWfileTool");
        } catch( SecurityException e ) {
            System.out.println("[ZaldenorToolLib]: security exception occurred. loading library failed.");
        } catch( UnsatisfiedLinkError e ) {
            System.out.println("[ZaldenorToolLib]: unsatisfied link error. loading library failed.");
            System.out.println(e.getMessage());
        }        
    }
    
    public native byte[] readBinaryData(byte[] fnBinIn);
    public native byte[] decodePasswordKey(byte[] passwd, byte[] binKey);
    public native byte[] getPasswordFromUser();
    public native byte[] decryptPassword(byte[] passwd);
    public native byte[] deEnvelopeBinData(byte[] cert, byte[] key, byte[] envelopedBinData);
    public native byte[] blockDec(int bulk_cipher_algorithm, int hash_algorithm, byte[] mac_key, byte[] key, byte[] iv, byte[] data);
}
