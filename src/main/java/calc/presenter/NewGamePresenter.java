/*
 * Lets the player pick a puzzle size and a level from the repository's children under a base URI,
 * then starts, offers to resume, or reports that every puzzle is solved. Size and level come from
 * a saved Bundle or from AppPreferences, and picker selections feed back through setPuzzleSize and
 * setLevel. Changing the size reloads the level list and reselects the level the player last
 * chose, or the nearest one by parsed level. refreshLevels does nothing until the level picker
 * exists, so a size set before binding is only applied when setupLevelPicker reads it. On start,
 * NextGame picks the first child with no stored state, or else the most advanced stored one.
 */
package calc.presenter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import calc.app.Navigator;
import calc.widget.BelraRaView;

import app.belrara.BelraRaGameState;
import app.belrara.BelraRaGameState.PuzzleStatus;
import app.belrara.GameDatabase;
import app.belrara.PuzzleRepository;
import app.belrara.PuzzleUri;
import app.belrara.PuzzleFilter;

import com.mimevel.calcudoku.R;
import com.mimevel.mvp.screen.ScreenNavigator;
import com.mimevel.widget.ItemPicker;
import com.mimevel.widget.LevelView;

import format.LevelFormat;

import inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.mvp.MvpPresenter;
import app.mvp.ViewBinder;

import app.puzzle.Board;

import font.TypefaceLoader;

import app.settings.AppPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

public class NewGamePresenter extends MvpPresenter implements ResumeGameDialog.ResumeHandler {
  private static final Logger LOG = LoggerFactory.getLogger("NewGamePresenter");

  /**
   * Full-match names such as "05x05": two digits, "x", two digits.
   */
  private static final Pattern SIZE_PATTERN = Pattern.compile("\\d\\dx\\d\\d");
  /**
   * Full-match names such as "l3": the letter l and one digit.
   */
  private static final Pattern LEVEL_PATTERN = Pattern.compile("l\\d");

  /**
   * Static, so built boards outlive this presenter; keyed only by the size string.
   */
  private static final Map<String, Board> PREVIEW_CACHE = new HashMap<>();

  @Inject private Navigator navigator;
  @Inject private AppPreferences gameStore;
  @Inject private ScreenNavigator screen;

  private PuzzleUri baseUri;
  private String puzzleSize;
  private String level;
  /**
   * Level the player last chose; refreshLevels reselects it, or the closest level, after a size
   * change.
   */
  private String defaultLevel;
  private List<String> puzzleSizes;
  /**
   * Per-instance memo of level names for each size, filled lazily by levelsFor.
   */
  private final Map<String, List<String>> levelsBySize = new HashMap<>();

  /**
   * While true, every level set through setLevel also becomes defaultLevel. refreshLevels turns
   * it off around its own programmatic selection.
   */
  private boolean trackDefault = true;

  private ItemPicker<String> puzzleSizePicker;
  private ItemPicker<String> levelPicker;

  @Override
  protected void onBindView(ViewBinder viewBinder, Bundle savedInstanceState) {
    LOG.debug("onAttach(layout={}, state={})", viewBinder, savedInstanceState);

    getActivity().getSupportActionBar().setTitle(R.string.page_title_new_game);

    PuzzleUri base = getBaseUri();
    LOG.debug("Base URI = {}", base);

    // Sizes are listed before the pickers are set up, and the size picker comes first because
    // setupLevelPicker lists levels for the current puzzleSize.
    puzzleSizes = levelsMatching(base, SIZE_PATTERN);
    setupPuzzleSizePicker(viewBinder);
    setupLevelPicker(viewBinder);

    viewBinder.setRunnable(R.id.buttonStartGame, this::startGame);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    LOG.debug("onRestoreState(state={})", savedInstanceState);

    if (savedInstanceState == null) {
      // With no saved state, falls back to stored preferences, using "05x05" when no size is
      // stored.
      resetToDefaults();
    } else {
      // Size is applied before level so that, once the pickers exist, refreshLevels can choose a
      // level before the saved one is set.
      setPuzzleSize(savedInstanceState.getString("puzzleSize"));
      setLevel(savedInstanceState.getString("level"));
    }
  }

  @Override
  protected Bundle onSaveInstanceState() {
    Bundle savedInstanceState = new Bundle();

    // Keys must match those read in onRestoreInstanceState.
    savedInstanceState.putString("puzzleSize", puzzleSize);
    savedInstanceState.putString("level", level);

    return savedInstanceState;
  }

