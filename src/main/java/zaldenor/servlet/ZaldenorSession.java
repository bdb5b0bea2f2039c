/*
 * Holds a client's secure-session state fetched from a remote session server, exchanging short
 * line-based text messages with it over one TCP connection per request. The constructor decodes
 * the server's IPv4 address and port from the first 12 hex digits of the session id and rejects
 * hosts on the configured list. It then runs a SEARCH whose key=value reply fills the public
 * cipher, key and version fields. Later UPDATE (through setUserId) and DELETE (through endSession)
 * calls reuse the stored host and port, and they need the sid field, which only a SEARCH reply
 * carrying a SID line sets. Each request is a command line, key lines and a blank line, and each
 * reply counts as success when a line reading OK appears in it.
 */
package zaldenor.servlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.StringTokenizer;

public class ZaldenorSession
{
	/**
	 * Set only from the SID line of a SEARCH reply. It stays null when the constructor returns
	 * early or the reply lacks that line, and then update and delete return false without
	 * connecting.
	 */
	private String sid;

	private ZaldenorConfig config;

	// response field variable
	public int mode;

	private String id;

	/**
	 * All values whose key starts with PEER_PEM, in reply order and joined by newlines; null if
	 * none arrived.
	 */
	private String peer_pem;

	/**
	 * Two slots filled from CIPHER_SUITE0 and CIPHER_SUITE1; each stays 0 when the reply omits it.
	 */
	public int[] cipher_suite;

	public int bulk_cipher_algorithm;

	public int hash_algorithm;

	public int cipher_type;

	public int key_size;

	public int hash_size;

	public int IV_size;

	public int auth_type;

	public int cert_location;

	/**
	 * Filled from VERSION0 and VERSION1 and read by getSSLVersion and getCertLocation.
	 */
	public int[] version;

	public String server_MAC_key;

	public String client_MAC_key;

	public String server_key;

	public String client_key;

	public String server_IV;

	public String client_IV;
	
	public String client_mac;

	private String userAgent;

	/**
	 * Dotted IPv4 string built in the constructor and used for every connection made by search,
	 * update and delete.
	 */
	private String host;

	/**
	 * Taken from hex digits 8 to 11 of the sid, so it can only range from 0 to 65535.
	 */
	private int port;

	/**
	 * Every failure is only logged, so the caller can tell the outcome only from the fields, for
	 * example getSessionId returning null when no session was found.
	 */
	public ZaldenorSession(ZaldenorConfig config, String sid, String request_path, String useragent)
	{
		int cnt = 0;

		cnt = config.getInValidIPSetsCount();

		this.config = config;

		// Allocated before the sid check, so getCertLocation and getSSLVersion can index these
		// arrays even when no search ran.
		this.cipher_suite = new int[2];
		this.version = new int[2];

		this.userAgent = useragent;

		if (sid == null) ZaldenorLog.write(config, 4, "ZaldenorSession.contructor : sid is null");
		else
		{
			try
			{
				int octetA = 0, octetB = 0;

				// the first 12 hex digits of the sid encode the XGATE host address and port
				octetA = Integer.parseInt(sid.substring(0, 2), 16);
				octetB = Integer.parseInt(sid.substring(2, 4), 16);

				this.host = String.valueOf(octetA) + "." + String.valueOf(octetB) + ".";

				octetA = Integer.parseInt(sid.substring(4, 6), 16);
				octetB = Integer.parseInt(sid.substring(6, 8), 16);

				this.host += String.valueOf(octetA) + "." + String.valueOf(octetB);
				this.port = Integer.parseInt(sid.substring(8, 12), 16);

				// The decoded dotted string is compared exactly against the first cnt configured
				// entries. A match returns before any network call, which leaves sid null.
				if (cnt != 0)
				{
					String[] ips = config.getInValidIPSets();

					for (int i = 0; i < cnt; i++)
					{	
						if (this.host.equals(ips[i])) 
						{
							ZaldenorLog.write(config, 1, "ZaldenorSession :  SID Search Refused : [" + this.host + "]");

							return ;
						}
					}
				}
			}
			catch (NumberFormatException nfe)
			{
				ZaldenorLog.write(config, 0, "ZaldenorSession.contructor : invalid sid : " + sid + ", request_path [" + request_path + "]");

				return ;
			}
			catch (IndexOutOfBoundsException ioobe)
			{
				ZaldenorLog.write(config, 0, "ZaldenorSession.contructor : invalid sid : " + sid + ", request_path [" + request_path + "]");

				return ;
			}

			// Reached only for a well-formed sid whose host is not refused. The result only
			// chooses the log line; whatever fields search filled are kept either way.
			if (this.search(sid, request_path))
				ZaldenorLog.write(config, 4, "ZaldenorSession.contructor : session search success. sid [" + sid + "], request_path [" + request_path + "], auth type [" + this.getAuthType() + "]");

			else
				ZaldenorLog.write(config, 1, "ZaldenorSession.contructor : session search fail. sid [" + sid + "], request_path [" + request_path + "]");
		}
	}

