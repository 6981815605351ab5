/*
 * Holds one servlet mapping that the builder's with call records: the pattern set by the latest
 * serve call, the servlet class and its init parameters.
 */
package io.airlift.http.server.model;

import java.util.Map;

import javax.servlet.http.HttpServlet;

/**
 * A servlet class, the URL pattern it serves and its init parameters.
 */
public class ServletDefinition
{
    private final String pattern;
    private final Class<? extends HttpServlet> servletClass;
    /**
     * Stored as passed, without a copy; the builder passes ImmutableMap.of() when no parameters
     * are given.
     */
    private final Map<String, String> parameters;

    public ServletDefinition(String pattern, Class<? extends HttpServlet> servletClass, Map<String, String> parameters)
    {
        this.pattern = pattern;
        this.servletClass = servletClass;
        this.parameters = parameters;
    }

    public String getPattern()
    {
        return pattern;
    }

    public Class<? extends HttpServlet> getServletClass()
    {
        return servletClass;
    }

    public Map<String, String> getParameters()
    {
        return parameters;
    }
}