  private void resetToDefaults() {
    PuzzleUri base = getBaseUri();
    setPuzzleSize(gameStore.getPuzzleSize(base, "05x05"));
    setLevel(gameStore.getLevel(base));
  }

  private void saveSelection() {
    PuzzleUri base = getBaseUri();
    gameStore.setPuzzleSize(base, puzzleSize);
    gameStore.setLevel(base, level);
  }

  @Override
  public void resume(PuzzleUri uri) {
    navigator.openGame(uri);
  }

  private void startGame() {
    LOG.info("onStartGame()");

    // Stored first so the next visit to this screen defaults to the same size and level.
    saveSelection();

    // Builds base/size/level, for example base/05x05/l3; NextGame then scans that URI's children.
    PuzzleUri puzzleUri = getBaseUri().appendSegments(puzzleSize, level);
    NextGame nextGame = NextGame.nextGame(getContext(), puzzleUri);
    LOG.debug("Next game = {}", nextGame);

    switch (nextGame.status) {
      case NOT_STARTED:
        navigator.openGame(nextGame.puzzleUri);
        break;

      case IN_PROGRESS:
        screen.show(new ResumeDialogScreen(nextGame.puzzleUri));
        break;

      case SOLVED:
        screen.show(new MessageDialogScreen(R.string.message_all_puzzles_solved));
        break;

      default:
        break;
    }
  }

  private PuzzleUri getBaseUri() {
    // Read lazily from the arguments and cached; the presenter can't work without a "baseUri"
    // argument and throws if it is missing.
    if (baseUri == null) {
      baseUri = getArgs().getParcelable("baseUri");
      if (baseUri == null) {
        throw new IllegalStateException();
      }
    }

    return baseUri;
  }

  private PuzzleUri uriForLevel(String level) {
    // Appends a single segment to the base URI; callers here pass a puzzle size.
    return getBaseUri().appendSegment(level);
  }

  private void setPuzzleSize(String newPuzzleSize) {
    // Objects.equals also covers null, and the guard avoids reloading levels when the picker
    // re-reports the current size.
    if (Objects.equals(puzzleSize, newPuzzleSize)) {
      return;
    }

    LOG.debug("setPuzzleSize(puzzleSize={})", newPuzzleSize);
    puzzleSize = newPuzzleSize;
    refreshLevels();
  }

  private void refreshLevels() {
    if (levelPicker == null) {
      return;
    }

    List<String> levels = levelsFor(puzzleSize);

    if (defaultLevel == null) {
      // Before any level has been tracked, the picker's current selection becomes the level to aim
      // for.
      defaultLevel = levelPicker.getSelection();
    }

    levelPicker.setItems(levels);

    String selection = defaultLevel;
    // Example: the player picked l5, then switches to a size with only l1 to l3; closestLevel
    // gives l3, while defaultLevel stays l5, so switching back to a size that has l5 reselects it.
    if (!levels.contains(selection)) {
      selection = closestLevel(levels, defaultLevel);
    }

    // Suppresses default tracking while the picker reports this programmatic selection back
    // through setLevel.
    trackDefault = false;
    levelPicker.setSelection(selection);
    trackDefault = true;
  }

  private void setLevel(String newLevel) {
    if (Objects.equals(level, newLevel)) {
      return;
    }

    LOG.debug("setLevel(level={})", newLevel);
    level = newLevel;

    if (trackDefault) {
      defaultLevel = newLevel;
    }
  }

  private List<String> levelsFor(String puzzleSize) {
    // Loads each size's levels once per presenter and reuses the list afterwards.
    return levelsBySize.computeIfAbsent(puzzleSize, this::loadLevels);
  }

  private List<String> loadLevels(String puzzleSize) {
    // Lists the children of base/size and keeps the names matching LEVEL_PATTERN.
    return levelsMatching(uriForLevel(puzzleSize), LEVEL_PATTERN);
  }

  /**
   * Keeps the repository's child order and uses matches(), so the whole last segment must fit the
   * pattern.
   */
  private List<String> levelsMatching(PuzzleUri baseUri, Pattern pattern) {
    List<PuzzleUri> children = PuzzleRepository.listChildren(getContext(), baseUri);
    List<String> names = new ArrayList<>();
    for (PuzzleUri child : children) {
      String name = child.getLastSegment();
      if (pattern.matcher(name).matches()) {
        names.add(name);
      }
    }
    return names;
  }

