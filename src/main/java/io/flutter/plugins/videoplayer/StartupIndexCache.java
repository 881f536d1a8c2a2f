/*
 * Stores moov atoms as files named from a caller-supplied key, each holding a fixed 32-byte header
 * followed by the atom, and serves them back only while they still match the resource length and
 * offset they were captured at. put writes to a temporary ".part" file and renames it into place,
 * then trims the directory by age and total size. get rejects entries that are stale, malformed or
 * fail their CRC-32, and deletes them, so a bad file is never returned twice. Instances are shared
 * per directory, and their synchronized methods serialize reads and writes within the process.
 */
package io.flutter.plugins.videoplayer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * A bounded cache for moov atoms. This is advisory data, so callers must ignore every failure and
 * fall back to normal media loading.
 */
final class StartupIndexCache {
  /**
   * Entries may be at most 8 MiB and the directory at most 32 MiB in total; any file older than
   * six hours is treated as stale by both get and trim.
   */
  static final int MAX_ENTRY_BYTES = 8 * 1024 * 1024;
  static final long MAX_TOTAL_BYTES = 32L * 1024 * 1024;
  private static final long MAX_AGE_MS = 6L * 60L * 60L * 1000L;
  private static final int MAGIC = 0x4E534943; // NSIC
  /**
   * 4 + 8 + 8 + 4 + 8 = 32 bytes: magic, offset, total length, entry length and CRC-32, in the
   * order put writes them and readEntry reads them.
   */
  private static final int HEADER_BYTES = 32;
  private static final Map<String, StartupIndexCache> INSTANCES = new HashMap<>();

  private final File directory;

  /**
   * Deletes leftover ".part" files whose rename never happened, so interrupted writes do not build
   * up.
   */
  StartupIndexCache(File directory) {
    this.directory = directory;
    try {
      File[] partials =
          directory.listFiles(
              (dir, name) -> name.startsWith("index-") && name.endsWith(".part"));
      if (partials != null) {
        for (File file : partials) {
          remove(file);
        }
      }
    } catch (SecurityException ignored) {
    }
  }

  /**
   * Synchronized on the class so that two callers cannot create two instances for one path, which
   * would defeat the per-instance locking of get and put.
   */
  static synchronized StartupIndexCache forDirectory(File directory) {
    String key = directory.getAbsolutePath();
    StartupIndexCache cache = INSTANCES.get(key);
    if (cache == null) {
      cache = new StartupIndexCache(directory);
      INSTANCES.put(key, cache);
    }
    return cache;
  }

  /**
   * Returns the SHA-256 of the UTF-8 bytes as 64 lowercase hex digits; SHA-256 is a required
   * algorithm on every Java platform.
   */
  static String digest(String value) {
    try {
      byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
      StringBuilder result = new StringBuilder(64);
      for (byte b : bytes) {
        result.append(String.format(Locale.ROOT, "%02x", b & 0xff));
      }
      return result.toString();
    } catch (NoSuchAlgorithmException impossible) {
      throw new AssertionError(impossible);
    }
  }

  /**
   * Requires free heap headroom of four times the entry plus 32 MiB; an 8 MiB entry needs 8 × 4 +
   * 32 = 64 MiB.
   */
  static boolean hasMemoryBudget(long entryBytes) {
    Runtime runtime = Runtime.getRuntime();
    long used = runtime.totalMemory() - runtime.freeMemory();
    return runtime.maxMemory() - used >= entryBytes * 4L + MAX_TOTAL_BYTES;
  }

  synchronized Entry get(String key, long totalLength, long position) {
    File file = new File(directory, key + ".index");
    try {
      // A missing file reports a lastModified of 0, which makes the age huge, so it takes the
      // removal path; a clock moved backwards gives a negative age and is removed too.
      long age = System.currentTimeMillis() - file.lastModified();
      if (age < 0 || age >= MAX_AGE_MS || !file.isFile()) {
        remove(file);
        return null;
      }
      return readEntry(file, totalLength, position);
    } catch (IOException | SecurityException ignored) {
      remove(file);
      return null;
    }
  }

