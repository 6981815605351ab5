/*
 * Collects web server configuration through a fluent API into a shared WebServerDefinitionBuilder,
 * and binds WebServer to a provider that builds a JettyWebServer from it. Subclasses override
 * configureWebServer and call the fluent methods there; configure runs that hook after binding the
 * builder instance, so the provider later sees every recorded call. When the server is
 * constructed, each defined filter and servlet class is registered with Jetty inside a Managed
 * adapter that gets the real instance from the Guice injector. The adapters call Provider.get on
 * every callback, so whether they share an instance depends on the Guice scope of the target
 * class.
 */
package io.airlift.http.server;

import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Provider;

import io.airlift.http.server.model.FilterDefinition;
import io.airlift.http.server.model.ServletDefinition;
import io.airlift.http.server.model.WebServerDefinition;
import io.airlift.http.server.model.WebServerDefinitionBuilder;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class WebServerModule
        extends AbstractModule
{
    /**
     * Every fluent call mutates this one builder, and configure binds this same instance so that
     * WebServerProvider reads what was recorded.
     */
    private WebServerDefinitionBuilder webServerDefinitionBuilder =  new WebServerDefinitionBuilder();

    @Override
    protected void configure()
    {
        // With this unscoped provider binding alone, Guice calls WebServerProvider.get for each
        // injection of WebServer, so each injection yields a separate JettyWebServer.
        bind(WebServer.class).toProvider(WebServerProvider.class);

        bind(WebServerDefinitionBuilder.class).toInstance(webServerDefinitionBuilder);

        // Runs after the bindings, so calls a subclass makes here still land in the bound builder;
        // they are read only when the provider builds the definition.
        configureWebServer();
    }

    // ************************************************************
    // Configure Web Server
    protected void configureWebServer()
    {

    }

    /**
     * Each fluent method forwards to the builder and returns this for chaining; how a pattern
     * pairs with the following through or with call is decided by the builder.
     */
    public WebServerModule port(int port)
    {
        webServerDefinitionBuilder.port(port);
        return this;
    }

    public WebServerModule filter(String pattern)
    {
        webServerDefinitionBuilder.filter(pattern);
        return this;
    }

    public WebServerModule through(Class<? extends Filter> filterClass)
    {
        webServerDefinitionBuilder.through(filterClass);
        return this;
    }

    public WebServerModule serve(String pattern)
    {
        webServerDefinitionBuilder.serve(pattern);
        return this;
    }

    public WebServerModule with(Class<? extends HttpServlet> servletClass)
    {
        webServerDefinitionBuilder.with(servletClass);
        return this;
    }

    public WebServerModule with(Class<? extends HttpServlet> servletClass, Map<String, String> initParameters)
    {
        webServerDefinitionBuilder.with(servletClass, initParameters);
        return this;
    }

    public WebServerModule with(File war)
    {
        webServerDefinitionBuilder.with(war);
        return this;
    }

    public WebServerModule at(String contextPath)
    {
        webServerDefinitionBuilder.at(contextPath);
        return this;
    }

    public WebServerModule resource(String resource)
    {
        webServerDefinitionBuilder.resource(resource);
        return this;
    }

    public WebServerModule resource(String resource, List<String> welcomeFiles)
    {
        webServerDefinitionBuilder.resource(resource, welcomeFiles);
        return this;
    }

    static class WebServerProvider
        implements Provider<WebServer>
    {
        /**
         * Field injection; the builder injected here is the module's own instance bound in
         * configure.
         */
        @Inject Injector injector;
        @Inject WebServerDefinitionBuilder webServerDefinitionBuilder;

        /**
         * build() runs at provision time, after configure has finished, so the definition holds
         * every fluent call made in configureWebServer.
         */
        public WebServer get()
        {
            // construct
            final WebServer webServer = new JettyWebServer(webServerDefinitionBuilder.build()) {
                // Jetty hook that receives the built definition and the application context;
                // filters are added before servlets.
                @Override
                protected void construct(WebServerDefinition webServerDefinition, ServletContextHandler applicationContext)
                {
                    // register filters
                    for (FilterDefinition filterDefinition : webServerDefinition.getFilterDefinitions()) {
                        // The filter class is looked up through a Key, so the injector's binding
                        // for that class decides which instance each get returns; null passes no
                        // dispatcher types.
                        applicationContext.addFilter(
                                new FilterHolder(forFilter(injector.getProvider(Key.get(filterDefinition.getFilterClass())))),
                                filterDefinition.getPattern(), null);
                    }

                    // register servlets
                    for (ServletDefinition servletDefinition : webServerDefinition.getServletDefinitions()) {
                        // Servlets are wrapped the same way; the holder gets the definition's init
                        // parameters before it is added at its pattern.
                        ServletHolder servletHolder = new ServletHolder(forServlet(injector.getProvider(servletDefinition.getServletClass())));
                        servletHolder.setInitParameters(servletDefinition.getParameters());
                        applicationContext.addServlet(servletHolder, servletDefinition.getPattern());
                    }
                }
            };

            // return server
            return webServer;
        }
    }

    // ************************************************************
    // Wrap Servlets and Filters to Manage Injected Dependencies

    public static ManagedFilter forFilter(Provider<? extends Filter> target)
    {
        // Each call makes a new adapter around the given provider; the provider is stored, not
        // invoked, until a container callback arrives.
        return new ManagedFilter(target);
    }

    public static ManagedServlet forServlet(Provider<? extends HttpServlet> target)
    {
        return new ManagedServlet(target);
    }

    public static ManagedServletContextListener forListener(Provider<? extends ServletContextListener> target)
    {
        return new ManagedServletContextListener(target);
    }

    /**
     * Both callbacks call target.get(), so with an unscoped provider the instance told of
     * destruction may differ from the one that was initialized.
     */
    private static class ManagedServletContextListener implements ServletContextListener
    {
        private final Provider<? extends ServletContextListener> target;

        ManagedServletContextListener(Provider<? extends ServletContextListener> target)
        {
            this.target = target;
        }

        public void contextInitialized(ServletContextEvent servletContextEvent)
        {
            target.get().contextInitialized(servletContextEvent);
        }

        public void contextDestroyed(ServletContextEvent servletContextEvent)
        {
            target.get().contextDestroyed(servletContextEvent);
        }
    }

    /**
     * Every filter callback calls target.get() anew, so init, doFilter and destroy reach the same
     * instance only if the target's binding returns the same one each time.
     */
    private static class ManagedFilter implements Filter
    {
        private final Provider<? extends Filter> target;

        public ManagedFilter(Provider<? extends Filter> target)
        {
            this.target = target;
        }

        public void init(FilterConfig filterConfig)
                throws ServletException
        {
            target.get().init(filterConfig);
        }

        public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
                throws IOException, ServletException
        {
            target.get().doFilter(servletRequest, servletResponse, filterChain);
        }

        public void destroy()
        {
            target.get().destroy();
        }
    }

    /**
     * Same per-call lookup as ManagedFilter: each request to service fetches the servlet from the
     * provider, so an unscoped servlet class would be created per request without its init having
     * run.
     */
    private static class ManagedServlet extends HttpServlet
    {
        private final Provider<? extends HttpServlet> servlet;

        public ManagedServlet(Provider<? extends HttpServlet> servlet)
        {
            this.servlet = servlet;
        }

        @Override
        public void destroy()
        {
            servlet.get().destroy();
        }

        /**
         * Overriding init(ServletConfig) means the wrapper never stores the config itself; only
         * the target receives it.
         */
        @Override
        public void init(ServletConfig config)
                throws ServletException
        {
            servlet.get().init(config);
        }

        @Override
        public void init()
                throws ServletException
        {
            servlet.get().init();
        }

        /**
         * log forwards to the target, which holds the config and context, instead of going through
         * the wrapper's own config, which is never set.
         */
        @Override
        public void log(String msg)
        {
            servlet.get().log(msg);
        }

        @Override
        public void log(String message, Throwable t)
        {
            servlet.get().log(message, t);
        }

        /**
         * The cast is required because Java forbids this class from calling the protected
         * HttpServlet overload on another object; the public overload converts back to the HTTP
         * types inside the target.
         */
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp)
                throws ServletException, IOException
        {
            // the public overload dispatches to the target's protected HTTP service method
            servlet.get().service((ServletRequest) req, resp);
        }
    }
}
