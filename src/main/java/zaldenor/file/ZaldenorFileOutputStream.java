/*
 * Sends data and whole files to the client as text lines, each holding one block encrypted with
 * the session's server key material. Every block goes out through println, which prints the text
 * and then a line break on the wrapped stream, so blocks are separated by line ends. A download
 * sends an encrypted length line, optionally preceded by an encrypted "FN=" name line, then one
 * encrypted line per 2999-byte chunk of the file. Most failures are answered with a short status
 * line such as SFE11 or SFE13 rather than an exception; write(byte[]) sends one and then throws.
 */
package zaldenor.file;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;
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
 * Servlet output stream that sends files and data to the client
 * encrypted with the session's server key material.
 */
public class ZaldenorFileOutputStream extends ServletOutputStream{

    public HttpServletResponse rep;
    public HttpServletRequest req;

    private ZaldenorSession zaldenorSession;
    private ServletOutputStream out;    
    private int buffer_size;
    /**
     * Plaintext bytes per encrypted download line.
     */
    private int block_size;

    // cipher
    private Cipher cipher_instance;
    private ZaldenorLib xecurelib;
    private ZaldenorConfig config;
    private String fn; 
    
    byte[] mac_key;
    byte[] key;
    byte[] iv;

  /**
   * The file to serve comes from the "filename" request parameter; any setup failure is logged and
   * answered with the status line SFE14 rather than thrown.
   */
  public ZaldenorFileOutputStream(ZaldenorSession zaldenorSession, ZaldenorHttpServletRequest req, ZaldenorHttpServletResponse rep, ServletOutputStream out) 
    throws IOException
  {
    try
    {
      this.rep = rep;
      this.req = req;
      this.zaldenorSession = zaldenorSession;
      this.out = out;
      buffer_size = 4096;
      block_size = 2999;

      config = zaldenorSession.getZaldenorConfig();
      xecurelib = new ZaldenorLib(config);

      this.mac_key = this.zaldenorSession.server_MAC_key.getBytes();
      // These are server-side keys, unlike the client keys the upload input stream decrypts with;
      // getBytes uses the platform default charset.
      this.key = this.zaldenorSession.server_key.getBytes();
      this.iv = this.zaldenorSession.server_IV.getBytes();
      cipher_instance = new Cipher(config);

      fn = req.getParameter("filename");
      ZaldenorLog.write(config, 4, "ZaldenorFileOutputStream.constructor");
    }
    catch(Exception e)
    {
      ZaldenorLog.write(config,1,"ZaldenorFileOutputStream.constructor : failed");
      println(new String("SFE14"));
    }
  }

  /*
   * close
   */
  @Override
  public void close() throws IOException{
    ZaldenorLog.write(config,4,"ZaldenorFileOutputStream.close");
    out.close();
  }

  /*
   * flush
   */
  @Override
  public void flush() throws IOException{
    ZaldenorLog.write(config,4,"ZaldenorFileOutputStream.flush");
    out.flush();
  }

  public String getFileName() {
    return fn;
  }

  /* true if path lies inside the configured download folder (General downloadDir); none set allows none */
  public static boolean isInDownloadDir(ZaldenorConfig config, String path) throws IOException {
    String dir = config.getDownloadDir();
    // Path.startsWith compares whole name components, so "/srv/dl2" is not inside "/srv/dl";
    // canonicalising first resolves ".." and symbolic links on both sides.
    return path != null && dir != null && !dir.equals("")
        && new File(path).getCanonicalFile().toPath().startsWith(new File(dir).getCanonicalFile().toPath());
  }

  /**
   * Checks in order that a name was given, that it is absolute and that it lies in the download
   * folder; each refusal sends a status line and no file data.
   */
  public void fileDownload() throws IOException {
    if(fn == null || fn.equals(""))
    {
      ZaldenorLog.write(config, 1, "Fail to get filename");
      println(new String("SFE10"));

    }
    else if(!new File(fn).isAbsolute()){
      ZaldenorLog.write(config, 4, "Only absolute path is allowed!!");
      println(new String("SFE11"));
    }
    else if(!isInDownloadDir(config, fn)){
      ZaldenorLog.write(config, 1, "Only paths inside downloadDir are allowed!!");
      println(new String("SFE11"));
    }
    else{
      fileDownload(fn);
    }
  }

