/*
 * Shows a list of puzzles, for a size and game status chosen by subclasses, in a RecyclerView; the
 * puzzles are loaded through runAsync and then filtered and sorted. Binding the view creates the
 * adapter, which hides the list, starts the query and schedules a refresh message. onGamesLoaded
 * stores the resulting map, shows the list and passes the filtered, sorted items to the adapter.
 * Each refresh message rebinds every row and schedules the next one, until detach removes the
 * pending message. The filter and comparator come from subclass factories and are cached after
 * their first non-null result.
 */
package calc.presenter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import async.TaskResult;

import app.belrara.GameDatabase;
import app.belrara.PuzzleFilter;
import app.belrara.PuzzleRepository;
import app.belrara.PuzzleUri;

import app.gamelist.GameListFilter;
import app.gamelist.GameListItem;

import timing.TimeFormat;

import app.mvp.MvpPresenter;
import app.mvp.ViewBinder;

import app.puzzle.Board;

import app.candidates.CandidateSet;

import text.PuzzleText;

import app.ui.divider.DividerItemDecoration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.core.os.ConfigurationCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import calc.widget.BelraRaView;
import calc.widget.ProgressOverlayView;

import com.mimevel.calcudoku.R;
import com.mimevel.util.DisplayUtils;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public abstract class FilterGamesPresenter extends MvpPresenter {
    private static final Logger LOG = LoggerFactory.getLogger("FilterGamesPresenter");
    /**
     * Interval between periodic list refreshes: 20 seconds.
     */
    private static final long RELOAD_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(20);

    private RecyclerView recyclerView;
    private TextView emptyText;
    private PuzzleListAdapter adapter;

    /**
     * Pending query; it is non-null only while a load runs. onGamesLoaded clears it, and
     * reloadGames cancels it before starting a new load.
     */
    private Future<Map<PuzzleUri, GameListItem>> loadTask;
    /**
     * Keyed by puzzle URI, so each puzzle contributes one item.
     */
    private Map<PuzzleUri, GameListItem> games;

    private Comparator<GameListItem> sortOrder;
    private GameListFilter gameFilter;

    private Map<PuzzleUri, GameListItem> queryGames(PuzzleUri size, PuzzleFilter gameStatusFilter) {
        return createGameMap(size, gameStatusFilter);
    }

    /**
     * With a null size, returns every stored game that matches the status filter. Otherwise it
     * starts from all repository puzzle URIs for that size and adds each stored game, removing its
     * URI from the unvisited set so the stored item is the only one kept. Remaining URIs become
     * plain items whatever the status filter is.
     */
    private Map<PuzzleUri, GameListItem> createGameMap(PuzzleUri size, PuzzleFilter gameStatusFilter) {
        var context = getContext();
        var gameDatabase = GameDatabase.getInstance(context);
        var gameMap = new HashMap<PuzzleUri, GameListItem>();

        if (size == null) {
            var query = gameDatabase.newUnfilteredQuery().filterReset(gameStatusFilter);
            for (var game : query.list()) {
                gameMap.put(game.getUri(), new GameListItem(game));
            }
        } else {
            // Build list of all non-visited puzzle URIs.
            var unvisitedPuzzleUris = PuzzleRepository.listChildren(context, size);

            var query = gameDatabase.newQuery(size).filterReset(gameStatusFilter);

            // Add all visited puzzles.
            for (var game : query.list()) {
                var puzzleUri = game.getUri();
                gameMap.put(puzzleUri, new GameListItem(game));
                unvisitedPuzzleUris.remove(puzzleUri);
            }

            // Add remaining puzzle URIs.
            for (var puzzleUri : unvisitedPuzzleUris) {
                gameMap.put(puzzleUri, new GameListItem(puzzleUri));
            }
        }
        return gameMap;
    }

    protected void configureSpanSize(GridLayoutManager layoutManager) {
        final int spanCount = layoutManager.getSpanCount();
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // getItem can throw when the lookup asks for a position outside the adapter's
                // current list; that case is logged and given one slot. Before the adapter exists,
                // getItem returns null, which is not a GameListItem and so gets the full row.
                try {
                    // Single slot for game items, spanCount for other items.
                    return getItem(position) instanceof GameListItem ? 1 : spanCount;
                } catch (IndexOutOfBoundsException e) {
                    LOG.error("Exception in getSpanSize", e);
                    return 1;
                }
            }
        });
    }

    /**
     * Does nothing until createAdapter has run; afterwards it re-applies the cached filter and
     * comparator to the loaded map.
     */
    protected void updateAdapter() {
        if (adapter != null) {
            adapter.setGames(getSortedGames());
        }
    }

    public static Drawable getListDivider(Context context) {
        // Reads android:listDivider through the recyclerStyle default style attribute; the
        // TypedArray must be recycled after reading.
        TypedArray a = context.obtainStyledAttributes(null, new int[]{android.R.attr.listDivider}, R.attr.recyclerStyle, 0);
        Drawable divider = a.getDrawable(0);
        a.recycle();
        return divider;
    }

    private void setupRecyclerView() {
        var context = getContext();

        // Improve performance.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Add divider.
        var dividerSize = DisplayUtils.dpToPxRounded(context, 1.0f);
        recyclerView.addItemDecoration(new DividerItemDecoration(dividerSize, getListDivider(context)));

        // Prepare for either single- or multi-column layout
        int spanCount = getSpanCount();
        // A grid is used only for more than one span, which getSpanCount gives only on screens at
        // least 900dp wide.
        if (spanCount > 1) {
            var layoutManager = new GridLayoutManager(context, spanCount);
            configureSpanSize(layoutManager);
            recyclerView.setLayoutManager(layoutManager);
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        }
    }

    protected abstract GameListFilter createGameFilter();

    protected abstract PuzzleUri getPuzzleSize();

    protected abstract PuzzleFilter getGameStatus();

    protected abstract Comparator<GameListItem> createSortComparator();

    /**
     * Clearing loadTask first means the next reloadGames has nothing to cancel; the list becomes
     * visible once the data arrives.
     */
    private void onGamesLoaded(TaskResult<Map<PuzzleUri, GameListItem>> result) {
        loadTask = null;
        setRecyclerVisible(true);
        games = result.getValue();
        updateAdapter();
    }

    /**
     * Cancels a running load without interrupting it. Size and status are read here, before the
     * lambda runs, so the background query works on these values. With setEmpty, the list is
     * emptied right away rather than keeping old rows until the load ends.
     */
    private void reloadGames(boolean setEmpty) {
        if (loadTask != null) {
            loadTask.cancel(false);
            loadTask = null;
        }

        if (setEmpty) {
            adapter.setGames(Collections.emptyList());
        }

        var size = getPuzzleSize();
        var status = getGameStatus();
        loadTask = runAsync(() -> queryGames(size, status), this::onGamesLoaded);
    }

    private void setEmptyTextVisible(boolean visible) {
        // Both visibility setters throw when detached, because the views belong to the bound view.
        if (!isAttached()) throw new IllegalStateException();

        if (emptyText != null) {
            emptyText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void setRecyclerVisible(boolean visible) {
        if (!isAttached()) throw new IllegalStateException();

        recyclerView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @SuppressLint("NewApi")
    private List<GameListItem> sortGames(List<GameListItem> games) {
        var comparator = getComparator();
        // Skips sorting when there is no comparator. The empty check also keeps sort away from the
        // immutable list that Collections.emptyList() returns.
        if (comparator != null && !games.isEmpty()) {
            games.sort(comparator);
        }
        return games;
    }

    private List<GameListItem> getSortedGames() {
        var games = getFilteredGames();
        return sortGames(games);
    }

    /**
     * With loaded games, always returns a fresh ArrayList, so sortGames can sort it in place
     * without touching the map.
     */
    private List<GameListItem> getFilteredGames() {
        if (games == null || games.isEmpty()) {
            return Collections.emptyList();
        }

        var filter = getGameFilter();
        if (filter == null)
            return new ArrayList<>(games.values());

        // Capacity is a guess of half the map size, for example 20 for 40 games; the list grows if
        // more items pass the filter.
        var result = new ArrayList<GameListItem>(games.size() / 2);
        for (var item : games.values()) {
            if (filter.test(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * If createSortComparator returns null, it is called again on every access; the same holds for
     * getGameFilter.
     */
    private Comparator<GameListItem> getComparator() {
        if (sortOrder == null) {
            sortOrder = createSortComparator();
        }
        return sortOrder;
    }

    private GameListFilter getGameFilter() {
        if (gameFilter == null) {
            gameFilter = createGameFilter();
        }
        return gameFilter;
    }

    /**
     * Hook for subclasses, called from a row click while attached; by default it does nothing.
     */
    protected void onGameClicked(GameListItem game) {
    }

    private int getSpanCount() {
        var activity = getActivity();
        var width = DisplayUtils.getScreenWidthDp(activity);

        // A width of 960dp gives two columns and 600dp gives one.
        return width >= 900 ? 2 : 1;
    }

    @Override
    protected void onMessage(Message msg) {
        // Refreshes only while attached, and reschedules itself, so the loop stops at the first
        // message that arrives after detach.
        if (isAttached()) {
            adapter.notifyDataSetChanged();
            getHandler().sendEmptyMessageDelayed(0, RELOAD_DELAY_MILLIS);
        }
    }

    @Override
    protected void onBindView(ViewBinder binder, Bundle state) {
        recyclerView = (RecyclerView) binder.findView(R.id.recycler_recycler);
        emptyText = (TextView) binder.findView(R.id.recycler_empty_text);

        // Optional string resource id; 0 or a missing emptyText view keeps the layout's own text.
        int emptyTextId = getArgs().getInt("emptyTextId", 0);
        if (emptyTextId != 0 && emptyText != null) {
            emptyText.setText(getContext().getText(emptyTextId));
        }

        // recyclerView must already be assigned here, because createAdapter calls
        // setRecyclerVisible. The local variable shadows the field, which createAdapter sets.
        var adapter = createAdapter();
        setupRecyclerView();
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onBeforeDetach(ViewBinder binder) {
        super.onBeforeDetach(binder);
        // Drops the pending refresh so that onMessage is not reached with detached views.
        getHandler().removeMessages(0);
    }

    /**
     * Hides the list until the first load ends and starts that load without clearing, since a new
     * adapter is already empty. It also starts the periodic refresh loop.
     */
    protected RecyclerView.Adapter<?> createAdapter() {
        adapter = new PuzzleListAdapter();
        setRecyclerVisible(false);
        reloadGames(false);
        getHandler().sendEmptyMessageDelayed(0, RELOAD_DELAY_MILLIS);
        return adapter;
    }

    protected Object getItem(int position) {
        // Returns null before the adapter exists; an out-of-range position throws
        // IndexOutOfBoundsException from the list.
        return adapter == null ? null : adapter.getGame(position);
    }

    private static final class PuzzleViewHolder extends RecyclerView.ViewHolder {

        public final View listItem;
        public final BelraRaView puzzleView;
        public final ProgressOverlayView progressOverlay;
        public final Group timerGroup;
        public final TextView puzzleSize;
        public final TextView puzzleName;
        public final TextView timerValue;
        public final TextView datePlayedValue;

        PuzzleViewHolder(View view) {
            super(view);

            listItem = view.findViewById(R.id.listItem);
            // Lets the row view run its own drawing, which setWillNotDraw(true) would skip.
            listItem.setWillNotDraw(false);

            puzzleView = view.findViewById(R.id.puzzleView);
            puzzleView.setZoomEnabled(false);
            puzzleView.setPreview(true);

            progressOverlay = view.findViewById(R.id.progressOverlay);

            puzzleSize = view.findViewById(R.id.puzzleSize);
            puzzleName = view.findViewById(R.id.puzzleName);

            timerValue = view.findViewById(R.id.timerValue);
            datePlayedValue = view.findViewById(R.id.datePlayedValue);
            timerGroup = view.findViewById(R.id.timerGroup);
        }

        public Context getItemContext() {
            return this.itemView.getContext();
        }
    }

    private class PuzzleListAdapter extends RecyclerView.Adapter<PuzzleViewHolder> {
        /**
         * List of games represented by this adapter.
         */
        private List<GameListItem> games = Collections.emptyList();

        /**
         * The time-only formatter is used for today and yesterday entries, and the date-time
         * formatter for older ones; both use the configured locale and the system zone.
         */
        private final DateTimeFormatter dateFormatter;
        private final DateTimeFormatter dateTimeFormatter;

        /**
         * Beginning of the current day (used to determine whether date last played is today, yesterday, etc).
         */
        private Instant lastPlayedDay;

        /**
         * With lastPlayedDay at local midnight today, 09:15 today counts as today and 22:00
         * yesterday as yesterday; anything older gets the full date-time. Because isAfter is
         * strict, exactly midnight falls into the older bucket.
         */
        private String formatPlayedDate(Instant dateModified) {
            if (dateModified.isAfter(lastPlayedDay)) {
                return getString(R.string.date_played_today, dateFormatter.format(dateModified));
            } else if (dateModified.isAfter(lastPlayedDay.minus(1, ChronoUnit.DAYS))) {
                return getString(R.string.date_played_yesterday, dateFormatter.format(dateModified));
            } else {
                return dateTimeFormatter.format(dateModified);
            }
        }

        PuzzleListAdapter() {
            // Item ids come from each game's serial, so RecyclerView can match rows across
            // notifyDataSetChanged.
            setHasStableIds(true);

            // Formats with the first locale of the current configuration.
            var locale = ConfigurationCompat.getLocales(getResources().getConfiguration()).get(0);
            dateFormatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale).withZone(ZoneId.systemDefault());
            dateTimeFormatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).withLocale(locale).withZone(ZoneId.systemDefault());
        }

        @Override
        public long getItemId(int position) {
            return games.get(position).getSerial();
        }

        @Override
        public PuzzleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_games_list_item, parent, false);
            final var holder = new PuzzleViewHolder(view);
            view.setOnClickListener(v -> onItemClick(holder, v));
            return holder;
        }

        @Override
        public void onBindViewHolder(PuzzleViewHolder holder, int position) {
            // Binding while detached returns at once and leaves the holder's old content.
            if (!isAttached()) return;
            var puzzle = getGame(position).getGameState();
            // The view receives the board object before fromBytes fills in its saved values from
            // slot 0, so the progress is computed from the restored cells.
            var board = puzzle.getOrLoadPuzzleData(holder.getItemContext());
            holder.puzzleView.setPuzzle(board);
            board.fromBytes(puzzle.getValue(0));
            holder.progressOverlay.setProgress(calculateProgress(board));

            var uri = puzzle.getUri();
            holder.puzzleSize.setText(PuzzleText.getSizeText(uri));
            holder.puzzleName.setText(PuzzleText.getDisplayName(holder.getItemContext(), uri));

            // Puzzles that are not started hide both the timer and the last-played date.
            if (puzzle.isNotStarted()) {
                holder.timerGroup.setVisibility(View.GONE);
            } else {
                holder.timerGroup.setVisibility(View.VISIBLE);
                holder.timerValue.setText(TimeFormat.format(puzzle.getTimerValue()));
                holder.datePlayedValue.setText(formatPlayedDate(puzzle.getDateModified()));
            }
        }

        public GameListItem getGame(int position) {
            return games.get(position);
        }

        @Override
        public int getItemCount() {
            return games.size();
        }

        public void setGames(List<GameListItem> games) {
            this.games = games;
            // The start of the day is recomputed only here, so refresh rebinds keep the
            // today/yesterday split from the last list update. Truncating the system-zone time to
            // days gives local midnight.
            lastPlayedDay = ZonedDateTime.now().truncatedTo(ChronoUnit.DAYS).toInstant();
            notifyDataSetChanged();
            // setEmptyTextVisible throws if this runs while detached.
            setEmptyTextVisible(getItemCount() == 0);
        }

        /**
         * Progress is 1 - candidates/(cells*range); filled cells count 0 candidates and empty
         * candidate sets count the whole range. Example: range 4 with 10 modifiable cells, 3
         * filled, 5 empty sets (20) and 2 sets of two (4) gives 24/40 = 0.6, so progress is 0.4.
         * With no modifiable cells the division is 0/0 and the result is NaN.
         */
        private float calculateProgress(Board board) {
            int range = board.getAllDigits().size();
            int totalCells = 0;
            int totalCandidates = 0;

            for (var cell : board.getModifiableCells()) {
                totalCells++;
                if (!cell.hasValue()) {
                    CandidateSet candidateSet = cell.getCandidateSet();
                    totalCandidates += candidateSet.isEmpty() ? range : candidateSet.size();
                }
            }

            final float k = (float) totalCandidates / (totalCells * range);
            return 1 - k;
        }

        private void onItemClick(PuzzleViewHolder holder, View view) {
            if (isAttached()) {
                // The holder can report NO_POSITION while the list is changing; such clicks are
                // ignored.
                var position = holder.getBindingAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                var game = getGame(position);
                onGameClicked(game);
            }
        }
    }
}
