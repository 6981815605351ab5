/*
 * Callback interface with one no-argument method, passed to the WebServer start overloads.
 */
package io.airlift.http.server;

public interface StartListener
{
    void started();
}
