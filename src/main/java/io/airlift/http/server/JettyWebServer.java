/*
 * Builds a Jetty server from a WebServerDefinition and controls its life cycle. The constructor
 * chooses the context type, adds static file serving, lets the construct hook add more, then
 * installs the context, so nothing runs until start is called. The start variants all go through
 * start(StartListener), and stop ends the join that startAndWait is blocked in.
 */
package io.airlift.http.server;

import io.airlift.http.server.model.WebServerDefinition;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * A Jetty server on the definition's port whose one application context is a web application
 * deployed from the war, or else a servlet context; construct adds the filters and servlets.
 */
public class JettyWebServer
        implements WebServer
{
    private final Server server;

    public JettyWebServer(WebServerDefinition webServerDefinition)
    {
        server = new Server(webServerDefinition.getPort());

        ServletContextHandler applicationContext;
        // WebAppContext extends ServletContextHandler, so the war case and the plain case share
        // every later step.
        if (webServerDefinition.getWar() != null) {
            WebAppContext webAppContext = new WebAppContext();
            webAppContext.setWar(webServerDefinition.getWar().getAbsolutePath());
            applicationContext = webAppContext;
        }
        else {
            applicationContext = new ServletContextHandler();
        }
        applicationContext.setContextPath(webServerDefinition.getContextPath());

        // With no resource, no DefaultServlet is added and only what construct registers can
        // answer requests.
        if (webServerDefinition.getResource() != null) {
            applicationContext.setResourceBase(webServerDefinition.getResource());
            if (webServerDefinition.getWelcomeFiles() != null) {
                applicationContext.setWelcomeFiles(webServerDefinition.getWelcomeFiles().toArray(new String[0]));
            }
            // DefaultServlet on "/" is the servlet default mapping, so exact or prefix mappings
            // added in construct still take precedence over static files.
            applicationContext.addServlet(DefaultServlet.class, "/");
        }

        // Runs before setHandler and before any start, so subclasses change the context while it
        // is still unstarted.
        construct(webServerDefinition, applicationContext);
        server.setHandler(applicationContext);
    }

    /**
     * Subclasses override this hook to register filters and servlets on the application context;
     * by default it adds nothing.
     */
    protected void construct(WebServerDefinition webServerDefinition, ServletContextHandler applicationContext)
    {
    }

    @Override
    public void start()
    {
        start(() -> { });
    }

    @Override
    public void startAndWait()
    {
        startAndWait(() -> { });
    }

    @Override
    public void start(StartListener listener)
    {
        try {
            // A failure is rethrown unchecked and the listener is then never called.
            server.start();
        }
        catch (Exception e) {
            throw new RuntimeException("Web server failed to start", e);
        }
        listener.started();
    }

    @Override
    public void startAndWait(StartListener listener)
    {
        start(listener);
        try {
            // Returns only once the server stops, for example when another thread calls stop.
            server.join();
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted while waiting for the web server", e);
        }
    }

    @Override
    public void stop()
    {
        try {
            server.stop();
        }
        catch (Exception e) {
            throw new RuntimeException("Web server failed to stop", e);
        }
    }
}
