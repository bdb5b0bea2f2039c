/*
 * Wraps a servlet request so that form fields arriving encrypted in the "q" request parameter, and
 * in "p" on POST, are decrypted with the session's Cipher and then served through the standard
 * parameter methods. The constructor builds a Cipher, optionally for a charset named in the
 * request, and then runs decrypt. decrypt fills formParms, a Hashtable from each name to a
 * LinkedList of its values, and keeps the decrypted strings in query_string and posting_data.
 * Those two fields act as the switch for lookups: while both are null, parameter lookups go to the
 * wrapped request, and once either is set they read formParms. Each value may be decrypted again
 * by the configured E2E method, and a class named in config can rewrite the decrypted text by
 * reflection before it is parsed.
 */
package zaldenor.servlet;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import zaldenor.crypto.Certificate;
import zaldenor.crypto.Cipher;
import zaldenor.crypto.InvalidCertificateFormatException;
import zaldenor.util.LinkedList;

public class ZaldenorHttpServletRequest extends HttpServletRequestWrapper {
	/**
	 * The wrapped request. Only the two-argument constructor sets this field, config and
	 * formParms, so the overrides that read them need an instance built that way.
	 */
	public HttpServletRequest req;
	/**
	 * Maps each decrypted parameter name to a LinkedList of its values in arrival order. A
	 * repeated name appends to the same list, and setCharacterEncoding clears the whole table
	 * before decrypting again.
	 */
	protected Hashtable formParms;
	protected ZaldenorConfig config;
	protected ZaldenorSession zaldenorSession;
	protected Cipher cipher_instance;
	/**
	 * Decrypted text of "q" (the part after its ';'), and below it of "p". A non-null value in
	 * either field sends parameter lookups to formParms, and getContentLength reports the length
	 * of posting_data.
	 */
	protected String query_string;
	protected String posting_data;

	public ZaldenorHttpServletRequest(HttpServletRequest request) {
		super(request);
	}

	/**
	 * Sess must be non-null, because config is read from it at once. The Cipher must exist before
	 * decrypt runs, since decrypt uses both the Cipher and config.
	 */
	public ZaldenorHttpServletRequest(ZaldenorSession Sess, HttpServletRequest req) {
		super(req);
		this.req = req;
		zaldenorSession = Sess;
		formParms = new Hashtable();
		config = zaldenorSession.getZaldenorConfig();

		if (config.getUsePageCharset()) {
			// The charset name comes from the plain request parameter "charset". An empty value is
			// handled the same as a missing one.
			String charset = req.getParameter("charset");
			if (charset != null && charset.length() > 0) {
				try {
					setReqCharacterEncoding(charset);
					ZaldenorLog.write(config, 4, "ZaldenorHttpServletRequest.constructor: charset [" + charset + "]");
					cipher_instance = new Cipher(config, charset);
				} catch (UnsupportedEncodingException e) {
					ZaldenorLog.write(config, 1, "ZaldenorHttpServletRequest.constructor: UnsupportedEncodingException [" + charset + "]");
					cipher_instance = new Cipher(config);
				}
			} else {
				cipher_instance = new Cipher(config);
				ZaldenorLog.write(config, 4, "ZaldenorHttpServletRequest.constructor");
			}
		} else {
			cipher_instance = new Cipher(config);
			ZaldenorLog.write(config, 4, "ZaldenorHttpServletRequest.constructor");
		}

		// Decryption runs here, at construction, so formParms and the two string fields are
		// already set before any getter is called.
		decrypt();
	}

	/**
	 * Because this method is protected, a subclass can override how the encoding reaches the
	 * wrapped request. Both the constructor and setCharacterEncoding go through it.
	 */
	protected void setReqCharacterEncoding(String charset) throws UnsupportedEncodingException {
		req.setCharacterEncoding(charset);
	}

