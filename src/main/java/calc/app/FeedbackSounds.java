/*
 * Maps app events to sounds on one shared sound manager. init registers every event key once; each
 * play method then picks a key and hands it to setScopeOwner. init also installs click wrappers on
 * AppButton, AppImageButton and KeypadButton, so clicks on them run between pushScope and
 * popScope, with a click or tap sound selected before the handler runs. soundPlayer is static
 * state shared by every method, and it stays null until init runs, so any other method called
 * first throws NullPointerException.
 */
package calc.app;

import android.content.Context;

import app.sound.SoundManager;
import app.sound.SoundSettings;

import calc.widget.AppButton;
import calc.widget.AppImageButton;

import com.mimevel.calcudoku.R;
import com.mimevel.keypad.KeypadButton;

import java.util.function.BooleanSupplier;

public final class FeedbackSounds {

    /**
     * Null until init, then set once and reused.
     */
    private static SoundManager soundPlayer;

    /**
     * Each key is passed both to a define call in init and to setScopeOwner below, so both places
     * must use the same constant.
     */
    private static final Object backNavigationEvent = "BACK_NAVIGATION";
    private static final Object buttonClickEvent = "BUTTON_CLICK";
    private static final Object boardTapClueEvent = "BOARD_TAP_CLUE";
    private static final Object boardTapEvent = "BOARD_TAP";
    private static final Object puzzleModifiedEvent = "PUZZLE_MODIFIED";
    private static final Object completedDigitEvent = "COMPLETED_DIGIT";
    private static final Object completedUnitEvent = "COMPLETED_UNIT";
    private static final Object completedUnitDigitEvent = "COMPLETED_UNIT_DIGIT";
    private static final Object puzzleErrorsEvent = "PUZZLE_ERRORS";
    private static final Object puzzleOkayEvent = "PUZZLE_OKAY";
    private static final Object puzzleSolvedEvent = "PUZZLE_SOLVED";
    private static final Object partitionAddedEvent = "PARTITION_ADDED";
    private static final Object partitionRemovedEvent = "PARTITION_REMOVED";
    private static final Object selectionEmptyEvent = "SELECTION_EMPTY";
    private static final Object selectionOneEvent = "SELECTION_ONE";
    private static final Object selectionManyEvent = "SELECTION_MANY";
    private static final Object silenceEvent = "SILENCE";

    public static void init(Context context) {
        // Makes init idempotent: a second call keeps the first manager and its definitions and
        // does not install the wrappers again.
        if (soundPlayer != null) return;

        soundPlayer = SoundManager.getInstance(context);
        soundPlayer.setVolume(-6);

        // digitCompleted, unitCompleted and puzzleModified are built once and reused, both on
        // their own and inside the two-sound events below.
        var digitCompleted = SoundSettings.newBuilder(R.raw.digit_completed)
                .setVolumeAndBase(-4)
                .build();

        var unitCompleted = SoundSettings.newBuilder(R.raw.unit_completed)
                .setVolumeAndBase(-9)
                .build();

        var puzzleModified = SoundSettings.create(R.raw.puzzle_modified);

        // Uses the board tap sample, but with its own pitch and volume settings.
        soundPlayer.defineSound(backNavigationEvent, SoundSettings.newBuilder(R.raw.board_tap)
                .setPitch(-1)
                .setVolumeAndBase(-3)
                .build());

        // Button click and board tap use the same raw sample but remain separate keys, so either
        // can be retuned without touching the other.
        soundPlayer.defineSoundId(buttonClickEvent, R.raw.board_tap);
        soundPlayer.defineSoundId(boardTapClueEvent, R.raw.board_tap_clue);
        soundPlayer.defineSoundId(boardTapEvent, R.raw.board_tap);

        soundPlayer.defineSound(puzzleModifiedEvent, puzzleModified);
        soundPlayer.defineSound(completedDigitEvent, digitCompleted);
        // Registers two sound settings under one key: puzzle modified plus unit completed here,
        // and unit completed plus digit completed on the next line.
        soundPlayer.defineSoundsVarargs(completedUnitEvent, puzzleModified, unitCompleted);
        soundPlayer.defineSoundsVarargs(completedUnitDigitEvent, unitCompleted, digitCompleted);

        soundPlayer.defineSoundId(puzzleErrorsEvent, R.raw.check_errors);
        soundPlayer.defineSoundId(puzzleOkayEvent, R.raw.check_valid);
        soundPlayer.defineSoundId(puzzleSolvedEvent, R.raw.congrats);

        soundPlayer.defineSoundId(partitionAddedEvent, R.raw.egg_rattle_rev);
        soundPlayer.defineSound(partitionRemovedEvent, SoundSettings.newBuilder(R.raw.egg_rattle)
                .setPitch(-1)
                .build());

        // The three selection events share mic_scratch samples and differ only in pitch, volume or
        // sample variant; playSelection chooses among them.
        soundPlayer.defineSound(selectionEmptyEvent, SoundSettings.newBuilder(R.raw.mic_scratch)
                .setPitch(-1)
                .setVolumeAndBase(-6)
                .build());

        soundPlayer.defineSound(selectionOneEvent, SoundSettings.newBuilder(R.raw.mic_scratch)
                .setVolumeAndBase(-6)
                .build());

        soundPlayer.defineSound(selectionManyEvent, SoundSettings.newBuilder(R.raw.mic_scratch_2)
                .setVolumeAndBase(-12)
                .build());

        soundPlayer.defineSoundId(silenceEvent, R.raw.silence);

        // From here on, clicks on these three widget classes go through the run... methods below.
        AppButton.setClickWrapper(FeedbackSounds::runWithButtonSound);
        AppImageButton.setClickWrapper(FeedbackSounds::runWithImageButtonSound);
        KeypadButton.setClickWrapper(FeedbackSounds::runWithKeypadSound);
    }