	/**
	 * Delegates to delete, which reuses the host and port decoded in the constructor and the sid
	 * field from the SEARCH reply.
	 */
	public boolean endSession()
	{
		boolean ret = false;

		ret = this.delete();

		if (ret) ZaldenorLog.write(config, 4, "ZaldenorSession.endSession : session delete success. sid [" + this.sid + "]");

		else ZaldenorLog.write(config, 1, "ZaldenorSession.endSession : session delete fail. sid [" + this.sid + "]");

		return ret;
	}

	/**
	 * Deletes a session knowing only its sid string, without needing an instance: host and port
	 * are decoded the same way as in the constructor. Returns true only if the DELETE reply
	 * contains an OK line; a null or malformed sid returns false after logging.
	 */
	public static boolean endSession(ZaldenorConfig config, String sid)
	{
		boolean ret = false;

		Socket sock = null;

		DataInputStream is = null;

		DataOutputStream os = null;

		byte[] write_data = null, read_data = null;

		if (sid == null)
		{
			ZaldenorLog.write(config, 4, "ZaldenorSession.endSession : sid is null.");

			return ret;
		}

		try
		{
			int octetA = 0, octetB = 0;

			String host = "";

			octetA = Integer.parseInt(sid.substring(0, 2), 16);
			octetB = Integer.parseInt(sid.substring(2, 4), 16);

			host = String.valueOf(octetA) + "." + String.valueOf(octetB) + ".";

			octetA = Integer.parseInt(sid.substring(4, 6), 16);
			octetB = Integer.parseInt(sid.substring(6, 8), 16);

			host += String.valueOf(octetA) + "." + String.valueOf(octetB);

			int port = Integer.parseInt(sid.substring(8, 12), 16);

			try
			{
				sock = new Socket();
				// The connect timeout is the configured value multiplied by 1000, so it is taken
				// in seconds; for example, 5 gives 5000 ms.
				sock.connect(new InetSocketAddress(host, port), config.getXgateConnectTimeout()*1000);
				sock.setTcpNoDelay(true);
				sock.setReuseAddress(true);
				sock.setKeepAlive(true);
				// This bounds each blocking read. A timeout raises SocketTimeoutException, which
				// the generic handler around readFully catches, so parsing still runs on whatever
				// arrived.
				sock.setSoTimeout(config.getPrivateRaSocketTimeOut() * 180);

				is = new DataInputStream(sock.getInputStream());
				os = new DataOutputStream(sock.getOutputStream());

				ZaldenorLog.write(config, 4, "ZaldenorSession.endSession : connection success to " + host + ":" + port);

				// <<-- request 전송 -->>
				String request = "DELETE\n";

				write_data = request.getBytes();
				os.write(write_data, 0, request.length());

				request = "SID=" + sid + "\n";

				request += "\n";

				write_data = request.getBytes();
				os.write(write_data, 0, request.length());

				os.flush();

				ZaldenorLog.write(config, 4, "ZaldenorSession.endSession : send request [DELETE][SID=" + sid + "]");
				
				// <<-- response 수신 -->>
				read_data = new byte[10240];

				// readFully keeps reading until all 10240 bytes arrive or the server closes the
				// connection. The close raises EOFException, which is expected and ignored,
				// leaving the received bytes at the front of the buffer and zeros after them.
				try
				{
					is.readFully(read_data, 0, read_data.length);
				}
				catch (EOFException e)
				{
				}
				catch (Exception e)
				{
					StackTraceElement[] ste = e.getStackTrace();
					for (int i = 0; i < ste.length; i++)
						ZaldenorLog.write(config, 0, "ZaldenorSession.endSession : readFully(Exception) :" + ste[i]);
				}

				ZaldenorLog.write(config, 4, "ZaldenorSession.endSession : readFully success [read_data.length : " + read_data.length + "]");

				// response line을 tokenize
				String token = "";

				// StringTokenizer drops empty lines, so the blank terminator gives no token, and
				// the zero-filled tail after the last newline becomes the final token. A token is
				// examined only while another follows it, which leaves out that tail. A server
				// that sends nothing yields a single all-zero token, so the result is false.
				StringTokenizer st = new StringTokenizer(new String(read_data), "\n");

				boolean reading = true;

				while (reading)
				{
					token = null;
					if (st.hasMoreTokens()) token = st.nextToken();

					// \n\n으로 끝나기 때문에 마지막 token을 저장하지 않는다.
					if (token != null && st.hasMoreTokens())
					{
						// An OK line anywhere in the reply makes the result true; all other lines
						// are ignored here.
						if (token.equals("OK"))
						{
							ret = true;
						}
						continue;
					}

					reading = false;
				}

				// The streams are closed and nulled on the normal path, so the finally block,
				// which closes only non-null handles, does nothing then. After an IOException, the
				// finally block closes whatever had been opened.
				is.close();
				os.close();
				sock.close();

				is = null;
				os = null;
				sock = null;

				if (ret) ZaldenorLog.write(config, 4, "ZaldenorSession.endSession : session delete success [" + sid + "]");	
				
				else ZaldenorLog.write(config, 4, "ZaldenorSession.endSession : session delete fail [" + sid + "]");	
			}
			catch (IOException ioe)
			{
				StackTraceElement[] ste = ioe.getStackTrace();
				for (int i = 0; i < ste.length; i++)
					ZaldenorLog.write(config, 0, "ZaldenorSession.endSession : IOException :" + ste[i]);

				ZaldenorLog.write(config, 0, "ZaldenorSession.endSession : connection failed to host : " + host + ":" + port);
			}
			finally
			{
				try
				{
					if (is != null)
					{
						is.close();
						is = null;
						ZaldenorLog.write(config, 4, "ZaldenorSession.endSession finally : is.close()");
					}
					if (os != null)
					{
						os.close();
						os = null;
						ZaldenorLog.write(config, 4, "ZaldenorSession.endSession finally : os.close()");
					}
					if (sock != null)
					{
						sock.close();
						sock = null;
						ZaldenorLog.write(config, 4, "ZaldenorSession.endSession finally : sock.close()");
					}
				}
				catch (Exception e)
				{
					ZaldenorLog.write(config, 0, "ZaldenorSession.endSession finally : exception");
				}
			}
		}
		catch (NumberFormatException nfe)
		{
			// Reached for a sid shorter than 12 characters or with non-hex characters in its first
			// 12; no connection is attempted and false is returned.
			ZaldenorLog.write(config, 0, "ZaldenorSession.endSession : invalid sid : " + sid);
		}
		catch (IndexOutOfBoundsException ioobe)
		{
			ZaldenorLog.write(config, 0, "ZaldenorSession.endSession : invalid sid : " + sid);
		}

		return ret;
	}

