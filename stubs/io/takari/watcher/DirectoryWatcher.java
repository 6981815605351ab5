// Replacement for the io.takari:directory-watcher library, which is not served here: only what
// SearchIndex calls, the watching itself handed on to io.methvin:directory-watcher.
package io.takari.watcher;

import java.io.IOException;
import java.nio.file.Path;

import io.methvin.watcher.DirectoryChangeEvent;

/**
 * Watches a directory and everything under it, reporting changes to one listener.
 */
public class DirectoryWatcher
{
  private final io.methvin.watcher.DirectoryWatcher watcher;

  private DirectoryWatcher(final Path directory, final DirectoryChangeListener listener) throws IOException {
    watcher = io.methvin.watcher.DirectoryWatcher.builder()
        .path(directory)
        .listener(new io.methvin.watcher.DirectoryChangeListener() {
          @Override
          public void onEvent(final DirectoryChangeEvent event) throws IOException {
            switch (event.eventType()) {
              case CREATE:
                listener.onCreate(event.path());
                break;
              case MODIFY:
                listener.onModify(event.path());
                break;
              case DELETE:
                listener.onDelete(event.path());
                break;
              default:
                break;
            }
          }

          @Override
          public boolean isWatching() {
            return !listener.stopWatching();
          }
        })
        .build();
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Blocks, reporting changes, until the listener stops watching or this watcher is closed.
   */
  public void watch() {
    watcher.watch();
  }

  public void close() throws IOException {
    watcher.close();
  }

  public static class Builder
  {
    private Path directory;

    private DirectoryChangeListener listener;

    public Builder directory(final Path directory) {
      this.directory = directory;
      return this;
    }

    public Builder listener(final DirectoryChangeListener listener) {
      this.listener = listener;
      return this;
    }

    public DirectoryWatcher build() throws IOException {
      return new DirectoryWatcher(directory, listener);
    }
  }
}
