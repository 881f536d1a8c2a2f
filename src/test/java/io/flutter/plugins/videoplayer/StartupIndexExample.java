/*
 * Runs two player-like starts of the MP4 at the url system property through one factory whose
 * cache lives in the app cache directory. Each start walks the top-level boxes by reopening at
 * each box's offset until it finds moov. It then reads moov to the end, closes, and prints moov's
 * position and size with the bytes counted as network transfers, so the two starts' counts can be
 * compared.
 */
package io.flutter.plugins.videoplayer;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.TransferListener;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A player's two starts of the MP4 at -Durl: each walks the top-level boxes to the moov box and
 * prints its offset, its size and the bytes that came from the network.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupIndexExample {
  @Test
  public void twoStarts() throws IOException {
    Uri uri = Uri.parse(System.getProperty("url"));
    StartupIndexDataSource.Factory factory =
        new StartupIndexDataSource.Factory(
            new DefaultHttpDataSource.Factory(),
            StartupIndexCache.forDirectory(RuntimeEnvironment.getApplication().getCacheDir()),
            Collections.emptyMap());
    for (int start = 1; start <= 2; start++) {
      // A one-element array so the anonymous listener can add to the count.
      long[] networkBytes = {0};
      DataSource source = factory.createDataSource();
      source.addTransferListener(
          new TransferListener() {
            @Override
            public void onTransferInitializing(DataSource s, DataSpec spec, boolean isNetwork) {}

            @Override
            public void onTransferStart(DataSource s, DataSpec spec, boolean isNetwork) {}

            @Override
            public void onBytesTransferred(
                DataSource s, DataSpec spec, boolean isNetwork, int bytesTransferred) {
              // Only network transfers are counted, so bytes served by the cache are left out.
              if (isNetwork) networkBytes[0] += bytesTransferred;
            }

            @Override
            public void onTransferEnd(DataSource s, DataSpec spec, boolean isNetwork) {}
          });
      long position = 0;
      while (true) {
        // Each box gets its own unbounded open at its offset, as a player does when it seeks from
        // box to box.
        source.open(new DataSpec(uri, position, C.LENGTH_UNSET));
        byte[] header = new byte[8];
        readFully(source, header);
        // Big-endian 32-bit box size from the first four header bytes.
        long size =
            ((header[0] & 0xffL) << 24)
                | ((header[1] & 0xffL) << 16)
                | ((header[2] & 0xffL) << 8)
                | (header[3] & 0xffL);
        // Sizes 0 and 1 mean to-end-of-file and a 64-bit size in MP4; this walker handles neither,
        // so it stops.
        if (size < 8) throw new IOException("Unsupported box size " + size + " at " + position);
        if (new String(header, 4, 4, StandardCharsets.US_ASCII).equals("moov")) {
          // Reads the whole moov before closing, since a tail read that stops early is not stored.
          readFully(source, new byte[(int) size - 8]);
          source.close();
          System.out.println(
              "start " + start + ": moov at " + position + ", " + size + " bytes; "
                  + networkBytes[0] + " bytes from the network");
          break;
        }
        source.close();
        // Moves to the next box; for example, a 16-byte ftyp puts the next box at 16.
        position += size;
      }
    }
  }

  private static void readFully(DataSource source, byte[] buffer) throws IOException {
    // read may return fewer bytes than asked, so this loops until the buffer is full and throws
    // EOFException if input ends first.
    for (int done = 0; done < buffer.length; ) {
      int read = source.read(buffer, done, buffer.length - done);
      if (read == C.RESULT_END_OF_INPUT) throw new EOFException();
      done += read;
    }
  }
}
