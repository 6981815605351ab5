/*
 * Serves GET search requests by reading the q parameter, running it through the SearchIndex and
 * writing the results as a pretty-printed JSON array.
 */
package io.airlift.http.server.search;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Strings.emptyToNull;

/**
 * {@link SearchIndex} query servlet.
 */
public class SearchServlet
    extends HttpServlet
{
  private static final Logger log = LoggerFactory.getLogger(SearchServlet.class);

  private final SearchIndex searchIndex;

  private final Gson gson;

  public SearchServlet(final SearchIndex searchIndex) {
    this.searchIndex = checkNotNull(searchIndex);
    this.gson = new GsonBuilder().setPrettyPrinting().create();
  }

  @Override
  protected void doGet(final HttpServletRequest request,
                       final HttpServletResponse response)
      throws ServletException, IOException
  {
    String query = request.getParameter("q");
    // A missing or empty q gets a 400 before any search runs.
    if (emptyToNull(query) == null) {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing or invalid query");
      return;
    }

    List<SearchResult> results = searchIndex.search(query);
    log.trace("Results: {}", results);

    // Gson serializes the public fields of each result, giving objects with path, title and score
    // keys.
    String body = gson.toJson(results);

    response.setContentType("application/json");
    // Counts UTF-8 bytes, not characters; e.g. an é in a title adds two to the length.
    response.setContentLength(body.getBytes(StandardCharsets.UTF_8).length);
    PrintWriter writer = response.getWriter();
    writer.print(body);
    writer.flush();
    response.setStatus(HttpServletResponse.SC_OK);
  }
}