	public ZaldenorConfig getZaldenorConfig()
	{
		return this.config;
	}

	/**
	 * Sends SEARCH with the sid and request path to the stored host and port, then copies each
	 * recognised key=value reply line into its field. Returns true only if an OK line was seen,
	 * but fields are assigned even when OK is absent.
	 */
	private boolean search(String sid, String request_path)
	{
		boolean ret = false;

		Socket sock = null;

		DataInputStream is = null;

		DataOutputStream os = null;

		byte[] write_data = null, read_data = null;

		// This checks the parameter, not the field: the field sid is still null at this point and
		// is only filled from the reply.
		if (sid == null) return ret;

		int port = this.port;
		String host = this.host;

		try
		{
			sock = new Socket();
			sock.connect(new InetSocketAddress(host, port), config.getXgateConnectTimeout()*1000);
			sock.setTcpNoDelay(true);
			sock.setReuseAddress(true);
			sock.setKeepAlive(true);
			// Same connection setup and timeouts as in the static endSession.
			sock.setSoTimeout(config.getPrivateRaSocketTimeOut() * 180);

			is = new DataInputStream(sock.getInputStream());
			os = new DataOutputStream(sock.getOutputStream());							

			ZaldenorLog.write(config, 4, "ZaldenorSession.search : connection success to " + host + ":" + port);

			/** if the client is transferred to dedicate XGATE server/port for PDA */
			if (config.isTransferMode(request_path)) ZaldenorLog.write(config, 2, "ZaldenorSession.search : transfer mode for PDA");

			// <<-- request 전송 -->>
			String request = "SEARCH\n";
			write_data = request.getBytes();
			os.write(write_data, 0, request.length());

			request = "SID=" + sid + "\n";
			write_data = request.getBytes();
			os.write(write_data, 0, request.length());

			request = "REQUEST_PATH=" + request_path + "\n";
			request += "\n";

			write_data = request.getBytes();
			os.write(write_data, 0, write_data.length);

			os.flush();
			ZaldenorLog.write(config, 4, "ZaldenorSession.search : send request [SEARCH][SID=" + sid + "][REQUEST_PATH=" + request_path + "]");

			// <<-- response 수신 -->>
			read_data = new byte[10240];

			try
			{
				is.readFully(read_data, 0, read_data.length);
			}
			catch (EOFException e)
			{
			}
			catch (Exception e)
			{
				StackTraceElement[] ste = e.getStackTrace();
				for (int i = 0; i < ste.length; i++)
					ZaldenorLog.write(config, 0, "ZaldenorSession.search : readFully(Exception) :" + ste[i]);
			}

			ZaldenorLog.write(config, 4, "ZaldenorSession.search : readFully success [read_data.length : " + read_data.length + "]");

			// response line을 tokenize
			String token = "";

			StringTokenizer st = new StringTokenizer(new String(read_data), "\n");

			boolean reading = true;

			while (reading)
			{
				String key = null, value = null;
				token = null;

				if (st.hasMoreTokens())
					token = st.nextToken();

				// \n\n으로 끝나기 때문에 마지막 token을 저장하지 않는다.
				if (token != null && st.hasMoreTokens())
				{
					if (token.equals("OK"))
					{
						ret = true;
					}

					// Splits at the first '=', so a value may itself contain '='. Lines without
					// '=', such as OK, are skipped after the OK test.
					int idx = token.indexOf('=', 0);
					if (idx == -1) continue;

					key = token.substring(0, idx);
					value = token.substring(idx + 1);

					// A key that matches none of these branches changes no field but is still
					// logged below.
					if (key.equals("SID"))
						this.sid = value;
					else if (key.equals("MODE"))
						this.mode = Integer.parseInt(value);
					else  if (key.equals("AUTH"))
						this.auth_type = Integer.parseInt(value);
					else if (key.equals("CERT_LOCATION"))
						this.cert_location = Integer.parseInt(value);
					else if (key.equals("ID"))
						this.id = value;
					else if (key.equals("VERSION0"))
						this.version[0] = Integer.parseInt(value);
					else if (key.equals("VERSION1"))
						this.version[1] = Integer.parseInt(value);
					else if (key.equals("CIPHER_SUITE0"))
						this.cipher_suite[0] = Integer.parseInt(value);
					else if (key.equals("CIPHER_SUITE1"))
						this.cipher_suite[1] = Integer.parseInt(value);
					else if (key.equals("BULK_CIPHER_ALGORITHM"))
						this.bulk_cipher_algorithm = Integer.parseInt(value);
					else if (key.equals("HASH_ALGORITHM"))
						this.hash_algorithm = Integer.parseInt(value);
					else if (key.equals("CIPHER_TYPE"))
						this.cipher_type = Integer.parseInt(value);
					else if (key.equals("KEY_SIZE"))
						this.key_size = Integer.parseInt(value);
					else if (key.equals("HASH_SIZE"))
						this.hash_size = Integer.parseInt(value);
					else if (key.equals("IV_SIZE"))
						this.IV_size = Integer.parseInt(value);
					else if (key.equals("SERVER_MAC_KEY"))
						this.server_MAC_key = value;
					else if (key.equals("CLIENT_MAC_KEY"))
						this.client_MAC_key = value;
					else if (key.equals("SERVER_KEY"))
						this.server_key = value;
					else if (key.equals("CLIENT_KEY"))
						this.client_key = value;
					else if (key.equals("SERVER_IV"))
						this.server_IV = value;
					else if (key.equals("CLIENT_IV"))
						this.client_IV = value;
					else if (key.equals("RMAC"))
						this.client_mac = value;
					else if (key.startsWith("PEER_PEM"))
					{							
						// The first PEER_PEM line starts from an empty string, and later ones are
						// appended after a newline, so multi-line PEM text is rebuilt in reply
						// order.
						if (this.peer_pem == null) this.peer_pem = new String("");
						else this.peer_pem += "\n";
						value.trim();
						this.peer_pem += value;
					}

					// session key material is not written to the log
					if (key.endsWith("_KEY"))
						ZaldenorLog.write(config, 4, "ZaldenorSession.search : response [" + key + "=***]");
					else
						ZaldenorLog.write(config, 4, "ZaldenorSession.search : response [" + token + "]");

					continue;
				}

				reading = false;
			}

			is.close();
			os.close();
			sock.close();

			is = null;
			os = null;
			sock = null;
		}
		catch (IOException ioe)
		{
			StackTraceElement[] ste = ioe.getStackTrace();
			for (int i = 0; i < ste.length; i++)
				ZaldenorLog.write(config, 0, "ZaldenorSession.search : IOException :" + ste[i]);

			ZaldenorLog.write(config, 0, "ZaldenorSession.search : connection failed to host : " + host + ":" + port);
		}
		catch(NullPointerException e)
		{
			// The result keeps whatever value it had reached before the exception, and the finally
			// block still closes the open handles.
			StackTraceElement[] ste = e.getStackTrace();
			for (int i = 0; i < ste.length; i++)
				ZaldenorLog.write(config, 0, "ZaldenorSession.search : NullPointerException :" + ste[i]);

			ZaldenorLog.write(config, 0, "ZaldenorSession.search : null pointer exception");
		}
		finally
		{
			try
			{
				if (is != null)
				{
					is.close();
					is = null;
					ZaldenorLog.write(config, 4, "ZaldenorSession.search finally : is.close()");
				}
				if (os != null)
				{
					os.close();
					os = null;
					ZaldenorLog.write(config, 4, "ZaldenorSession.search finally : os.close()");
				}
				if (sock != null)
				{
					sock.close();
					sock = null;
					ZaldenorLog.write(config, 4, "ZaldenorSession.search finally : sock.close()");
				}
			}
			catch (Exception e)
			{
				ZaldenorLog.write(config, 0, "ZaldenorSession.search finally : exception");
			}
		}

		return ret;
	}

