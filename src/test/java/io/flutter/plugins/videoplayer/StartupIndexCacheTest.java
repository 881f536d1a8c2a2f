/*
 * Tests the on-disk cache of moov tails through its public calls only. Opening a directory deletes
 * leftover .part files and returns one shared instance per path. A stored entry comes back for any
 * position inside its tail. Entries are trimmed least recently used first to 32 MiB. A read
 * deletes a corrupt or expired entry, but a miss by position keeps the file. Each test works in a
 * fresh temporary folder and ages entries by setting last-modified times on their .index files.
 */
package io.flutter.plugins.videoplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupIndexCacheTest {
  private static final long HOUR_MS = 60L * 60L * 1000L;
  /**
   * Resource length passed as the total for each entry, so a 4096-byte tail covers offsets 95,904
   * to 99,999.
   */
  private static final long TOTAL = 100_000;

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void sweepsPartFilesAndRoundTripsAnEntry() throws IOException {
    File dir = folder.newFolder();
    File partial = new File(dir, "index-123.part");
    assertTrue(partial.createNewFile());
    StartupIndexCache cache = StartupIndexCache.forDirectory(dir);
    assertFalse(partial.exists());
    // A separate File with an equal path yields the same instance, so instances are matched by
    // path rather than by File identity.
    assertSame(cache, StartupIndexCache.forDirectory(new File(dir.getPath())));

    byte[] moov = moov(4096);
    cache.put("a", TOTAL, TOTAL - moov.length, moov);
    // Position 99,990 lies inside the stored tail [95,904, 100,000), so the entry is found even
    // though the read does not start at its offset.
    StartupIndexCache.Entry entry = cache.get("a", TOTAL, TOTAL - 10);
    assertEquals(TOTAL - moov.length, entry.offset);
    assertArrayEquals(moov, entry.bytes);
  }

  @Test
  public void trimsTheLeastRecentlyUsedEntriesTo32MiB() throws IOException {
    File dir = folder.newFolder();
    StartupIndexCache cache = StartupIndexCache.forDirectory(dir);
    // Four 7 MiB entries take 28 MiB, which fits under 32 MiB; a fifth would make 35 MiB, so
    // exactly one must go.
    byte[] moov = moov(7 * 1024 * 1024);
    long total = moov.length + 1000L;
    long now = System.currentTimeMillis();
    for (int i = 0; i < 4; i++) {
      cache.put("k" + i, total, 1000, moov);
      // Backdating k0 by 4 hours down to k3 by 1 hour fixes a strict age order, whatever the
      // timestamp resolution of the file system.
      assertTrue(new File(dir, "k" + i + ".index").setLastModified(now - (4 - i) * HOUR_MS));
    }
    // The oldest write is used again, so the second oldest is the least recently used.
    cache.get("k0", total, 1000);
    cache.put("k4", total, 1000, moov);
    for (int i = 0; i < 5; i++) {
      // Only k1 is expected to be gone; k0 survives because the get above refreshed it.
      assertEquals("k" + i, i != 1, new File(dir, "k" + i + ".index").exists());
    }
  }

  @Test
  public void removesCorruptAndStaleEntriesButKeepsOneMissedByPosition() throws IOException {
    File dir = folder.newFolder();
    StartupIndexCache cache = StartupIndexCache.forDirectory(dir);
    byte[] moov = moov(4096);
    long offset = TOTAL - moov.length;
    File file = new File(dir, "a.index");

    cache.put("a", TOTAL, offset, moov);
    try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
      // Targets moov byte 100, which this test places 32 bytes past the start of the file, so only
      // the payload changes and the CRC check must catch it.
      raf.seek(32 + 100);
      raf.write(moov[100] ^ 1);
    }
    assertNull(cache.get("a", TOTAL, offset));
    assertFalse("a payload failing the CRC", file.exists());

    cache.put("a", TOTAL, offset, moov);
    // Six hours and one minute, just past the 6-hour limit.
    assertTrue(file.setLastModified(System.currentTimeMillis() - 6 * HOUR_MS - 60_000));
    assertNull(cache.get("a", TOTAL, offset));
    assertFalse("an entry older than 6 hours", file.exists());

    cache.put("a", TOTAL, offset, moov);
    // offset - 1 is one byte before the tail, and TOTAL is past its last byte, so both reads miss
    // without deleting the entry.
    assertNull(cache.get("a", TOTAL, offset - 1));
    assertNull(cache.get("a", TOTAL, TOTAL));
    assertTrue("a position outside the tail", file.exists());
  }

  /**
   * Builds a box with a big-endian size in bytes 0 to 3, type moov in bytes 4 to 7, and the low
   * byte of each index after that.
   */
  private static byte[] moov(int size) {
    byte[] bytes = new byte[size];
    for (int i = 8; i < size; i++) bytes[i] = (byte) i;
    bytes[0] = (byte) (size >>> 24);
    bytes[1] = (byte) (size >>> 16);
    bytes[2] = (byte) (size >>> 8);
    bytes[3] = (byte) size;
    bytes[4] = 'm';
    bytes[5] = 'o';
    bytes[6] = 'o';
    bytes[7] = 'v';
    return bytes;
  }
}