  private void setupLevelPicker(ViewBinder viewBinder) {
    levelPicker = viewBinder.findView(R.id.itemPickerLevel);
    // The listener is attached before the selection is set, so the initial selection also reaches
    // setLevel.
    levelPicker.setOnItemSelectedListener(this::setLevel);
    levelPicker.setAdapter(new LevelAdapter());

    List<String> levels = levelsFor(puzzleSize);
    levelPicker.setItems(levels);

    // Without a level, the first listed one is used; an empty list makes get(0) throw, and a level
    // missing from the list throws IllegalStateException.
    String newLevel = this.level != null ? this.level : levels.get(0);
    if (!levels.contains(newLevel)) {
      throw new IllegalStateException();
    }
    levelPicker.setSelection(newLevel);
  }

  private void setupPuzzleSizePicker(ViewBinder viewBinder) {
    puzzleSizePicker = viewBinder.findView(R.id.itemPickerPuzzleSize);
    puzzleSizePicker.setOnItemSelectedListener(this::setPuzzleSize);
    puzzleSizePicker.setAdapter(new PuzzleSizeAdapter());
    puzzleSizePicker.setItems(puzzleSizes);

    // Same rules as the level picker: defaults to the first size, fails on an empty list, and
    // rejects a size that isn't listed.
    String newPuzzleSize = this.puzzleSize != null ? this.puzzleSize : puzzleSizes.get(0);
    if (!puzzleSizes.contains(newPuzzleSize)) {
      throw new IllegalStateException();
    }
    puzzleSizePicker.setSelection(newPuzzleSize);
  }

  /**
   * Returns null for an empty list; on a tie the earlier candidate stays because isCloser needs a
   * strictly smaller distance.
   */
  private String closestLevel(List<String> levels, String target) {
    String closest = null;

    for (String candidate : levels) {
      if (closest == null || isCloser(closest, candidate, target)) {
        closest = candidate;
      }
    }

    return closest;
  }

  private boolean isCloser(String first, String second, String target) {
    return levelDistance(target, second) < levelDistance(target, first);
  }

  /**
   * Absolute gap between parsed levels; with a target parsing to 5, candidates parsing to 1, 2 and
   * 3 give 4, 3 and 2, so the last one wins.
   */
  private int levelDistance(String level1, String level2) {
    return Math.abs(LevelFormat.parseLevel(level1) - LevelFormat.parseLevel(level2));
  }

  private static final class NextGame {
    final PuzzleUri puzzleUri;
    final PuzzleStatus status;

    private NextGame(PuzzleUri puzzleUri, PuzzleStatus status) {
      this.puzzleUri = puzzleUri;
      this.status = status;
    }

    /**
     * Walks the children in repository order and returns the first one with no stored state as
     * NOT_STARTED. If all have state, it keeps the one isMoreAdvanced prefers and returns its own
     * URI and status. Throws when the URI has no children.
     */
    static NextGame nextGame(Context context, PuzzleUri puzzleUri) {
      BelraRaGameState nextGame = null;

      Map<PuzzleUri, BelraRaGameState> statusMap = statusMap(context, puzzleUri);
      for (PuzzleUri child : PuzzleRepository.listChildren(context, puzzleUri)) {
        BelraRaGameState state = statusMap.get(child);
        if (state == null) {
          return new NextGame(child, PuzzleStatus.NOT_STARTED);
        }

        if (isMoreAdvanced(nextGame, state)) {
          nextGame = state;
        }
      }

      if (nextGame == null) {
        throw new IllegalStateException();
      }

      return new NextGame(nextGame.getUri(), nextGame.getStatus());
    }

    private static Map<PuzzleUri, BelraRaGameState> statusMap(Context context, PuzzleUri puzzleUri) {
      List<BelraRaGameState> gameStates = GameDatabase.getInstance(context)
          .newQuery(puzzleUri)
          .filterReset(PuzzleFilter.ALL)
          .list();

      Map<PuzzleUri, BelraRaGameState> statusMap = new HashMap<>();
      // If two states share a URI, the later one in the list overwrites the earlier.
      for (BelraRaGameState gameState : gameStates) {
        statusMap.put(gameState.getUri(), gameState);
      }
      return statusMap;
    }

