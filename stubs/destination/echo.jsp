<%--
  Stand-in for the SOAP services that the proxy fronts, deployed at the proxy configuration's
  DestinationContext. It answers any request with 200 and a SOAP 1.1 envelope with an empty Header
  and a Body that shows the path it was called on, the X-Proxy-Data header and the body it received,
  written through the output stream as SOAP stacks do.
--%><%@ page session="false" import="java.io.ByteArrayOutputStream,java.io.InputStream,java.io.OutputStream,java.nio.charset.StandardCharsets" trimDirectiveWhitespaces="true" %><%!
	private static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
%><%
	ByteArrayOutputStream body = new ByteArrayOutputStream();
	InputStream in = request.getInputStream();
	byte[] buffer = new byte[8192];
	for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
		body.write(buffer, 0, read);
	}
	String answer = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header/><soap:Body>"
			+ "<echo xmlns=\"urn:destination-stand-in\"><path>" + escape(request.getRequestURI()) + "</path>"
			+ "<proxyData>" + escape(request.getHeader("X-Proxy-Data")) + "</proxyData>"
			+ "<body>" + escape(new String(body.toByteArray(), StandardCharsets.UTF_8)) + "</body></echo>"
			+ "</soap:Body></soap:Envelope>";
	response.setContentType("text/xml; charset=utf-8");
	OutputStream output = response.getOutputStream();
	output.write(answer.getBytes(StandardCharsets.UTF_8));
	output.flush();
%>