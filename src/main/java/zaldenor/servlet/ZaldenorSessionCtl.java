/*
 * Sends session-control commands for one session ID to a gateway whose IPv4 address and port are
 * encoded in that ID, and reports the gateway's reply. Each public operation opens its own socket
 * and writes a command line, a SID=<sid> line, and then either a blank line or extra payload. It
 * then flushes and hands the input stream to procRespMsg, which consumes the first response line.
 * Only after an OK line do getAttach and getTimeOut go on to read the rest of the payload from the
 * same stream. Refusals come back as false, null or -1, with the reason kept in errMsg until it is
 * cleared or overwritten.
 */
package zaldenor.servlet;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class ZaldenorSessionCtl {
   /**
    * Command and argument prefixes are encoded with the platform default charset, and every
    * command ends in a newline so that it forms the first request line.
    */
   private static final byte[] CMD_SET_ATTACH   = "SET_ATTACH\n".getBytes();
   private static final byte[] CMD_GET_ATTACH   = "GET_ATTACH\n".getBytes();
   private static final byte[] CMD_RESET_ATTACH = "RESET_ATTACH\n".getBytes();
   private static final byte[] CMD_DELETE       = "DELETE\n".getBytes();
   private static final byte[] CMD_SET_TIMEOUT  = "SET_TIMEOUT\n".getBytes();
   private static final byte[] CMD_GET_TIMEOUT  = "GET_TIMEOUT\n".getBytes();

   private static final byte[] ARG_SID          = "SID=".getBytes();
   private static final byte[] ARG_TIMEOUT      = "TIMEOUT=".getBytes();

   /**
    * Ends the SID line and adds an empty line, which closes requests that carry nothing after the
    * SID.
    */
   private static final byte[] TERM_CHAR2       = "\n\n".getBytes();

   /**
    * Put in front of the text that follows an ERROR status line, so the stored message shows where
    * it came from.
    */
   private static final byte[] XGATE_ERR_PREFIX = "XGATE: ".getBytes();

   private byte[]         sid;
   private InetAddress    address;
   private int            port;
   /**
    * Holds the latest failure text; successful calls do not reset it, so it can still describe an
    * earlier call until clearLastErrMsg runs.
    */
   private String         errMsg;

   // The first 8 hex digits of the SID are the gateway IPv4 address, the next 4 its port.
   public ZaldenorSessionCtl(byte[] sid) throws UnknownHostException {
      // At least 12 bytes are needed for the address and port; any bytes after the twelfth are not
      // parsed, but they are still sent as part of the SID.
      if (sid.length < 12) throw new IllegalArgumentException("Too short SID");

      int addr0 = Integer.parseInt(new String(sid,  0, 2), 16);
      int addr1 = Integer.parseInt(new String(sid,  2, 2), 16);
      int addr2 = Integer.parseInt(new String(sid,  4, 2), 16);
      int addr3 = Integer.parseInt(new String(sid,  6, 2), 16);
      this.address = InetAddress.getByName(addr0+"."+addr1+"."+addr2+"."+addr3);
      // Four hex digits give the port; for example, 1F90 gives 8080.
      this.port = Integer.parseInt(new String(sid,  8, 4), 16);

      // The array is kept as given and written verbatim as the SID value of every request.
      this.sid = sid;
   }

   public ZaldenorSessionCtl(String sid) throws UnknownHostException {
      this(sid.getBytes());
   }

   public ZaldenorSessionCtl(ZaldenorSession session) throws UnknownHostException {
      this(session.getSessionId());
   }

   public String getLastErrMsg() {
      return this.errMsg;
   }

   public void clearLastErrMsg() {
      this.errMsg = null;
   }

   /**
      Reset the attach.
      RESET_ATTACH
      SID=<sid>

      return :
      OK
   */
   public boolean resetAttach() throws IOException {
       // A fresh connection is made for every call, and nothing is reused between operations.
       Socket s = new Socket(this.address, this.port);
       BufferedOutputStream out = new BufferedOutputStream(s.getOutputStream(), 64);
       InputStream in = s.getInputStream();
       out.write(CMD_RESET_ATTACH);
       out.write(ARG_SID);
       out.write(this.sid);
       out.write(TERM_CHAR2);
       out.flush();

       // read XGate message
       boolean result = procRespMsg(in);

       s.close();

       return result;
   }

   /**
      Set the attach value.
      SET_ATTACH
      SID=<sid>
      <4 bytes type><4 bytes length><value>

      return :
      OK
   */
   public boolean setAttach(byte[] val) throws IOException {
      // Uses type 0 and sends the whole array.
      return this.setAttach(0, val, 0, val.length);
   }

   public boolean setAttach(int type, byte[] val) throws IOException {
      return this.setAttach(type, val, 0, val.length);
   }

   public boolean setAttach(int type, byte[] val, int off) throws IOException {
      // Sends from off to the end of the array.
      return this.setAttach(type, val, off, val.length-off);
   }

   public boolean setAttach(int type, byte[] val, int off, int len) throws IOException {
      Socket s = new Socket(this.address, this.port);
      BufferedOutputStream out = new BufferedOutputStream(s.getOutputStream(), 256);
      InputStream in = s.getInputStream();
      out.write(CMD_SET_ATTACH);
      out.write(ARG_SID);
      out.write(this.sid);
      // Only a single newline here: the binary record follows the SID line directly, with no
      // blank-line terminator, and its length field marks where the value ends.
      out.write('\n');
      sendAttachValue(out, type, val, off, len);
      out.flush();

      // read XGate message
      boolean result = procRespMsg(in);

      s.close();

      return result;
   }

   /**
      XGATE returns attach value.
      GET_ATTACH
      SID=<sid>

      return :
      OK
      <4 bytes length><value>
      OR
      Error message
   */
   public byte[] getAttach() throws IOException {
      Socket s = new Socket(this.address, this.port);
      BufferedOutputStream out = new BufferedOutputStream(s.getOutputStream(), 256);
      InputStream in = s.getInputStream();
      byte[] result = null;
      out.write(CMD_GET_ATTACH);
      out.write(ARG_SID);
      out.write(this.sid);
      out.write(TERM_CHAR2);
      out.flush();

      // read XGate message
      if (procRespMsg(in)) {
         // Runs only after an OK line, so the stream is positioned at the 4-byte length that comes
         // before the value.
         result = recvAttachValue(in);
      }

      s.close();

      return result;
   }

   /**
      get attach value from a specified offset to the end of the value.
     
      @param off offset of a value to get.
   */
   public byte[] getAttach(int off) throws IOException {
      if (off < 0) throw new IllegalArgumentException("invalid offset or length");
      byte[] result;

      result = this.getAttach();
      // A null means the gateway did not answer OK, and errMsg holds its reply.
      if (result == null) return null;

      if (off > 0) {
         // An off equal to the length is allowed and yields an empty array.
         if (off > result.length) throw new IllegalArgumentException("invalid offset");
         byte[] b = new byte[result.length - off];
         System.arraycopy(result, off, b, 0, b.length);
         return b;
      }

      return result;
   }

   /**
      get attach value from a specified offset to the specified length.
     
      @param off offset of a value to get.
      @param len the length of a value to get.
   */
   public byte[] getAttach(int off, int len) throws IOException {
      if (off < 0 || len < 0) throw new IllegalArgumentException("invalid offset or length");
      byte[] result;

      result = this.getAttach();
      if (result == null) return null;

      // With off 0 and len equal to the stored length, the fetched array is returned as it is;
      // otherwise a copy of the requested span is made.
      if (off > 0 || len != result.length) {
         if (off > result.length) throw new IllegalArgumentException("invalid offset");
         // A len that reaches past the end is clipped: for a 10-byte value, off 4 and len 20 copy
         // 6 bytes.
         if ( (off+len) > result.length) len = result.length - off;
         byte[] b = new byte[len];
         System.arraycopy(result, off, b, 0, len);
         return b;
      }

      return result;
   }

   /**
      Set session timeout.
      SET_TIMEOUT
      SID=<sid>
      TIMEOUT=2300

      return :
      OK
   */
   public boolean setTimeOut(int timeout) throws IOException {
       Socket s = new Socket(this.address, this.port);
       BufferedOutputStream out = new BufferedOutputStream(s.getOutputStream(), 256);
       InputStream in = s.getInputStream();
       out.write(CMD_SET_TIMEOUT);
       out.write(ARG_SID);
       out.write(this.sid);
       out.write('\n');
       out.write(ARG_TIMEOUT);
       // The timeout is sent as decimal text, for example TIMEOUT=2300, and the double newline
       // ends the request.
       out.write(Integer.toString(timeout).getBytes());
       out.write(TERM_CHAR2);
       out.flush();

       // read XGate message
       boolean result = procRespMsg(in);

       s.close();

       return result;
   }

   /**
      Get session timeout.
      GET_TIMEOUT
      SID=<sid>

      return :
      OK
      TIMEOUT=2300
   */
   public int getTimeOut() throws IOException {
       Socket s = new Socket(this.address, this.port);
       BufferedOutputStream out = new BufferedOutputStream(s.getOutputStream(), 256);
       InputStream in = s.getInputStream();
       out.write(CMD_GET_TIMEOUT);
       out.write(ARG_SID);
       out.write(this.sid);
       out.write(TERM_CHAR2);
       out.flush();

       // read XGate message
       if (procRespMsg(in)) {
          String respMsg;
          int n;

          // The line after OK carries the value, decoded with the platform default charset.
          respMsg = (new BufferedReader(new InputStreamReader(in))).readLine();
          s.close();
          if (respMsg == null) {
             this.errMsg = "can't read timeout value. socket closed";
             return -1;
          }
          else if ( (n = respMsg.indexOf('=')) <= 0  || n >= respMsg.length()-1) {
             this.errMsg = "invalid response";
             return -1;
          }

          // Response field name must be "TIMEOUT"
          if (!respMsg.substring(0, n).equals("TIMEOUT")) {
             this.errMsg = "invalid response field name";
             return -1;
          }
          // For TIMEOUT=2300 this returns 2300; a value that is not numeric throws
          // NumberFormatException.
          return Integer.parseInt(respMsg.substring(n+1));
       }

       // Reached when the reply was not OK; procRespMsg has already set errMsg.
       s.close();

       return -1;
   }

   /**
      Delete session.
      DELETE
      SID=<sid>

      return : "OK" or error message
   */
   public boolean deleteSession() throws IOException {
      Socket s = new Socket(this.address, this.port);
      BufferedOutputStream out = new BufferedOutputStream(s.getOutputStream(), 256);
      InputStream in = s.getInputStream();
      out.write(CMD_DELETE);
      out.write(ARG_SID);
      out.write(this.sid);
      out.write(TERM_CHAR2);
      out.flush();

      // read XGate message
      boolean result = procRespMsg(in);


      s.close();

      return result;
   }


   // ------------------------------------------------
   // Private methods
   // ------------------------------------------------
   private boolean procRespMsg(InputStream in) throws IOException {
      ByteArrayOutputStream baos = new ByteArrayOutputStream(64);
      int c;

      // Reads one byte at a time so that nothing past the first newline is consumed, leaving the
      // payload for the caller; end of stream also ends the line.
      while ( (c = in.read()) != '\n' && c != -1)
         baos.write(c);

      // Trimming lets a trailing carriage return or surrounding spaces still match OK.
      String respMsg = baos.toString().trim();

      if (respMsg.equals("OK")) return true;
      else if ( respMsg.equals("ERROR") ) {
         // For ERROR the status word is dropped, and everything after it up to end of stream
         // becomes the message behind the XGATE prefix.
         baos.reset();
         baos.write(XGATE_ERR_PREFIX);
         while ( (c = in.read()) != -1)
            baos.write(c);
         this.errMsg = baos.toString().trim();
      }
      else {
         // Any other status keeps the first line without its newline and appends the rest of the
         // stream, so the whole reply becomes the message.
         while ( (c = in.read()) != -1)
            baos.write(c);
         this.errMsg = baos.toString().trim();
      }

      return false;
   }

   private void sendAttachValue(BufferedOutputStream out, int type, byte[] value, int off, int len) throws IOException {
      // Type and then length are written as 4-byte big-endian integers: type 1 becomes 00 00 00 01
      // and a length of 300 becomes 00 00 01 2C, followed by len value bytes.
      out.write( (type >> 24) & 0xFF);
      out.write( (type >> 16) & 0xFF);
      out.write( (type >>  8) & 0xFF);
      out.write(  type        & 0xFF);

      out.write( (len >> 24) & 0xFF);
      out.write( (len >> 16) & 0xFF);
      out.write( (len >>  8) & 0xFF);
      out.write(  len        & 0xFF);
      out.write(value, off, len);
   }

   private byte[] recvAttachValue(InputStream in) throws IOException {
      byte[] data = new byte[4];
      int l = (this.readLen(in, data));
      if (l != 4) throw new IOException("Illegal record format");
      // Big-endian decode: bytes 00 00 01 00 give 256, and a set top bit makes the result
      // negative, which is rejected below.
      int len = ((data[0]&0xFF) << 24) +
                ((data[1]&0xFF) << 16) +
                ((data[2]&0xFF) <<  8) +
                 (data[3]&0xFF);
      if (len < 0) throw new IOException("Illegal record format");
      // Starting capacity is capped at 8192, so a large announced length does not allocate memory
      // before any data arrives; the buffer grows as chunks are written.
      ByteArrayOutputStream value = new ByteArrayOutputStream(Math.min(len, 8192));
      byte[] buf = new byte[8192];
      int rest = len;
      while (rest > 0) {
         int n = in.read(buf, 0, Math.min(rest, buf.length));
         if (n < 0) break;
         value.write(buf, 0, n);
         rest -= n;
      }
      // The stream ended before the announced number of bytes arrived.
      if (rest != 0) throw new IOException("Illegal record format");

      return value.toByteArray();
   }

   private int readLen(InputStream in, byte[] b) throws IOException {
      return this.readLen(in, b, 0, b.length);
   }

   private int readLen(InputStream in, byte[] b, int off, int len) throws IOException {
      int rest = len;

      if (b.length < len-off) throw new IOException("insufficient buffer");
      // A read may return fewer bytes than asked for, so the loop repeats; the write position off
      // + len - rest moves forward by each amount read.
      while (rest > 0) {
         int l = in.read(b, off + len - rest, rest);
         if (l < 0) break;
         else rest -= l;
      }
      // Returns the number of bytes actually read, which is less than len only if the stream ended
      // early.
      return len - rest;
   }
}
