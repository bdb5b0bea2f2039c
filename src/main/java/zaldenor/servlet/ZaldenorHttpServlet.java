/*
 * Base servlet that loads its configuration once in init and then checks every request for a
 * session id before passing it on. service picks a browser code from the User-Agent header, takes
 * the id from the q parameter or an SID cookie, and builds a ZaldenorSession from it. Requests
 * with no usable id go to doStartSession or sendError, and by default both redirect to the
 * configured error page. Valid requests reach doGet or doPost with wrapped request and response
 * objects. Subclasses override these methods, because the defaults answer 400.
 */
package zaldenor.servlet;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ZaldenorHttpServlet extends HttpServlet {

	/**
	 * Stays null when init finds no path or the config constructor throws, and then service
	 * answers 500 for every request.
	 */
	private ZaldenorConfig xecConfig;
	public String sZaldenorClientObject;

	public ZaldenorConfig getZaldenorConfig() {
		return xecConfig;
	}

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		String configFilePath = getZaldenorConfigFilePath(config);
		if (configFilePath == null) {
			config.getServletContext().log(
				"FATAL:  ZaldenorHttpServlet : "
					+ "ZaldenorServletConfFilePath is null at init()");
			return;
		}
		try {
			xecConfig = new ZaldenorConfig(configFilePath);
			// A failure after this point, in logging or in building the markup, leaves xecConfig
			// set while sZaldenorClientObject is incomplete.
			String LogMessage =
				"ZaldenorHttpServlet.init : conf file ["
					+ getZaldenorConfigFilePath(config)
					+ "]";
			config.getServletContext().log(LogMessage);
			ZaldenorLog.write(xecConfig, 2, LogMessage);
			// HTML markup built once for subclasses to print into pages. It holds an ActiveX
			// object with an embed fallback and a no-plugin notice, a hidden form named zaldenor
			// with a field p, and a script include.
			sZaldenorClientObject =
				"<OBJECT ID='ZaldenorWeb' CLASSID='CLSID:7E9FDB80-5316-11D4-B02C-00C04F0CD404' >\n";
			sZaldenorClientObject += "<COMMENT>\n";
			sZaldenorClientObject += "<EMBED type='application/x-SoftForum-XecSSL40' hidden=true name='ZaldenorWeb'>\n";
			sZaldenorClientObject += "<NOEMBED>\n";
			sZaldenorClientObject += "</COMMENT>\n";
			sZaldenorClientObject += "No ZaldenorWeb 4.0 PlugIn\n";
			sZaldenorClientObject += "</NOEMBED>\n";
			sZaldenorClientObject += "</EMBED>\n";
			sZaldenorClientObject += "</OBJECT>\n";
			sZaldenorClientObject = sZaldenorClientObject + "<form name='zaldenor' ><input type=hidden name='p'></form>\n";
			sZaldenorClientObject = sZaldenorClientObject + "<script language=javascript src='/ZaldenorObject/xecureweb.js'></script>";
		} catch (Exception e) {
			config.getServletContext().log(e, "FATAL: ZaldenorHttpServlet : init() error");
			return;
		}
	}

	/**
	 * Lookup order: the ZaldenorServletConfFilePath init parameter, then zaldenor_servlet.conf in the
	 * ZaldenorConfDir system property, then ZaldenorConf/zaldenor_servlet.conf under user.home.
	 */
	public String getZaldenorConfigFilePath(ServletConfig config) {
		String confPath =
			config.getInitParameter("ZaldenorServletConfFilePath");
		// Only a missing parameter triggers the fallbacks. A parameter set to an empty string is
		// returned as it is.
		if (confPath == null) {
			String sep = System.getProperty("file.separator");
			String xecuredir = System.getProperty("ZaldenorConfDir");
			if (xecuredir != null) {
				// A trailing '/' or '\' avoids a doubled separator: "/opt/x" gives "/opt/x" +
				// separator + "zaldenor_servlet.conf", and "/opt/x/" gives
				// "/opt/x/zaldenor_servlet.conf".
				if (xecuredir.charAt(xecuredir.length() - 1) == '/'
					|| xecuredir.charAt(xecuredir.length() - 1) == '\\') {
					confPath = xecuredir + "zaldenor_servlet.conf";
				} else {
					confPath = xecuredir + sep + "zaldenor_servlet.conf";
				}
			} else {
				// With user.home set to "/home/u", the path is
				// "/home/u/ZaldenorConf/zaldenor_servlet.conf". "/home/u/" gives the same path,
				// because only the leading separator is skipped.
				String userhome = System.getProperty("user.home");
				if (userhome.charAt(userhome.length() - 1) == '/'
					|| userhome.charAt(userhome.length() - 1) == '\\') {
					confPath =
						userhome
							+ "ZaldenorConf"
							+ sep
							+ "zaldenor_servlet.conf";
				} else {
					confPath =
						userhome
							+ sep
							+ "ZaldenorConf"
							+ sep
							+ "zaldenor_servlet.conf";
				}
			}
		}
		return confPath;
	}

	public void service(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		String remoteAddr;
		String userAgent;
		ZaldenorSession xecSession = null;
		String browser;
		userAgent = request.getHeader("User-Agent");
		remoteAddr = request.getRemoteAddr();
		
		if (xecConfig == null) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,"ZaldenorWeb : Cannot get zaldenor config file. " +
					"You have to set 'ZaldenorServletConfFilePath' init parameter " +
					"to your servlet engine, or make a 'ZaldenorConf' link to xecureweb " +
					"'conf' directory in servlet engine runner's home directory.");
			return;
		}

		if (userAgent == null || userAgent.indexOf("MSIE") != -1) {
			browser = "M"; //IE
		} else if (
			userAgent.indexOf("Gecko") > 0 || userAgent.indexOf("Opera") >= 0) {
			// Firefox, Opera
			if (userAgent.indexOf("iPhone") > 0 || userAgent.indexOf("iPad") > 0) {
				browser = "I"; //iphone
			} else {
				browser = "G"; //Gecko browser
			}
		} else {
			browser = "N"; //Netscape
		}

		String xecSessionId = getZaldenorSessionId(request, response);
		// A missing id, and an id the session rejects below, take the same path: doStartSession
		// when the config enables it, otherwise a redirect to the error page.
		if (xecSessionId == null) {
			ZaldenorLog.write(xecConfig, 1, "ZaldenorHttpServlet.service : [" + remoteAddr + "] invalid request. no session id.");
			if (xecConfig.useStartSession()) {
				doStartSession(request, response);
			} else {
				sendError(request, response);
			}
			return;
		}

		xecConfig.isTransferModebyAddr(request.getServerName());
		if (xecSession == null)
			xecSession = new ZaldenorSession(xecConfig, xecSessionId, request.getRequestURI(), browser);

		// A session object whose id is null counts as invalid or expired.
		if (xecSession.getSessionId() == null) {
			ZaldenorLog.write(xecConfig, 1, "ZaldenorHttpServlet.service : [" + remoteAddr + "] invalid session id , or expired session id. [" + xecSessionId + "]");
			if (xecConfig.useStartSession()) {
				doStartSession(request, response);
			} else {
				sendError(request, response);
			}
			return;
		}

		ZaldenorLog.write(xecConfig, 4, "ZaldenorHttpServlet.service : [" + remoteAddr + "][" + xecSessionId + "]");

		// Overriding service bypasses HttpServlet's own method dispatch, so every method other
		// than GET, including HEAD and PUT, reaches doPost.
		ZaldenorHttpServletRequest xecReq = new ZaldenorHttpServletRequest(xecSession, request);
		ZaldenorHttpServletResponse xecRes = new ZaldenorHttpServletResponse(xecSession, response);
		if (request.getMethod().equals("GET")) {
			doGet(xecReq, xecRes);
		} else {
			doPost(xecReq, xecRes);
		}
	}

	private void sendError(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		if (request.getServerPort() == 80) {
			response.sendRedirect("http://" + request.getServerName() + xecConfig.getErrorPageURL());
		} else {
			response.sendRedirect("http://" + request.getServerName() + ":" + request.getServerPort() + xecConfig.getErrorPageURL());
		}
	}
	
	/**
	 * Public so subclasses can replace it. By default it only redirects to the error page.
	 */
	public void doStartSession(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		sendError(request, response);
	}

	/**
	 * Takes the part of q before the first ';', so "abc;x" gives "abc" and ";abc" gives null. An
	 * absent or empty q falls back to the SID cookie, but only when cookies are enabled.
	 */
	private String getZaldenorSessionId(HttpServletRequest request, HttpServletResponse response) {
		String q, ret;
		int idx;
		
		if ((q = request.getParameter("q")) != null && q.equals("") == false) {
			idx = q.indexOf(';');
			if (idx == 0) {
				return null;
			} else if (idx < 0) {
				idx = q.length();
			}
		} else {
			if (xecConfig.isUseSIDCookie() == false) {
				return null;
			}
			ZaldenorLog.write(xecConfig,4,"ZaldenorHttpServlet.getZaldenorSessionId : UseSIDCookie is on. Try to find cookie SID");

			Cookie[] cookies = request.getCookies();
			if (cookies != null) {
				for (int j = 0; j < cookies.length; j++) {
					String cn = cookies[j].getName();
					if (cn != null && cn.equals("SID")) {
						ret = cookies[j].getValue();
						ZaldenorLog.write(xecConfig, 4, "ZaldenorHttpServlet.getZaldenorSessionId : UseSIDCookie is on. find cookie SID [" + ret + "]");
						return ret;
					}
				}
			}
			ZaldenorLog.write(xecConfig, 4, "ZaldenorHttpServlet.getZaldenorSessionId : UseSIDCookie is on. There is no cookie SID ");
			return null;
		}
		
		ret = q.substring(0, idx);
		// An id taken from q is also stored as an SID cookie on path "/", so later requests
		// without q can still be matched. An id read from the cookie is not set again.
		if (xecConfig.isUseSIDCookie()) {
			Cookie sidCookie = new Cookie("SID", ret);
			sidCookie.setPath("/");
			String cookieDomain = xecConfig.getCookieDomainName();
			if (cookieDomain != null && !cookieDomain.equals("")) {
				sidCookie.setDomain(cookieDomain);
			}
			response.addCookie(sidCookie);
			ZaldenorLog.write(xecConfig, 4, "ZaldenorHttpServlet.getZaldenorSessionId : UseSIDCookie is on. SID cookie is set [" + ret + "]");
		}
		return ret;
	}

	/**
	 * Both defaults answer 400, so a subclass has to override the method it serves.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.sendError(HttpServletResponse.SC_BAD_REQUEST, "POST is not supported by this URL");
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.sendError(HttpServletResponse.SC_BAD_REQUEST, "GET is not supported by this URL");
	}
}
