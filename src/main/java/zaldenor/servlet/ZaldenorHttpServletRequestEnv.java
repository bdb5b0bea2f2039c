package zaldenor.servlet;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import zaldenor.crypto.Cipher;
import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.util.LinkedList;

/**
 * The request of ZaldenorHttpJspPageEnv: its form data arrives enveloped to the server certificate
 * in the "env" parameter, and parameter lookups are answered from the opened "k=v&k=v" text.
 */
public class ZaldenorHttpServletRequestEnv extends HttpServletRequestWrapper {

	private Hashtable formParms = new Hashtable();
	private boolean enveloped = false;

	public ZaldenorHttpServletRequestEnv(ZaldenorConfig config, HttpServletRequest req) {
		super(req);
		String env = req.getParameter("env");
		if (env == null || env.length() == 0)
			return;
		ZaldenorLib xecurelib = new ZaldenorLib(config);
		byte[] plain = xecurelib.deEnvelopeData(env.getBytes());
		if (plain == null) {
			ZaldenorLog.write(config, 1, "ZaldenorHttpServletRequestEnv : error while deEnvelopeData. [" + xecurelib.errno + "]");
			return;
		}
		Cipher cipher_instance = new Cipher(config);
		String data = new String(plain);
		String charset = config.getUsePageCharset() ? req.getParameter("charset") : null;
		if (charset != null && charset.length() > 0) {
			try {
				data = new String(plain, charset);
				ZaldenorLog.write(config, 4, "ZaldenorHttpServletRequestEnv.constructor: charset [" + charset + "]");
				cipher_instance = new Cipher(config, charset);
			} catch (UnsupportedEncodingException e) {
				ZaldenorLog.write(config, 1, "ZaldenorHttpServletRequestEnv.constructor: UnsupportedEncodingException [" + charset + "]");
			}
		}
		int offset = 0;
		while (offset < data.length()) {
			int amp = data.indexOf('&', offset);
			if (amp == -1)
				amp = data.length();
			int eq = data.indexOf('=', offset);
			if (eq != -1 && eq < amp) {
				String key = data.substring(offset, eq);
				if (!formParms.containsKey(key))
					formParms.put(key, new LinkedList());
				((LinkedList) formParms.get(key)).append(cipher_instance.urlDecode(data.substring(eq + 1, amp)));
			}
			offset = amp + 1;
		}
		enveloped = true;
	}

	public boolean isEnveloped() {
		return enveloped;
	}

	public String getParameter(String name) {
		String[] values = getParameterValues(name);
		return values == null ? null : values[0];
	}

	public String[] getParameterValues(String name) {
		LinkedList list = (LinkedList) formParms.get(name);
		if (list == null)
			return null;
		String[] values = new String[list.size()];
		list.reset();
		for (int i = 0; i < values.length; i++)
			values[i] = (String) list.nextElement();
		return values;
	}

	public Enumeration getParameterNames() {
		return formParms.keys();
	}

	public Map getParameterMap() {
		Map map = new HashMap();
		Enumeration e = formParms.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			map.put(key, getParameterValues(key));
		}
		return Collections.unmodifiableMap(map);
	}
}
