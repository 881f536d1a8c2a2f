/*
 * Tests the caching data source against a loopback HTTP origin that records every request. A
 * player-like start opens offset zero and reads one box header; a tail read then opens at the moov
 * offset. The tests check that a complete tail is stored on close and later served with no
 * request, and that redirects are remembered per factory. They also check that nothing is stored
 * for an uncacheable or changed resource, a POST, changed request headers, a non-moov tail or a
 * partial read. Every factory shares one cache per test, because forDirectory returns the same
 * instance for cacheDir.
 */
package io.flutter.plugins.videoplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupIndexDataSourceTest {
  /**
   * The 16-byte ftyp box plus the 65,544-byte mdat box put moov at offset 65,560.
   */
  private static final int MOOV_OFFSET = 16 + 8 + 65536;
  private static final int MOOV_SIZE = 4096;

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private final byte[] body = mp4("moov");
  /**
   * The moov box as the origin serves it: the last 4096 bytes of the body.
   */
  private final byte[] moov = Arrays.copyOfRange(body, MOOV_OFFSET, body.length);
  private Origin origin;
  private File cacheDir;

  @Before
  public void setUp() throws IOException {
    origin = new Origin(body);
    cacheDir = folder.newFolder();
  }

  @After
  public void tearDown() {
    origin.server.stop(0);
  }

  @Test
  public void capturesAWholeMoovTailOnClose() throws IOException {
    DataSource source = factory().createDataSource();
    start(source, "/video", Collections.emptyMap());
    source.open(tail("/video"));
    assertArrayEquals(moov, drain(source));
    // Nothing is written while the source is still open; the entry appears only at close.
    assertEquals(0, indexFiles().length);
    source.close();
    assertEquals(1, indexFiles().length);
  }

  @Test
  public void servesTheTailFromTheCacheOnALaterStart() throws IOException {
    StartupIndexDataSource.Factory factory = factory();
    DataSource first = factory.createDataSource();
    start(first, "/video", Collections.emptyMap());
    read(first, tail("/video"));

    DataSource second = factory.createDataSource();
    start(second, "/video", Collections.emptyMap());
    // Request count before the cached open; the last assert checks that it did not grow.
    int asked = origin.requests.size();
    second.open(tail("/video"));
    assertEquals(Uri.parse(origin.url("/video")), second.getUri());
    // ETag "v1" is reported even though no request was made, so the cached entry carries the
    // response headers.
    assertEquals("\"v1\"", StartupIndexDataSource.header(second.getResponseHeaders(), "ETag"));
    assertArrayEquals(moov, drain(second));
    second.close();
    // A bounded read of 100 bytes starting 16 bytes into moov is also answered from the cached
    // tail.
    DataSpec bounded = new DataSpec(Uri.parse(origin.url("/video")), MOOV_OFFSET + 16, 100);
    assertEquals(100, second.open(bounded));
    assertArrayEquals(Arrays.copyOfRange(body, MOOV_OFFSET + 16, MOOV_OFFSET + 116), drain(second));
    second.close();
    assertEquals(asked, origin.requests.size());
  }

  @Test
  public void remembersRedirectsPerFactoryAndForgetsFailingOnes() throws IOException {
    StartupIndexDataSource.Factory factory = factory();
    start(factory.createDataSource(), "/start", Collections.emptyMap());
    // The first start follows the 302 from /start to /video.
    assertEquals(Arrays.asList("GET /start", "GET /video"), origin.requests);

    origin.requests.clear();
    start(factory.createDataSource(), "/start", Collections.emptyMap());
    // The second factory-made source skips /start and goes straight to the remembered /video.
    assertEquals(Arrays.asList("GET /video"), origin.requests);

    origin.requests.clear();
    origin.failing.add("/video");
    origin.redirectTo = "/moved";
    start(factory.createDataSource(), "/start", Collections.emptyMap());
    // The remembered /video fails with 500, so the source goes back to /start and follows the new
    // redirect to /moved.
    assertEquals(Arrays.asList("GET /video", "GET /start", "GET /moved"), origin.requests);

    // An uncacheable answer from the remembered target clears the mapping.
    origin.headers.put("Cache-Control", "no-store");
    // This start goes straight to the remembered /moved, and its no-store answer clears the
    // mapping, so the next start asks /start again.
    start(factory.createDataSource(), "/start", Collections.emptyMap());
    origin.requests.clear();
    start(factory.createDataSource(), "/start", Collections.emptyMap());
    assertEquals(Arrays.asList("GET /start", "GET /moved"), origin.requests);
  }

  @Test
  public void refusesToValidateAnUnstableOrUncacheableResource() throws IOException {
    // Each response header below must stop the tail from being stored: a weak ETag, no-store,
    // no-cache, Vary: * and an encoded body.
    String[][] refusals = {
      {"ETag", "W/\"v1\""}, {"Cache-Control", "no-store"}, {"Cache-Control", "no-cache"}, {"Vary", "*"},
      // Not gzip, which media3 would decode to a body of unknown length before the check is reached.
      {"Content-Encoding", "br"}
    };
    for (String[] header : refusals) {
      origin.headers.clear();
      origin.headers.put(header[0], header[1]);
      assertCapturesNothing(header[0] + ": " + header[1]);
    }
    origin.headers.clear();

    DataSource source = factory().createDataSource();
    // A POST with a body, read first on the same source, must keep the following tail read from
    // being stored.
    read(
        source,
        new DataSpec.Builder()
            .setUri(origin.url("/video"))
            .setHttpMethod(DataSpec.HTTP_METHOD_POST)
            .setHttpBody(new byte[] {1})
            .build());
    read(source, tail("/video"));
    assertEquals("POST with a body", 0, indexFiles().length);

    // The start sends X-Variant a and the tail read sends b, so the tail must not be stored.
    start(source, "/video", Collections.singletonMap("X-Variant", "a"));
    read(
        source,
        tail("/video").buildUpon().setHttpRequestHeaders(Collections.singletonMap("X-Variant", "b")).build());
    assertEquals("changed request headers", 0, indexFiles().length);
  }

  @Test
  public void discardsATailThatIsNotMoovOrChangedOrReadInPart() throws IOException {
    // Same layout, but the last box is typed free instead of moov.
    origin.body = mp4("free");
    assertCapturesNothing("a tail that is not moov");

    origin.body = body;
    DataSource source = factory().createDataSource();
    start(source, "/video", Collections.emptyMap());
    // The ETag changes between the start and the tail read, so the tail must be discarded.
    origin.etag = "\"v2\"";
    read(source, tail("/video"));
    assertEquals("a tail under another ETag", 0, indexFiles().length);

    start(source, "/video", Collections.emptyMap());
    source.open(tail("/video"));
    // Only 8 of the 4096 tail bytes are read before close.
    source.read(new byte[8], 0, 8);
    source.close();
    assertEquals("a read that stops early", 0, indexFiles().length);
  }

  private StartupIndexDataSource.Factory factory() {
    // A new factory each call, but all of them share the one cache instance that forDirectory
    // returns for cacheDir.
    return new StartupIndexDataSource.Factory(
        new DefaultHttpDataSource.Factory(), StartupIndexCache.forDirectory(cacheDir), Collections.emptyMap());
  }

  private void assertCapturesNothing(String why) throws IOException {
    DataSource source = factory().createDataSource();
    start(source, "/video", Collections.emptyMap());
    read(source, tail("/video"));
    assertEquals(why, 0, indexFiles().length);
  }

  private File[] indexFiles() {
    return cacheDir.listFiles((dir, name) -> name.endsWith(".index"));
  }

  private DataSpec tail(String path) {
    // Unbounded read from the moov offset to the end of the resource, as a player asks for the
    // index.
    return new DataSpec(Uri.parse(origin.url(path)), MOOV_OFFSET, C.LENGTH_UNSET);
  }

  /** What a player does first: opens the resource at offset zero and reads the first box header. */
  private void start(DataSource source, String path, Map<String, String> headers) throws IOException {
    source.open(new DataSpec.Builder().setUri(origin.url(path)).setHttpRequestHeaders(headers).build());
    source.read(new byte[8], 0, 8);
    source.close();
  }

  private static byte[] read(DataSource source, DataSpec spec) throws IOException {
    source.open(spec);
    try {
      return drain(source);
    } finally {
      source.close();
    }
  }

  /**
   * Reads until C.RESULT_END_OF_INPUT, copying at most 1024 bytes per read.
   */
  private static byte[] drain(DataSource source) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    int read;
    while ((read = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
      out.write(buffer, 0, read);
    }
    return out.toByteArray();
  }

  /** An ftyp box, a 64 KiB mdat box and a last box of the given type, each with distinct bytes. */
  private static byte[] mp4(String lastType) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int[] sizes = {16, 8 + 65536, MOOV_SIZE};
    String[] types = {"ftyp", "mdat", lastType};
    for (int box = 0; box < 3; box++) {
      byte[] bytes = new byte[sizes[box]];
      // Box index is mixed into each byte, so equal offsets in different boxes hold different
      // values.
      for (int i = 8; i < bytes.length; i++) bytes[i] = (byte) (i * 31 + box);
      bytes[0] = (byte) (sizes[box] >>> 24);
      bytes[1] = (byte) (sizes[box] >>> 16);
      bytes[2] = (byte) (sizes[box] >>> 8);
      bytes[3] = (byte) sizes[box];
      for (int i = 0; i < 4; i++) bytes[4 + i] = (byte) types[box].charAt(i);
      out.write(bytes, 0, bytes.length);
    }
    return out.toByteArray();
  }

  /**
   * A loopback origin: serves its body with a strong ETag and byte ranges, redirects /start, fails
   * the paths it is told to, and records each request.
   */
  private static final class Origin {
    final HttpServer server;
    /**
     * Synchronized and concurrent collections because the server's handler thread writes these
     * while the test thread reads and changes them.
     */
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    final Map<String, String> headers = new ConcurrentHashMap<>();
    final Set<String> failing = ConcurrentHashMap.newKeySet();
    volatile byte[] body;
    volatile String etag = "\"v1\"";
    volatile String redirectTo = "/video";

    Origin(byte[] body) throws IOException {
      this.body = body;
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      server.createContext("/", this::handle);
      server.start();
    }

    String url(String path) {
      return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
      String path = exchange.getRequestURI().getPath();
      requests.add(exchange.getRequestMethod() + " " + path);
      // Drains the request body, as for the POST, before any response is sent.
      exchange.getRequestBody().readAllBytes();
      if (failing.contains(path)) {
        exchange.sendResponseHeaders(500, -1);
        exchange.close();
        return;
      }
      if (path.equals("/start")) {
        exchange.getResponseHeaders().set("Location", url(redirectTo));
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
        return;
      }
      byte[] bytes = body;
      exchange.getResponseHeaders().set("ETag", etag);
      headers.forEach(exchange.getResponseHeaders()::set);
      String range = exchange.getRequestHeaders().getFirst("Range");
      int from = 0;
      int to = bytes.length - 1;
      if (range != null) {
        // "bytes=65560-" splits to ["65560", ""]; the -1 limit keeps the empty end, which leaves
        // to at the last byte.
        String[] bounds = range.substring("bytes=".length()).split("-", -1);
        from = Integer.parseInt(bounds[0]);
        if (!bounds[1].isEmpty()) to = Integer.parseInt(bounds[1]);
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
      }
      // 206 with the exact length for a range request, 200 with the whole body otherwise.
      exchange.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes, from, to - from + 1);
      } catch (IOException closedEarly) {
        // The client stopped reading, as a player does after a box header.
      }
    }
  }
}
