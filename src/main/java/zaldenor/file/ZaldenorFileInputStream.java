/*
 * Decrypts a file uploaded as encrypted text lines in a servlet request body and saves it either
 * as plaintext or as an enveloped copy. The constructor takes the client key material from the
 * session and consumes the first two body lines, a session-id line and an encrypted "size;name"
 * line. After that, read() decrypts each further line with blockDecFile and hands out its bytes
 * one at a time. saveFileAt and saveFileAs drain read() into a file, while saveFileAsEnveloped
 * copies the remaining lines still encrypted behind an enveloped header. All of these consume the
 * same request stream, so only one of them can get the content.
 */
package zaldenor.file;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import zaldenor.crypto.Cipher;
import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorHttpServletRequest;
import zaldenor.servlet.ZaldenorLog;
import zaldenor.servlet.ZaldenorServletException;
import zaldenor.servlet.ZaldenorSession;

public class ZaldenorFileInputStream extends ServletInputStream {

    private String fileName;
    /**
     * Declared plaintext length from the header line, or 0 if that line was missing or did not
     * decrypt; the save methods stop once this many bytes are written.
     */
    private int fileSize;

    private ServletInputStream fileStream;
    private String decFileString;
    /**
     * Starting at 0 together with filePos 0 makes the first read() fetch and decrypt a line.
     */
    private int plainLen = 0;

    // client Key Material for decryption
    private byte[] mac_key;
    private byte[] key;
    private byte[] iv;

    private ZaldenorConfig config;
    private ZaldenorSession zaldenorSession;
    private ZaldenorLib xecurelib;
    private byte [] decFileBytes;

    // cipher
    private Cipher cipher_instance;
    private int filePos = 0;

    public HttpServletRequest req;

    /**
     * I/O failures are only logged, leaving fileName null and fileSize 0.
     */
    public ZaldenorFileInputStream(ZaldenorSession zaldenorSession, ZaldenorHttpServletRequest req)
        throws ZaldenorServletException
    {
      try{
        this.req = req;
        this.zaldenorSession = zaldenorSession;

        this.config = zaldenorSession.getZaldenorConfig();

        xecurelib = new zaldenor.crypto.jni.ZaldenorLib(config);
        cipher_instance = new zaldenor.crypto.Cipher(zaldenorSession.getZaldenorConfig());

        ZaldenorLog.write(config,4,"ZaldenorFileInputStream.constructor");
        cipher_instance = new zaldenor.crypto.Cipher(zaldenorSession.getZaldenorConfig());

        // Get Key Material
        this.mac_key = this.zaldenorSession.client_MAC_key.getBytes();
        this.key = this.zaldenorSession.client_key.getBytes();
        this.iv = this.zaldenorSession.client_IV.getBytes();

        fileStream = req.getInputStream();

        // Needs fileStream set first; it leaves the stream at the first data line.
        setUploadedFileName();
        decFileString = new String("");
      }
      catch(FileNotFoundException e)
      {
      	ZaldenorLog.write(config,0,"ZaldenorFileInputStream : getZaldenorConfig fail");
      }
      catch(IOException e)
      {
      	ZaldenorLog.write(config,0,"ZaldenorFileInputStream : getInputStream fail");
      }
    }

    /* to get the file name*/
    public String getFileName()
    {
      return fileName;
    }

    /* to get the file size */
    public int getFileSize()
    {
      return fileSize;
    }

