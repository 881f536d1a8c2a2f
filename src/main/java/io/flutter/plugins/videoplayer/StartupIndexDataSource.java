/*
 * Wraps an upstream media3 DataSource and short-circuits reads of a resource's trailing moov atom.
 * A bodiless GET at offset zero whose response carries a quoted ETag, cacheable headers and no
 * content encoding "validates" the resource: its URI, length, headers and a digest key are kept on
 * the instance. A later open past zero on the same URI first asks StartupIndexCache; on a hit it
 * serves bytes from memory and never opens upstream. On a miss it opens upstream, possibly at a
 * redirect target remembered in a map shared through the Factory. If the request spans exactly to
 * the end within 8 MiB, read captures the bytes and close stores them.
 */
package io.flutter.plugins.videoplayer;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves a previously cached trailing moov segment of a resource validated by an offset-zero
 * request, and captures that segment from upstream when it is read in full. A segment larger than
 * MAX_ENTRY_BYTES is not cached.
 */
final class StartupIndexDataSource implements DataSource {
  private final DataSource upstream;
  private final StartupIndexCache cache;
  private final String headersKey;
  /**
   * Maps a URI and request-headers key to the effective URI of an earlier response; shared by
   * every source one Factory creates.
   */
  private final Map<String, Uri> resolvedStorageUris;
  private Map<String, List<String>> validatedHeaders = Collections.emptyMap();

  /**
   * Describe the last validated resource; cacheKey being null disables both cache lookups and
   * capture.
   */
  private String validatedUri;
  private String validatedRequestHeadersKey;
  private String cacheKey;
  private long totalLength;
  private Uri validatedEffectiveUri;

  /**
   * On a hit, read copies from cached.bytes between cachedPosition and cachedLimit instead of
   * calling upstream.
   */
  private StartupIndexCache.Entry cached;
  private int cachedPosition;
  private int cachedLimit;

  private boolean upstreamOpen;
  /**
   * Buffers upstream bytes from captureOffset until captureLength are seen; set to null to abandon
   * the capture.
   */
  private ByteArrayOutputStream capture;
  private boolean capturePrefixChecked;
  private long captureOffset;
  private long captureLength;

  private StartupIndexDataSource(
      DataSource upstream,
      StartupIndexCache cache,
      Map<String, String> headers,
      Map<String, Uri> resolvedStorageUris) {
    this.upstream = upstream;
    this.cache = cache;
    this.resolvedStorageUris = resolvedStorageUris;
    this.headersKey = requestHeadersKey(headers);
  }

  StartupIndexDataSource(
      DataSource upstream, StartupIndexCache cache, Map<String, String> headers) {
    this(upstream, cache, headers, new ConcurrentHashMap<>());
  }

  @Override
  public void addTransferListener(TransferListener transferListener) {
    upstream.addTransferListener(transferListener);
  }

