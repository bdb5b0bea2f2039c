/*
 * Wraps another PrintWriter and passes page text through unchanged, except that text between
 * marker comments such as BEGIN_ENC and END_ENC is collected and replaced by script blocks
 * carrying text encrypted for the session by Cipher. Every print, write and println path that
 * takes text ends in print(String). That method first rejoins any held-back partial marker
 * (fragBuf), then cuts the string at marker boundaries and hands each piece to print_enc.
 * print_enc switches encryptOn and the mode flags, and either appends to buffer or writes to out.
 * On an end marker, encrypt picks csEncrypt, xmlEncryptTr or rawEncrypt from those flags. In
 * transfer mode, begin markers are instead rewritten to carry session key fields, and nothing is
 * encrypted.
 */
package zaldenor.servlet;

import java.io.PrintWriter;

import zaldenor.crypto.Cipher;

// encrypt, output stream

public class ZaldenorPrintWriter extends PrintWriter
{
  private ZaldenorSession   zaldenorSession;
  private PrintWriter      out;
  /**
   * Holds plain text while encryptOn is set; it is emptied after each encryption in print_enc and
   * flush.
   */
  private StringBuffer     buffer;
  /**
   * Initial capacity of buffer and of the StringBuffers built in encrypt, rawEncrypt and
   * xmlEncryptTr; it is a size hint, not a limit.
   */
  private int              buffer_size;
  /**
   * encryptOn is true from a begin marker until any end marker, and routes text into buffer. The
   * next three flags choose how encrypt renders the buffer: xmlEncryptOn selects csEncrypt,
   * xmlTransformOn selects xmlEncryptTr, and encryptExOn makes rawEncrypt use BlockEncrypt2 and
   * add a span.
   */
  private boolean          encryptOn;
  private boolean          xmlEncryptOn;
  private boolean          xmlTransformOn;
  private boolean          encryptExOn;
  /**
   * Counts span ids emitted by rawEncrypt; it is incremented before use, so the first id is xw1.
   */
  private int              enc_count;

  private Cipher          cipher_instance;
  private boolean          transferMode;

  /**
   * Tail of an earlier string that may be the start of a marker split across calls; held here
   * until the next print or flush, null when nothing is held.
   */
  private String fragBuf = null;


  private static final String BEGIN_ENC_TAG      = "<!---BEGIN_ENC--->";
  private static final String END_ENC_TAG        = "<!---END_ENC--->";
  private static final String BEGIN_XML_ENC_TAG  = "<!---BEGIN_XML_ENC--->";
  private static final String END_XML_ENC_TAG    = "<!---END_XML_ENC--->";
  private static final String BEGIN_EX_ENC_TAG   = "<!---BEGIN_EX_ENC--->";
  private static final String END_EX_ENC_TAG     = "<!---END_EX_ENC--->";
  /**
   * Length of the longest marker (the XML begin marker, 22 chars); findTagFrag treats any tail
   * this long or longer as not a fragment.
   */
  private static final int    MAX_ENC_TAG_LEN    = BEGIN_XML_ENC_TAG.length();
  private static final String lineSeparator = System.getProperty("line.separator");

  /**
   * Writes each byte as '%' plus two lowercase hex digits, so the output is three times the input
   * length. For example, 0xAB gives high nibble 10 -> 'a' and low nibble 11 -> 'b', so "%ab".
   * Masking with 0xf0 before the shift keeps negative bytes in 0..15.
   */
  public static byte[] getEscape (byte[] msg)
  {
    byte[] escape_msg = new byte [msg.length*3];
    for (int i = 0; i < msg.length; i++) {
      escape_msg[i*3] = '%';
      short s1 = (short) ((msg[i] & 0xf0) >> 4);
      escape_msg[i*3 + 1] = (s1 >= 10)
                            ? (byte) (s1 - 10 + 'a')
                            : (byte) (s1 + '0');
      short s2 = (short) (msg[i] & 0x0f);
      escape_msg[i*3 + 2] = (s2 >= 10)
                            ? (byte) (s2 - 10 + 'a')
                            : (byte) (s2 + '0');
    }
    return escape_msg;
  }

  public static String getEscape (String msg)
  {
    // Uses the platform default charset both to get the bytes and to build the result, which is
    // all ASCII.
    return new String(getEscape(msg.getBytes()));
  }