  /**
   * Does no path checks of its own; the no-argument overload applies them before calling it.
   */
  public void fileDownload(String fileName) throws IOException {

    DataInputStream in = null;
    byte[] enc = null;
    int read_size = block_size;
    File f = new File(fileName);
    String lengthStr = "";
    try
    {
      if(f.exists())
      {
        // The length goes first as decimal text: a 7000-byte file sends the encryption of "7000",
        // then chunks of 2999, 2999 and 1002 bytes.
        lengthStr = lengthStr + f.length();
        byte[] eb = lengthStr.getBytes();
        enc = xecurelib.blockEnc(zaldenorSession.bulk_cipher_algorithm, zaldenorSession.hash_algorithm, mac_key, key, iv, eb);
        if(enc == null)
        {
          println(new String("SFE13"));
          return;
        }
        // println adds the line break that separates this length line from the first data line.
        println(new String(enc));

        ZaldenorLog.write(config, 4, "File Length is " + lengthStr);

        in = new DataInputStream(new FileInputStream(fileName));

        while(true)
        {
          byte[] buf = new byte[block_size];
          int read_len = in.read(buf, 0, read_size);

          ZaldenorLog.write(config, 4, "Read Size "+read_len);

          if(read_len == -1) break;

          // A short read is copied to an exact-size array so only the bytes read are encrypted.
          if(read_len < block_size)
          {

            byte[] buf2 = new byte[read_len];

            for(int i = 0; i < read_len; i++)
            {
              buf2[i] = buf[i];
            }

            enc = xecurelib.blockEncFile(zaldenorSession.bulk_cipher_algorithm, zaldenorSession.hash_algorithm, mac_key, key, iv, buf2);
          }
          else
          {
            enc = xecurelib.blockEncFile(zaldenorSession.bulk_cipher_algorithm, zaldenorSession.hash_algorithm, mac_key, key, iv, buf);
          }

          if(enc != null)
          {
            println(new String(enc));
          }
          else
          {
            // On an encryption failure, SFE13 takes the chunk's place and the transfer stops
            // early.
            println(new String("SFE13"));
            if(xecurelib.errno==0){
              ZaldenorLog.write(config,0,"ZaldenorFileOutputStream : decrypt stream data failure");
            }
            else{
              ZaldenorLog.write(config,0,"ZaldenorFileOutputStream : decrypt stream data failure ["+xecurelib.errno+"]"+
                  (new String(xecurelib.errMsg)));
              xecurelib.errno = 0;
            }
            break;
          }
        }

        if(in != null) 
          in.close();
      }
      else{
        ZaldenorLog.write(config, 1, fileName + " not found");
        println(new String("SFE11"));
      }
    }
    catch(IOException e)
    {
      ZaldenorLog.write(config, 1, "Error ocurred while trying to read : "+e.getMessage());
      // An I/O error after some chunks were sent puts SFE12 after them, so the client may see data
      // lines before the status.
      println(new String("SFE12"));
    }
    finally
    {
      if(in != null)
        in.close();
    }
  }

  /**
   * Sends an encrypted "FN=" + fileName line before what fileDownload(filePath) sends; fileName is
   * only sent, never opened, and filePath gets no directory check here.
   */
  public void fileDownload(String filePath, String fileName) throws IOException {

    DataInputStream in = null;
    byte[] enc;

    File f = new File(filePath);

    try
    {
      if ((fileName != null) && (f.exists())) 
      {
        byte[] eb = ("FN="+fileName).getBytes();
        enc = xecurelib.blockEnc(zaldenorSession.bulk_cipher_algorithm, zaldenorSession.hash_algorithm, mac_key, key, iv, eb);
        if(enc == null)
        {
          println(new String("SFE13"));
          return;
        }
        println(new String(enc));

        ZaldenorLog.write(config, 4, "File Name is " + fileName);

      }
      else
      {
        ZaldenorLog.write(config, 1, filePath + " not found");
        println(new String("SFE11"));
        return;
      }
    }
    catch(IOException e)
    {
      ZaldenorLog.write(config, 1, "Error ocurred while trying to read");
      println(new String("SFE12"));
      return;
    }

    fileDownload(filePath);
  }

  /*
   * write
   */
  @Override
  public void write(int c) throws IOException{
    // Passes the byte through unencrypted, unlike write(byte[]).
    out.write(c);
  }

  @Override
  public void println() throws IOException{
    out.println();
  }

  @Override
  public void println(String str) throws IOException{
    print(str);
    println();
  }

  @Override
  public void print(String str) throws IOException{
    // A null string prints nothing, yet println still sends the line break.
    if(str == null){
      String s = "null";
      return;
    }

    ZaldenorLog.write(config,4,"Encrypted data "+str);

    out.print(str);
  }

  /**
   * Sends an encrypted decimal length line in the same form fileDownload(String) uses, so len 512
   * becomes the encryption of "512".
   */
  public void writeHeader(int len) throws IOException{
    byte[] eb = null;
    byte[] b = null;
    String x = null;

    String lengthStr = "";
    lengthStr = lengthStr + len;
    b = lengthStr.getBytes();
    eb = xecurelib.blockEnc(zaldenorSession.bulk_cipher_algorithm, zaldenorSession.hash_algorithm, mac_key, key, iv, b);
    println(new String(eb));
    ZaldenorLog.write(config, 4, "File Length is " + lengthStr);
  }

  @Override
  public void write(byte[] buf) throws IOException{
    byte [] encBuf = null;

    if(buf!=null){
      encBuf = xecurelib.blockEnc(zaldenorSession.bulk_cipher_algorithm, zaldenorSession.hash_algorithm, mac_key, key, iv, buf);
    }
    else{
      println(new String("SFE12"));
      ZaldenorLog.write(config,1,"ZaldenorFilePrintWriter.write : input buffer is null");
      throw new IOException("ZaldenorFilePrintWriter.write : input buffer is null");
    }

    if(encBuf != null){
      println(new String(encBuf));
      ZaldenorLog.write(config,4,"ZaldenorFilePrintWriter.write : ["+buf.length+"] bytes written");
    }
    else{
      println(new String("SFE13"));
      ZaldenorLog.write(config,1,"ZaldenorFilePrintWriter.write : Encryption error in writing");
      throw new IOException("ZaldenorFilePrintWriter.write : Encryption error in writing");
    }
  }
}