  @Override
  public long open(DataSpec dataSpec) throws IOException {
    cached = null;
    capture = null;
    capturePrefixChecked = false;
    upstreamOpen = false;
    String requestHeadersKey = requestHeadersKey(dataSpec.httpRequestHeaders);
    boolean bodilessGet = dataSpec.httpMethod == DataSpec.HTTP_METHOD_GET && dataSpec.httpBody == null;

    if (bodilessGet) {
      // The cache key includes the request headers, so a change in them invalidates what was
      // validated.
      if (validatedRequestHeadersKey != null && !validatedRequestHeadersKey.equals(requestHeadersKey)) {
        clearValidation();
      }
    } else {
      clearValidation();
    }

    // Example: offset 9,000,000 and position 9,500,000 give cachedPosition 500,000; a
    // 1,000,000-byte entry leaves 500,000, and a requested length of 4,096 sets cachedLimit to
    // 504,096.
    if (cacheKey != null && dataSpec.position > 0 && dataSpec.uri.toString().equals(validatedUri)) {
      cached = cache.get(cacheKey, totalLength, dataSpec.position);
      if (cached != null) {
        // The int cast holds because get only returns entries covering the position and entries
        // never exceed 8 MiB.
        cachedPosition = (int) (dataSpec.position - cached.offset);
        long remaining = cached.bytes.length - (long) cachedPosition;
        if (dataSpec.length != C.LENGTH_UNSET) {
          remaining = Math.min(dataSpec.length, remaining);
        }
        cachedLimit = cachedPosition + (int) remaining;
        return remaining;
      }
    }

    // Offset zero revalidates below, and any other URI makes the old validation irrelevant.
    if (dataSpec.position == 0 || !dataSpec.uri.toString().equals(validatedUri)) {
      clearValidation();
    }

    Uri storageUri = null;
    // The newline separates the URI from the hashed request headers.
    String storageKey = dataSpec.uri.toString() + "\n" + requestHeadersKey;
    if (bodilessGet) {
      storageUri = resolvedStorageUris.get(storageKey);
    }
    DataSpec requestSpec = storageUri == null ? dataSpec : dataSpec.buildUpon().setUri(storageUri).build();
    upstreamOpen = true;
    long contentLength;
    try {
      contentLength = upstream.open(requestSpec);
    } catch (IOException exception) {
      // A remembered redirect target that fails is forgotten and the original URI retried; a
      // failure of the original URI propagates.
      if (storageUri == null) throw exception;
      resolvedStorageUris.remove(storageKey);
      contentLength = upstream.open(dataSpec);
    }

    Uri upstreamUri = upstream.getUri();
    Map<String, List<String>> responseHeaders = upstream.getResponseHeaders();
    // Only differing effective URIs from cacheable bodiless GETs are remembered; anything else
    // clears the entry.
    if (bodilessGet && permitsCache(responseHeaders) && upstreamUri != null && !upstreamUri.equals(dataSpec.uri)) {
      resolvedStorageUris.put(storageKey, upstreamUri);
    } else {
      resolvedStorageUris.remove(storageKey);
    }
    if (dataSpec.position == 0 && bodilessGet) {
      validate(dataSpec, contentLength, responseHeaders, requestHeadersKey);
    }
    boolean sameResource = cacheKey != null && dataSpec.uri.toString().equals(validatedUri);
    // Example: total 10,000,000 and position 9,000,000 leave a 1,000,000-byte tail, which is
    // captured only if upstream reports exactly that length with the same ETag.
    if (sameResource
        && dataSpec.position > 0
        && totalLength > dataSpec.position
        && totalLength - dataSpec.position <= StartupIndexCache.MAX_ENTRY_BYTES
        && contentLength == totalLength - dataSpec.position
        && sameStrongEtag(responseHeaders, validatedHeaders)
        && permitsCache(responseHeaders)
        && StartupIndexCache.hasMemoryBudget(contentLength)) {
      captureOffset = dataSpec.position;
      captureLength = contentLength;
      // Initial capacity is capped at 64 KiB; the stream grows as data arrives.
      capture = new ByteArrayOutputStream((int) Math.min(contentLength, 64 * 1024));
    }
    return contentLength;
  }

  private void validate(
      DataSpec dataSpec,
      long contentLength,
      Map<String, List<String>> responseHeaders,
      String requestHeadersKey) {
    // Cleared first, so a response that fails any check leaves nothing validated.
    clearValidation();
    String etag = header(responseHeaders, "ETag");
    String contentEncoding = header(responseHeaders, "Content-Encoding");
    // Weak ETags begin with W/ and fail the quote test; an encoded body would make stored bytes
    // differ from byte offsets in the resource.
    if (contentLength > 0
        && etag != null
        && etag.startsWith("\"")
        && etag.endsWith("\"")
        && permitsCache(responseHeaders)
        && (contentEncoding == null || contentEncoding.equalsIgnoreCase("identity"))) {
      validatedUri = dataSpec.uri.toString();
      validatedRequestHeadersKey = requestHeadersKey;
      totalLength = contentLength;
      validatedHeaders = responseHeaders;
      validatedEffectiveUri = upstream.getUri();
      // Changing the URI, ETag, length, factory headers or request headers yields a different key,
      // so stale entries are never matched.
      cacheKey =
          StartupIndexCache.digest(validatedUri + "\n" + etag + "\n" + totalLength + "\n" + headersKey + "\n" + validatedRequestHeadersKey);
    }
  }

  private void clearValidation() {
    validatedUri = null;
    cacheKey = null;
    validatedRequestHeadersKey = null;
    totalLength = 0;
    validatedHeaders = Collections.emptyMap();
    validatedEffectiveUri = null;
  }

  private static String requestHeadersKey(Map<String, String> headers) {
    StringBuilder result = new StringBuilder();
    // The TreeMap makes header order irrelevant, and length prefixes keep joins distinct:
    // {"ab":"c"} becomes "2:ab1:c" while {"a":"bc"} becomes "1:a2:bc".
    for (Map.Entry<String, String> header : new TreeMap<>(headers).entrySet()) {
      result
          .append(header.getKey().length())
          .append(':')
          .append(header.getKey())
          .append(header.getValue().length())
          .append(':')
          .append(header.getValue());
    }
    return StartupIndexCache.digest(result.toString());
  }