    /* writes the uploaded file into the given directory, using the file name sent by the client */
    public int saveFileAt(String pathName) throws IOException{
      ServletInputStream in = null;
      String decText = "";
      byte[] buf = new byte[8192];
      int read_byte = 0;
      int read_total = 0;

      File path = new File(pathName);
      if(! path.isAbsolute()){
        ZaldenorLog.write(config,4,"Only absolute path is allowed!!");
        throw new IOException("Only absolute path is allowed!!");
      }

      // Joins pathName and the uploaded name as plain strings, so pathName needs a trailing
      // separator: "/data/up/" with "a.txt" gives "/data/up/a.txt", but "/data/up" gives
      // "/data/upa.txt".
      StringBuffer pathBuf = new StringBuffer(pathName+getFileName());
      String uploadedFile = pathBuf.toString();

      // Rejects client names that resolve outside pathName, such as "../x".
      if(! isWithinDirectory(pathName, uploadedFile)){
        ZaldenorLog.write(config,1,"ZaldenorFileInputStream : file name leaves the target directory");
        throw new IOException("File name leaves the target directory");
      }

      // The target is created or truncated before any content is read, so a failed upload leaves a
      // partial file.
      DataOutputStream dos = new DataOutputStream(new FileOutputStream(uploadedFile));
      try
      {
        // The inherited read(byte[],int,int) calls read() per byte, so a chunk can span several
        // decrypted lines. The size check follows the write, so with fileSize 10000, reads of 8192
        // and 1808 bytes end the loop at exactly 10000.
        while((read_byte=read(buf,0,8192))>0) 
        {
          ZaldenorLog.write(config,2,"ZaldenorFileInputStream : saveFileAt read: "+read_byte);
          dos.write(buf,0,read_byte);
          read_total+=read_byte;
          if(read_total >= this.fileSize){
            ZaldenorLog.write(config,1,"ZaldenorFileInputStream : saveFileAt read done.");
            break;
          }
        }
      }
      finally
      {
        dos.close();
      }
      ZaldenorLog.write(config,2,"ZaldenorFileInputStream : saveFileAt read "+read_total);
      // An early end, say after 8192 of 10000 bytes, is reported only after the partial file is
      // closed.
      if(read_total < this.fileSize)
        throw new IOException("Upload ended after "+read_total+" of "+this.fileSize+" bytes");

      return 0;
    }  

    /* write the input file to the target document folder */
    public int saveFileAs(String docPath, String fName) throws IOException{
      ServletInputStream in = null;
      String decText = "";
      byte[] buf = new byte[8192];
      int read_byte = 0;
      int read_total = 0;

      File path = new File(docPath);
      if(! path.isAbsolute()){
        ZaldenorLog.write(config,4,"Only absolute path is allowed!!");
        throw new IOException("Only absolute path is allowed!!");
      }

      // Same flow as saveFileAt, with the caller's fName in place of the uploaded name and the
      // same checks applied to it.
      StringBuffer pathBuf = new StringBuffer(docPath+fName);
      String uploadedFile = pathBuf.toString();

      if(! isWithinDirectory(docPath, uploadedFile)){
        ZaldenorLog.write(config,1,"ZaldenorFileInputStream : file name leaves the target directory");
        throw new IOException("File name leaves the target directory");
      }

      DataOutputStream dos = new DataOutputStream(new FileOutputStream(uploadedFile));
      try
      {
        while((read_byte=read(buf,0,8192))>0) 
        {
          ZaldenorLog.write(config,2,"ZaldenorFileInputStream : saveFileAs "+read_byte);
          dos.write(buf,0,read_byte);
          read_total+=read_byte;
          if(read_total >= this.fileSize){
            ZaldenorLog.write(config,1,"ZaldenorFileInputStream : saveFileAs read done.");
            break;
          }
        }
      }
      finally
      {
        dos.close();
      }
      ZaldenorLog.write(config,2,"ZaldenorFileInputStream : saveFileAs read "+read_total);
      if(read_total < this.fileSize)
        throw new IOException("Upload ended after "+read_total+" of "+this.fileSize+" bytes");

      return 0;
    }  

    /**
     * Returns the first body line, up to 80 bytes, without its LF, or null if nothing was read.
     */
    private String getSID()
    {
      byte [] bufTmp = new byte [80];
      int readlen = 0;

      try
      {
        readlen = fileStream.readLine(bufTmp, 0, 80);
      }
      catch(IOException ioe){}
      if (readlen <= 0) return null;
      // LF Skip
      if (bufTmp[readlen - 1] == '\n') readlen--;
      String sid = new String (bufTmp, 0, readlen);
      ZaldenorLog.write(config,4,"ZaldenorFileInputStream: sid : "+sid);
      return sid;
    }

