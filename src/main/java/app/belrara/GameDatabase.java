/*
 * Stores game states in a SQLite "games" table and keeps a "cloud" table holding a base hash and
 * dirty flag for each type and slot. Saving or resetting a game writes the game row and then marks
 * that game's slot dirty before the transaction is committed. Cloud rows are mirrored in an
 * in-memory map that is loaded on first use and updated after each successful cloud write. Reads
 * go through GameQuery, a builder whose settings are passed to queryGameList. SQLiteHelper creates
 * the schema and upgrades older database files one version at a time.
 */
package app.belrara;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import com.mimevel.cloudsync.LocalMetaData;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

public class GameDatabase {
  private static final Logger LOG = LoggerFactory.getLogger("BelraRaDatabase");

  /**
   * ALL_COLUMNS adds only the trailing mementos blob to COLUMNS_WITHOUT_MEMENTOS, so queries that
   * skip mementos never read the blob.
   */
  private static final String[] ALL_COLUMNS = {
          "scheme", "base", "entity",
          "puzzle", "solution", "colors",
          "timer", "solved", "reset", "modified",
          "mementos"
  };

  private static final String[] COLUMNS_WITHOUT_MEMENTOS = {
          "scheme", "base", "entity",
          "puzzle", "solution", "colors",
          "timer", "solved", "reset", "modified"
  };

  /**
   * Puts slot at index 10, and queryForReset reads it by that position; inserting a column before
   * it would shift the index.
   */
  private static final String[] COLUMNS_WITH_SLOT = {
          "scheme", "base", "entity",
          "puzzle", "solution", "colors",
          "timer", "solved", "reset", "modified", "slot"
  };

  private final SQLiteHelper dbHelper;

  /**
   * Keyed by cloud type and then by slot. It stays null until getCloudCache first loads it from
   * the cloud table.
   */
  private Map<String, SparseArray<LocalMetaData>> cloudCache;
  /**
   * Picks the slot only when saveGame inserts a new row; existing rows keep their stored slot.
   */
  private SlotAllocator slotAllocator = new BucketHasher();

  GameDatabase(Context context) {
    dbHelper = new SQLiteHelper(context);
  }

  private static void createTables(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE games (" +
            "_id INTEGER PRIMARY KEY, " +
            "scheme TEXT, " +
            "base TEXT, " +
            "entity TEXT, " +
            "puzzle TEXT, " +
            "solution TEXT, " +
            "colors TEXT, " +
            "timer INTEGER, " +
            "solved BOOLEAN, " +
            "reset BOOLEAN, " +
            "modified INTEGER, " +
            "mementos BLOB, " +
            "slot INTEGER" +
            ");");
    db.execSQL("CREATE TABLE cloud (" +
            "_id INTEGER PRIMARY KEY, " +
            "type TEXT, " +
            "slot INTEGER, " +
            "hash TEXT, " +
            "dirty BOOLEAN" +
            ");");
  }

  /**
   * Writes to the table first and puts the entry into the cached map only when the write
   * succeeded. Returns whether the row was stored.
   */
  private boolean storeCloudEntry(String type, int slot, LocalMetaData data) {
    var cache = getCloudCache();
    var stored = writeCloudEntry(type, slot, data);
    if (stored) {
      cache.computeIfAbsent(type, (t) -> newSlotArrayForType(t)).put(slot, data);
      return true;
    }
    return false;
  }

  /**
   * Upserts by hand: it looks up the row id for type and slot, then inserts a new row if id is
   * still -1 or updates hash and dirty on the found row. An insert succeeds unless it returns -1;
   * an update succeeds when it changes at least one row.
   */
  private boolean writeCloudEntry(String type, int slot, LocalMetaData data) {
    boolean stored = false;
    long id = -1L;
    var db = dbHelper.getWritableDatabase();
    var columns = new String[] {"_id"};
    var selection = "type=? AND slot=?";
    var selectionArgs = new String[] {type, String.valueOf(slot)};
    try (var cursor = db.query("cloud", columns, selection, selectionArgs, null, null, null, null)) {
      if (cursor.moveToFirst()) {
        id = cursor.getLong(0);
      }
    }
    var values = new ContentValues();
    values.put("hash", data.getBaseHash());
    values.put("dirty", data.getDirty());
    if (id == -1L) {
      values.put("type", type);
      values.put("slot", slot);
      if (db.insert("cloud", null, values) != -1) {
        stored = true;
      }
    } else {
      if (db.update("cloud", values, "_id=?", new String[]{String.valueOf(id)}) != 0) {
        stored = true;
      }
    }
    return stored;
  }