	/**
	 * Decrypts the whole block and splits it into pairs the same way ParsingParam does, returning
	 * the decrypted text, or null when BlockDecrypt yields null. Unlike DecryptParams, an
	 * exception from BlockDecrypt is not caught here.
	 */
	private String buildFormParameters(String encryptParameters) {
		String agent = null;

		if (req.getHeader("User-Agent") != null && req.getHeader("User-Agent").indexOf("MSIE") == -1) {
			// not IE
			agent = "N";
		} else {
			agent = "M";
		}

		String decryptParameters = cipher_instance.BlockDecrypt(zaldenorSession, encryptParameters);
		if (decryptParameters == null)
			return null;

		int offset = 0, ampOffset;
		int declen = decryptParameters.length() - 1;

		while (true) {
			String key = null, value = null, tmp_value = null;
			String cutkey = null;
			int i = 0;

			i = decryptParameters.indexOf('=', offset);
			if (i == -1)
				break;

			key = decryptParameters.substring(offset, i);
			offset = i + 1;

			ampOffset = decryptParameters.indexOf('&', offset);
			if (ampOffset == -1)
				ampOffset = declen + 1;

			value = cipher_instance.urlDecode(decryptParameters.substring(offset, ampOffset));

			/* check if key is already on parameters */
			if (!formParms.containsKey(key)) {
				LinkedList list = new LinkedList();
				formParms.put(key, list);
			}

			LinkedList list = (LinkedList) formParms.get(key);
			tmp_value = null;
			cutkey = null;

			/********* E2E begin **********/
			int e2eMethod = 0;
			e2eMethod = config.getE2EMethod();
			switch (e2eMethod) {
			case 1:
				tmp_value = cipher_instance.BlockOwnDecrypt(zaldenorSession, value);
				if (tmp_value == null || tmp_value.equals(""))
					ZaldenorLog.write(config, 4, "ZaldenorHttpServletRequest.decrypt : E2E decryption failed [" + key + " : " + value + "]");
				else
					ZaldenorLog.write(config, 4, "ZaldenorHttpServletRequest.decrypt : E2E decryption success");
				break;
			case 2:
				tmp_value = cipher_instance.BlockOwnDecrypt2(zaldenorSession, value);
				if (tmp_value == null || tmp_value.equals(""))
					ZaldenorLog.write(config, 4, "ZaldenorHttpServletRequest.decrypt : E2E decryption failed [" + key + " : " + value + "]");
				else
					ZaldenorLog.write(config, 4, "ZaldenorHttpServletRequest.decrypt : E2E decryption success");
				break;
			case 3:
				String e2ePrefix = config.getE2EPrefix();
				String e2ePrefixSwap = config.getE2EPrefixSwap();

				if (e2ePrefix == null && e2ePrefixSwap == null)
					break;
				if (key == null)
					break;

				if (e2ePrefix != null && key.startsWith(e2ePrefix)) {
					if (config.getCutE2EPrefix())
						cutkey = key.substring(e2ePrefix.length());
					tmp_value = cipher_instance.BlockOwnDecrypt(zaldenorSession, value);
					if (tmp_value == null || tmp_value.equals("")) {
						tmp_value = value;
						ZaldenorLog.write(config, 4, "ZaldenorHttpServletRequest.decrypt : E2E decryption failed [" + key + " : " + value + "]");
					} else
						ZaldenorLog.write(config, 4, "ZaldenorHttpServletRequest.decrypt : E2E decryption success");
				} else if (e2ePrefixSwap != null && key.startsWith(e2ePrefixSwap)) {
					if (config.getCutE2EPrefix())
						cutkey = key.substring(e2ePrefixSwap.length());
					tmp_value = cipher_instance.BlockOwnDecrypt2(zaldenorSession, value);
					if (tmp_value == null || tmp_value.equals("")) {
						tmp_value = value;
						ZaldenorLog.write(config, 4, "ZaldenorHttpServletRequest.decrypt : E2E decryption failed [" + key + " : " + value + "]");
					} else
						ZaldenorLog.write(config, 4, "ZaldenorHttpServletRequest.decrypt : E2E decryption success");
				}
				break;

			default:
				break;
			}
			/********* E2E end **********/

			if (cutkey != null && cutkey.length() > 0) {
				if (!formParms.containsKey(cutkey)) {
					LinkedList list2 = new LinkedList();
					formParms.put(cutkey, list2);
				}
				LinkedList list2 = (LinkedList) formParms.get(cutkey);
				list2.append(tmp_value);
				ZaldenorLog.write(config, 4, "ZaldenorHttpServletRequest.decrypt : CutE2EPrefix");
			} else if (tmp_value != null && tmp_value.length() > 0)
				value = tmp_value;
			list.append(value);
			offset = ampOffset + 1;
			if (offset > declen)
				break;
		}

		return decryptParameters;
	}