	/**
	 * Sends UPDATE, the sid field and the given line, followed by the blank terminator; success
	 * means an OK line in the reply. Returns false without connecting when the sid field is null.
	 */
	private boolean update(String user_id)
	{
		boolean ret = false;

		Socket sock = null;

		DataInputStream is = null;

		DataOutputStream os = null;

		byte[] write_data = null, read_data = null;
		int port;
		String host;

		if (sid == null) return ret;

		port = this.port;
		host = this.host;

		try
		{
			sock = new Socket();
			sock.connect(new InetSocketAddress(host, port), config.getXgateConnectTimeout()*1000);
			sock.setTcpNoDelay(true);
			sock.setReuseAddress(true);
			sock.setKeepAlive(true);
			sock.setSoTimeout(config.getPrivateRaSocketTimeOut() * 180);

			is = new DataInputStream(sock.getInputStream());
			os = new DataOutputStream(sock.getOutputStream());

			ZaldenorLog.write(config, 4, "ZaldenorSession.update : connection success to " + host + ":" + port);

			String request = "UPDATE\n";
			write_data = request.getBytes();
			os.write(write_data, 0, request.length());

			request = "SID=" + sid + "\n";

			write_data = request.getBytes();
			os.write(write_data, 0, request.length());

			// user_id is written as a whole line, so the caller supplies the key prefix; the
			// second newline ends the request.
			request = user_id + "\n\n";
			write_data = request.getBytes();
			os.write(write_data, 0, write_data.length);

			os.flush();
			ZaldenorLog.write(config, 4, "ZaldenorSession.update : send request [UPDATE][SID=" + sid + "][" + user_id + "]");

			read_data = new byte[10240];
			try
			{
				is.readFully(read_data, 0, read_data.length);
			}
			catch (EOFException e)
			{
			}
			catch (Exception e)
			{
				StackTraceElement[] ste = e.getStackTrace();
				for (int i = 0; i < ste.length; i++)
					ZaldenorLog.write(config, 0, "ZaldenorSession.update : readFully(Exception) :" + ste[i]);
			}

			ZaldenorLog.write(config, 4, "ZaldenorSession.update : readFully success [read_data.length : " + read_data.length + "]");

			String token = "";

			// Same zero-tail handling as in the static endSession: only tokens followed by another
			// are checked for OK.
			StringTokenizer st = new StringTokenizer(new String(read_data), "\n");

			boolean reading = true;

			while (reading)
			{
				token = null;

				if (st.hasMoreTokens())
					token = st.nextToken();

				// \n\n으로 끝나기 때문에 마지막 token을 저장하지 않는다.
				if (token != null && st.hasMoreTokens())
				{
					if (token.equals("OK"))
					{
						ret = true;
					}
					continue;
				}
				reading = false;
			}

			is.close();
			os.close();
			sock.close();
			is = null;
			os = null;
			sock = null;

			if (ret) ZaldenorLog.write(config, 4, "ZaldenorSession.update : session update success [" + sid + "]");

			else ZaldenorLog.write(config, 4, "ZaldenorSession.update : session update fail [" + sid + "]");
		}
		catch (IOException ioe)
		{
			StackTraceElement[] ste = ioe.getStackTrace();
			for (int i = 0; i < ste.length; i++)
				ZaldenorLog.write(config, 0, "ZaldenorSession.update : IOException :" + ste[i]);

			ZaldenorLog.write(config, 0, "ZaldenorSession.update : connection failed to host : " + host + ":" + port);
		}
		finally
		{
			try
			{

				if (is != null)
				{
					is.close();
					is = null;
					ZaldenorLog.write(config, 4, "ZaldenorSession.update finally : is.close()");

				}
				if (os != null)
				{
					os.close();
					os = null;
					ZaldenorLog.write(config, 4, "ZaldenorSession.update finally : os.close()");
				}
				if (sock != null)
				{
					sock.close();
					sock = null;
					ZaldenorLog.write(config, 4, "ZaldenorSession.update finally : sock.close()");
				}
			}
			catch (Exception e)
			{
				ZaldenorLog.write(config, 0, "ZaldenorSession.update finally : exception");
			}
		}

		return ret;
	}