  /**
   * Holds only the fields that change as a game is played. saveGame adds the uri, puzzle strings
   * and slot for new rows only, so updates leave those columns unchanged.
   */
  private ContentValues gameValues(BelraRaGameState state) {
    var values = new ContentValues();
    values.put("timer", state.getTimerValue());
    values.put("solved", state.isSolved());
    values.put("reset", state.isNotStarted());
    values.put("modified", state.getDateModified().toEpochMilli());
    values.put("mementos", state.serializeValuesIfAny());
    return values;
  }

  /**
   * Double-checked locking on the volatile field creates one instance per process, bound to the
   * application context.
   */
  public static GameDatabase getInstance(Context context) {
    if (instance == null) {
      synchronized (GameDatabase.class) {
        if (instance == null) {
          instance = new GameDatabase(context.getApplicationContext());
        }
      }
    }
    return instance;
  }
  private static volatile GameDatabase instance = null;

  private Map<String, SparseArray<LocalMetaData>> getCloudCache() {
    if (cloudCache == null) {
      cloudCache = loadCloudCache();
    }
    return cloudCache;
  }

  /**
   * Builds the ORDER BY clause: the sort column plus DESC only when a column is set and date
   * sorting is off, otherwise the column as it is, and a null column means no ordering. Example:
   * sortColumn "c" with sortByDate false gives "c DESC"; with sortByDate true it gives "c".
   */
  private String orderBy(PuzzleSortOrder sortOrder, boolean sortByDate) {
    if (sortOrder.sortColumn != null && !sortByDate) {
      return sortOrder.sortColumn + " DESC";
    }
    return sortOrder.sortColumn;
  }

  private static SparseArray newSlotArrayForType(String type) {
    return new SparseArray();
  }

  /**
   * Builds one state per remaining row, so the cursor must start before the first row, as a fresh
   * query cursor does.
   */
  private static List<BelraRaGameState> readGames(Cursor cursor, boolean includeMementos) {
    List<BelraRaGameState> games = new ArrayList<>();
    while (cursor.moveToNext()) {
      games.add(new BelraRaGameState(cursor, includeMementos));
    }
    return games;
  }

  /**
   * When a base uri is given, ANDs "scheme=? AND base=?" onto the filter's WHERE clause, or uses
   * that condition alone when the filter has none. A null baseUri together with a null filter
   * query lists every row. A base uri that carries a version throws IllegalArgumentException.
   */
  private List<BelraRaGameState> queryGameList(PuzzleUri baseUri, PuzzleFilter filter, PuzzleSortOrder sortOrder, boolean sortByDate, boolean includeMementos) {
    if (baseUri != null && !baseUri.version.isEmpty()) throw new IllegalArgumentException();
    var db = dbHelper.getReadableDatabase();

    var columns = includeMementos ? ALL_COLUMNS : COLUMNS_WITHOUT_MEMENTOS;

    var query = filter.query;
    String[] params = null;

    if (baseUri != null) {
      if (query != null) {
        query += " AND scheme=? AND base=?";
      } else {
        query = "scheme=? AND base=?";
      }
      params = new String[]{baseUri.scheme, baseUri.path};
    }

    try (var cursor = db.query("games", columns, query, params, null, null, orderBy(sortOrder, sortByDate))) {
      return readGames(cursor, includeMementos);
    }
  }

  /**
   * A missing type or slot yields a new LocalMetaData with an empty hash instead of null.
   */
  private LocalMetaData getCloudEntry(String type, int slot) {
    var cache = getCloudCache();
    var slotMap = cache.get(type);
    if (slotMap == null) {
      return new LocalMetaData("");
    }
    var data = slotMap.get(slot);
    if (data == null) {
      return new LocalMetaData("");
    }
    return data;
  }

  /**
   * Reads every cloud row into a map keyed by type and then slot; dirty is stored as an integer,
   * and any nonzero value counts as true.
   */
  private Map<String, SparseArray<LocalMetaData>> loadCloudCache() {
    var cache = new HashMap<String, SparseArray<LocalMetaData>>();
    var columns = new String[] {"type", "slot", "hash", "dirty"};
    var db = dbHelper.getReadableDatabase();
    try (var cursor = db.query("cloud", columns, null, null, null, null, null, null)) {
      while (cursor.moveToNext()) {
        var type = cursor.getString(0);
        var slot = cursor.getInt(1);
        var data = new LocalMetaData(cursor.getString(2), cursor.getInt(3) != 0);
        var slotMap = cache.computeIfAbsent(type, (t) -> newSlotArrayForType(t));
        slotMap.put(slot, data);
      }
    }
    return cache;
  }

