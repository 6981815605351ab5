/*
 * Tests SearchIndex and SearchServlet against one local Elasticsearch node shared by the class.
 * Each test writes pages into its own temporary folder, starts an index that watches that folder,
 * searches through found, and stops the index in a finally block. Watcher-driven changes are
 * asynchronous, so those checks poll with await, while the servlet test serves the index through
 * WebServerModuleTest.get.
 */
package io.airlift.http.server.search;

import com.google.gson.Gson;

import io.airlift.http.server.WebServerModule;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static io.airlift.http.server.WebServerModuleTest.freePort;
import static io.airlift.http.server.WebServerModuleTest.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SearchTest
{
  /**
   * Class-wide, so the node's home directory exists for every test and is removed only after the
   * node is closed.
   */
  @ClassRule
  public static TemporaryFolder home = new TemporaryFolder();

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private static Node node;

  /**
   * Every startIndex call gets a fresh index name (pages0, pages1, …), so tests sharing the node
   * never see each other's documents.
   */
  private static int indexCount;

  @BeforeClass
  public static void startNode() {
    node = NodeBuilder.nodeBuilder()
        .local(true)
        .settings(Settings.settingsBuilder()
            .put("path.home", home.getRoot().toString())
            .put("http.enabled", false))
        .node();
  }

  @AfterClass
  public static void stopNode() {
    node.close();
  }

  private SearchIndex startIndex() throws Exception {
    SearchIndex searchIndex = new SearchIndex.Builder()
        .client(node.client())
        .indexName("pages" + indexCount++)
        .watchDirectory(folder.getRoot().toPath())
        .build();
    searchIndex.start();
    return searchIndex;
  }

  private void page(final String name, final String title, final String text) throws Exception {
    Path file = folder.getRoot().toPath().resolve(name);
    // Creates parent folders so nested names such as "sub/b.htm" can be written.
    Files.createDirectories(file.getParent());
    Files.writeString(file, "<html><head><title>" + title + "</title></head><body>" + text + "</body></html>");
  }

  private static List<String> found(final SearchIndex searchIndex, final String query) throws Exception {
    // Refresh runs before every search; results are joined as "path title" and sorted, so the
    // comparison does not depend on ranking order.
    searchIndex.refresh();
    return searchIndex.search(query).stream().map(result -> result.path + " " + result.title).sorted().collect(Collectors.toList());
  }

  private static void await(final Callable<Boolean> condition) throws Exception {
    // Checks the condition up to 100 times, 200 ms apart (about 20 seconds), then asserts it once
    // more so a timeout fails the test.
    for (int i = 0; i < 100 && !condition.call(); i++) {
      Thread.sleep(200);
    }
    assertTrue(condition.call());
  }

  @Test
  public void indexesHtmlAndHtmPagesOnly() throws Exception {
    page("a.html", "Alpha", "banana");
    page("sub/b.htm", "Beta", "banana");
    page("c.txt", "Gamma", "banana");
    SearchIndex searchIndex = startIndex();
    try {
      // c.txt holds the same word but is expected to be absent, and the nested page is reported
      // relative to the folder with a forward slash.
      assertEquals(List.of("a.html Alpha", "sub/b.htm Beta"), found(searchIndex, "banana"));
    }
    finally {
      searchIndex.stop();
    }
  }

  @Test
  public void watchedPagesAreFoundWhenCreatedAndDroppedWhenDeleted() throws Exception {
    SearchIndex searchIndex = startIndex();
    try {
      // let the watcher register the folder before it changes
      Thread.sleep(1000);
      page("new.html", "New", "kiwi");
      // Polls because the watcher reports the new file asynchronously.
      await(() -> found(searchIndex, "kiwi").equals(List.of("new.html New")));
      Files.delete(folder.getRoot().toPath().resolve("new.html"));
      await(() -> found(searchIndex, "kiwi").isEmpty());
    }
    finally {
      searchIndex.stop();
    }
  }

  @Test
  public void builderWithoutRequiredSettingThrowsNamingIt() {
    try {
      // Client and index name are set but watchDirectory is not; the test expects build to name
      // that missing setting.
      new SearchIndex.Builder().client(node.client()).indexName("pages").build();
      fail();
    }
    catch (IllegalStateException e) {
      assertEquals("Missing: watchDirectory", e.getMessage());
    }
  }

  @Test
  public void servletAnswersQueryWithJsonAndMissingQueryWith400() throws Exception {
    // The non-ASCII title checks that the title survives indexing, JSON encoding and HTTP intact.
    page("cafe.html", "Café ünïcode", "espresso");
    final SearchIndex searchIndex = startIndex();
    try {
      searchIndex.refresh();
      int port = freePort();
      // An anonymous subclass binds the servlet instance inside the module, the same binding
      // SearchExample supplies as a separate Guice module.
      WebServerModule module = new WebServerModule() {
        @Override
        protected void configureWebServer() {
          bind(SearchServlet.class).toInstance(new SearchServlet(searchIndex));
        }
      }.port(port).serve("/search").with(SearchServlet.class);
      String url = "http://localhost:" + port + "/search";

      String answer = get(module, url + "?q=espresso");
      assertTrue(answer.startsWith("200 "));
      // substring(4) drops the "200 " prefix that get adds, leaving the JSON body.
      SearchResult[] results = new Gson().fromJson(answer.substring(4), SearchResult[].class);
      assertEquals(1, results.length);
      assertEquals("cafe.html", results[0].path);
      assertEquals("Café ünïcode", results[0].title);
      // Both a missing q parameter and an empty one are expected to give status 400.
      assertTrue(get(module, url).startsWith("400 "));
      assertTrue(get(module, url + "?q=").startsWith("400 "));
    }
    finally {
      searchIndex.stop();
    }
  }
}
