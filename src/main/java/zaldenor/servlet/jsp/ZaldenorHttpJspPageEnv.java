/*
 * Variant of the JSP base page that accepts a request only when ZaldenorHttpServletRequestEnv
 * reports it as enveloped, instead of looking up a session ID. It keeps the parent's init, its
 * configuration check and its rejection path through doStartSession or sendError. It then passes
 * the wrapped request, together with the response as received, to _jspService.
 */
package zaldenor.servlet.jsp;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zaldenor.servlet.ZaldenorHttpServletRequestEnv;
import zaldenor.servlet.ZaldenorLog;

public abstract class ZaldenorHttpJspPageEnv extends ZaldenorHttpJspPage
{
   public ZaldenorHttpJspPageEnv()
   {
      super();
   }
   public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException
   {
      HttpServletRequest httpRequest = (HttpServletRequest)req;
      HttpServletResponse httpResponse = (HttpServletResponse)res;
      ZaldenorHttpServletRequestEnv rt = null;
      String remoteAddr = httpRequest.getRemoteAddr();

      // if there isn't conf file
      if (xecConfig == null)
      {
         ((HttpServletResponse)res).sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "ZaldenorWeb : Cannot get zaldenor config file. You have to set 'ZaldenorServletConfFilePath' init parameter to your servlet engine, or make a 'ZaldenorConf' link to xecureweb 'conf' directory in servlet engine runner's home directory.");
         return;
      }

      xecConfig.isTransferMode(httpRequest.getRequestURI());
      xecConfig.isTransferModebyAddr(httpRequest.getServerName());

      // The wrapper is built before the check because it is what answers isEnveloped.
      rt = new ZaldenorHttpServletRequestEnv(xecConfig, httpRequest);

      // if the request is not enveloped --> start session or send error.
      if (!rt.isEnveloped())
      {
         ZaldenorLog.write(xecConfig, 1, "ZaldenorHttpJspPageEnv.service : ["+remoteAddr+"] invalid request.");
         if (xecConfig.useStartSession())
         {
            doStartSession(httpRequest, httpResponse);
         }
         else
         {
            sendError(httpRequest, httpResponse);
         }
         return;
      }

      ZaldenorLog.write(xecConfig, 4, "ZaldenorHttpJspPageEnv.service : [" + remoteAddr + "]");
      // Unlike the parent, this passes the response to the page as received, without a session
      // wrapper.
      _jspService(rt, httpResponse);
   }
}
