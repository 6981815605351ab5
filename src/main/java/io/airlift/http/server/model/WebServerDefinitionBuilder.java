/*
 * Collects the fluent calls into mutable state, and build snapshots that state into a
 * WebServerDefinition. Filter and serve only set a shared pending pattern; through and with add a
 * definition using whatever pattern is pending at that moment.
 */
package io.airlift.http.server.model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;

/**
 * Records the fluent calls of WebServerModule; filter and serve name the pattern that the next
 * through or with call binds.
 */
public class WebServerDefinitionBuilder
{
    /**
     * Stays 0 when port is never called.
     */
    private int port;
    private final List<FilterDefinition> filterDefinitions = new ArrayList<>();
    private final List<ServletDefinition> servletDefinitions = new ArrayList<>();
    /**
     * Shared by filter and serve, so serve("/a").with(X).with(Y) maps both X and Y to "/a", and a
     * through or with before any pattern records null.
     */
    private String pattern;
    private File war;
    /**
     * Defaults to the root context when at is never called.
     */
    private String contextPath = "/";
    private String resource;
    private List<String> welcomeFiles;

    public void port(int port)
    {
        this.port = port;
    }

    public void filter(String pattern)
    {
        this.pattern = pattern;
    }

    public void through(Class<? extends Filter> filterClass)
    {
        filterDefinitions.add(new FilterDefinition(pattern, filterClass));
    }

    public void serve(String pattern)
    {
        this.pattern = pattern;
    }

    public void with(Class<? extends HttpServlet> servletClass)
    {
        with(servletClass, ImmutableMap.of());
    }

    public void with(Class<? extends HttpServlet> servletClass, Map<String, String> initParameters)
    {
        servletDefinitions.add(new ServletDefinition(pattern, servletClass, initParameters));
    }

    /**
     * Sets the war and leaves the pending pattern and servlet list untouched, unlike the servlet
     * overloads.
     */
    public void with(File war)
    {
        this.war = war;
    }

    public void at(String contextPath)
    {
        this.contextPath = contextPath;
    }

    /**
     * Leaves any welcome files from an earlier two-argument call in place.
     */
    public void resource(String resource)
    {
        this.resource = resource;
    }

    public void resource(String resource, List<String> welcomeFiles)
    {
        this.resource = resource;
        this.welcomeFiles = welcomeFiles;
    }

    public WebServerDefinition build()
    {
        // The lists are copied, so later builder calls do not change a definition already built;
        // welcomeFiles is passed without a copy.
        return new WebServerDefinition(port, ImmutableList.copyOf(filterDefinitions), ImmutableList.copyOf(servletDefinitions),
                war, contextPath, resource, welcomeFiles);
    }
}
