/*
 * Base servlet for JSP pages that serves only requests tied to a valid session. init stores the
 * servlet config, runs the page's jspInit hook and loads a ZaldenorConfig from the path
 * getZaldenorConfigFilePath finds; a failed load is logged and leaves xecConfig null. While
 * xecConfig is null, service answers every request with a 500. Otherwise it finds a session ID in
 * the q parameter or the SID cookie, builds a ZaldenorSession, and passes request and response
 * wrappers around it to _jspService. A missing or rejected ID goes instead to doStartSession or
 * sendError, as chosen by useStartSession in the config.
 */
package zaldenor.servlet.jsp;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;

import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorHttpServletRequest;
import zaldenor.servlet.ZaldenorHttpServletResponse;
import zaldenor.servlet.ZaldenorLog;
import zaldenor.servlet.ZaldenorSession;

public abstract class ZaldenorHttpJspPage extends HttpServlet implements HttpJspPage
{
   /**
    * Set in init and returned by getServletConfig.
    */
   protected ServletConfig config;

   /**
    * Stays null until init loads the configuration; service checks it before doing anything else.
    */
   protected ZaldenorConfig xecConfig = null;
   protected ClassLoader cl;

   public ZaldenorConfig getZaldenorConfig()
   {
      return xecConfig;
   }
   /**
    * Resolves the file in this order: the ZaldenorServletConfFilePath init parameter used
    * verbatim, then zaldenor_servlet.conf in the directory named by the ZaldenorConfDir system
    * property, then ZaldenorConf/zaldenor_servlet.conf under user.home.
    */
   public String getZaldenorConfigFilePath(ServletConfig servletConfig) 
   {
      String retVal = servletConfig.getInitParameter("ZaldenorServletConfFilePath");
      String fs = System.getProperty("file.separator");
      String userHomeDir;

      if (retVal == null) {
         String tmpVal;

         tmpVal = System.getProperty("ZaldenorConfDir");
         if (tmpVal != null)
         {
            // A directory that already ends in a slash or backslash gets no extra separator, so
            // /opt/conf/ and /opt/conf both give /opt/conf/zaldenor_servlet.conf where the
            // separator is /.
            if (tmpVal.charAt(tmpVal.length()-1) == '/' || tmpVal.charAt(tmpVal.length()-1) == '\\')
            {
               retVal = tmpVal + "zaldenor_servlet.conf";
            }
            else
            {
               retVal =  tmpVal + fs + "zaldenor_servlet.conf";
            }
         }
         else
         {
            userHomeDir = System.getProperty("user.home");
            if (userHomeDir.charAt(userHomeDir.length()-1) == '/' || userHomeDir.charAt(userHomeDir.length()-1) == '\\')
            {
               retVal =  userHomeDir + "ZaldenorConf"+fs+"zaldenor_servlet.conf";
            }
            else
            {
               retVal =  userHomeDir +fs+"ZaldenorConf"+fs+"zaldenor_servlet.conf";
            }
         }
      }
      return retVal;
   }

   // -----------------------------------------
   // JSP life cycle methods
   // -----------------------------------------
   public void init(ServletConfig servletConfig) throws ServletException
   {
      String s;
      config = servletConfig;

      // jspInit runs before the configuration is loaded, so xecConfig is still null inside it.
      jspInit(); // call user implementation
      try
      {
         xecConfig = new ZaldenorConfig(getZaldenorConfigFilePath(servletConfig));
         s = "ZaldenorHttpJspPage.init : conf file [" + getZaldenorConfigFilePath(servletConfig) + "]";
         servletConfig.getServletContext().log(s);
         ZaldenorLog.write(xecConfig, 4, s);
      }
      catch (FileNotFoundException e)
      {
         s = "ZaldenorHttpJspPage : conf file [" + 
            getZaldenorConfigFilePath(servletConfig) + "]"
            + " does not exist";
         // Load failures are only logged; init still returns normally, and service then answers
         // every request with a 500.
         servletConfig.getServletContext().log(s);
      }
      catch (IOException e)
      {
         s = "ZaldenorHttpJspPage : conf file [" + 
            getZaldenorConfigFilePath(servletConfig) + "]"
            + " can't be read";
         servletConfig.getServletContext().log(s);
      }
      catch (Exception e)
      {
         // Any other exception from loading is logged with its stack trace instead of failing
         // init.
         servletConfig.getServletContext().log(e, "FATAL: ZaldenorHttpJSP : init() error");
      }

   }