  /**
   * Collects non-reset games that pass the predicate and adds their slots to the caller's set.
   * Because it is a set, resetGames marks each slot only once even when several games share it.
   */
  private List<BelraRaGameState> queryForReset(SQLiteDatabase db, Predicate<BelraRaGameState> predicate, Set<Integer> slots) {
    List<BelraRaGameState> states;
    var query = "reset=0";
    var params = new String[0];

    try (var cursor = db.query("games", COLUMNS_WITH_SLOT, query, params, null, null, null)) {
      states = new ArrayList<>();
      while (cursor.moveToNext()) {
        var game = new BelraRaGameState(cursor, false);
        // "slot" is the last entry of COLUMNS_WITH_SLOT
        int slot = cursor.getInt(10);
        if (predicate.test(game)) {
          states.add(game);
          slots.add(slot);
        }
      }
    }
    return states;
  }

  /**
   * Marks a slot dirty and keeps its base hash; a slot that is already dirty is left alone, which
   * saves a write.
   */
  private void syncCloudSlot(String type, int slot) {
    var data = getCloudEntry(type, slot);
    if (!data.getDirty()) {
      var newData = new LocalMetaData(data.getBaseHash(), true);
      storeCloudEntry(type, slot, newData);
    }
  }

  /**
   * A reset row gets a zero timer, solved off, the reset flag on, modified set to now and mementos
   * cleared to NULL.
   */
  private ContentValues resetValues() {
    var values = new ContentValues();
    values.put("timer", 0L);
    values.put("solved", false);
    values.put("reset", true);
    values.put("modified", System.currentTimeMillis());
    values.put("mementos", (byte[]) null);
    return values;
  }

