/*
 * Parses one XML configuration file into a DOM document when constructed, and keeps its first
 * top-level element as the root that getRootNode returns. That root is null when parsing or the
 * search for an element fails. Failures are printed rather than thrown, so callers check isLoaded
 * before reading. The static write method appends timestamped messages to a dated log file, or
 * prints them when no file name is set. The validating parser's error handler reports through
 * write.
 */
package zaldenor.servlet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

class XMLConfigReader{

    private DocumentBuilderFactory builderFactory = null;
    private DocumentBuilder builder = null;
    private Document doc = null;
    private Node rootNode = null;
    private XMLConfigReaderErrHandler errHandler = null;
    /**
     * Static, so all instances share it. The first write turns a base name into the base plus
     * yyyyMMdd plus ".log", and the suffix check then stops any further date from being added.
     */
    private static String filename = null;

    private boolean initFlag = false;

    public XMLConfigReader(File conf, boolean validate) {
        builderFactory = DocumentBuilderFactory.newInstance();

        // If the factory rejects a feature, it throws before the later settings run. Both errors
        // are swallowed, and parsing goes ahead with whatever settings were applied.
        try {
            builderFactory.setNamespaceAware(false);
            builderFactory.setIgnoringElementContentWhitespace(false);
            builderFactory.setIgnoringComments(false);
            builderFactory.setExpandEntityReferences(false);
            builderFactory.setValidating(validate);
            // do not resolve external entities
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (NoSuchMethodError e) {
        } catch (ParserConfigurationException e) {
        }

        errHandler = new XMLConfigReaderErrHandler();

        try {
            builder = builderFactory.newDocumentBuilder();
            if (validate) {
                builder.setErrorHandler(errHandler);
            }
            // Any exception here leaves doc null and is only printed, so the constructor returns
            // with initFlag false.
            doc = builder.parse(conf);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (doc == null) {
            return;
        }

        // The document's first child may be a comment or a processing instruction, so the loop
        // steps through the siblings to reach the first element. If there is none, rootNode ends
        // null.
        rootNode = doc.getFirstChild();
        if (rootNode == null) {
            return;
        }

        do {
            if (rootNode.getNodeType() == Node.ELEMENT_NODE) {
                initFlag = true;
                break;
            }
        } while ((rootNode = rootNode.getNextSibling()) != null);

        return;
    }

    public Node getRootNode() {
        if (initFlag) {
            return rootNode;
        }
        return null;
    }

    public boolean isLoaded() {
        return initFlag;
    }

    public static void write(String msg) {
        try {
            Date now = new Date();
            if (filename != null) {
                if (!filename.endsWith(".log")) {
                    SimpleDateFormat fileformatter = new SimpleDateFormat("yyyyMMdd");
                    String logfile = fileformatter.format(now);
                    filename = filename + logfile + ".log";
                }
            }
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String ts = formatter.format(now);
            if (filename == null) {
                System.out.println(ts + " : " + msg);
            } else {
                // Opened in append mode and closed on each call, so messages from every instance
                // build up in one file.
                PrintWriter p = new PrintWriter(new FileOutputStream(filename, true));
                p.write(ts + " : " + msg + "\n");
                p.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println(msg);
        }
    }
}