   public final ServletConfig getServletConfig()
   {
      return config;
   }

   public String getServletInfo()
   {
      return "A Superclass for an HTTP JSP";
   }

   public final void destroy()
   {
      // destroy is final, so subclasses release their resources through jspDestroy.
      jspDestroy(); // call user implementation
   }

   // Process request and pass it to _jspService() with a decrypting request/response pair.
   public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException
   {
      HttpServletRequest httpReq = (HttpServletRequest)req;
      HttpServletResponse httpResp = (HttpServletResponse)res;
      String zaldenorSessionId;
      String user_agent = httpReq.getHeader("User-Agent");
      String remoteAddr = httpReq.getRemoteAddr();
      String userAgentType;

      // if there isn't conf file
      if (xecConfig == null)
      {
         ((HttpServletResponse)res).sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "ZaldenorWeb : Cannot get zaldenor config file. You have to set 'ZaldenorServletConfFilePath' init parameter to your servlet engine, or make a 'ZaldenorConf' link to xecureweb 'conf' directory in servlet engine runner's home directory.");
         return;
      }

     
      // A null User-Agent, or one containing MSIE, gives M. Otherwise, Gecko after the first
      // character or Opera anywhere gives G, and anything else gives N; for example, Mozilla/5.0
      // (X11) Gecko/20100101 gives G.
      if (user_agent != null && user_agent.indexOf("MSIE") == -1)
      {
         if (user_agent.indexOf("Gecko") > 0 || user_agent.indexOf("Opera") != -1)
         {// Gecko or Opera
            userAgentType = "G";
         }
         else
         { // Netscape
            userAgentType = "N";
         }
      }
      else
      {
         userAgentType = "M"; // MSIE
      }

      // if no session id is found --> start session or send error.
      if ( (zaldenorSessionId = getZaldenorSessionId(httpReq, httpResp)) == null)
      {
         // Without an ID nothing is forwarded to the page, and the client address and URL are
         // logged.
         ZaldenorLog.write(xecConfig, 1, "ZaldenorHttpJspPage.service : ["+remoteAddr+"] invalid request. no session id." + " request URL : "+ httpReq.getRequestURL().toString());
         if (xecConfig.useStartSession())
         {
            doStartSession(httpReq, httpResp);
         }
         else
         {
            sendError(httpReq, httpResp);
         }
         return;
      }

      xecConfig.isTransferMode(httpReq.getRequestURI());
      xecConfig.isTransferModebyAddr(httpReq.getServerName());

      // The session is built from the ID, the request URI and the user-agent type; a null
      // getSessionId afterwards is treated as an invalid or expired ID.
      ZaldenorSession session = new ZaldenorSession(xecConfig, zaldenorSessionId,
                                                httpReq.getRequestURI(),
                                                userAgentType);

      if (session.getSessionId() == null)
      {
         ZaldenorLog.write(xecConfig, 1, "ZaldenorHttpJspPage.service : ["+remoteAddr+"] invalid session id , or expired session id. [" + zaldenorSessionId + "]");
         if (xecConfig.useStartSession())
         {
            doStartSession(httpReq, httpResp);
         }
         else
         {
            sendError(httpReq, httpResp);
         }
         return;
      }

      ZaldenorLog.write(xecConfig, 4, "ZaldenorHttpJspPage.service : [" + remoteAddr + "][" + zaldenorSessionId + "]");