	/**
	 * Same exchange as the static endSession, but it uses the host and port stored by the
	 * constructor and the sid field returned by the server.
	 */
	private boolean delete()
	{
		boolean ret = false;

		Socket sock = null;

		DataInputStream is = null;

		DataOutputStream os = null;

		byte[] write_data = null, read_data = null;
		int port;
		String host;

		if (sid == null) return ret;

		port = this.port;
		host = this.host;

		try
		{
			sock = new Socket();
			sock.connect(new InetSocketAddress(host, port), config.getXgateConnectTimeout()*1000);
			sock.setTcpNoDelay(true);
			sock.setReuseAddress(true);
			sock.setKeepAlive(true);
			sock.setSoTimeout(config.getPrivateRaSocketTimeOut() * 180);

			is = new DataInputStream(sock.getInputStream());
			os = new DataOutputStream(sock.getOutputStream());

			ZaldenorLog.write(config, 4, "ZaldenorSession.delete : connection success to " + host + ":" + port);

			// <<-- request 전송 -->>
			String request = "DELETE\n";

			write_data = request.getBytes();
			os.write(write_data, 0, request.length());

			request = "SID=" + sid + "\n";

			// The blank line after SID ends the request; the server's reply is then read until it
			// closes the connection or the buffer fills.
			request += "\n";

			write_data = request.getBytes();
			os.write(write_data, 0, request.length());

			os.flush();
			ZaldenorLog.write(config, 4, "ZaldenorSession.delete : send request [DELETE][SID=" + sid + "]");

			// <<-- response 수신 -->>
			read_data = new byte[10240];

			try
			{
				is.readFully(read_data, 0, read_data.length);
			}
			catch (EOFException e)
			{
			}
			catch (Exception e)
			{
				StackTraceElement[] ste = e.getStackTrace();
				for (int i = 0; i < ste.length; i++)
					ZaldenorLog.write(config, 0, "ZaldenorSession.delete : readFully(Exception) :" + ste[i]);
			}

			ZaldenorLog.write(config, 4, "ZaldenorSession.delete : readFully success [read_data.length : " + read_data.length + "]");

			// response line을 tokenize
			String token = "";

			StringTokenizer st = new StringTokenizer(new String(read_data), "\n");

			boolean reading = true;

			while (reading)
			{
				token = null;

				if (st.hasMoreTokens())
					token = st.nextToken();

				// \n\n으로 끝나기 때문에 마지막 token을 저장하지 않는다.
				if (token != null && st.hasMoreTokens())
				{
					if (token.equals("OK"))
					{
						ret = true;
					}
					continue;
				}

				reading = false;
			}

			is.close();
			os.close();
			sock.close();

			is = null;
			os = null;
			sock = null;

			if (ret) ZaldenorLog.write(config, 4, "ZaldenorSession.delete : session delete success [" + sid + "]");

			else ZaldenorLog.write(config, 4, "ZaldenorSession.delete : session delete fail [" + sid + "]");
		}
		catch (IOException ioe)
		{
			StackTraceElement[] ste = ioe.getStackTrace();
			for (int i = 0; i < ste.length; i++)
				ZaldenorLog.write(config, 0, "ZaldenorSession.delete : IOException :" + ste[i]);

			ZaldenorLog.write(config, 0, "ZaldenorSession.delete : connection failed to host : " + host + ":" + port);
		}
		finally
		{
			try
			{
				if (is != null)
				{
					is.close();
					is = null;

					ZaldenorLog.write(config, 4, "ZaldenorSession.delete finally : is.close()");
				}
				if (os != null)
				{
					os.close();
					os = null;
					ZaldenorLog.write(config, 4, "ZaldenorSession.delete finally : os.close()");
				}
				if (sock != null)
				{
					sock.close();
					sock = null;

					ZaldenorLog.write(config, 4, "ZaldenorSession.delete finally : sock.close()");
				}
			}
			catch (Exception e)
			{
				ZaldenorLog.write(config, 0, "ZaldenorSession.delete finally : exception");
			}
		}

		return ret;
	}

