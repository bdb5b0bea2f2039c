package example;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * Runs the example web application (example/webapp) at /example in embedded Tomcat 9. Only the
 * container's part: the application is what example/webapp/WEB-INF/web.xml declares.
 */
public class Launcher {

    public static Tomcat start(int port) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(new File("target/tomcat." + port).getAbsolutePath());
        tomcat.setPort(port);
        tomcat.getConnector();
        Context ctx = tomcat.addWebapp("/example", new File("example/webapp").getAbsolutePath());
        ((StandardJarScanner) ctx.getJarScanner()).setScanClassPath(false);
        tomcat.start();
        return tomcat;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Tomcat tomcat = start(port);
        System.out.println("example web application at http://localhost:" + port + "/example/");
        tomcat.getServer().await();
    }
}
