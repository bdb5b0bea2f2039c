package example;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zaldenor.file.ZaldenorFileInputStream;
import zaldenor.file.ZaldenorFileOutputStream;
import zaldenor.file.ZaldenorFilePrintWriter;
import zaldenor.servlet.ZaldenorHttpServlet;
import zaldenor.servlet.ZaldenorHttpServletRequest;
import zaldenor.servlet.ZaldenorHttpServletResponse;
import zaldenor.servlet.ZaldenorSession;

/**
 * Example page for encrypted file upload and download under the session named by q (web.xml: /file/*).
 * <pre>
 * POST /example/file/upload?q=SID[&amp;as=NAME]  body: the client's upload stream (SID line, encrypted
 *      "size;name" line, encrypted data lines): saved decrypted in the uploadDir init parameter's directory
 * POST /example/file/envelope?q=SID           saved still encrypted as NAME.enveloped, to recipientCert
 * GET  /example/file/download?q=SID&amp;filename=ABSOLUTE_PATH[&amp;name=DISPLAY_NAME][&amp;writer=1]
 *      the file (inside the configuration's downloadDir, else SFE11) as lines encrypted under the
 *      session's server keys (writer=1: ZaldenorFilePrintWriter)
 * </pre>
 */
public class FileServlet extends ZaldenorHttpServlet {

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ZaldenorHttpServletRequest req = (ZaldenorHttpServletRequest) request;
		String dir = new File(getInitParameter("uploadDir")).getAbsolutePath() + File.separator;
		new File(dir).mkdirs();
		ZaldenorFileInputStream in = new ZaldenorFileInputStream(req.getZaldenorSession(), req);
		if (in.getFileName() == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "no file name: not an upload under this session");
			return;
		}
		try {
			if ("/envelope".equals(request.getPathInfo())) {
				String cert = new File(getInitParameter("recipientCert")).getAbsolutePath();
				if (in.saveFileAsEnveloped(cert, dir) != 0)
					throw new IOException("not saved");
			} else if (request.getParameter("as") != null) {
				in.saveFileAs(dir, request.getParameter("as"));
			} else {
				in.saveFileAt(dir);
			}
		} catch (IOException e) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			return;
		}
		response.setContentType("text/plain; charset=UTF-8");
		PrintWriter out = response.getWriter();
		out.println("saved " + in.getFileName() + " " + in.getFileSize());
		out.flush();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ZaldenorHttpServletRequest req = (ZaldenorHttpServletRequest) request;
		ZaldenorHttpServletResponse res = (ZaldenorHttpServletResponse) response;
		ZaldenorSession session = req.getZaldenorSession();
		// The file streams encrypt every line themselves: they write to the container's own response.
		ServletResponse raw = res.getResponse();
		raw.setContentType("text/plain");
		String name = request.getParameter("name");
		// The client names the file: a name goes with it only inside downloadDir; else fileDownload() refuses it (SFE11).
		boolean named = name != null && ZaldenorFileOutputStream.isInDownloadDir(session.getZaldenorConfig(), request.getParameter("filename"));
		if (request.getParameter("writer") != null) {
			ZaldenorFilePrintWriter out = new ZaldenorFilePrintWriter(session, req, res, raw.getWriter());
			if (named)
				out.fileDownload(out.getFileName(), name);
			else
				out.fileDownload();
			out.flush();
		} else {
			ZaldenorFileOutputStream out = new ZaldenorFileOutputStream(session, req, res, raw.getOutputStream());
			if (named)
				out.fileDownload(out.getFileName(), name);
			else
				out.fileDownload();
			out.flush();
		}
	}
}