	public String getUserAgent()
	{
		return this.userAgent;
	}

	public String getUserId()
	{
		return this.id;
	}

	/**
	 * A null argument returns false. Otherwise the local id changes before the server is told, so
	 * it keeps the new value even when the update fails.
	 */
	public boolean setUserId(String user_id)
	{
		boolean ret = false;

		if (user_id != null)
		{
			this.id = user_id;

			// update expects a complete key=value line, hence the ID= prefix, the same key that
			// search reads into this field.
			ret = update("ID=" + user_id);
		}

		return ret;
	}

	public String getSessionId()
	{
		return this.sid;
	}

	public String getPeerPem()
	{
		return this.peer_pem;
	}

	/**
	 * Returns 0 when the SEARCH reply had no AUTH line.
	 */
	public int getAuthType()
	{
		return this.auth_type;
	}

	/**
	 * Returns -1 when the auth type is 0 or the version is 3.0. For example, version {3,1} with
	 * auth 2 and CERT_LOCATION 1 gives 1, while version {3,0} gives -1 whatever the other values
	 * are.
	 */
	public int getCertLocation()
	{
		return (auth_type != 0 &&
				!(version[0] == 3 && version[1] == 0)) ? cert_location : -1;
	}

	/**
	 * Maps only 3.1 and 3.0. Any other pair, including the {0,0} left when the reply had no
	 * VERSION lines, gives null.
	 */
	public String getSSLVersion()
	{
		if (version[0] == 3 && version[1] == 1)
			return new String("3.1");
		else if (version[0] == 3 && version[1] == 0)
			return new String("3.0");
		else
			return null;
	}

	/**
	 * Value of the RMAC reply line, or null if the reply had none.
	 */
	public String getClientMac()
	{
		return client_mac;
	}	
}
