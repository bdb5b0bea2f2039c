package example;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zaldenor.servlet.ZaldenorHttpServlet;

/**
 * Echoes the decrypted parameters (q and p) inside a section that goes back encrypted under the
 * session.
 */
public class EchoServlet extends ZaldenorHttpServlet {

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/html; charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.println("<html><body><h1>Echo servlet</h1>");
        out.println("<!---BEGIN_ENC--->");
        out.println("<p>query: " + html(request.getQueryString()) + "</p>");
        for (Enumeration<?> e = request.getParameterNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            out.println("<p>" + html(name) + ": " + html(request.getParameter(name)) + " "
                    + html(Arrays.toString(request.getParameterValues(name))) + "</p>");
        }
        out.println("<!---END_ENC--->");
        out.println("</body></html>");
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        doGet(request, response);
    }

    public static String html(String s) {
        return s == null ? null : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