    /**
     * When the current block is used up, reads the next body line, drops its last byte (the line
     * terminator) and decrypts the rest with blockDecFile. Returns -1 at end of stream, on an I/O
     * error or on a failed decryption; a failed decryption also zeroes plainLen, so the next call
     * tries the following line.
     */
    public int read()
    {
      int decLen = 0;
      if(filePos >= plainLen)
      {
        // Each encrypted line must fit in 8192 bytes with its terminator; readLine stops at that
        // limit.
        byte [] bufTmp = new byte [8192];
        int readlen = 0;
        try
        {
          readlen = fileStream.readLine(bufTmp, 0, 8192);
        }
        catch(IOException ioe)
        {
          ZaldenorLog.write(config,0,"ZaldenorFileInputStream : getInputStream fail");
          return -1;
        }
        ZaldenorLog.write(config,2,"ZaldenorFileInputStream : cipher readLine "+readlen);
        if (readlen <= 0) return -1;
        readlen--;
        byte [] cipherblock = new byte[readlen];
        for(int i=0; i<readlen; i++) cipherblock[i] = bufTmp[i];
        filePos = 0;

        decFileBytes = xecurelib.blockDecFile(zaldenorSession.bulk_cipher_algorithm, zaldenorSession.hash_algorithm, mac_key,
            key, iv, cipherblock);
        if(decFileBytes == null){
          if(xecurelib.errno==0){
            ZaldenorLog.write(config,0,"ZaldenorFileInputStream : decrypt stream data failure");
          }else{
            ZaldenorLog.write(config,0,"ZaldenorFileInputStream : decrypt stream data failure ["+xecurelib.errno+"]"+
                  (new String(xecurelib.errMsg)));
            xecurelib.errno = 0;
          }
          plainLen = 0;
          return -1;
        }

        plainLen = decFileBytes.length;
        ZaldenorLog.write(config,2,"ZaldenorFileInputStream : plain Length "+plainLen);
      }
      // The mask maps bytes to 0..255, so -1 becomes 255, keeping -1 free as the end-of-stream
      // value.
      return (decFileBytes[filePos++] & 0xFF );
    }

    /**
     * Leaves fileSize 0 and fileName null when the line is empty or does not decrypt.
     */
    private void setUploadedFileName(){

      byte [] bufTmp = new byte [1024];
      Object sis = null;
      Object decFileName = null;
      int filenameLen = 0;
      int readlen = 0;

      try
      {
        // skip the SID line
        getSID();
        filenameLen = fileStream.readLine(bufTmp, 0, 1024);
        ZaldenorLog.write(config, 4, "ZaldenorFileInputStream: read : "+filenameLen);
      }
      catch(IOException ioe)
      {
        ZaldenorLog.write(config, 2, "ZaldenorFileInputStream: IOException : ");
      }
      if (filenameLen <= 0)
      {
        ZaldenorLog.write(config, 2, "ZaldenorFileInputStream: IOException : "+filenameLen);
        return;
      }
      // The whole 1024-byte buffer becomes a string, so trim must strip both the zero bytes past
      // filenameLen and the CR/LF; all of these are at or below a space.
      String encLine = (new String (bufTmp)).trim();
      byte [] strBuf = encLine.getBytes();
      ZaldenorLog.write(config, 4, "ZaldenorFileUpload: read data : "+(encLine));
      byte[] decBlock = xecurelib.blockDec(zaldenorSession.bulk_cipher_algorithm, 
        zaldenorSession.hash_algorithm, mac_key, key, iv, strBuf);
      if(decBlock != null)
      {
        // decrypted block has the form "FileSize;FileName"
        String decBlockStr = new String(decBlock);       
        // Splits at the first ';', so "1234;a;b.txt" gives size 1234 and name "a;b.txt". A block
        // without ';' or with a non-numeric size throws from substring or Integer.
        int index = decBlockStr.indexOf(';');

        fileSize = new Integer(decBlockStr.substring(0,index)).intValue();
        ZaldenorLog.write(config, 4, "ZaldenorFileUpload: FileSize : "+fileSize);

        fileName = decBlockStr.substring(index+1);

        ZaldenorLog.write(config, 4, "ZaldenorFileUpload: FileName : "+getFileName());
      }
    }

