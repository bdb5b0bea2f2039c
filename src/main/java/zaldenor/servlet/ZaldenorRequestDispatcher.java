package zaldenor.servlet;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Reaches the path through the wrapped request's own dispatcher.
 */
public class ZaldenorRequestDispatcher implements RequestDispatcher {

	private String path;
	private HttpServletRequest req;

	public ZaldenorRequestDispatcher(String path, HttpServletRequest req) {
		this.path = path;
		this.req = req;
	}

	public void forward(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		req.getRequestDispatcher(path).forward(request, response);
	}

	public void include(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		req.getRequestDispatcher(path).include(request, response);
	}
}
