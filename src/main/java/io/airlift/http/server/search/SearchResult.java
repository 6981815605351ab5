/*
 * Immutable holder for one search hit: the page path relative to the watch directory, its title
 * and its relevance score; path and title must not be null.
 */
package io.airlift.http.server.search;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Search result.
 */
public class SearchResult
{
  public final String path;

  public final String title;

  public final float score;

  public SearchResult(final String path, final String title, final float score) {
    this.path = checkNotNull(path);
    this.title = checkNotNull(title);
    this.score = score;
  }

  @Override
  public String toString() {
    return "SearchResult{" +
        "path='" + path + '\'' +
        ", title='" + title + '\'' +
        ", score=" + score +
        '}';
  }
}
