/*
 * Exercises WebServerModule end to end: each test describes a server, starts it on a free port,
 * sends a real HTTP GET and compares "status body". The get helper starts and stops one server per
 * request, and freePort picks the port. The tests cover filters and init parameters, static files
 * with welcome files, war deployment, the blocking start, and an injector without the module.
 */
package io.airlift.http.server;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Guice;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class WebServerModuleTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the "greeting" init parameter and the "filtered" request attribute; without
     * MarkingFilter in the chain, the attribute part would read "null".
     */
    @Singleton
    public static class GreetingServlet
            extends HttpServlet
    {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response)
                throws IOException
        {
            response.getWriter().print(getInitParameter("greeting") + " " + request.getAttribute("filtered"));
        }
    }

    @Singleton
    public static class MarkingFilter
            implements Filter
    {
        @Override
        public void init(FilterConfig filterConfig)
        {
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                throws IOException, ServletException
        {
            request.setAttribute("filtered", "yes");
            // Without this call the chain stops here and the servlet never writes its body.
            chain.doFilter(request, response);
        }

        @Override
        public void destroy()
        {
        }
    }

    @Test
    public void servletGetsInitParametersAndRequestPassesThroughFilter()
            throws Exception
    {
        int port = freePort();
        WebServerModule module = new WebServerModule().port(port)
                .filter("/*").through(MarkingFilter.class)
                .serve("/greet").with(GreetingServlet.class, ImmutableMap.of("greeting", "hello"));

        // 200 is the status, "hello" comes from the init parameter and "yes" from the filter's
        // attribute.
        assertEquals("200 hello yes", get(module, "http://localhost:" + port + "/greet"));
    }

    @Test
    public void staticFilesAtContextPathAnswerDirectoryWithWelcomeFile()
            throws Exception
    {
        Files.writeString(folder.newFolder("docs").toPath().resolve("start.html"), "welcome");
        // Writes into the same docs folder created above, this time reached through the root path.
        Files.writeString(folder.getRoot().toPath().resolve("docs/page.txt"), "page");
        int port = freePort();
        WebServerModule module = new WebServerModule().port(port).at("/site")
                .resource(folder.getRoot().toPath().resolve("docs").toString(), ImmutableList.of("start.html"));

        assertEquals("200 page", get(module, "http://localhost:" + port + "/site/page.txt"));
        // "/site/" names a directory, so the configured welcome file start.html answers instead of
        // a listing.
        assertEquals("200 welcome", get(module, "http://localhost:" + port + "/site/"));
    }

    @Test
    public void warDeployedAtContextPath()
            throws Exception
    {
        File war = folder.newFile("app.war");
        // Builds a minimal war, a zip with hello.txt at its root, which the web application
        // context serves at /app/hello.txt.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(war))) {
            zip.putNextEntry(new ZipEntry("hello.txt"));
            zip.write("from war".getBytes(StandardCharsets.UTF_8));
        }
        int port = freePort();
        WebServerModule module = new WebServerModule().port(port).with(war).at("/app");

        assertEquals("200 from war", get(module, "http://localhost:" + port + "/app/hello.txt"));
    }

    @Test
    public void startAndWaitCallsListenerAndReturnsOnStop()
            throws Exception
    {
        WebServer webServer = Guice.createInjector(new WebServerModule().port(freePort())).getInstance(WebServer.class);
        CountDownLatch started = new CountDownLatch(1);
        // Runs in a separate thread because startAndWait blocks the calling thread until the
        // server stops.
        Thread thread = new Thread(() -> webServer.startAndWait(started::countDown));
        thread.start();

        assertTrue(started.await(10, TimeUnit.SECONDS));
        // Still alive after the listener fired, showing that startAndWait keeps blocking once
        // started.
        assertTrue(thread.isAlive());
        // Stopping the server ends the join, so the thread should finish within the 10-second wait
        // below.
        webServer.stop();
        thread.join(10_000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void webServerWithoutModuleThrowsHint()
    {
        // An injector with no modules; the test expects start to fail with an
        // IllegalStateException whose message contains "You must install".
        WebServer webServer = Guice.createInjector().getInstance(WebServer.class);
        try {
            webServer.start();
            fail();
        }
        catch (IllegalStateException e) {
            assertTrue(e.getMessage().contains("You must install"));
        }
    }

    /**
     * Starts the web server that the module describes, answers the GET as "status body", then stops it.
     */
    public static String get(WebServerModule module, String url)
            throws Exception
    {
        // A new injector per call means a new server per request, so a module can be reused across
        // calls as SearchTest does.
        WebServer webServer = Guice.createInjector(module).getInstance(WebServer.class);
        webServer.start();
        try {
            HttpResponse<String> response = HttpClient.newHttpClient()
                    .send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
            return response.statusCode() + " " + response.body();
        }
        finally {
            // Stops the server even when the request fails, so the port is released for the next
            // call.
            webServer.stop();
        }
    }

    public static int freePort()
            throws IOException
    {
        // Port 0 lets the OS choose a free port; the socket closes before the port is returned, so
        // the port is free but is not reserved.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
