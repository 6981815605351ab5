/*
 * Keeps an Elasticsearch index in step with the HTML files under one directory and answers
 * full-text queries against it. Starting the service creates the index and walks the directory
 * tree, indexing each file that passes the suffix test. It then runs a background thread that
 * passes create, modify and delete events to index and deindex. Each page is stored under an id
 * hashed from its path relative to the directory, so indexing a file again replaces its record and
 * deletion finds the same record. Stopping clears the shared watching flag, which ends the thread
 * loop and tells the watcher to stop.
 */
package io.airlift.http.server.search;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import io.takari.watcher.DirectoryChangeListener;
import io.takari.watcher.DirectoryWatcher;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.sonatype.goodies.lifecycle.LifecycleSupport;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static java.nio.file.FileVisitResult.CONTINUE;
import static org.elasticsearch.common.xcontent.XContentFactory.jsonBuilder;
import static org.elasticsearch.index.query.QueryBuilders.simpleQueryStringQuery;

/**
 * Search index of markup content.
 */
public class SearchIndex
    extends LifecycleSupport
{
  private static final String PAGE_TYPE = "page";

  private static final String F_PATH = "path";

  private static final String F_TITLE = "title";

  private static final String F_CONTENT = "content";

  /**
   * Turns relative page paths into stable document ids.
   */
  private static final HashFunction SHA1 = Hashing.sha1();

  private final Client client;

  private final String indexName;

  private final Path watchDirectory;

  /**
   * Set only while started: doStart assigns it, and doStop closes and clears it.
   */
  @Nullable
  private DirectoryWatcher directoryWatcher;

  /**
   * Shared by doStop, the watcher listener and the watch thread; false makes stopWatching report
   * true and ends the thread loop.
   */
  private final AtomicBoolean watching = new AtomicBoolean(false);

  private SearchIndex(final Client client, final String indexName, final Path watchDirectory) {
    this.client = checkNotNull(client);
    this.indexName = checkNotNull(indexName);
    // Stored as an absolute path so that file paths from the tree walk, which begin with this
    // directory, can be relativized against it in pagePath.
    this.watchDirectory = checkNotNull(watchDirectory).toAbsolutePath();
  }

  public Client getClient() {
    return client;
  }

  public String getIndexName() {
    return indexName;
  }

  public Path getWatchDirectory() {
    return watchDirectory;
  }

  @Override
  protected void doStart() throws Exception {
    // create index
    client.admin().indices()
        .prepareCreate(indexName)
        .setSource(jsonBuilder().startObject().endObject())
        .get();
    log.info("Index created: {}", indexName);

    // index all files under watch directory
    final SimpleFileVisitor<Path> indexVisitor = new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs)
          throws IOException
      {
        index(file);
        return CONTINUE;
      }
    };

    log.info("Scanning directory: {}", watchDirectory);
    // Indexes every regular file before watching begins; an IOException from index propagates out
    // of walkFileTree and aborts the rest of the walk and the start.
    Files.walkFileTree(watchDirectory, indexVisitor);

    // The listener sends create and modify events to index, which overwrites by id, and delete
    // events to deindex.
    directoryWatcher =
        DirectoryWatcher.builder()
            .directory(watchDirectory)
            .listener(new DirectoryChangeListener() {
              @Override
              public void onCreate(final Path file) throws IOException {
                index(file);
              }

              @Override
              public void onModify(final Path file) throws IOException {
                index(file);
              }

              @Override
              public void onDelete(final Path file) throws IOException {
                deindex(file);
              }

              @Override
              public boolean stopWatching() {
                return !watching.get();
              }
            })
            .build();

    // Set before the thread starts, otherwise the loop could read false and exit at once.
    watching.set(true);
    new Thread("DirectoryWatcher-" + System.currentTimeMillis()) {
      @Override
      public void run() {
        log.info("Watching directory: {}", watchDirectory);
        // watch() is entered again after each return or failure, so an error is logged and
        // watching resumes until doStop clears the flag.
        while (watching.get()) {
          try {
            directoryWatcher.watch();
          }
          catch (Exception e) {
            log.warn("Watch failed", e);
          }
        }
        log.info("Stopped watching");
      }
    }.start();
  }

  @Override
  protected void doStop() throws Exception {
    if (directoryWatcher != null) {
      // Cleared before close so the thread loop does not call watch again on the closed watcher.
      watching.set(false);
      directoryWatcher.close();
      directoryWatcher = null;
    }
  }

  /**
   * Ensure index is refreshed.
   */
  public void refresh() throws ExecutionException, InterruptedException {
    // Blocks until the refresh completes, so pages indexed just before become visible to search.
    client.admin().indices().refresh(new RefreshRequest(indexName)).get();
  }

  /**
   * Return path for page, relative to watch-directory.
   */
  private String pagePath(final Path file) {
    // E.g. watch directory /site and file /site/docs/a.html give docs/a.html; the file must lie
    // under the watch directory.
    return watchDirectory.relativize(file).toString();
  }

  /**
   * Return SHA1 hash for page path.
   */
  private String pageId(final Path file) {
    String name = pagePath(file);
    // The same relative path always yields the same hex id, so index and deindex address one
    // document per file.
    return SHA1.hashString(name, Charsets.UTF_8).toString();
  }

  /**
   * Perform a cheap test to see if the given file probably requires indexing.
   */
  private boolean isIndexable(final Path file) {
    // Lowercased with a fixed locale, so e.g. Page.HTM matches; only the name suffix is checked,
    // not the content.
    String fileName = file.toString().toLowerCase(Locale.US);
    return fileName.endsWith(".html") || fileName.endsWith(".htm");
  }

  @VisibleForTesting
  void index(final Path file) throws IOException {
    checkNotNull(file);

    if (!isIndexable(file)) {
      log.debug("Ignoring non-indexable file: {}", file);
      return;
    }

    // The path-derived id means a modified file replaces its earlier record instead of adding a
    // second one.
    log.info("Indexing: {}", file);

    // Jsoup reads the file as UTF-8; the record keeps the relative path, the head title and all of
    // the document's text.
    Document document = Jsoup.parse(file.toFile(), "UTF-8");
    XContentBuilder record =
        jsonBuilder().startObject()
            .field(F_PATH, pagePath(file))
            .field(F_TITLE, document.title())
            .field(F_CONTENT, document.text())
            .endObject();

    log.debug("Record: {}", record.string());

    // write page _only_ if the content is indexable
    IndexResponse response =
        client.prepareIndex(indexName, PAGE_TYPE, pageId(file))
            .setSource(record)
            .get();
    log.trace("Response: {}", response);
  }

  @VisibleForTesting
  void deindex(final Path file) throws IOException {
    checkNotNull(file);

    // Not filtered by suffix, so deleting any file sends a delete for its path-derived id.
    log.info("Deindexing: {}", file);

    DeleteResponse response =
        client.prepareDelete(indexName, PAGE_TYPE, pageId(file))
            .get();
    log.trace("Response: {}", response);
  }

  /**
   * Execute search for the given query.
   */
  public List<SearchResult> search(final String query) {
    checkNotNull(query);

    log.info("Search w/query: {}", query);

    // Matches simple-query-string syntax against the page type and returns at most 100 hits.
    SearchResponse response = client.prepareSearch(indexName)
        .setTypes(PAGE_TYPE)
        .setQuery(simpleQueryStringQuery(query))
        .setSize(100)
        .get();
    log.trace("Response: {}", response);

    SearchHits hits = response.getHits();
    // Capacity comes from the total hit count, but the loop adds only the returned hits, in the
    // order the engine returns them.
    List<SearchResult> results = new ArrayList<>((int) hits.totalHits());
    for (SearchHit hit : hits) {
      Map<String, Object> source = hit.getSource();
      // Path and title come from the stored source; a hit that lacks either makes the SearchResult
      // constructor throw.
      results.add(new SearchResult((String)source.get(F_PATH), (String)source.get(F_TITLE), hit.score()));
    }

    return results;
  }

  /**
   * {@link SearchIndex} builder.
   */
  public static class Builder
  {
    private Client client;

    private String indexName;

    private Path watchDirectory;

    public Builder client(final Client client) {
      this.client = client;
      return this;
    }

    public Builder indexName(final String indexName) {
      this.indexName = indexName;
      return this;
    }

    public Builder watchDirectory(final Path directory) {
      this.watchDirectory = directory;
      return this;
    }

    /**
     * Each required setting is checked here, so a missing one fails with an IllegalStateException
     * that names it.
     */
    public SearchIndex build() {
      checkState(client != null, "Missing: client");
      checkState(indexName != null, "Missing: indexName");
      checkState(watchDirectory != null, "Missing: watchDirectory");

      return new SearchIndex(client, indexName, watchDirectory);
    }
  }
}
