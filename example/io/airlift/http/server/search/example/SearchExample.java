/*
 * Starts an in-JVM Elasticsearch node, keeps a search index over the folder named by the first
 * argument, and serves that folder plus a /search servlet on the port named by the second. The
 * index is built and started before the web server, so the servlet instance bound for /search
 * already holds a running index when requests arrive.
 */
package io.airlift.http.server.search.example;

import com.google.common.collect.ImmutableList;
import com.google.inject.Guice;

import io.airlift.http.server.WebServer;
import io.airlift.http.server.WebServerModule;
import io.airlift.http.server.search.SearchIndex;
import io.airlift.http.server.search.SearchServlet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;

/**
 * Serves a folder of pages and answers /search?q= over them: java SearchExample FOLDER PORT
 */
public class SearchExample
{
  public static void main(final String[] args) throws Exception {
    // Two arguments are read by position; with fewer, args[1] throws
    // ArrayIndexOutOfBoundsException, and a port that is not an integer throws
    // NumberFormatException.
    final Path folder = Paths.get(args[0]);
    final int port = Integer.parseInt(args[1]);

    // a local Elasticsearch node inside this JVM, its data under a temporary folder, its own HTTP off
    Node node = NodeBuilder.nodeBuilder()
        .local(true)
        .settings(Settings.settingsBuilder()
            .put("path.home", Files.createTempDirectory("search-example").toString())
            .put("http.enabled", false))
        .node();

    final SearchIndex searchIndex = new SearchIndex.Builder()
        .client(node.client())
        .indexName("pages")
        .watchDirectory(folder)
        .build();
    searchIndex.start();

    // The second module binds SearchServlet to one prepared instance, so the class named in
    // serve("/search") resolves to the servlet holding searchIndex; a directory request under the
    // folder answers with index.html.
    WebServer webServer = Guice.createInjector(
        new WebServerModule()
            .port(port)
            .serve("/search").with(SearchServlet.class)
            .resource(folder.toString(), ImmutableList.of("index.html")),
        binder -> binder.bind(SearchServlet.class).toInstance(new SearchServlet(searchIndex)))
        .getInstance(WebServer.class);
    // Blocks in the server's join until it stops; the message prints only after Jetty has started.
    webServer.startAndWait(() -> System.out.println("Listening on http://localhost:" + port + "/"));
  }
}
