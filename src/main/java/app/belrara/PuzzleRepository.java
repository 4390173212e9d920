/*
 * Reads puzzles shipped as app assets under a "puzzles" directory, where each .cpr file holds one
 * encoded puzzle per non-blank line. A uri's path names a directory or a .cpr file, and its
 * version is the one-based line number. The lines of each file are kept in a shared LRU cache, so
 * listing and loading the same file read it only once until it is evicted. loadPuzzle splits a
 * line into its puzzle, solution and colour parts for BelraRaData.
 */
package app.belrara;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import android.content.Context;

import androidx.collection.LruCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

public final class PuzzleRepository {

  private static final Logger LOG = LoggerFactory.getLogger("BelraRaAssetsRepository");

  // Cache size is measured in lines, not in files.
  private static final LruCache<String, List<String>> lineCache = new LruCache<>(5000) {
    @Override
    protected int sizeOf(String key, List<String> value) {
      return value.size();
    }
  };

  /**
   * A failed read returns null and is not cached, so a missing asset is read again on every call.
   */
  private static List<String> getCachedLines(Context context, String assetName) {
    var cache = lineCache;
    var lines = cache.get(assetName);
    if (lines == null) {
      lines = readLines(context, assetName);
      if (lines == null) {
        return null;
      }
      cache.put(assetName, lines);
    }
    return lines;
  }

  private static String getCpr(PuzzleUri baseUri) {
    return getDirectory(baseUri) + ".cpr";
  }

  /**
   * Adds the asset root and supplies a slash when the path lacks one: "" gives "puzzles", and both
   * "/a" and "a" give "puzzles/a".
   */
  private static String getDirectory(PuzzleUri baseUri) {
    String dir;
    if (baseUri.path.isEmpty()) {
      dir = "puzzles";
    } else {
      var precursor = baseUri.path.startsWith("/") ? "puzzles" : "puzzles/";
      dir = precursor + baseUri.path;
    }
    return dir;
  }

  /**
   * If the path is non-empty and names a readable .cpr file, the result is one versioned uri per
   * line, numbered from 1. Otherwise the path is treated as an asset directory, and its sorted
   * entries become child uris with ".cpr" stripped and duplicates dropped.
   */
  public static List<PuzzleUri> listChildren(Context context, PuzzleUri baseUri) {
    LOG.debug("list(baseUri={})", baseUri);

    List<PuzzleUri> result = new ArrayList<>();

    if (!baseUri.path.isEmpty()) {
      var lines = getCachedLines(context, getCpr(baseUri));
      if (lines != null) {
        int i = 0;
        for (int size = lines.size(); i < size; i++) {
          result.add(PuzzleUri.ofVersion(baseUri.path, i + 1));
        }
        return result;
      }
    }

    var assetName = getDirectory(baseUri);

    String[] names;
    try {
      names = context.getAssets().list(assetName);
    } catch (IOException e) {
      LOG.error("Error listing uri", e);
      return result;
    }

    if (names != null) {
      Arrays.sort(names);
      for (var name : names) {
        // Robolectric's asset manager lists sub-directories too ("05x05/l1.cpr"): keep the child.
        name = name.split("/")[0];
        if (name.endsWith(".cpr")) {
          name = name.substring(0, name.length() - 4);
        }
        if (!result.contains(baseUri.appendSegment(name))) {
          result.add(baseUri.appendSegment(name));
        }
      }
    }

    return result;
  }

  /**
   * Splits the line at its first two colons at most: "p" gives only a puzzle, "p:s" adds solution
   * s, and "p:s:c" adds colours c. Any further colons stay inside c.
   */
  public static BelraRaData loadPuzzle(Context context, PuzzleUri puzzleUri) {
    LOG.debug("load(puzzleUri={})", puzzleUri);

    var encoded = readPuzzleLine(context, puzzleUri);

    var i = encoded.indexOf(':');
    if (i == -1) {
      return new BelraRaData(encoded, "", "");
    }

    var puzzle = encoded.substring(0, i);

    i++;
    var j = encoded.indexOf(':', i);
    if (j == -1) {
      var solution = encoded.substring(i);
      return new BelraRaData(puzzle, solution, "");
    }

    var solution = encoded.substring(i, j);
    var colors = encoded.substring(j + 1);
    return new BelraRaData(puzzle, solution, colors);
  }

  /**
   * Trims each line, cuts off anything from "//" onward, and skips lines that end up empty;
   * returns null on any read error.
   */
  private static List<String> readLines(Context context, String assetName) {
    try (InputStream in = context.getAssets().open(assetName)) {
      var lines = new ArrayList<String>();

      var reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8), 512);
      String line;
      while ((line = reader.readLine()) != null) {
        line = line.trim();
        var index = line.indexOf("//");
        if (index != -1) {
          line = line.substring(0, index).trim();
        }
        if (line.length() == 0) {
          continue;
        }
        lines.add(line);
      }
      return lines;
    } catch (IOException e) {
      return null;
    }
  }

  private static String readPuzzleLine(Context context, PuzzleUri uri) {
    var assetName = getCpr(uri);
    // The version is a one-based line number, so version "3" reads the line at index 2. A version
    // that is not a number throws NumberFormatException.
    int lineIndex = Integer.parseInt(uri.version) - 1;

    var lines = getCachedLines(context, assetName);
    if (lines == null) {
      LOG.error("Error loading {}", uri);
      throw new NoSuchElementException(assetName);
    }

    if (lineIndex >= lines.size()) {
      throw new NoSuchElementException(lineIndex + " of " + lines.size());
    }

    return lines.get(lineIndex);
  }
}
