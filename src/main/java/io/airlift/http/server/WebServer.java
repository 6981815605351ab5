/*
 * Lifecycle contract for a web server: plain and waiting start variants, each of which can take a
 * StartListener, plus stop.
 */
package io.airlift.http.server;

import com.google.inject.ImplementedBy;

/**
 * Guice falls back to FailingWebServer when nothing else binds WebServer, so injection succeeds
 * but any method call fails with an explanatory IllegalStateException.
 */
@ImplementedBy(WebServer.FailingWebServer.class)
public interface WebServer
{
    void start();
    void startAndWait();

    void start(StartListener listener);
    void startAndWait(StartListener listener);
    void stop();

    static class FailingWebServer
            implements WebServer
    {
        /**
         * All five methods share this, so each one throws the same message.
         */
        private void throwError()
        {
            throw new IllegalStateException("Did you install a WebModule directly? You must install JettyModule instead!");
        }

        @Override
        public void start()
        {
            throwError();
        }

        @Override
        public void startAndWait()
        {
            throwError();
        }

        @Override
        public void start(StartListener listener)
        {
            throwError();
        }

        @Override
        public void startAndWait(StartListener listener)
        {
            throwError();
        }

        @Override
        public void stop()
        {
            throwError();
        }
    }
}