  /**
   * Case-insensitive lookup returning the first value, or null when absent or empty.
   */
  static String header(Map<String, List<String>> headers, String name) {
    for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
      if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name) && entry.getValue() != null && !entry.getValue().isEmpty()) {
        return entry.getValue().get(0);
      }
    }
    return null;
  }

  private static boolean permitsCache(Map<String, List<String>> headers) {
    String cacheControl = header(headers, "Cache-Control");
    String vary = header(headers, "Vary");
    // Substring checks on the lowercased Cache-Control value, so a directive anywhere in the list
    // blocks caching, as does a Vary of "*".
    return (cacheControl == null
            || (!cacheControl.toLowerCase(Locale.ROOT).contains("no-store")
                && !cacheControl.toLowerCase(Locale.ROOT).contains("no-cache")))
        && (vary == null || !vary.trim().equals("*"));
  }

  private static boolean sameStrongEtag(
      Map<String, List<String>> responseHeaders, Map<String, List<String>> validatedHeaders) {
    String etag = header(responseHeaders, "ETag");
    // Both sides must carry an ETag; the validated one was already checked to be quoted.
    return etag != null && etag.equals(header(validatedHeaders, "ETag"));
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    if (length == 0) return 0;
    if (cached != null) {
      int read = Math.min(length, cachedLimit - cachedPosition);
      // Reaching cachedLimit ends the stream without touching upstream.
      if (read == 0) return C.RESULT_END_OF_INPUT;
      System.arraycopy(cached.bytes, cachedPosition, buffer, offset, read);
      cachedPosition += read;
      return read;
    }
    try {
      int read = upstream.read(buffer, offset, length);
      if (capture != null && read > 0) {
        // More bytes than the reported length abandon the capture rather than store a mismatched
        // entry.
        if (capture.size() + (long) read > captureLength) {
          capture = null;
        } else {
          capture.write(buffer, offset, read);
          // The atom type is checked once, as soon as eight bytes are buffered, so non-moov data
          // stops being copied early.
          if (!capturePrefixChecked && capture.size() >= 8) {
            capturePrefixChecked = true;
            if (!hasMoovPrefix(capture.toByteArray())) capture = null;
          }
        }
      }
      return read;
    } catch (IOException exception) {
      // A failed read drops the capture, so a partial segment can never be stored by close.
      capture = null;
      throw exception;
    }
  }

  /**
   * Callers only pass arrays of at least eight bytes.
   */
  private static boolean hasMoovPrefix(byte[] bytes) {
    return bytes[4] == 'm' && bytes[5] == 'o' && bytes[6] == 'o' && bytes[7] == 'v';
  }

  @Override
  public Uri getUri() {
    // On a cache hit upstream was never opened, so the values recorded at validation are reported
    // instead.
    return cached != null ? validatedEffectiveUri : upstream.getUri();
  }

  @Override
  public Map<String, List<String>> getResponseHeaders() {
    return cached != null ? validatedHeaders : upstream.getResponseHeaders();
  }

  @Override
  public void close() throws IOException {
    try {
      // Stores only a complete capture, and only while the resource is still validated.
      if (capture != null && capture.size() == captureLength && cacheKey != null) {
        cache.put(cacheKey, totalLength, captureOffset, capture.toByteArray());
      }
    } finally {
      // Runs even if put throws, so state resets and upstream is closed once, only when open
      // actually opened it.
      capture = null;
      cached = null;
      if (upstreamOpen) {
        upstreamOpen = false;
        upstream.close();
      }
    }
  }

  static final class Factory implements DataSource.Factory {
    private final DataSource.Factory upstreamFactory;
    private final StartupIndexCache cache;
    private final Map<String, String> headers;
    private final Map<String, Uri> resolvedStorageUris = new ConcurrentHashMap<>();

    Factory(
        DataSource.Factory upstreamFactory,
        StartupIndexCache cache,
        Map<String, String> headers) {
      this.upstreamFactory = upstreamFactory;
      this.cache = cache;
      // Copied into a sorted, unmodifiable map so later changes by the caller cannot alter the key
      // of existing sources.
      this.headers = Collections.unmodifiableMap(new TreeMap<>(headers));
    }

    @Override
    public DataSource createDataSource() {
      return new StartupIndexDataSource(
          upstreamFactory.createDataSource(), cache, headers, resolvedStorageUris);
    }
  }
}