    /**
     * Returns true when state2 should replace state1, the current best, and a null state1 seeds
     * the choice. A status earlier in PuzzleStatus order wins outright; equal statuses are settled
     * by the switch below, and any other constant throws.
     */
    private static boolean isMoreAdvanced(BelraRaGameState state1, BelraRaGameState state2) {
      if (state1 == null) {
        return true;
      }

      PuzzleStatus status2 = state2.getStatus();
      int compared = status2.compareTo(state1.getStatus());
      if (compared > 0) {
        return false;
      } else if (compared < 0) {
        return true;
      }

      // Statuses are equal -> need to compare other parameters
      switch (status2) {
        case NOT_STARTED:
          // Allow one second of tolerance when comparing not started game states
          return state2.getDateModified().isBefore(state1.getDateModified().minusSeconds(1));

        case IN_PROGRESS:
          // The most recently modified in-progress game wins.
          return state2.getDateModified().isAfter(state1.getDateModified());

        case SOLVED:
          // Among solved games, the higher timer value wins.
          return state2.getTimerValue() > state1.getTimerValue();
      }

      throw new IllegalStateException();
    }

    @Override
    public String toString() {
      return "NextGame{" + "puzzleUri=" + puzzleUri + ", status=" + status + '}';
    }
  }

  private static final class PuzzleSizeViewHolder extends ItemPicker.ItemHolder {
    private final BelraRaView puzzleView;
    private final TextView titleView;

    PuzzleSizeViewHolder(View itemView) {
      // The preview view is absent from one of the two item layouts, so it is null-checked;
      // preview mode is set once here.
      super(itemView);
      this.puzzleView = itemView.findViewById(R.id.puzzle);
      if (this.puzzleView != null) {
        this.puzzleView.setPreview(true);
      }
      this.titleView = itemView.findViewById(R.id.title);
      this.titleView.setTypeface(TypefaceLoader.load(itemView.getContext(), R.font.roboto_medium));
    }
  }

  private final class PuzzleSizeAdapter extends ItemPicker.ItemViewAdapter<String, PuzzleSizeViewHolder> {
    PuzzleSizeAdapter() {
      // One layout for the selected item and one for list entries, as passed to the base adapter.
      super(R.layout.ng_puzzle_size_item, R.layout.ng_puzzle_size_list_item);
    }

    private Board buildPreview(String puzzleSize) {
      // Loads the puzzle at base/size/preview at version 1 and builds a Board from it.
      PuzzleUri uri = PuzzleUri.ofVersion(uriForLevel(puzzleSize).path + "/preview", 1);
      return PuzzleRepository.loadPuzzle(NewGamePresenter.this.getContext(), uri).createPuzzle();
    }

    @Override
    public void bind(PuzzleSizeViewHolder holder, String puzzleSize, boolean highlight) {
      if (holder.puzzleView != null) {
        // Built on first use per size, then reused from PREVIEW_CACHE.
        Board puzzle = cachedPreview(puzzleSize);
        holder.puzzleView.setPuzzle(puzzle);
      }

      if (holder.titleView != null) {
        holder.titleView.setText(LevelFormat.sizeTitle(puzzleSize));
      }
    }

    private Board cachedPreview(String size) {
      return PREVIEW_CACHE.computeIfAbsent(size, this::buildPreview);
    }

    @Override
    public PuzzleSizeViewHolder createView(View itemView, boolean selected) {
      return new PuzzleSizeViewHolder(itemView);
    }
  }

  private static final class LevelViewHolder extends ItemPicker.ItemHolder {
    private final LevelView levelView;
    private final TextView titleView;

    LevelViewHolder(View itemView) {
      super(itemView);
      this.levelView = itemView.findViewById(R.id.level);
      this.titleView = itemView.findViewById(R.id.title);
    }
  }

  private final class LevelAdapter extends ItemPicker.ItemViewAdapter<String, LevelViewHolder> {
    LevelAdapter() {
      super(R.layout.ng_level_item, R.layout.ng_level_list_item);
    }

    @Override
    public void bind(LevelViewHolder holder, String level, boolean highlight) {
      // The parsed number drives the level view, while the title text comes from LevelFormat using
      // the raw name.
      int levelInt = LevelFormat.parseLevel(level);

      if (holder.levelView != null) {
        holder.levelView.setLevel(levelInt, 6);
      }

      String title = LevelFormat.levelTitle(NewGamePresenter.this.getContext(), level);
      holder.titleView.setText(title);
    }

    @Override
    public LevelViewHolder createView(View itemView, boolean selected) {
      return new LevelViewHolder(itemView);
    }
  }
}
