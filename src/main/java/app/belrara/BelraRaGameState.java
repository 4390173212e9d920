package app.belrara;

import android.content.Context;
import android.database.Cursor;

import app.constraint.PuzzleParser;
import app.puzzle.Board;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.Map;
import java.util.TreeMap;

/**
 * One saved game: its puzzle, timer, solved and reset flags, and the data slots a game saves
 * (0 board, 1 undo history, 2 view state, 3 input state).
 */
public final class BelraRaGameState {
    private final PuzzleUri uri;
    private BelraRaData puzzleData;
    private long timer;
    private boolean solved;
    private boolean reset;
    private Instant modified;
    private final Map<Integer, byte[]> values = new TreeMap<>();

    private BelraRaGameState(PuzzleUri uri) {
        this.uri = uri;
        reset = true;
        modified = Instant.now();
    }

    /**
     * Reads a row of GameDatabase's columns: scheme, base, entity, puzzle, solution, colors, timer,
     * solved, reset, modified and, with includeMementos, mementos.
     */
    BelraRaGameState(Cursor c, boolean includeMementos) {
        uri = new PuzzleUri(c.getString(0), c.getString(1), c.getString(2));
        if (!c.isNull(3)) {
            puzzleData = new BelraRaData(c.getString(3), c.getString(4), c.getString(5));
        }
        timer = c.getLong(6);
        solved = c.getInt(7) != 0;
        reset = c.getInt(8) != 0;
        modified = Instant.ofEpochMilli(c.getLong(9));
        if (includeMementos && !c.isNull(10)) {
            readValues(c.getBlob(10));
        }
    }

    public static BelraRaGameState create(PuzzleUri uri) {
        return new BelraRaGameState(uri);
    }

    public PuzzleUri getUri() {
        return uri;
    }

    public long getTimerValue() {
        return timer;
    }

    public boolean isSolved() {
        return solved;
    }

    public boolean isNotStarted() {
        return reset;
    }

    public boolean isInProgress() {
        return !reset && !solved;
    }

    public Instant getDateModified() {
        return modified;
    }

    public PuzzleStatus getStatus() {
        return reset ? PuzzleStatus.NOT_STARTED : solved ? PuzzleStatus.SOLVED : PuzzleStatus.IN_PROGRESS;
    }

    /**
     * The data saved in a slot, null when there is none.
     */
    public byte[] getValue(int slot) {
        return values.get(slot);
    }

    BelraRaData getPuzzleData() {
        return puzzleData;
    }

    /**
     * The puzzle as stored with the game, or else from the assets (kept for the first save).
     */
    public Board getOrLoadPuzzleData(Context context) {
        if (puzzleData == null) {
            puzzleData = PuzzleRepository.loadPuzzle(context, uri);
        }
        return puzzleData.createPuzzle();
    }

    /**
     * The puzzle with its stated solution filled in; null when the puzzle states none.
     */
    public Board findSubPuzzle(Context context) {
        final Board board = getOrLoadPuzzleData(context);
        final String solution = puzzleData.getEncodedSolution();
        return solution.isEmpty() ? null : PuzzleParser.applyValues(board, solution);
    }

    public void reset() {
        timer = 0;
        solved = false;
        reset = true;
        values.clear();
        modified = Instant.now();
    }

    public void withProgress(long timer, boolean solved, Map<Integer, byte[]> slots) {
        this.timer = timer;
        this.solved = solved;
        reset = false;
        values.putAll(slots);
        modified = Instant.now();
    }

    /**
     * The slots as one blob (count, then slot, length and bytes of each), null when none is set.
     */
    byte[] serializeValuesIfAny() {
        values.values().removeIf(v -> v == null);
        if (values.isEmpty()) {
            return null;
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(values.size());
            for (Map.Entry<Integer, byte[]> e : values.entrySet()) {
                out.writeInt(e.getKey());
                out.writeInt(e.getValue().length);
                out.write(e.getValue());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    private void readValues(byte[] blob) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob))) {
            for (int n = in.readInt(); n > 0; n--) {
                final int slot = in.readInt();
                final byte[] value = new byte[in.readInt()];
                in.readFully(value);
                values.put(slot, value);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public enum PuzzleStatus {
        NOT_STARTED,
        IN_PROGRESS,
        SOLVED,
    }
}