  /**
   * super(out) only satisfies PrintWriter; all output goes through the out field directly. The
   * Cipher is built from the session config, and the session must already carry that config.
   */
  public ZaldenorPrintWriter(ZaldenorSession session, PrintWriter out, int buffer_size)
  {
    super(out);

    this.out = out;
    this.zaldenorSession = session;
    this.buffer_size = buffer_size;
    enc_count = 0;
    encryptOn = false;
    xmlEncryptOn = false;
    xmlTransformOn = false;
    encryptExOn = false;
    buffer = new StringBuffer(buffer_size);
    cipher_instance = new Cipher ( session.getZaldenorConfig() );
    transferMode = session.getZaldenorConfig().isTransferMode();

    ZaldenorLog.write(session.getZaldenorConfig(), 4,
      "ZaldenorPrintWriter.constructor : buffer size ["+ buffer_size +"]");
  }


  /**
   * Same as the other constructor, except that the Cipher is given charsetName.
   */
  public ZaldenorPrintWriter(ZaldenorSession session,
                    PrintWriter out,
                    int buffer_size,
                    String charsetName)
  {
    super(out);

    this.out = out;
    this.zaldenorSession = session;
    this.buffer_size = buffer_size;
    enc_count = 0;
    encryptOn = false;
    xmlEncryptOn = false;
    xmlTransformOn = false;
    encryptExOn = false;
    buffer = new StringBuffer(buffer_size);
    cipher_instance = new Cipher ( session.getZaldenorConfig(), charsetName );
    transferMode = session.getZaldenorConfig().isTransferMode();

    ZaldenorLog.write(session.getZaldenorConfig(), 4,
      "ZaldenorPrintWriter.constructor : buffer size ["+ buffer_size +"]" +
      " charset : ["+charsetName+"]");
  }

