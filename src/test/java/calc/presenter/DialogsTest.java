/*
 * Robolectric tests of two dialogs opened from toolbar menu items: About on the main menu and the
 * calculator in a resumed game. Before each test the app singletons are reset and the style picker
 * is turned off, so MainActivity opens straight on its menu. The press helper turns a key string
 * into button clicks and returns the display text. The calculator keeps its entry between calls,
 * so within a test each sequence goes on from the state the last one left.
 */
package calc.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.mimevel.calcudoku.R;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.belrara.BelraRaGameState;
import app.belrara.GameDatabase;
import app.belrara.PuzzleUri;
import app.settings.AppPreferences;
import calc.app.MainActivity;
import calc.app.ServicesTest;

/**
 * The About dialog from the main menu, and the calculator from the toolbar of a resumed Calcudoku
 * game.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * The puzzle saved as a game in progress; the game title elsewhere reads it as 5 by 5, level
     * 1.
     */
    private static final PuzzleUri URI = PuzzleUri.ofVersion("/05x05/l1", 1);

    /**
     * Runs before each test, so a game saved by one test never enables Resume in the next.
     */
    @Before
    public void freshServices() throws ReflectiveOperationException {
        ServicesTest.resetSingletons();
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setShowChoosePuzzleStyle(false);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * performIdentifierAction runs the item as if chosen from the menu; the idle lets the dialog
     * or screen it opens appear.
     */
    private static void menu(Activity activity, int item) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /** Resumes a saved Calcudoku game and taps the calculator in the game toolbar. */
    private static ActivityController<MainActivity> openCalculator() {
        Context context = RuntimeEnvironment.getApplication();
        GameDatabase db = GameDatabase.getInstance(context);
        BelraRaGameState game = db.findGame(URI);
        // Stores progress built from the puzzle's own data, so the game counts as in progress and
        // Resume is enabled.
        game.withProgress(1000, false, Map.of(0, game.getOrLoadPuzzleData(context).toBytes()));
        db.saveGame(game);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // With one game in progress Resume opens it at once, so the game toolbar and its
        // calculator item exist after this click.
        controller.get().findViewById(R.id.buttonResumeGame).performClick();
        idle();
        menu(controller.get(), R.id.menu_toolbar_calculator);
        return controller;
    }

    /** Digits, + - * / =, and c for a tap on the clear key. */
    private static String press(Dialog dialog, String keys) {
        // A digit picks its button by k - '0', so '7' gives index 7 and calc_button_7; any other
        // character the switch does not list falls outside 0 to 9 and throws.
        for (char k : keys.toCharArray()) {
            int id = switch (k) {
                case '+' -> R.id.calc_button_plus;
                case '-' -> R.id.calc_button_minus;
                case '*' -> R.id.calc_button_times;
                case '/' -> R.id.calc_button_divide;
                case '=' -> R.id.calc_button_equals;
                case 'c' -> R.id.calc_button_clear;
                default -> new int[] {R.id.calc_button_0, R.id.calc_button_1, R.id.calc_button_2,
                        R.id.calc_button_3, R.id.calc_button_4, R.id.calc_button_5, R.id.calc_button_6,
                        R.id.calc_button_7, R.id.calc_button_8, R.id.calc_button_9}[k - '0'];
            };
            // Clicks go in order, one per character, onto whatever state the calculator already
            // holds.
            dialog.findViewById(id).performClick();
        }
        // With an empty key string no click happens, and this just reads the current display.
        return ((TextView) dialog.findViewById(R.id.calc_display)).getText().toString();
    }

    @Test
    public void aboutShowsTheAppNameAndThePackageVersionWithAClickableLink() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        menu(main, R.id.menu_about);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        String text = message.getText().toString();
        // The version comes from the package manager, so the test follows the build's versionName.
        String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        assertTrue(text, text.startsWith(main.getString(R.string.app_name)));
        assertTrue(text, text.contains("Version " + version));
        assertTrue(text, text.contains("2019\u20132022"));
        // Exactly one URL span in the message, and LinkMovementMethod makes that link respond to
        // taps.
        assertEquals(1, ((Spanned) message.getText()).getSpans(0, text.length(), URLSpan.class).length);
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
    }

    @Test
    public void calculatorComputesWithPrecedenceAndExactFractions() throws Exception {
        openCalculator();
        Dialog calc = ShadowDialog.getLatestDialog();
        // A new calculator shows 0 before any key.
        assertEquals("0", press(calc, ""));
        // Until equals, the display shows the entry as typed, with the times sign for *.
        assertEquals("12/8×2", press(calc, "12/8*2"));
        // Equal precedence runs left to right: 12/8 is 1.5 and 1.5×2 is 3.
        assertEquals("3", press(calc, "="));
        // Multiplication binds first: 2*3 is 6, then 1+6 is 7, not 9.
        assertEquals("7", press(calc, "1+2*3="));
        // The display rounds the result to two decimals.
        assertEquals("0.33", press(calc, "1/3="));
        // the result chains on as the exact 1/3, so ×3 gives 1 and not 0.99
        assertEquals("1", press(calc, "*3="));
        // A minus right after an operator is a sign: 6×-2 is -12, 8/2×-4 is -16, and -12 plus -16
        // is -28.
        assertEquals("-28", press(calc, "6*-2+8/2*-4="));
    }

    @Test
    public void calculatorShowsErrorsAndBackspacesAndClears() throws Exception {
        ActivityController<MainActivity> controller = openCalculator();
        Dialog calc = ShadowDialog.getLatestDialog();
        String error = controller.get().getString(R.string.calculator_error);
        // Division by zero shows the error text, not a number.
        assertEquals(error, press(calc, "5/0="));
        // after an error only a minus starts a new entry, as a sign
        assertEquals(error, press(calc, "*+"));
        // The minus starts a negative number: -3×2 gives -6.
        assertEquals("-6", press(calc, "-3*2="));
        // An operator with no number after it is an error too.
        assertEquals(error, press(calc, "5+="));
        // a zero result is a result, not an error
        assertEquals("0", press(calc, "4/2-2="));

        TextView clear = calc.findViewById(R.id.calc_button_clear);
        // While there is entry text the clear key deletes one character: 12+34 loses the 4.
        assertEquals("12+3", press(calc, "12+34c"));
        assertEquals("\u232b", clear.getText().toString());
        // Two more deletes remove the 3 and the plus, leaving 12.
        assertEquals("12", press(calc, "cc"));
        // A long press clears the whole entry, and the key's label goes back to C.
        assertTrue(clear.performLongClick());
        assertEquals("0", press(calc, ""));
        assertEquals("C", clear.getText().toString());
    }

    @Test
    public void calculatorKeepsItsEntryAcrossARecreate() throws Exception {
        ActivityController<MainActivity> controller = openCalculator();
        press(ShadowDialog.getLatestDialog(), "7*");
        // recreate replaces the activity; the calculator dialog must come back with its entry.
        controller.recreate();
        idle();
        Dialog calc = ShadowDialog.getLatestDialog();
        assertTrue(calc.isShowing());
        assertEquals("7×", press(calc, ""));
        // 6 completes the restored 7× entry: 7×6 is 42, so the pending operator survived as well.
        assertEquals("42", press(calc, "6="));
    }
}