  /**
   * Runs in one transaction. eraseRecords deletes the matching rows; otherwise each row is
   * overwritten with resetValues and its slot is marked dirty. If any delete or update affects
   * other than exactly one row, the method throws, and endTransaction then rolls back every change
   * made in the transaction. When nothing matches, it returns before setTransactionSuccessful, so
   * nothing is committed.
   */
  private void resetGames(Predicate<BelraRaGameState> predicate, boolean eraseRecords) {
    var db = dbHelper.getWritableDatabase();
    db.beginTransaction();
    try {
      Set<Integer> slots = new HashSet<>();
      List<BelraRaGameState> states = queryForReset(db, predicate, slots);
      if (states.isEmpty()) {
        LOG.info("No games match predicate");
        return;
      }
      var values = resetValues();
      for (var state : states) {
        LOG.debug("Resetting {}", state.getUri());
        var baseUri = state.getUri();
        var rows = eraseRecords
                ? db.delete("games", "scheme=? AND base=? AND entity=?", new String[]{baseUri.scheme, baseUri.path, baseUri.version})
                : db.update("games", values, "scheme=? AND base=? AND entity=?", new String[]{baseUri.scheme, baseUri.path, baseUri.version});
        // Rows are matched by the full uri, so a count of zero means the row is gone and more than
        // one means several rows share the uri.
        if (rows != 1) {
          LOG.error("Error resetting game {}", state);
          throw new IllegalStateException();
        }
      }
      for (var slot : slots) {
        syncCloudSlot("games", slot);
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Rewrites every game's uri through uriMapper in one transaction. A null result deletes the row,
   * an unchanged uri is skipped, and any other uri updates scheme, base and entity by _id. It
   * returns false as soon as a delete or update touches other than one row; the transaction then
   * ends without being marked successful, so all earlier changes roll back.
   */
  public boolean updateGames(Function<PuzzleUri, PuzzleUri> uriMapper) {
    var db = dbHelper.getWritableDatabase();
    db.beginTransaction();
    try (var cursor = db.query("games", new String[]{"_id", "scheme", "base", "entity"},
            null, null, null, null, null)) {
      while (cursor.moveToNext()) {
        long id = cursor.getLong(0);
        var uri = new PuzzleUri(cursor.getString(1), cursor.getString(2), cursor.getString(3));
        var newUri = uriMapper.apply(uri);
        if (newUri == null) {
          int rows = db.delete("games", "_id=?", new String[]{String.valueOf(id)});
          if (rows != 1) {
            return false;
          }
        } else {
          if (newUri.equals(uri)) {
            continue;
          }
          var values = new ContentValues();
          values.put("scheme", newUri.scheme);
          values.put("base", newUri.path);
          values.put("entity", newUri.version);
          int rows = db.update("games", values, "_id=?", new String[]{String.valueOf(id)});
          if (rows != 1) {
            return false;
          }
        }
      }
      db.setTransactionSuccessful();
      return true;
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Deletes the matching games outright, because eraseRecords is true, instead of marking them
   * reset.
   */
  public void resetMatching(Predicate<BelraRaGameState> predicate) {
    resetGames(predicate, true);
  }

  /**
   * Limits the query to games under baseUri, which must have an empty version by the time list
   * runs.
   */
  public GameQuery newQuery(PuzzleUri baseUri) {
    return new GameQuery(baseUri);
  }

  /**
   * A null base uri lets list return games of every scheme and base.
   */
  public GameQuery newUnfilteredQuery() {
    return new GameQuery(null);
  }

  /**
   * Counts games that are neither solved nor reset. COUNT(*) returns exactly one row, so the
   * result of moveToFirst is not checked.
   */
  public int countUnsolved() {
    var db = dbHelper.getReadableDatabase();
    try (var cursor = db.query("games", new String[] {"COUNT(*)"}, "solved=0 AND reset=0",
            null, null, null, null)) {
      cursor.moveToFirst();
      return cursor.getInt(0);
    }
  }

  /**
   * Returns the stored state with mementos. When no row matches, it returns
   * BelraRaGameState.create for the uri.
   */
  public BelraRaGameState findGame(PuzzleUri gameUri) {
    var db = dbHelper.getReadableDatabase();
    var params = new String[] {gameUri.scheme, gameUri.path, gameUri.version};
    try (var cursor = db.query("games", ALL_COLUMNS, "scheme=? AND base=? AND entity=?", params, null, null, null)) {
      if (cursor.moveToFirst()) {
        return new BelraRaGameState(cursor, true);
      }
      return BelraRaGameState.create(gameUri);
    }
  }

  /**
   * Requires puzzle data and throws IllegalArgumentException without it. It looks up the row by
   * full uri: a new game gets a slot from slotAllocator plus its uri and puzzle strings, while an
   * existing game updates only gameValues and keeps its slot. The slot is marked dirty and the
   * transaction committed only when the insert or update succeeded; otherwise endTransaction rolls
   * the transaction back.
   */
  public void saveGame(BelraRaGameState state) {
    var puzzleData = state.getPuzzleData();
    if (puzzleData == null) {
      throw new IllegalArgumentException();
    }
    var uri = state.getUri();
    var db = dbHelper.getWritableDatabase();
    db.beginTransaction();
    try {
      long id = -1L;
      var selectColumns = new String[] {"_id", "slot"};
      var selection = "scheme=? AND base=? AND entity=?";
      var selectionArgs = new String[] {uri.scheme, uri.path, uri.version};
      var cursor = db.query("games", selectColumns, selection, selectionArgs, null, null, null);
      int slot = -1;
      if (cursor.moveToFirst()) {
        id = cursor.getLong(0);
        slot = cursor.getInt(1);
      }
      cursor.close();
      var values = gameValues(state);
      boolean updated = false;
      if (id == -1L) {
        slot = slotAllocator.allocateSlot(state.getUri());
        values.put("scheme", uri.scheme);
        values.put("base", uri.path);
        values.put("entity", uri.version);
        values.put("puzzle", puzzleData.getEncodedPuzzle());
        values.put("solution", puzzleData.getEncodedSolution());
        values.put("colors", puzzleData.getEncodedCageColors());
        values.put("slot", slot);
        if (db.insert("games", null, values) != -1L) {
          updated = true;
        }
      } else {
        if (db.update("games", values, "_id=?", new String[] {String.valueOf(id)}) != 0) {
          updated = true;
        }
      }
      if (updated) {
        syncCloudSlot("games", slot);
        db.setTransactionSuccessful();
      }
    } finally {
      db.endTransaction();
    }
  }

  /**
   * A fluent builder over queryGameList. By default it lists non-reset games, unsorted, with date
   * ordering and with mementos. Each setter returns this, so calls can be chained before list or
   * first.
   */
  public class GameQuery {
    private final PuzzleUri games;
    private PuzzleFilter resetFilter = PuzzleFilter.NOT_RESET;
    private PuzzleSortOrder sortOrder = PuzzleSortOrder.UNSORTED;
    private boolean sortByDate = true;
    private boolean includeMementos = true;

    public GameQuery(PuzzleUri games) {
      this.games = games;
    }

    public List<BelraRaGameState> list() {
      return queryGames(GameDatabase.this, games, resetFilter, sortOrder, sortByDate, includeMementos);
    }

    /**
     * Runs the full query and returns its first row, or null when nothing matches.
     */
    public BelraRaGameState first() {
      List<BelraRaGameState> games = list();
      return games.isEmpty() ? null : games.get(0);
    }

    public GameQuery filterReset(PuzzleFilter filter) {
      resetFilter = filter;
      return this;
    }

    /**
     * Also turns off date ordering, so orderBy sorts by this order's column in descending order.
     */
    public GameQuery sortBy(PuzzleSortOrder sortOrder) {
      this.sortOrder = sortOrder;
      sortByDate = false;
      return this;
    }

    /**
     * Leaves the mementos blob out of both the query and the states built from it.
     */
    public GameQuery excludeMementos() {
      includeMementos = false;
      return this;
    }
  }

  /**
   * Opens cp.db at schema version 3. A fresh install gets the full current schema from
   * createTables, and older files are migrated in onUpgrade.
   */
  private static class SQLiteHelper extends SQLiteOpenHelper {
    static final int DATABASE_VERSION = 3;
    static final String DATABASE_NAME = "cp.db";

    SQLiteHelper(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    private void addPuzzleColumn(SQLiteDatabase db) {
      db.execSQL("ALTER TABLE games ADD COLUMN puzzle TEXT;");
    }

    private void addSolutionColumn(SQLiteDatabase db) {
      db.execSQL("ALTER TABLE games ADD COLUMN solution TEXT;");
    }

    /**
     * Moves colours out of the puzzle column by splitting each value at its first colon. The part
     * before the colon stays as the puzzle, and the rest goes to the new colors column; for
     * example "abc:xyz" becomes puzzle "abc" and colors "xyz". Rows with a null puzzle or no colon
     * are left as they are. An update that touches other than one row throws, which aborts the
     * upgrade transaction.
     */
    private void splitPuzzleColors(SQLiteDatabase db) {
      db.execSQL("ALTER TABLE games ADD COLUMN colors TEXT;");

      var columns = new String[] {"_id", "puzzle"};
      try (var cursor = db.query("games", columns, null, null, null, null, null)) {
        while (cursor.moveToNext()) {
          long id = cursor.getLong(0);
          var encoded = cursor.getString(1);
          if (encoded == null) {
            continue;
          }

          var i = encoded.indexOf(':');
          if (i == -1) {
            continue;
          }

          var puzzle = encoded.substring(0, i);
          var colors = encoded.substring(i + 1);

          var values = new ContentValues();
          values.put("puzzle", puzzle);
          values.put("colors", colors);

          var rows = db.update("games", values, "_id=?", new String[] {String.valueOf(id)});
          if (rows != 1) {
            throw new IllegalStateException();
          }
        }
      }
    }

    private void upgradeTo2(SQLiteDatabase db) {
      LOG.info("Upgrading from version 1 to 2.");
      addPuzzleColumn(db);
      LOG.info("Upgraded from version 1 to 2.");
    }

    private void upgradeTo3(SQLiteDatabase db) {
      LOG.info("Upgrading from version 2 to 3.");
      addSolutionColumn(db);
      splitPuzzleColors(db);
      LOG.info("Upgraded from version 2 to 3.");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      GameDatabase.createSchema(db);
    }

    /**
     * Applies each missing step in order inside one transaction, so a version 1 database runs
     * upgradeTo2 and then upgradeTo3. A failure in any step rolls back all of them.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      LOG.warn("Upgrading database from version {} to {}.", oldVersion, newVersion);
      db.beginTransaction();
      try {
        if (oldVersion < 2) {
          upgradeTo2(db);
        }
        if (oldVersion < 3) {
          upgradeTo3(db);
        }
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    }
  }

  /**
   * Maps a game uri to the slot under which its row is stored and tracked in the cloud table.
   */
  interface SlotAllocator {
    int allocateSlot(PuzzleUri uri);
  }

  /**
   * GameQuery.list calls this static entry, which passes its arguments unchanged to queryGameList.
   */
  static List queryGames(GameDatabase db, PuzzleUri baseUri, PuzzleFilter puzzleFilter, PuzzleSortOrder puzzleSortOrder, boolean sortByDate, boolean includeMementos) {
    return db.queryGameList(baseUri, puzzleFilter, puzzleSortOrder, sortByDate, includeMementos);
  }

  static void createSchema(SQLiteDatabase db) {
    GameDatabase.createTables(db);
  }
}