    /**
     * Pushes a scope, selects the click sound, runs the handler and returns its result. The
     * finally block pops the scope even if the handler throws, so every push gets its pop.
     */
    private static Boolean runWithButtonSound(BooleanSupplier closure) {
        pause();
        try {
            playButtonClick();
            return closure.getAsBoolean();
        } finally {
            resume();
        }
    }

    /**
     * Does the same as runWithButtonSound; it is a separate method reference for AppImageButton.
     */
    private static Boolean runWithImageButtonSound(BooleanSupplier closure) {
        pause();
        try {
            playButtonClick();
            return closure.getAsBoolean();
        } finally {
            resume();
        }
    }

    /**
     * Keypad presses select the board tap sound instead of the button click.
     */
    private static Boolean runWithKeypadSound(BooleanSupplier closure) {
        pause();
        try {
            playBoardTap();
            return closure.getAsBoolean();
        } finally {
            resume();
        }
    }

    /**
     * pause and resume must be called in matching pairs, because each push needs exactly one pop.
     */
    public static void pause() {
        soundPlayer.pushScope();
    }

    public static void resume() {
        soundPlayer.popScope();
    }

    /**
     * Passes null as the owner instead of an event key.
     */
    public static void stop() {
        soundPlayer.setScopeOwner(null);
    }

    public static void playDigitCompleted() {
        soundPlayer.setScopeOwner(completedDigitEvent);
    }

    public static void playUnitCompleted() {
        soundPlayer.setScopeOwner(completedUnitEvent);
    }

    public static void playUnitDigitCompleted() {
        soundPlayer.setScopeOwner(completedUnitDigitEvent);
    }

    public static void playBoardTap() {
        soundPlayer.setScopeOwner(boardTapEvent);
    }

    public static void playBackNavigation() {
        soundPlayer.setScopeOwner(backNavigationEvent);
    }

    /**
     * true selects boardTapEvent; false selects boardTapClueEvent.
     */
    public static void playTap(boolean applied) {
        soundPlayer.setScopeOwner(applied ? boardTapEvent : boardTapClueEvent);
    }

    public static void playPuzzleErrors() {
        soundPlayer.setScopeOwner(puzzleErrorsEvent);
    }

    /**
     * ok true selects puzzleOkayEvent; false selects the same errors event that playPuzzleErrors
     * uses.
     */
    public static void playPuzzleCheck(boolean ok) {
        soundPlayer.setScopeOwner(ok ? puzzleOkayEvent : puzzleErrorsEvent);
    }

    public static void playButtonClick() {
        soundPlayer.setScopeOwner(buttonClickEvent);
    }

    /**
     * erase true selects the removed sound (the egg rattle at lower pitch); false selects the
     * added sound (the reversed rattle).
     */
    public static void playPartitionChange(boolean erase) {
        soundPlayer.setScopeOwner(erase ? partitionRemovedEvent : partitionAddedEvent);
    }

    public static void playPuzzleModified() {
        soundPlayer.setScopeOwner(puzzleModifiedEvent);
    }

    public static void playPuzzleSolved() {
        soundPlayer.setScopeOwner(puzzleSolvedEvent);
    }

    /**
     * Examples: a count of 0 gives empty; 1 with potentialGroup false gives one; 1 with
     * potentialGroup true gives many; 2 or more gives many whatever the flag; a negative count
     * also falls through to many.
     */
    public static void playSelection(int selectionCount, boolean potentialGroup) {
        soundPlayer.setScopeOwner(
                selectionCount == 0 ? selectionEmptyEvent
                        : (selectionCount == 1 && !potentialGroup) ? selectionOneEvent
                        : selectionManyEvent);
    }

    public static void playSilence() {
        soundPlayer.setScopeOwner(silenceEvent);
    }

    /**
     * SettingsActivity calls this with the sound-effects preference just before it plays the back
     * sound.
     */
    public static void setEnabled(boolean enabled) {
        soundPlayer.setEnabled(enabled);
    }
}
