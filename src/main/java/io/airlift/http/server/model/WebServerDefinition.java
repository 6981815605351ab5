package io.airlift.http.server.model;

import java.io.File;
import java.util.List;

/**
 * Everything the fluent calls of WebServerModule recorded, as one web server with one application
 * context.
 */
public class WebServerDefinition
{
    private final int port;
    private final List<FilterDefinition> filterDefinitions;
    private final List<ServletDefinition> servletDefinitions;
    private final File war;
    private final String contextPath;
    private final String resource;
    private final List<String> welcomeFiles;

    public WebServerDefinition(int port, List<FilterDefinition> filterDefinitions, List<ServletDefinition> servletDefinitions,
            File war, String contextPath, String resource, List<String> welcomeFiles)
    {
        this.port = port;
        this.filterDefinitions = filterDefinitions;
        this.servletDefinitions = servletDefinitions;
        this.war = war;
        this.contextPath = contextPath;
        this.resource = resource;
        this.welcomeFiles = welcomeFiles;
    }

    public int getPort()
    {
        return port;
    }

    public List<FilterDefinition> getFilterDefinitions()
    {
        return filterDefinitions;
    }

    public List<ServletDefinition> getServletDefinitions()
    {
        return servletDefinitions;
    }

    /**
     * The war file the application context is deployed from, or null for a plain servlet context.
     */
    public File getWar()
    {
        return war;
    }

    public String getContextPath()
    {
        return contextPath;
    }

    /**
     * The resource base static files are served from, or null when none is served.
     */
    public String getResource()
    {
        return resource;
    }

    /**
     * The welcome files a directory request answers with, or null for Jetty's default.
     */
    public List<String> getWelcomeFiles()
    {
        return welcomeFiles;
    }
}