     // Only a validated session reaches the page, and both request and response are wrapped around
     // it.
     _jspService(new ZaldenorHttpServletRequest(session, httpReq), new ZaldenorHttpServletResponse(session, httpResp));
   }


   // can be overrided
   protected void sendError(HttpServletRequest httpReq, HttpServletResponse httpResp) throws ServletException, IOException
   {
      if (httpReq.getServerPort() == 80)
      {
         httpResp.sendRedirect("http://" + httpReq.getServerName() + 
                               xecConfig.getErrorPageURL());
      }
      else
      {
         httpResp.sendRedirect("http://" + httpReq.getServerName() + 
                               ":" + httpReq.getServerPort()+ 
                               xecConfig.getErrorPageURL());
      }
   }

   public void doStartSession ( HttpServletRequest httpReq,
                                HttpServletResponse httpResp )
      throws ServletException, IOException
   {
      // By default, starting a session just redirects to the error page; subclasses override this
      // to begin one.
      sendError(httpReq, httpResp);
   }

   protected String getZaldenorSessionId(HttpServletRequest httpReq, HttpServletResponse httpResp)
   {
      // first, try to find sid in request parameter
      String zaldenorSessionId;

      // An empty q parameter counts as absent and falls through to the cookie lookup.
      if ((zaldenorSessionId = httpReq.getParameter("q")) != null && !zaldenorSessionId.equals(""))
      {
         // Only the part before the first ';' is the ID: q=abc;x gives abc, while a value that
         // starts with ';' gives null without trying the cookie.
         int sidIdx = zaldenorSessionId.indexOf(';');

         if (sidIdx == 0)
         {
            return null;
         }

         if (sidIdx < 0)
         {
            sidIdx = zaldenorSessionId.length();
         }
         zaldenorSessionId = zaldenorSessionId.substring(0, sidIdx);

         // With cookies enabled, an ID taken from the parameter is also stored as a SID cookie for
         // path /, scoped to the configured domain when one is set, so later requests without q
         // can still be matched.
         if (xecConfig.isUseSIDCookie())
         {
            Cookie cookie;

            cookie = new Cookie("SID", zaldenorSessionId);
            cookie.setPath("/");
            String domain = xecConfig.getCookieDomainName();
            if (domain != null && !domain.equals(""))
            {
               cookie.setDomain(domain);
            }
            httpResp.addCookie(cookie);
            ZaldenorLog.write(xecConfig, 4, "ZaldenorHttpServlet.getZaldenorSessionId : UseSIDCookie is on. SID cookie is set [" + zaldenorSessionId + "]");
         }

         return zaldenorSessionId;
      }

      // if there are no sid in parameter, check cookie
      if (!xecConfig.isUseSIDCookie())
      {
         // With cookies disabled, the parameter is the only source of an ID.
         return null;
      }

      Cookie[] cookies;

      ZaldenorLog.write(xecConfig, 4, "ZaldenorHttpServlet.getZaldenorSessionId : UseSIDCookie is on. Try to find cookie SID");
      if ((cookies = httpReq.getCookies()) != null)
      {
         for (int i = 0; i < cookies.length; i++)
         {
            String cookieKey;

            if ((cookieKey = cookies[i].getName()) != null)
            {
               // The first cookie named SID wins, and its value is returned without the ';'
               // trimming applied to the parameter.
               if (cookieKey.equals("SID"))
               {
                  String cookieValue = cookies[i].getValue();
                  ZaldenorLog.write(xecConfig, 4, "ZaldenorHttpServlet.getZaldenorSessionId : UseSIDCookie is on. find cookie SID [" + cookieValue + "]");
                  return cookieValue;
               }
            }
         }
      }
      ZaldenorLog.write(xecConfig, 4, "ZaldenorHttpServlet.getZaldenorSessionId : UseSIDCookie is on. There is no cookie SID ");
      return null;
   }

   public void jspInit() {}
   public void jspDestroy() {}

   /**
    * Uses the loader of the concrete page class until setClassLoader supplies one.
    */
   protected ClassLoader getClassLoader()
   {
      if (cl == null)
      {
         return getClass().getClassLoader();
      }
      else
      {
         return cl;
      }
   }

   /**
    * Package-private and final, so only code in this package can replace the loader.
    */
   final void setClassLoader(ClassLoader cl)
   {
      this.cl = cl;
   }
}
