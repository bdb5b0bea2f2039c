<%@ page extends="zaldenor.servlet.jsp.ZaldenorHttpJspPageEnv" contentType="text/plain; charset=UTF-8" %><%--
  Example ZaldenorHttpJspPageEnv page: its form data arrives enveloped to the server certificate
  (request parameter "env"); it answers the opened parameters, one "name=value" line each.
--%><%
java.util.Map params = new java.util.TreeMap(request.getParameterMap());
for (java.util.Iterator i = params.entrySet().iterator(); i.hasNext(); ) {
    java.util.Map.Entry e = (java.util.Map.Entry) i.next();
    String[] values = (String[]) e.getValue();
    for (int v = 0; v < values.length; v++)
        out.print(e.getKey() + "=" + values[v] + "\n");
}
%>