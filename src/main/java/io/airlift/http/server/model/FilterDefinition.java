/*
 * Holds one filter mapping that the builder's through call records: the pattern set by the latest
 * filter call and the filter class.
 */
package io.airlift.http.server.model;

import javax.servlet.Filter;

/**
 * A filter class and the URL pattern it runs on.
 */
public class FilterDefinition
{
    private final String pattern;
    private final Class<? extends Filter> filterClass;

    public FilterDefinition(String pattern, Class<? extends Filter> filterClass)
    {
        this.pattern = pattern;
        this.filterClass = filterClass;
    }

    public String getPattern()
    {
        return pattern;
    }

    public Class<? extends Filter> getFilterClass()
    {
        return filterClass;
    }
}
