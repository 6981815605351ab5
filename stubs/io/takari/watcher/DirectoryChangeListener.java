// Replacement for the io.takari:directory-watcher library, which is not served here: only what
// SearchIndex calls.
package io.takari.watcher;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Told of each file created, modified or deleted under the watched directory.
 */
public interface DirectoryChangeListener
{
  void onCreate(Path path) throws IOException;

  void onModify(Path path) throws IOException;

  void onDelete(Path path) throws IOException;

  /**
   * Once this returns true, the current watch() call returns.
   */
  boolean stopWatching();
}