  public void close()
  {
    ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), 4, "ZaldenorPrintWriter.close");
    // flush runs first so that buffered cipher text and any held fragment reach out before it is
    // closed.
    flush();
    out.close();
  }

  public void flush()
  {
    String encrypt_str;
    ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), 4, "ZaldenorPrintWriter.flush");
    // A region still open at flush is reported in the page with an error heading. What was
    // buffered is then encrypted with the current mode flags and written, so the text is emitted
    // rather than dropped.
    if ( encryptOn ) {
      out.println("<h2>Error:< !---END_ENC---> tag needed.</h2>");
      encrypt_str = encrypt(buffer.toString());
      out.println(encrypt_str);
      buffer.setLength(0);
    }
    // A held fragment can no longer be completed, so it is written out as plain text.
    if( fragBuf != null) {
      out.print(fragBuf);
      ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), 1,
                      "ZaldenorPrintWriter.flush : tag fragmentation buffer not empty " +
                      "[ "+ fragBuf +"  ]");
      fragBuf = null;
    }
    out.flush();
  }

  /**
   * Converted to a String and sent through print so marker detection and fragment joining apply.
   */
  public void write(char buf[], int off, int len)
  {
    String s = new String(buf, off, len);
    ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), 4,
                    "ZaldenorPrintWriter.write char array : buf ["+ s +"] " +
                    "off [" + off + "] len [" + len + "]");
    print(s);
  }

  public void write(String s, int off, int len)
  {
    ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), 4,
                    "ZaldenorPrintWriter:write string : s [" + s + "] "+
                    "off [" +off+ "] len [" +len+ "]");
    // Only the requested slice goes to print. A bad off or len throws from substring.
    print( s.substring(off, off+len) );
  }

  /**
   * Does not pass through print, so a single char is never scanned for markers and does not touch
   * fragBuf; it goes to buffer inside a region and to out otherwise.
   */
  public void write(int c)
  {
    if ( encryptOn ) {
      buffer.append((char) c);
    } else {
      out.write(c);
    }
  }

  public void write(char buf[])
  {
    write(buf, 0, buf.length);
  }

  public void write(String s)
  {
    write(s, 0, s.length());
  }

  private void newLine()
  {
    println();
  }

  /**
   * Like the other value overloads, this turns the value into text and sends it through
   * write(String), which ends in print(String), so it can complete a held fragment.
   */
  public void print(boolean b)
  {
    write(b ? "true" : "false");
  }

  public void print(char c)
  {
    write(String.valueOf(c));
  }

  public void print(int i)
  {
    write(String.valueOf(i));
  }

  public void print(long n)
  {
    write(String.valueOf(n));
  }

  public void print(float f)
  {
    write(String.valueOf(f));
  }

  public void print(double d)
  {
    write(String.valueOf(d));
  }

  public void print(char s[])
  {
    print(new String(s));
  }

  public void print(Object obj)
  {
    write(String.valueOf(obj));
  }

  public void println()
  {
    // The separator follows the current text: into the buffer inside a region, onto a held
    // fragment so it keeps its place behind it, or else straight to out.
    if ( encryptOn ) buffer.append(lineSeparator);
    else if( fragBuf!= null ) fragBuf = fragBuf.concat(lineSeparator);
    else out.println();
  }

  /**
   * Each println overload is print followed by println(), so the separator is placed by the same
   * three-way rule.
   */
  public void println(boolean x)
  {
    print(x);
    println();
  }

  public void println(char x)
  {
    print(x);
    println();
  }

  public void println(int x)
  {
    print(x);
    println();
  }

  public void println(long x)
  {
    print(x);
    println();
  }

  public void println(float x)
  {
    print(x);
    println();
  }

  public void println(double x)
  {
    print(x);
    println();
  }

  public void println(char x[])
  {
    print(x);
    println();
  }

  public void println(String x)
  {
    print(x);
    println();
  }

  public void println(Object x)
  {
    print(x);
    println();
  }

  public void print(String str)
  {
    // Matches PrintWriter, which prints a null String as "null".
    if (str == null) {
      str = "null";
    }

    ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), 4, "[ "+ str +"  ]");

    int p1 = -1;      // tag begin
    int p2 = -1;      // tag end
    int next_p = 0;
    int p1enc = -1;
    int p2enc = -1;
    int p1next = -1;
    int endLen = END_ENC_TAG.length();
    int begLen = BEGIN_ENC_TAG.length();

    if( fragBuf != null ) {
      ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), 4,
                        "ZaldenorPrintWriter.print : Tag Fragmentation added ["+ fragBuf +"]");
      // A fragment held from the last call is put in front so a marker split across two calls is
      // seen whole.
      str = fragBuf.concat( str );
      fragBuf = null;
    }

    // For example "abc<!---BE" gives 3: "<!---BE" is held in fragBuf and only "abc" is processed
    // now.
    int fragpoint = findTagFrag( str );
    if( fragpoint > 0 ) {                         // Found Tag Fragmentation
      fragBuf = str.substring( fragpoint );
      ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), 4,
                        "ZaldenorPrintWriter.print : Tag Fragmentation found ["+ fragBuf +"]");
      str = str.substring( 0, fragpoint);
    }
    else if(fragpoint == 0 ) {                    // the whole string is a tag fragment
      // The whole string might begin a marker, so nothing is printed until more text or a flush
      // arrives.
      fragBuf = str;
      ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), 4,
                        "ZaldenorPrintWriter.print : Tag Fragmentation found ["+ fragBuf +"]");
      return;
    }

    // In transfer mode, each begin marker is replaced by beginTag, which carries the session key,
    // IV, MAC key, algorithm fields and user agent, and the text after it is copied up to the next
    // begin marker. End markers pass through as text, and every path returns before the loop that
    // follows.
    if ( zaldenorSession.getZaldenorConfig().isTransferMode() ) {
      // transfer mode
      String beginTag = new String (
        "<!---BEGIN_ENC?SMACKEY="+ zaldenorSession.server_MAC_key +
                    "&SKEY="+ zaldenorSession.server_key +
                    "&SIV="+ zaldenorSession.server_IV +
                    "&UAGENT="+ zaldenorSession.getUserAgent() +
                    "&BALGO="+ zaldenorSession.bulk_cipher_algorithm +
                    "&HALGO="+ zaldenorSession.hash_algorithm +
                    "&--->");

      // Text before the first begin marker is printed first, because the loop below only prints
      // from a begin marker onward.
      int tmp = str.indexOf(BEGIN_ENC_TAG);
      if( tmp >= 0 ) {
        out.print( str.substring(0, tmp) );
      }
      while (true) {
        p1 = str.indexOf(BEGIN_ENC_TAG, next_p);
        p2 = str.indexOf(END_ENC_TAG,   next_p);
        if( str.length() - p1 > begLen ) {
          p1next = str.indexOf(BEGIN_ENC_TAG, p1+begLen);
        }
        else p1next = -1;
        if ( p1==-1 && p2==-1 ) {
          out.print(str);
          return;
        }
        else if ( p1 >= 0 ) out.print( beginTag );

        if(p1next == -1) {
          if (p1 != -1)
            out.print(str.substring(p1+begLen));
          else if (p2 != -1)
            out.print(str);

          return ;
        }
        // next_p is moved to at least the next begin marker, so the following pass finds that
        // marker as p1.
        next_p = (p1 > p2) ? p1+begLen : p2+endLen;
        next_p = (next_p > p1next) ? next_p : p1next;

        out.print( str.substring(p1+begLen, p1next) );
      }    // while
    } // if (transferMode)

    // non transfer mode
    while (true) {
      // Each pass finds the first begin and first end marker at or after next_p. It sends the text
      // and markers up to the later of the two through print_enc, then moves next_p past it.
      p1enc = -1;        // for BeginTag <!---BEGIN_ENC--->
      p2 = -1;        // for EndTag <!---END_ENC--->
          begLen = BEGIN_ENC_TAG.length();
          endLen = END_ENC_TAG.length();

      // "<!---BEGIN_" is 11 chars, so the kind of marker is read from p1+11. An unknown suffix
      // sets p1 to -1, and that text is handled as plain.
      p1 = str.indexOf("<!---BEGIN_", next_p);
      if ( p1 > -1 ) {
        if ( str.regionMatches(p1+11, "ENC--->", 0, 7) ) {
          p1enc = -1;
          begLen = BEGIN_ENC_TAG.length();
        }
        else if ( str.regionMatches(p1+11, "XML_ENC--->", 0, 11) ) {
          p1enc = p1+11;
          begLen = BEGIN_XML_ENC_TAG.length();
        }
        else if ( str.regionMatches(p1+11, "EX_ENC--->", 0, 10) ) {
          p1enc = p1+10;
          begLen = BEGIN_EX_ENC_TAG.length();
        }
        else {
          p1enc = -1;
          p1 = -1;
        }
      }
      // "<!---END_" is 9 chars, so the kind of end marker is read from p2+9.
      p2 = str.indexOf("<!---END_", next_p);
      if ( p2 > -1 ) {
        if ( str.regionMatches(p2+9, "ENC--->", 0, 7) ) {
          p2enc = -1;
          endLen = END_ENC_TAG.length();
       }
       else if ( str.regionMatches(p2+9, "XML_ENC--->", 0, 11) ) {
          p2enc = p2+9;
          endLen = END_XML_ENC_TAG.length();
        }
        else if ( str.regionMatches(p2+9, "EX_ENC--->", 0, 10) ) {
          p2enc = p2+9;
          endLen = END_EX_ENC_TAG.length();
        }
        else {
          p2enc = -1;
          p2 = -1;
          endLen = END_ENC_TAG.length();
        }
      }

      // no more
      if ( p1==-1 && p2==-1 ) {
        // With no markers left, the rest of the string is one plain piece.
        print_enc( str.substring(next_p) );
        break;
      }

      // Markers go to print_enc as separate pieces so it can recognise them by exact match.
      // Example: "a<!---END_ENC--->b<!---BEGIN_ENC--->c" has p2=1 and p1=18, giving "a", the end
      // marker, "b" and the begin marker. next_p becomes 18+18=36, and the next pass prints "c".
      if ( p1 > p2 &&  p2 != -1 ) {
        print_enc( str.substring(next_p, p2) );
        print_enc( str.substring(p2, p2+endLen) );
        print_enc( str.substring(p2+endLen, p1) );
        print_enc( str.substring(p1, p1+begLen) );
      }
      else if ( p1 < p2 &&  p1 != -1 ) {
        print_enc( str.substring(next_p, p1) );
        print_enc( str.substring(p1, p1+begLen) );
        print_enc( str.substring(p1+begLen, p2) );
        print_enc( str.substring(p2, p2+endLen) );
      }
      else if ( p1 >= 0 ) {
        print_enc( str.substring(next_p, p1) );
        print_enc( str.substring(p1, p1+begLen) );
      }
      else if ( p2 >= 0 ) {
        print_enc( str.substring(next_p, p2) );
        print_enc( str.substring(p2, p2+endLen) );
      }
      // Moves past whichever marker lies later; -1 for a missing one never wins the comparison.
      next_p = (p1 > p2) ? p1+begLen : p2+endLen;
    } // while
  } // print();



  /**
   * s is either exactly one marker or plain text. A begin marker inside an open region is kept as
   * literal text in the buffer, so regions do not nest. An end marker with no open region is
   * printed as is. Any end marker closes a region, whichever begin marker opened it.
   */
  private void print_enc( String s )
  {
    String encrypt_str;

    // without a session id, encrypt() gives "" for the marked text; the rest is printed
    if ( s.equals(BEGIN_ENC_TAG) )
      if( !encryptOn ) {
        encryptOn = true;
        xmlEncryptOn = false;
        xmlTransformOn = false;
      }
      else buffer.append(s);
    else if ( s.equals(END_ENC_TAG) ) {
      if ( encryptOn ) {
        encryptOn = false;
        // xmlEncryptOn is left as set, so a region opened with the XML begin marker and closed
        // here is rendered by csEncrypt as bare cipher text.
        encryptExOn = false;
        xmlTransformOn = false;
        encrypt_str = encrypt( buffer.toString() );
        out.println(encrypt_str);
        buffer.setLength(0);
      }
      else out.print(s);
    }
    else if ( s.equals(BEGIN_XML_ENC_TAG) )
      if( !encryptOn ) {
        encryptOn = true;
        xmlEncryptOn = true;
        xmlTransformOn = false;
      }
      else buffer.append(s);
    else if ( s.equals(END_XML_ENC_TAG) ) {
      if ( encryptOn ) {
        encryptOn = false;
        encryptExOn = false;
        // Setting xmlTransformOn and clearing xmlEncryptOn before encrypt sends this region to
        // xmlEncryptTr, not csEncrypt.
        xmlTransformOn = true;
        xmlEncryptOn = false;
        encrypt_str = encrypt( buffer.toString() );
        out.println(encrypt_str);
        buffer.setLength(0);
      }
      else out.print(s);
    }
    else if ( s.equals(BEGIN_EX_ENC_TAG) ) {
      if ( !encryptOn ) {
        encryptOn = true;
        xmlEncryptOn = false;
        xmlTransformOn = false;
        encryptExOn = true;
      }
      else buffer.append(s);
    }
    else if ( s.equals(END_EX_ENC_TAG) ) {
      if ( encryptOn ) {
        encryptOn = false;
        xmlTransformOn = false;
        // encrypt runs before encryptExOn is cleared, so rawEncrypt still sees it and uses
        // BlockEncrypt2 with a span. The END_ENC branch clears it first.
        encrypt_str = encrypt( buffer.toString() );
        encryptExOn = false;
        out.println(encrypt_str);
        buffer.setLength(0);
      }
      else out.print(s);
    }
    else {
      if ( encryptOn ) buffer.append(s);
      else out.print(s);
    }
    return ;
  }

  private String encrypt(String s)
  {
    String cipher_s;

    // With no session id, or nothing buffered, the region is replaced by an empty string.
    if ( zaldenorSession.getSessionId() == null || s == null
         || s.length() == 0 ) return new String("");

    ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), 4, "ZaldenorPrintWriter.encrypt : plain ["+ s +"]");

    // csEncrypt gives bare cipher text; xmlEncryptTr wraps it in a script block like rawEncrypt
    // does.
    if ( xmlEncryptOn ) return ( csEncrypt(s) );
    else if ( xmlTransformOn ) return ( xmlEncryptTr(s) );

    String userAgent = zaldenorSession.getUserAgent();

    // Netscape 이면 </script> 단위로 나누어 각각 암호화함.
    if ( userAgent != null && userAgent.length() > 0 && userAgent.charAt(0) == 'N' ) {
      // For user agents starting with 'N', the text is cut after each "</script>", found
      // case-blind through an uppercase copy, and each piece becomes its own block. Example:
      // "x</script>y" gives "x</script>" (p=1, so index becomes 10) and then "y". Text ending in
      // "</script>" leaves a last empty piece, which still gets a block.
      String upper = s.toUpperCase();
      StringBuffer strBuf = new StringBuffer(buffer_size);
      int index = 0;
      int p = 0;
      int endLen = "</SCRIPT>".length();
      String tmps = null;
      do {
        if ( (p=upper.indexOf("</SCRIPT>",index)) == -1 ) {
          tmps = s.substring(index);
        }
        else {
          tmps = s.substring(index, p+endLen);
          index = p + endLen;
        }
        cipher_s = rawEncrypt( tmps );
        strBuf.append( cipher_s );
      } while ( p != -1 );
      cipher_s = strBuf.toString();
    }
    else {
      cipher_s = rawEncrypt(s);
    }
    return (cipher_s);
  }

   /**
    * Counts area ids per writer, so ids run EncryptionAreaID_0, _1 and so on within one response.
    */
   private int encryptionAreaCount;

   public String getEncryptionAreaID() {
     return "EncryptionAreaID_" + (encryptionAreaCount++);
   }


  /**
   * Builds the HTML that replaces a region. It holds an optional span, a div with a fresh area id,
   * a script that assigns the cipher text to variable s, and a second script that writes out a
   * decoding call; the choice depends on the user agent's first letter and encryptExOn.
   */
  public String rawEncrypt(String s)
  {
    String id = null;


    if (s == null) return new String("");

    String cipher_s = null;

    String userAgent = zaldenorSession.getUserAgent();

    // For 'N' user agents the text is URL-encoded with the Cipher before encryption.
    if ( userAgent != null && userAgent.length() >0 && userAgent.charAt(0)=='N' )
      s = cipher_instance.urlEncode( s );

    ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), 4, "ZaldenorPrintWriter.rawEncrypt : plain ["+ s +"]");

    // When userAgent is null this condition reads charAt(0), so encryptExOn assumes a non-empty
    // user agent.
    if ( encryptExOn && (userAgent.charAt(0) != 'N') ) cipher_s = cipher_instance.BlockEncrypt2( zaldenorSession, s );
    else cipher_s = cipher_instance.BlockEncrypt( zaldenorSession, s );

    ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), 4, "ZaldenorPrintWriter.rawEncrypt : cipher ["+ cipher_s +"]" );

    StringBuffer strBuf = new StringBuffer(buffer_size);


    // BlockDecEx()용 <span>넣기
    if( encryptExOn && (userAgent.charAt(0) != 'N') ) {
      enc_count++;
      id = "xw" + enc_count;
      strBuf.append("<span id="+id+">");
      strBuf.append("</span>");
    }

    ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), 2,
                        "ZaldenorOutputStream.rawEncrypt : add EncryptionArea tag <div>");
    // Each call takes a new area id, so blocks on one page do not share a div id.
    String encryptionAreaID = getEncryptionAreaID();
    strBuf.append("<div id='" + encryptionAreaID + "'>");
    strBuf.append("<script language='javascript' type='text/javascript'>\n");
    strBuf.append("//<![CDATA[\n");

    int decScriptLen = zaldenorSession.getZaldenorConfig().getDecScriptLen();
    // decScriptLen == 0 : cipher text in a single string
    // decScriptLen > 0  : cipher text split into decScriptLen-sized pieces
    // decScriptLen < 0  : cipher text split into 4096 (Netscape) or 128 (others) sized pieces

    if ( decScriptLen < 0 ) {
  	if ( (userAgent != null) &&  (userAgent.length() >0) && (userAgent.charAt(0) == 'N')) {
          strBuf.append("var s = '';\n");
          int n ;
          for(n = 0; n < (cipher_s.length() / 4096); n++) {
            strBuf.append("s += '");
            strBuf.append(cipher_s.substring(n*4096,(n*4096 +4096)));
            strBuf.append("';\n");
          }
          if( (cipher_s.length() % 4096) > 0 ) {
            strBuf.append("s += '");
            strBuf.append(cipher_s.substring(n*4096));
            strBuf.append("';\n");
          }

        }
        else{
          strBuf.append("var s = '';\n");
          int n ;
          // Example with 128-char pieces: a 300-char cipher text gives 300/128 = 2 full pieces in
          // the loop (n=0,1). The 44 left over (300%128) are appended from n*128 = 256.
          for(n = 0; n < (cipher_s.length() / 128); n++) {
            strBuf.append("s += '");
            strBuf.append(cipher_s.substring(n*128,(n*128 +128)));
            strBuf.append("';\n");
          }
          if( (cipher_s.length() % 128) > 0 ) {
            strBuf.append("s += '");
            strBuf.append(cipher_s.substring(n*128));
            strBuf.append("';\n");
          }

          }
    }
    else if ( decScriptLen == 0 ) {
          strBuf.append("var s = '");
          strBuf.append(cipher_s);
          strBuf.append("';\n");
    }
    else {
          strBuf.append("var s = '';\n");
          int n ;
          // decScriptLen > 0 here, so the division and modulus are safe; the same
          // full-pieces-then-rest split applies.
          for(n = 0; n < (cipher_s.length() / decScriptLen); n++) {
            strBuf.append("s += '");
            strBuf.append(cipher_s.substring(n*decScriptLen,(n*decScriptLen +decScriptLen)));
            strBuf.append("';\n");
          }
          if( (cipher_s.length() % decScriptLen) > 0 ) {
            strBuf.append("s += '");
            strBuf.append(cipher_s.substring(n*decScriptLen));
            strBuf.append("';\n");
          }

    }

    strBuf.append("//]]>\n");
    strBuf.append("</script>");


    // The call script is percent-escaped by getEscape and written with
    // document.write(unescape(...)), so the tag appears only once the page runs the script.
    if( encryptExOn && (userAgent.charAt(0) != 'N') ) {

      // BlockDecEx(s, spanid) 호출 태그 만들기
      String escape_msg = getEscape("<script language='javascript' type='text/javascript'>\r\n//<![CDATA[\n"
                                    + "BlockDecEx(s,'" + id + "');" + "\r\n//]]>\n</script>");

      strBuf.append("<script language='javascript' type='text/javascript'>\n");
      strBuf.append("//<![CDATA[\n");
      strBuf.append("document.write(unescape('" + escape_msg + "'));\n");
      strBuf.append("//]]>\n");
      strBuf.append("</script>");


      strBuf.append("</div>");
    }
    else if ( (userAgent != null) && (userAgent.length() >0) && (userAgent.charAt(0) == 'I') ) {
      strBuf.append("<script language='javascript' type='text/javascript'>\n");
      strBuf.append("//<![CDATA[\n");
      strBuf.append("document.write(unescape('%3c%73%63%72%69%70%74%3e%0d%0a%64%6f%63%75%6d%65%6e%74%2e%77%72%69%74%65%28%42%6c%6f%63%6b%44%65%63%28%73%29%29%3b%0d%0a%3c%2f%73%63%72%69%70%74%3e'));\n");
      strBuf.append("//]]>");
      strBuf.append("</script>");
      strBuf.append("</div>");
    }
    else {
      strBuf.append("<script language='javascript' type='text/javascript'>\n");
      strBuf.append("//<![CDATA[\n");

      // All other cases, including 'N' agents, get a call that passes the area id, escaped the
      // same way.
      String case3_script = "<script language='javascript' type='text/javascript'>\r\n" +
                            "document.write(BlockDec(s, " +encryptionAreaID +"));\r\n" +
                            "</script>";
      String escape_msg = getEscape(case3_script);
      strBuf.append("document.write(unescape('"+ escape_msg + "'));\n");

      ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), 4, "ZaldenorPrintWriter.rawEncrypt : escape_msg [" + escape_msg +"]" );


      strBuf.append("//]]>\n");
      strBuf.append("</script>");
      strBuf.append("</div>");
    }

    String ret = strBuf.toString();

    ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), 4, "ZaldenorPrintWriter.rawEncrypt : cipher script [" + ret + "]");
    return ret;
  }

  /**
   * Works like rawEncrypt, except that it always uses BlockEncrypt, never adds a span, and ends
   * with its own fixed escaped call script.
   */
  public String xmlEncryptTr(String s)
  {
    if (s == null) return new String("");

    String cipher_s = null;

    String userAgent = zaldenorSession.getUserAgent();

    if (  userAgent != null && userAgent.length() >0 && userAgent.charAt(0)=='N' )
      s = cipher_instance.urlEncode( s );

    ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), 4, "ZaldenorPrintWriter.rawEncryptTr : plain ["+ s +"]");

    // Unlike rawEncrypt, encryptExOn is ignored here.
    cipher_s = cipher_instance.BlockEncrypt( zaldenorSession, s );

    ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), 4, "ZaldenorPrintWriter.rawEncryptTr : cipher ["+ cipher_s +"]" );

    StringBuffer strBuf = new StringBuffer(buffer_size);


    ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), 2,
                        "ZaldenorOutputStream.rawEncrypt : add EncryptionArea tag <div>");

    String encryptionAreaID = getEncryptionAreaID();
    strBuf.append("<div id='" + encryptionAreaID + "'>");


    strBuf.append("<script language='javascript' type='text/javascript'>\n");
    strBuf.append("//<![CDATA[\n");

    int decScriptLen = zaldenorSession.getZaldenorConfig().getDecScriptLen();
    // decScriptLen == 0 : cipher text in a single string
    // decScriptLen > 0  : cipher text split into decScriptLen-sized pieces
    // decScriptLen < 0  : cipher text split into 4096 (Netscape) or 128 (others) sized pieces

    if ( decScriptLen < 0 ) {
  	if ( (userAgent != null) &&  (userAgent.length() >0) && (userAgent.charAt(0) == 'N')) {
          strBuf.append("var s = '';\n");
          int n ;
          for(n = 0; n < (cipher_s.length() / 4096); n++) {
            strBuf.append("s += '");
            strBuf.append(cipher_s.substring(n*4096,(n*4096 +4096)));
            strBuf.append("';\n");
          }
          if( (cipher_s.length() % 4096) > 0 ) {
            strBuf.append("s += '");
            strBuf.append(cipher_s.substring(n*4096));
            strBuf.append("';\n");
          }

        }
        else{
          strBuf.append("var s = '';\n");
          int n ;
          for(n = 0; n < (cipher_s.length() / 128); n++) {
            strBuf.append("s += '");
            strBuf.append(cipher_s.substring(n*128,(n*128 +128)));
            strBuf.append("';\n");
          }
          if( (cipher_s.length() % 128) > 0 ) {
            strBuf.append("s += '");
            strBuf.append(cipher_s.substring(n*128));
            strBuf.append("';\n");
          }

          }
    }
    else if ( decScriptLen == 0 ) {
          strBuf.append("var s = '");
          strBuf.append(cipher_s);
          strBuf.append("';\n");
    }
    else {
          strBuf.append("var s = '';\n");
          int n ;
          for(n = 0; n < (cipher_s.length() / decScriptLen); n++) {
            strBuf.append("s += '");
            strBuf.append(cipher_s.substring(n*decScriptLen,(n*decScriptLen +decScriptLen)));
            strBuf.append("';\n");
          }
          if( (cipher_s.length() % decScriptLen) > 0 ) {
            strBuf.append("s += '");
            strBuf.append(cipher_s.substring(n*decScriptLen));
            strBuf.append("';\n");
          }

    }
    strBuf.append("//]]>\n");
    strBuf.append("</script>");

    // Same closing call pattern as rawEncrypt, but with a different fixed escaped call.
    strBuf.append("<script language='javascript' type='text/javascript'>\n");
    strBuf.append("//<![CDATA[\n");
    strBuf.append("document.write(unescape('%3c%73%63%72%69%70%74%3e%0d%0a%64%6f%63%75%6d%65%6e%74%2e%77%72%69%74%65%28%42%6c%6f%63%6b%58%4d%4c%44%65%63%28%73%29%29%3b%0d%0a%3c%2f%73%63%72%69%70%74%3e'));\n");
    strBuf.append("//]]>");
    strBuf.append("</script>");

    String ret = strBuf.toString();

    ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), 4, "ZaldenorPrintWriter.rawEncryptTr : cipher script [" + ret + "]");
    return ret;
  }

  /**
   * Returns the cipher text with no script wrapping; encrypt uses it when xmlEncryptOn is still
   * set.
   */
  public String csEncrypt(String s)
  {
    if (s == null) return new String("");

    String cipher_s = null;

    cipher_s = cipher_instance.BlockEncrypt( zaldenorSession, s );

    return ( cipher_s );
  }

  /**
   * Encrypts and prints right away, bypassing marker scanning, buffer and fragBuf.
   */
  public void cs_print(String s)
  {
    ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), 4, "ZaldenorPrintWriter.cs_print : plain ["+ s +"]");

    String cipher_s = null;
    cipher_s = csEncrypt(s);

    ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), 4, "ZaldenorPrintWriter.cs_print : cipher ["+ cipher_s +"]");

    out.println( cipher_s );

    return;
  }

  /**
   * Returns the index of the last '<' when the text from there could be the start of a marker,
   * else -1; 0 means the whole string. For example, "ab<" gives 2. "ab<!-" gives 2 because "!-"
   * begins "!---". "ab<!---END_E" gives 2 because the 5 chars after "<!---" equal the end marker's
   * chars from offset 5.
   */
  protected int findTagFrag( String msg )
  {
    int p = -1;

    if ( msg==null ) {
      return -1;
    }                          // no message
    if ( (p=msg.lastIndexOf('<')) < 0 ) {
      return -1;
    }                  // no '<'

    // l counts the chars from '<' to the end, inclusive.
    int l = msg.length() - p;
    if ( l >= MAX_ENC_TAG_LEN ) {
      return -1;
    }              // too long to be a tag fragment

    if ( l == 1 ) {
      return p;    // only
    }                       // "<" characters

    // A '>' after the last '<' means the tag is closed, so there is nothing to hold back.
    if ( msg.indexOf('>', p+1) >= 0 ) {
      return -1;                    // '<' ~ '>' fully composed but not Encyption Tag
    }
    // After the decrement, l counts only the chars after '<'.
    l--;
    if ( l <= 4 ) {
      if ( msg.regionMatches( p+1, "!---", 0, l ) ) {
        return p;      // fragment is a prefix of "<!---"
      }
    }
    else if ( msg.regionMatches( p+1, "!---", 0, 4 ) ) {
      // The 4 chars of "!---" are used up, so l is what remains to compare against each marker
      // from its offset 5, just past "<!---".
      l = l -4;
      if (  msg.regionMatches( p+5, BEGIN_ENC_TAG,     5, l )
         || msg.regionMatches( p+5, END_ENC_TAG,       5, l )
         || msg.regionMatches( p+5, BEGIN_XML_ENC_TAG, 5, l )
         || msg.regionMatches( p+5, END_XML_ENC_TAG,   5, l )
         || msg.regionMatches( p+5, BEGIN_EX_ENC_TAG,  5, l )
         || msg.regionMatches( p+5, END_EX_ENC_TAG,    5, l ) ) {
        return p;
      }
    }
    return -1;        // not an encryption tag fragment
   }

}
