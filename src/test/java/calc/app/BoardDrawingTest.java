/*
 * Lays out a parsed 4x4 puzzle in a BelraRaView inside a plain activity and renders it to a
 * bitmap. The bitmap's pixels are then checked in three places: the cage label in A1's corner, the
 * selection fill at B2, and the glyph area of a filled cell against an empty one. The pixel
 * positions all come from cellCenterToView and a cell pitch measured from two neighbouring
 * centres. countGlyph and countOther count opaque pixels that differ from a sampled background.
 */
package calc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Looper;
import android.view.ViewGroup;

import app.constraint.PuzzleParser;
import app.puzzle.Board;

import calc.widget.BelraRaView;

import com.mimevel.calcudoku.R;
import com.mimevel.util.Position;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The board of a parsed 4x4 puzzle is laid out and drawn: cage labels, selection and values.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BoardDrawingTest {
    /**
     * Eight two-cell cages cover the 16 cells of a 4x4 grid; A1 is in the "1-" cage.
     */
    private static final String PUZZLE = "t=L4;k=1-A1A2 12*A3B3 4/A4B4 5+B1C1 1-B2C2 6*C3C4 7+D1D2 2*D3D4";

    @Test
    public void drawsCagesSelectionAndValues() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme is set before the view is constructed, so the view is built with this style's
        // colours.
        activity.setTheme(R.style.LightTheme_Style1);
        BelraRaView view = new BelraRaView(activity, null);
        // The width fills the screen and the height wraps, so the view picks its own height.
        activity.setContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Board board = PuzzleParser.parse(PUZZLE);
        view.setPuzzle(board);
        // A value is set only at C3; D3 stays empty as the control cell for the glyph check.
        board.getCell(Position.C3).setValue(2);
        view.setSelection(Collections.singleton(Position.B2));
        shadowOf(Looper.getMainLooper()).idle();
        // Ends any running drawable animations, so the bitmap shows their final state.
        view.jumpDrawablesToCurrentState();
        Bitmap bmp = Screenshots.draw(view);
        Screenshots.capture(activity, null, "board");

        // A1 holds the label "1-" in its top left corner, in the label colour.
        PointF a1 = view.cellCenterToView(Position.A1, new PointF());
        // The colour at A1's centre serves as the reference that the label pixels must differ
        // from.
        int cellMiddle = bmp.getPixel((int) a1.x, (int) a1.y);
        // The cell pitch in pixels is the horizontal distance between the centres of A1 and A2.
        float cell = view.cellCenterToView(Position.A2, new PointF()).x - a1.x;
        // Checks a square of side cell/4 whose corner lies 0.4 cell up and left of the centre;
        // with a 100 px cell, that is from 40 to 15 px before the centre on each axis.
        assertTrue(countOther(bmp, a1.x - cell * .4f, a1.y - cell * .4f, cell / 4, cellMiddle) > 10);

        // The selected cell is filled with the selection colour.
        PointF b2 = view.cellCenterToView(Position.B2, new PointF());
        // An opaque amber fill at B2's centre.
        assertEquals(0xFFFFCA28, bmp.getPixel((int) b2.x, (int) b2.y));

        // The value's glyph covers pixels of the cell's middle; an empty cell has none there.
        assertNotEquals(0, countGlyph(bmp, view, Position.C3, cell));
        assertEquals(0, countGlyph(bmp, view, Position.D3, cell));
    }

    private static int countGlyph(Bitmap bmp, BelraRaView view, Position p, float cell) {
        PointF c = view.cellCenterToView(p, new PointF());
        // The background is sampled 0.35 cell left of and below the centre, near the corner away
        // from the label. The glyph count uses the central square of side cell/2; with a 100 px
        // cell, that is 25 px each way.
        int background = bmp.getPixel((int) (c.x - cell * .35f), (int) (c.y + cell * .35f));
        return countOther(bmp, c.x - cell / 4, c.y - cell / 4, cell / 2, background);
    }

    /**
     * Counts the fully opaque pixels in the square that differ from the colour; pixels with alpha
     * below 255 are not counted.
     */
    private static int countOther(Bitmap bmp, float left, float top, float size, int color) {
        int n = 0;
        for (int y = (int) top; y < top + size; y++) {
            for (int x = (int) left; x < left + size; x++) {
                if (bmp.getPixel(x, y) != color && Color.alpha(bmp.getPixel(x, y)) == 255) {
                    n++;
                }
            }
        }
        return n;
    }
}