  /**
   * Any mismatch throws, so get deletes the file; a position outside the entry or too little
   * memory returns null and leaves the file in place.
   */
  private Entry readEntry(File file, long totalLength, long position) throws IOException {
    try (DataInputStream in =
        new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
      if (in.readInt() != MAGIC) throw new IOException("Invalid cache header");
      long offset = in.readLong();
      long cachedTotal = in.readLong();
      int length = in.readInt();
      long expectedCrc = in.readLong();
      // The entry must be exactly the tail of the resource: with a total of 10,000,000 and an
      // offset of 9,000,000, the length must be 1,000,000 and the file 1,000,032 bytes.
      if (cachedTotal != totalLength
          || length < 8
          || length > MAX_ENTRY_BYTES
          || offset < 0
          || offset > totalLength
          || totalLength - offset != length
          || file.length() != HEADER_BYTES + (long) length) {
        throw new IOException("Invalid cache boundaries");
      }
      if (position < offset || position >= totalLength) return null;
      if (!hasMemoryBudget(length)) return null;

      byte[] bytes = new byte[length];
      in.readFully(bytes);
      CRC32 crc = new CRC32();
      crc.update(bytes);
      if (crc.getValue() != expectedCrc || !isMoov(bytes)) {
        throw new IOException("Invalid index");
      }
      // Refreshing the timestamp restarts the six-hour window and moves the entry to the back of
      // trim's deletion order.
      file.setLastModified(System.currentTimeMillis());
      return new Entry(offset, bytes);
    }
  }

  /**
   * Silently drops anything that is not a whole trailing moov atom, keeping the same bounds that
   * readEntry later enforces.
   */
  synchronized void put(String key, long totalLength, long offset, byte[] bytes) {
    if (bytes.length < 8
        || bytes.length > MAX_ENTRY_BYTES
        || !isMoov(bytes)
        || offset < 0
        || totalLength - offset != bytes.length) {
      return;
    }
    File temporary = null;
    try {
      if (!directory.isDirectory() && !directory.mkdirs()) return;
      temporary = File.createTempFile("index-", ".part", directory);
      CRC32 crc = new CRC32();
      crc.update(bytes);
      try (DataOutputStream out =
          new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temporary)))) {
        out.writeInt(MAGIC);
        out.writeLong(offset);
        out.writeLong(totalLength);
        out.writeInt(bytes.length);
        out.writeLong(crc.getValue());
        out.write(bytes);
      }

      File target = new File(directory, key + ".index");
      // A rename can fail when the target already exists, so the old entry is removed and the
      // rename tried once more.
      if (!temporary.renameTo(target)) {
        remove(target);
        if (!temporary.renameTo(target)) return;
      }
      // Clearing the reference stops the finally block from deleting the file that is now the
      // entry.
      temporary = null;
      trim();
    } catch (IOException | SecurityException ignored) {
      // The index cache is an optimization and must never affect playback.
    } finally {
      if (temporary != null) remove(temporary);
    }
  }

  /**
   * The first four bytes are a big-endian atom size, which must be at least 8 and fit inside the
   * array.
   */
  static boolean isMoov(byte[] bytes) {
    if (bytes.length < 8 || bytes[4] != 'm' || bytes[5] != 'o' || bytes[6] != 'o' || bytes[7] != 'v') {
      return false;
    }
    long size =
        ((long) (bytes[0] & 0xff) << 24)
            | ((long) (bytes[1] & 0xff) << 16)
            | ((long) (bytes[2] & 0xff) << 8)
            | (bytes[3] & 0xffL);
    return size >= 8 && size <= bytes.length;
  }

  private void trim() {
    File[] files = directory.listFiles((dir, name) -> name.endsWith(".index"));
    if (files == null) return;
    // Oldest first, so while the total is above 32 MiB the least recently used files go first;
    // expired files are deleted whatever the total.
    Arrays.sort(files, Comparator.comparingLong(File::lastModified));
    long total = 0;
    for (File file : files) total += file.length();
    long now = System.currentTimeMillis();
    for (File file : files) {
      long age = now - file.lastModified();
      if (total > MAX_TOTAL_BYTES || age < 0 || age >= MAX_AGE_MS) {
        long size = file.length();
        if (file.delete()) total -= size;
      }
    }
  }

  private static void remove(File file) {
    try {
      if (file.exists()) file.delete();
    } catch (SecurityException ignored) {
    }
  }

  /**
   * offset is the position within the resource of bytes[0].
   */
  static final class Entry {
    final long offset;
    final byte[] bytes;

    Entry(long offset, byte[] bytes) {
      this.offset = offset;
      this.bytes = bytes;
    }
  }
}
