<%@ page contentType="text/html; charset=UTF-8" import="zaldenor.servlet.*,example.EchoServlet" %><%
// A plain page: ZaldenorServlet finds the session (q or the SID cookie), decrypts the request and
// encrypts text on demand. Its configuration is the one the echo servlet loaded at start.
ZaldenorServlet zs;
try {
    zs = new ZaldenorServlet(request, response);
} catch (ZaldenorServletException e) {
    response.sendError(403, e.getMessage());
    return;
}
String name = EchoServlet.html(zs.request.getParameter("name"));
%><html><body><h1>Plain page</h1>
<%= zs.encrypt("<p>Hello " + name + "</p>") %>
<%= zs.encryptEx("<p>Ex " + name + "</p>") %>
<p id="cs"><%= zs.csEncrypt("cs " + name) %></p>
<%= zs.xmlEncrypt("<xml>" + name + "</xml>") %>
</body></html>
