package zaldenor.servlet;

import javax.servlet.ServletException;

public class ZaldenorServletException extends ServletException {

	public ZaldenorServletException(String message) {
		super(message);
	}
}
