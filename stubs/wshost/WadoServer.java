/*
 * Stand-in for the servlet container and JAX-RS runtime host of the WADO proxy (net/ws): starts
 * Jetty with Jersey's servlet for the WadoDicomProxy application at /, the context parameter
 * wadoConfig naming the configuration (a classpath resource), and the JNDI stand-in holding the
 * work manager.  Usage: WadoServer HTTP_PORT CONFIG_RESOURCE
 */
package wshost;

import javax.naming.Context;

import oracle.ord.dicom.net.ws.WadoDicomProxy;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.servlet.ServletContainer;

public class WadoServer {

    /** Starts the container on 127.0.0.1 (port 0: any free one); the port is the connector's. */
    public static Server start(String host, int port, String wadoConfig) throws Exception {
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, WorkManagerContextFactory.class.getName());
        Server server = new Server();
        ServerConnector http = new ServerConnector(server);
        http.setHost(host);
        http.setPort(port);
        server.addConnector(http);
        ServletContextHandler ctx = new ServletContextHandler();
        ctx.setContextPath("/");
        ctx.setInitParameter("wadoConfig", wadoConfig);
        ServletHolder jersey = ctx.addServlet(ServletContainer.class, "/*");
        jersey.setInitParameter("javax.ws.rs.Application", WadoDicomProxy.class.getName());
        server.setHandler(ctx);
        server.start();
        return server;
    }

    public static int port(Server server) {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: WadoServer HTTP_PORT CONFIG_RESOURCE");
            System.exit(1);
        }
        Server server = start("0.0.0.0", Integer.parseInt(args[0]), args[1]);
        System.out.println("WADO proxy on port " + port(server));
        server.join();
    }
}