  public int saveFileAsEnveloped(String certFile, String dirPath)
  {
    return saveFileAsEnveloped(certFile, dirPath, getFileName());
  }

  /**
   * Returns -1 if the name leaves dirPath, the certificate can't be read or the file can't be
   * opened, and 0 otherwise; marshalling errors are only logged.
   */
  public int saveFileAsEnveloped(String certFile, String dirPath, String fileName)
  {
    File toSaveFile = createNewFile(dirPath, fileName+".enveloped");
    FileOutputStream fosToFile = null;

    if( !isWithinDirectory(dirPath, toSaveFile.getPath()) )
    {
      ZaldenorLog.write(config, 1, "ZaldenorFileInputStream.saveFileAsEnveloped : file name leaves the target directory.");
      return -1;
    }
  
    byte[] recipientCert = getCertFromFile(certFile);
  
    if( recipientCert == null )
    {
      ZaldenorLog.write(config, 1, "ZaldenorFileInputStream.saveFileAsEnveloped : can't get recipient's certificate.");
      return -1;
    }

    try
    {
      fosToFile = new FileOutputStream(toSaveFile);
    }
    catch(Exception e)
    {
      ZaldenorLog.write(config, 0, "ZaldenorFileInputStream file open Exception : "+e.toString());
      return -1;
    }
    
    // The header is buffered because the envelope must cover it as one block; byte arrays go in as
    // a 4-byte big-endian length plus the bytes, and ints as 4 bytes.
    HeaderMarshaller headerMarshaller = new HeaderMarshaller(fosToFile);

    headerMarshaller.writeElement(zaldenorSession.bulk_cipher_algorithm);
    headerMarshaller.writeElement(zaldenorSession.hash_algorithm);
    headerMarshaller.writeElement(mac_key);
    headerMarshaller.writeElement(key);
    headerMarshaller.writeElement(iv);
    headerMarshaller.writeElement(fileSize);
    headerMarshaller.writeElement(fileName.getBytes());
    
    final byte[] cert = recipientCert;

    headerMarshaller.addInterceptor(new ResultInterceptor(){
      public byte[] intercept(byte[] bufToIntercept){
        return xecurelib.envelopeBinData(cert, bufToIntercept); 
      } 
    });

    headerMarshaller.marshal();

    // Starts where the constructor left the stream, so read() or a save method must not have run
    // first. Lines go in undecrypted; the header holds the key material that read() would use on
    // them.
    BodyMarshaller dataMarshaller = new BodyMarshaller(fosToFile);

    dataMarshaller.marshal();

    try
    {
      fosToFile.close();
    }
    catch(Exception e)
    {
      ZaldenorLog.write(config, 0, "ZaldenorFileInputStream closing file Exception : "+e.toString());
    }

    return 0;
  }

  interface ResultInterceptor{
    public byte[] intercept(byte[] bufToIntercept);
  }

  private class HeaderMarshaller{
    ByteArrayOutputStream bosToDrain;
    DataOutputStream dos;
    FileOutputStream fos;
    byte [] cert;
    ResultInterceptor interceptor;

    HeaderMarshaller(FileOutputStream fos){
      this.fos = fos;
      this.bosToDrain = new ByteArrayOutputStream(8192);
      this.dos = new DataOutputStream(bosToDrain);
    }

    public void writeElement(byte[] bufToElement){

      try{
        dos.writeInt(bufToElement.length);
        dos.write(bufToElement, 0, bufToElement.length);
      }catch(Exception e){
        ZaldenorLog.write(config, 0, "ZaldenorFileInputStream marshal byte array Exception : "+e.toString());
      }

    }

