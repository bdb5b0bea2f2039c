<%@ page extends="zaldenor.servlet.jsp.ZaldenorHttpJspPage" contentType="text/html; charset=UTF-8"
    import="java.util.*,example.EchoServlet" %>
<html><body><h1>Echo page</h1>
<!---BEGIN_ENC--->
<p>query: <%= EchoServlet.html(request.getQueryString()) %></p>
<% for (Object o : request.getParameterMap().entrySet()) {
     Map.Entry e = (Map.Entry) o; %>
<p><%= EchoServlet.html((String) e.getKey()) %>: <%= EchoServlet.html(Arrays.toString((String[]) e.getValue())) %></p>
<% } %>
<!---END_ENC--->
</body></html>