	/**
	 * Yields null both when BlockDecrypt returns null and when it throws. A thrown exception is
	 * printed and logged but not rethrown, and the trailing success message is written in either
	 * case.
	 */
	private String DecryptParams(String encryptParameters) {
		String decryptParameters = null;

		ZaldenorLog.write(config, 4, "ZaldenorHttpServletRequest.DecryptParams: encryptParameters [" + encryptParameters + "]");

		try {
			decryptParameters = cipher_instance.BlockDecrypt(zaldenorSession, encryptParameters);

			if (decryptParameters == null)
				return null;
		} catch (Exception e) {
			e.printStackTrace();
			ZaldenorLog.write(config, 1, "ZaldenorHttpServletRequest.DecryptParams: Exception..." + e.getMessage());
		}

		ZaldenorLog.write(config, 4, "ZaldenorHttpServletRequest.DecryptParams: parameters decrypted");
		return decryptParameters;
	}

	/**
	 * Adds pairs to formParms without clearing it first. Any exception stops the parsing, keeps
	 * the pairs already added, and is only logged.
	 */
	private void ParsingParam(String decryptParameters) {
		ZaldenorLog.write(config, 4, "ZaldenorHttpServletRequest.ParsingParam: parsing decrypted parameters");
		try {
			int offset = 0, ampOffset;
			// declen is the index of the last character. For "a=1&b=2" (declen 6), the first pass
			// finds '=' at 1, reads key "a" and then '&' at 3, giving value "1" and offset 4. The
			// second pass finds key "b", finds no '&' so it uses 7, and reaches offset 8, which is
			// past 6, so the loop stops.
			int declen = decryptParameters.length() - 1;

			while (true) {
				String key = null, value = null, tmp_value = null;
				String cutkey = null;
				int i = 0;

				// A segment that lacks '=' is not skipped: the search runs on to the next '=', so
				// "x&a=1" gives the key "x&a". A trailing '&', as in "a=1&", ends the loop through
				// the offset check.
				i = decryptParameters.indexOf('=', offset);
				if (i == -1)
					break;

				key = decryptParameters.substring(offset, i);
				offset = i + 1;

				ampOffset = decryptParameters.indexOf('&', offset);
				if (ampOffset == -1)
					ampOffset = declen + 1;

				value = cipher_instance.urlDecode(decryptParameters.substring(offset, ampOffset));

				/* check if key is already on parameters */
				if (!formParms.containsKey(key)) {
					LinkedList list = new LinkedList();
					formParms.put(key, list);
				}

				// The list is fetched before the E2E step because it receives the value under the
				// key exactly as sent. With a cut prefix, that value is the one before E2E
				// decryption.
				LinkedList list = (LinkedList) formParms.get(key);
				tmp_value = null;
				cutkey = null;

				/********* E2E begin **********/
				int e2eMethod = 0;
				e2eMethod = config.getE2EMethod();
				// With method 1, every value goes through BlockOwnDecrypt, and with method 2
				// through BlockOwnDecrypt2. The result replaces the value only when it is non-null
				// and non-empty, so a failed decryption keeps the URL-decoded text. Any other
				// number adds no step.
				switch (e2eMethod) {
				case 1:
					tmp_value = cipher_instance.BlockOwnDecrypt(zaldenorSession, value);
					if (tmp_value == null || tmp_value.equals(""))
						ZaldenorLog.write(config, 4, "ZaldenorHttpServletRequest.decrypt : E2E decryption failed [" + key + " : " + value + "]");
					else
						ZaldenorLog.write(config, 4, "ZaldenorHttpServletRequest.decrypt : E2E decryption success");
					break;
				case 2:
					tmp_value = cipher_instance.BlockOwnDecrypt2(zaldenorSession, value);
					if (tmp_value == null || tmp_value.equals(""))
						ZaldenorLog.write(config, 4, "ZaldenorHttpServletRequest.decrypt : E2E decryption failed [" + key + " : " + value + "]");
					else
						ZaldenorLog.write(config, 4, "ZaldenorHttpServletRequest.decrypt : E2E decryption success");
					break;
				// With method 3, only keys that start with a configured prefix are decrypted.
				// E2EPrefix, using BlockOwnDecrypt, is tested before E2EPrefixSwap, using
				// BlockOwnDecrypt2, so a key matching both takes the first. On failure the raw
				// value is used.
				case 3:
					String e2ePrefix = config.getE2EPrefix();
					String e2ePrefixSwap = config.getE2EPrefixSwap();

					if (e2ePrefix == null && e2ePrefixSwap == null)
						break;
					if (key == null)
						break;

					if (e2ePrefix != null && key.startsWith(e2ePrefix)) {
						if (config.getCutE2EPrefix())
							cutkey = key.substring(e2ePrefix.length());
						tmp_value = cipher_instance.BlockOwnDecrypt(zaldenorSession, value);
						if (tmp_value == null || tmp_value.equals("")) {
							tmp_value = value;
							ZaldenorLog.write(config, 4, "ZaldenorHttpServletRequest.decrypt : E2E decryption failed [" + key + " : " + value + "]");
						} else
							ZaldenorLog.write(config, 4, "ZaldenorHttpServletRequest.decrypt : E2E decryption success");
					} else if (e2ePrefixSwap != null && key.startsWith(e2ePrefixSwap)) {
						if (config.getCutE2EPrefix())
							cutkey = key.substring(e2ePrefixSwap.length());
						tmp_value = cipher_instance.BlockOwnDecrypt2(zaldenorSession, value);
						if (tmp_value == null || tmp_value.equals("")) {
							tmp_value = value;
							ZaldenorLog.write(config, 4, "ZaldenorHttpServletRequest.decrypt : E2E decryption failed [" + key + " : " + value + "]");
						} else
							ZaldenorLog.write(config, 4, "ZaldenorHttpServletRequest.decrypt : E2E decryption success");
					}
					break;

				default:
					break;
				}
				/********* E2E end **********/

				if (cutkey != null && cutkey.length() > 0) {
					if (!formParms.containsKey(cutkey)) {
						LinkedList list2 = new LinkedList();
						formParms.put(cutkey, list2);
					}
					LinkedList list2 = (LinkedList) formParms.get(cutkey);
					list2.append(tmp_value);
					ZaldenorLog.write(config, 4, "ZaldenorHttpServletRequest.decrypt : CutE2EPrefix");
				} else if (tmp_value != null && tmp_value.length() > 0)
					value = tmp_value;
				list.append(value);
				offset = ampOffset + 1;
				if (offset > declen)
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			ZaldenorLog.write(config, 1, "ZaldenorHttpServletRequest.ParsingParams: Exception..." + e.getMessage());
		}
	}

	/**
	 * Splits pairs exactly as ParsingParam does but stores each URL-decoded value as is, with no
	 * E2E decryption. It is used when the custom class's output needs no further per-value work.
	 */
	private void ParsingParamN(String decryptParameters) {
		ZaldenorLog.write(config, 4, "ZaldenorHttpServletRequest.ParsingParamN: parsing decrypted parameters");
		try {
			int offset = 0, ampOffset;
			int declen = decryptParameters.length() - 1;

			while (true) {
				String key = null, value = null;
				int i = 0;

				i = decryptParameters.indexOf('=', offset);
				if (i == -1)
					break;

				key = decryptParameters.substring(offset, i);
				offset = i + 1;

				ampOffset = decryptParameters.indexOf('&', offset);
				if (ampOffset == -1)
					ampOffset = declen + 1;

				value = cipher_instance.urlDecode(decryptParameters.substring(offset, ampOffset));
				/* check if key is already on parameters */
				if (!formParms.containsKey(key)) {
					LinkedList list = new LinkedList();
					formParms.put(key, list);
				}

				LinkedList list = (LinkedList) formParms.get(key);
				list.append(value);
				offset = ampOffset + 1;
				if (offset > declen)
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			ZaldenorLog.write(config, 1, "ZaldenorHttpServletRequest.ParsingParamN: Exception..." + e.getMessage());
		}
	}

	/**
	 * Builds an instance of className through the constructor matching ctorParamTypes and calls
	 * methodName with methodArgs. Any reflection or target exception is logged and yields null.
	 */
	public Object invoke(String className, Class ctorParamTypes[], Object ctorArgs[], String methodName, Class methodParamTypes[], Object methodArgs[]) {
		Object obj = null;
		Object result = null;
		try {
			ZaldenorLog.write(config, 4, "ZaldenorHttpServletRequest.invoke [" + className + "." + methodName + "]");
			Class clz = Class.forName(className);
			// getConstructor and getMethod find only public members whose parameter types match
			// these arrays exactly.
			Constructor ct = clz.getConstructor(ctorParamTypes);
			obj = ct.newInstance(ctorArgs);
			Method method = clz.getMethod(methodName, methodParamTypes);
			result = method.invoke(obj, methodArgs);
		} catch (Exception e) {
			e.printStackTrace();
			ZaldenorLog.write(config, 1, "ZaldenorHttpServletRequest.invoke: Exception..." + e.getMessage());
			result = null;
		}
		return result;
	}

	/**
	 * Builds the configured class with a constructor taking this wrapper and calls the configured
	 * method with the decrypted text. The custom code sees the wrapper mid-decryption, before the
	 * current block's pairs are parsed. A result that is not a String, including null after a
	 * failed call, gives null.
	 */
	private String E2ECustAPI(String decryptParameters) {
		Class ctorParamTypes[] = new Class[] { ZaldenorHttpServletRequest.class };
		Object ctorArgs[] = new Object[] { this };

		Class methodParamTypes[] = new Class[] { String.class };
		Object methodArgs[] = new Object[] { decryptParameters };

		Object obj = null;
		ZaldenorLog.write(config, 4, "ZaldenorHttpServletRequest.E2ECustAPI called");
		obj = invoke(config.getE2ECustClass(), ctorParamTypes, ctorArgs, config.getE2ECustMethod(), methodParamTypes, methodArgs);
		if (obj instanceof String) {
			ZaldenorLog.write(config, 4, "ZaldenorHttpServletRequest.E2ECustAPI returned parameters");
			return (String) obj;
		} else {
			return null;
		}
	}

	/**
	 * Runs the pipeline of decryption, then an optional custom rewrite, then parsing. When
	 * E2ECustFlag is 1, the rewritten text is what gets parsed and returned, and E2ECustOnly picks
	 * ParsingParamN over ParsingParam. If the custom call returns null, the parse of null is
	 * caught inside, and the method returns null.
	 */
	private String buildFormParameters_new(String encryptParameters) {
		ZaldenorLog.write(config, 4, "ZaldenorHttpServletRequest.buildFormParameters_new : encryptParameters [" + encryptParameters + "]");

		String decryptParameters = null;
		decryptParameters = DecryptParams(encryptParameters);

		if (decryptParameters == null)
			return null;

		ZaldenorLog.write(config, 4, "ZaldenorHttpServletRequest.buildFormParameters_new : parameters decrypted");

		if (config.getE2ECustFlag() == 1) {
			decryptParameters = E2ECustAPI(decryptParameters);

			if (config.getE2ECustOnly())
				ParsingParamN(decryptParameters);
			else
				ParsingParam(decryptParameters);
		} else
			ParsingParam(decryptParameters);

		return decryptParameters;
	}

	/**
	 * Needs a session with a session id, and otherwise leaves every parameter lookup on the
	 * wrapped request. Both blocks feed the same formParms, so a name present in both lists its
	 * query value first and its posted value second.
	 */
	private void decrypt() {
		if (zaldenorSession == null || zaldenorSession.getSessionId() == null) {
			ZaldenorLog.write(config, 1, "ZaldenorHttpServletRequest.decrypt : sid is null. decrypt fail.");
			return;
		}

		String[] arr_encrypted_strings = new String[2];

		int posq = 0;

		arr_encrypted_strings[0] = req.getParameter("q");
		// With no "q" parameter, the method returns before looking at "p", so posted data is
		// decrypted only when "q" is present.
		if (arr_encrypted_strings[0] == null)
			return;

		ZaldenorLog.write(config, 4, "ZaldenorHttpServletRequest.decrypt : encrypted query string [" + arr_encrypted_strings[0] + "]");
		posq = arr_encrypted_strings[0].indexOf(';');
		// Only the text after the first ';' is decrypted: for "abc;XYZ", "XYZ" is decrypted. When
		// there is no ';', or it is the first character, the query block is skipped, but POST data
		// is still considered.
		if (posq > 0 && posq < arr_encrypted_strings[0].length()) {
			arr_encrypted_strings[0] = arr_encrypted_strings[0].substring(posq + 1);
			if (arr_encrypted_strings[0] == null)
				return;

			query_string = buildFormParameters_new(arr_encrypted_strings[0]);

			if (query_string != null)
				ZaldenorLog.write(config, 4, "ZaldenorHttpServletRequest.decrypt : query string decrypted.");
			else
				ZaldenorLog.write(config, 4, "ZaldenorHttpServletRequest.decrypt : decrypted query string is null.");
		}

		// "p" is read only for POST. Its decrypted text is not split on ';'.
		if (req.getMethod().equals("POST")) {

			arr_encrypted_strings[1] = req.getParameter("p");
			if (arr_encrypted_strings[1] == null)
				return;

			ZaldenorLog.write(config, 4, "ZaldenorHttpServletRequest.decrypt : encrypted posting data [" + arr_encrypted_strings[1] + "]");
			posting_data = buildFormParameters_new(arr_encrypted_strings[1]);

			if (posting_data != null)
				ZaldenorLog.write(config, 4, "ZaldenorHttpServletRequest.decrypt : posting data decrypted.");
			else
				ZaldenorLog.write(config, 4, "ZaldenorHttpServletRequest.decrypt : decrypted posting data is null.");

		}
	}

	public Object getAttribute(String name) {
		return req.getAttribute(name);
	}

	public Enumeration getAttributeNames() {
		return req.getAttributeNames();
	}

	public String getAuthType() {
		return req.getAuthType();
	}

	public String getCharacterEncoding() {
		return req.getCharacterEncoding();
	}

	/**
	 * Reports the character length of the decrypted posted text, or 0 when there is none, rather
	 * than the wrapped request's own length.
	 */
	public int getContentLength() {
		if (posting_data != null) {
			return posting_data.length();
		} else {
			return 0;
		}
	}

	public String getContentType() {
		return req.getContentType();
	}

	public Cookie[] getCookies() {
		return req.getCookies();
	}

	public long getDateHeader(String s) {
		return req.getDateHeader(s);
	}

	public String getHeader(String s) {
		return req.getHeader(s);
	}

	public Enumeration getHeaderNames() {
		return req.getHeaderNames();
	}

	/**
	 * Returns the wrapped request's own stream, not the decrypted data held in posting_data.
	 */
	public javax.servlet.ServletInputStream getInputStream() throws IOException {
		javax.servlet.ServletInputStream ret = null;
		try {
			ret = req.getInputStream();
		} catch (IOException ex) {
			throw ex;
		}
		return ret;
	}

	public int getIntHeader(String s) {
		return req.getIntHeader(s);
	}

	public String getMethod() {
		return req.getMethod();
	}

	/**
	 * After decryption, names that exist only in the plain request, such as "q" or "charset",
	 * return null here unless they were also inside the encrypted block.
	 */
	public String getParameter(String s) {
		if (query_string == null && posting_data == null) {
			ZaldenorLog.write(config, 4, "ZaldenorHttpServletRequest.getParameter : get paremeter from HttpServletRequest - " + s);
			return req.getParameter(s);
		}

		ZaldenorLog.write(config, 4, "ZaldenorHttpServletRequest.getParameter :" + s);
		return getParameterValue(s);
	}

	public Enumeration getParameterNames() {
		if (query_string == null && posting_data == null) {
			ZaldenorLog.write(config, 4, "ZaldenorHttpServletRequest.getParameterNames : get paremeter names from HttpServletRequest ");
			return req.getParameterNames();
		}

		return formParms.keys();
	}

	/**
	 * Returns the first value stored for the name. It does not check query_string or posting_data,
	 * so it gives null when nothing was decrypted, even if the plain request has the name.
	 */
	public String getParameterValue(String name) {
		String str = null;
		int i = 0;

		if (formParms.size() <= 0) {
			return null;
		}
		LinkedList list = (LinkedList) formParms.get(name);
		if (list == null) {
			return str;
		}
		i = list.size();
		if (i <= 0) {
			return null;
		} else {
			list.reset();
			str = (String) list.nextElement();
		}
		return str;
	}

	/**
	 * Falls back to the plain request when nothing was decrypted. Returns null when the name is
	 * absent, never an empty array.
	 */
	public String[] getParameterValues(String name) {
		String arr[] = null;
		int i = 0;

		if (query_string == null && posting_data == null) {
			ZaldenorLog.write(config, 4, "ZaldenorHttpServletRequest.getParameterValues : get paremeter values from HttpServletRequest - " + name);
			return req.getParameterValues(name);
		}

		// When decryption produced text but no pairs, arr stays null for every name.
		if (formParms.size() > 0) {
			LinkedList list = (LinkedList) formParms.get(name);
			if (list == null) {
				return null;
			}
			i = list.size();
			if (i <= 0) {
				arr = null;
			} else {
				arr = new String[i];
				list.reset();
				for (int j = 0; j < list.size(); ++j) {
					arr[j] = (String) list.nextElement();
				}
			}
		}
		ZaldenorLog.write(config, 4, "ZaldenorHttpServletRequest.getParameterValues() : [" + name + "]");
		return arr;
	}

	/**
	 * Looks up the trimmed name behind E2EPrefixSwap through getParameter, which may fall back to
	 * the plain request, and decrypts the result with BlockOwnDecrypt2. With the swap prefix "s_",
	 * " pin " reads "s_pin".
	 */
	public String getParameterE2E(String name) {

		String e2ePrefixSwap = config.getE2EPrefixSwap();
		String encValue = null;

		encValue = getParameter(e2ePrefixSwap + name.trim());
		return cipher_instance.BlockOwnDecrypt2(zaldenorSession, encValue);
	}

	/**
	 * Same lookup as getParameterE2E, but it reads formParms only, through getParameterValue, with
	 * no fallback to the plain request.
	 */
	public String getParameterValueE2E(String name) {

		String e2ePrefixSwap = config.getE2EPrefixSwap();
		String encValue = null;

		encValue = getParameterValue(e2ePrefixSwap + name.trim());
		return cipher_instance.BlockOwnDecrypt2(zaldenorSession, encValue);
	}

	public String getPathInfo() {
		return req.getPathInfo();
	}

	public String getPathTranslated() {
		return req.getPathTranslated();
	}

	public String getProtocol() {
		return req.getProtocol();
	}

	/**
	 * Returns the decrypted text, not the raw URL query, and null when no "q" block was decrypted.
	 */
	public String getQueryString() {
		return query_string;
	}

	public java.io.BufferedReader getReader() throws IOException {
		java.io.BufferedReader ret = null;
		try {
			ret = req.getReader();
		} catch (IOException ex) {
			throw ex;
		}

		return ret;
	}

	public String getRealPath(String s) {
		return req.getRealPath(s);
	}

	public String getRemoteAddr() {
		return req.getRemoteAddr();
	}

	public String getRemoteHost() {
		return req.getRemoteHost();
	}

	public String getRemoteUser() {
		return req.getRemoteUser();
	}

	public String getRequestURI() {
		return req.getRequestURI();
	}

	public StringBuffer getRequestURL() {
		return req.getRequestURL();
	}

	/**
	 * Builds a new Hashtable on each call from getParameterNames and getParameterValues, so it
	 * follows the same fallback rule. Changing the returned map has no effect on the request.
	 */
	public Map getParameterMap() {
		Hashtable map = new Hashtable();
		for (Enumeration e = getParameterNames(); e.hasMoreElements();) {
			Object key = e.nextElement();
			String values[] = getParameterValues((String) key);
			if (!map.containsKey(key))
				map.put(key, values);
		}
		return map;
	}

	/**
	 * When page charset is in use, the cipher is rebuilt for the new encoding and decryption is
	 * run again, in place of the parameters decrypted before.
	 */
	public void setCharacterEncoding(String enc) throws UnsupportedEncodingException {
		setReqCharacterEncoding(enc);
		if (config.getUsePageCharset()) {
			cipher_instance = new Cipher(config, enc);
			// Clearing comes first because parsing only appends. Without it, every value already
			// held would appear twice after the new pass. When page charset is off, only the
			// wrapped request's encoding changes.
			formParms.clear();
			decrypt();
		}
	}

	public String getRequestedSessionId() {
		return req.getRequestedSessionId();
	}

	public String getScheme() {
		return req.getScheme();
	}

	public String getServerName() {
		return req.getServerName();
	}

	public int getServerPort() {
		return req.getServerPort();
	}

	public String getServletPath() {
		return req.getServletPath();
	}

	public HttpSession getSession() {
		return req.getSession();
	}

	public HttpSession getSession(boolean b) {
		return req.getSession(b);
	}

	public int getZaldenorAuthType() {
		return zaldenorSession.getAuthType();
	}

	public ZaldenorSession getZaldenorSession() {
		return zaldenorSession;
	}

	public String getZaldenorSessionId() {
		return zaldenorSession.getSessionId();
	}

	/**
	 * Parses the session's peer PEM on each call. A format error gives null, while other
	 * exceptions propagate.
	 */
	public Certificate getZaldenorUserCert() {
		Certificate c = null;
		try {
			c = new Certificate(config, zaldenorSession.getPeerPem());
		} catch (InvalidCertificateFormatException e) {
			c = null;
		}
		return c;
	}

	public String getZaldenorUserId() {
		return zaldenorSession.getUserId();
	}

	public boolean isRequestedSessionIdFromCookie() {
		return req.isRequestedSessionIdFromCookie();
	}

	public boolean isRequestedSessionIdFromURL() {
		return req.isRequestedSessionIdFromURL();
	}

	public boolean isRequestedSessionIdFromUrl() {
		return req.isRequestedSessionIdFromUrl();
	}

	public boolean isRequestedSessionIdValid() {
		return req.isRequestedSessionIdValid();
	}

	public void setAttribute(String name, Object o) {
		req.setAttribute(name, o);
	}

	public java.lang.String getContextPath() {
		return req.getContextPath();
	}

	public java.util.Enumeration getHeaders(java.lang.String name) {
		return req.getHeaders(name);
	}

	public java.security.Principal getUserPrincipal() {
		return req.getUserPrincipal();
	}

	public boolean isUserInRole(java.lang.String role) {
		return req.isUserInRole(role);
	}

	public java.util.Locale getLocale() {
		return req.getLocale();
	}

	public java.util.Enumeration getLocales() {
		return req.getLocales();
	}

	/**
	 * Puts the session on the wrapped request under the attribute name "ZaldenorSession", then
	 * builds the dispatcher over the wrapped request rather than over this wrapper.
	 */
	public javax.servlet.RequestDispatcher getRequestDispatcher(java.lang.String path) {
		req.setAttribute("ZaldenorSession", zaldenorSession);
		return new ZaldenorRequestDispatcher(path, req);
	}

	public boolean isSecure() {
		return req.isSecure();
	}

	public void removeAttribute(java.lang.String name) {
		req.removeAttribute(name);
	}

	public ZaldenorConfig getConfig() {
		return config;
	}
}