    public void writeElement(int number){
      try{
        dos.writeInt(number);
      }catch(Exception e){
        ZaldenorLog.write(config, 0, "ZaldenorFileInputStream marshal int Exception : "+e.toString());
      }
    }

    public void addInterceptor(ResultInterceptor interceptor){
      this.interceptor = interceptor;
    }

    /**
     * Writes the header, after the interceptor if one is set, as a 4-byte length followed by its
     * bytes.
     */
    public void marshal(){
      byte[] bufToWrite = bosToDrain.toByteArray();

      if( interceptor != null)
        bufToWrite = interceptor.intercept(bufToWrite); 
    
      try{
        DataOutputStream headOut = new DataOutputStream(fos);
        headOut.writeInt(bufToWrite.length);
        fos.write(bufToWrite, 0, bufToWrite.length);
      }
      catch(Exception e){
        ZaldenorLog.write(config, 0, "ZaldenorFileInputStream write buf len and write to file Exception : "+e.toString());
      }
    }

  }

  private class BodyMarshaller{
    FileOutputStream fos;

    BodyMarshaller(FileOutputStream fos){
      this.fos = fos;
    }

    /**
     * Each line becomes a 4-byte length plus the line minus its last byte, the same stripping
     * read() does; a 3001-byte line is stored as 3000 followed by 3000 bytes. A final length of -1
     * marks the end.
     */
    public void marshal(){
      try{
        byte [] bufFromServlet = new byte [8192];
        int readLen = 0;
        int totalLen = 0;
        DataOutputStream dos = new DataOutputStream(fos);

        while(((readLen = fileStream.readLine(bufFromServlet, 0, 8192)) != -1)){
          dos.writeInt(readLen -1);
          fos.write(bufFromServlet, 0, readLen - 1);
        }
        dos.writeInt(-1);
      }catch(IOException ioe){
        ZaldenorLog.write(config, 0, "ZaldenorFileInputStream read from servlet and write to file Exception : "+ioe.toString());
      }
    }
  }

  /**
   * dirPath counts as a directory only when it ends in a separator; otherwise its parent is the
   * base, matching the plain string join that callers use ("/data/up" + "a" is "/data/upa", inside
   * "/data"). Both sides are canonicalised, resolving ".." and links, and the separator appended
   * to the base stops "/data/up" from matching "/data/upload". A resolution error counts as
   * outside.
   */
  private boolean isWithinDirectory(String dirPath, String fullPath){
    try{
      File base = new File(dirPath == null ? "" : dirPath).getAbsoluteFile();
      if(dirPath == null || !(dirPath.endsWith("/") || dirPath.endsWith(File.separator))){
        File parent = base.getParentFile();
        if(parent != null) base = parent;
      }
      String basePath = base.getCanonicalPath();
      if(!basePath.endsWith(File.separator)) basePath += File.separator;
      String targetPath = new File(fullPath).getCanonicalPath();
      return targetPath.startsWith(basePath);
    }catch(IOException e){
      ZaldenorLog.write(config, 0, "ZaldenorFileInputStream path resolution Exception : "+e.toString());
      return false;
    }
  }

  private File createNewFile(String filePath, String fileName){

    filePath += fileName;
    File aNewFile = new File(filePath);

    return aNewFile;
  }

  private byte[] getCertFromStoreByPem(){
    return xecurelib.getServerCertPem();
  }

  /**
   * Reads the whole file into an array sized by File.length(); a missing file is logged and yields
   * null, which saveFileAsEnveloped turns into -1.
   */
  private byte[] getCertFromFile(String cert_file){
    FileInputStream fis;
    DataInputStream dis;
    File fc;
    byte[] cert = null;
    try{
      fc = new File(cert_file);
      fis = new FileInputStream(fc);
      dis = new DataInputStream(fis);
      cert = new byte[(int)fc.length()];
      dis.read(cert, 0, cert.length);
      dis.close();
    } catch (Exception e) {
      ZaldenorLog.write(config, 0, "ZaldenorFileInputStream get cert from file Exception : "+e.toString());
    }

    return cert;
  }

}
