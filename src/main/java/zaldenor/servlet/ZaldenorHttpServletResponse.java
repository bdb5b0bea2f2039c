package zaldenor.servlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * The response handed to the application: its writer and output stream encrypt the marked parts of
 * the page under the session; everything else goes to the wrapped response.
 */
public class ZaldenorHttpServletResponse extends HttpServletResponseWrapper {

	private ZaldenorSession zaldenorSession;
	private ZaldenorPrintWriter writer;
	private ZaldenorOutputStream outputStream;

	public ZaldenorHttpServletResponse(ZaldenorSession zaldenorSession, HttpServletResponse res) {
		super(res);
		this.zaldenorSession = zaldenorSession;
	}

	public PrintWriter getWriter() throws IOException {
		if (writer == null) {
			ZaldenorConfig config = zaldenorSession.getZaldenorConfig();
			PrintWriter out = getResponse().getWriter();
			if (config.getUsePageCharset())
				writer = new ZaldenorPrintWriter(zaldenorSession, out, config.getResponseBufferSize(), getCharacterEncoding());
			else
				writer = new ZaldenorPrintWriter(zaldenorSession, out, config.getResponseBufferSize());
		}
		return writer;
	}

	public ServletOutputStream getOutputStream() throws IOException {
		if (outputStream == null) {
			ZaldenorConfig config = zaldenorSession.getZaldenorConfig();
			ServletOutputStream out = getResponse().getOutputStream();
			if (config.getUsePageCharset())
				outputStream = new ZaldenorOutputStream(zaldenorSession, out, config.getResponseBufferSize(), getCharacterEncoding());
			else
				outputStream = new ZaldenorOutputStream(zaldenorSession, out, config.getResponseBufferSize());
		}
		return outputStream;
	}
}
