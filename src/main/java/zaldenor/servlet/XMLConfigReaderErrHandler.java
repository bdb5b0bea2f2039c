/*
 * Routes each validation warning, error and fatal error from the parser to XMLConfigReader.write.
 * Each message starts with the severity and puts the line number and parser message on a second
 * line. No method rethrows the exception it receives.
 */
package zaldenor.servlet;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

class XMLConfigReaderErrHandler implements ErrorHandler {

    public XMLConfigReaderErrHandler() {
    }

    public void error(SAXParseException exception) {
        XMLConfigReader.write("XML Configuration File Parsing Error(error)\n" + exception.getLineNumber() + " : " + exception.getMessage());
    }

    public void fatalError(SAXParseException exception) {
        XMLConfigReader.write("XML Configuration File Parsing Error(fatal error)\n" + exception.getLineNumber() + " : " + exception.getMessage());
    }

    public void warning(SAXParseException exception) {
        XMLConfigReader.write("XML Configuration File Parsing Error(warning)\n" + exception.getLineNumber() + " : " + exception.getMessage());
    }
}
