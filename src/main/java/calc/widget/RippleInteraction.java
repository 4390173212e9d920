/*
 * Draws touch feedback on a BelraRaView. Each pointer gets a dot coloured by the kind of editable
 * cell under it and a Ripple spreading from the touch point, both centred on that cell. Moving a
 * pointer sets target colours and a cell offset in three maps keyed by pointer. On release the
 * targets drop to 0 and the pointer joins the released set. drawRipples runs per frame: it
 * refreshes the cell size and the A1 centre, draws active and then released pointers, drops
 * finished ones, and keeps invalidating while any map has entries.
 */
package calc.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.mimevel.util.ArgbColor;
import com.mimevel.util.Position;
import com.mimevel.widget.PointerTracker;
import com.mimevel.widget.Ripple;

import animation.Offset;
import animation.OffsetMap;
import animation.PointerMap;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

final class RippleInteraction extends PointerTracker {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Released pointers that are still fading; each one leaves, along with its map entries, once
     * isFinished is true.
     */
    private final Set<RipplePointer> pointers = new HashSet<>();
    private final PointerMap<RipplePointer> fillColors = new PointerMap<>();
    private final PointerMap<RipplePointer> overlayColors = new PointerMap<>();
    private final OffsetMap<RipplePointer> offsets = new OffsetMap<>(83);
    private final ArgbColor argb = new ArgbColor();
    /**
     * View position of the A1 cell's centre, refreshed at the start of each drawRipples call.
     */
    private final PointF center = new PointF();

    private final BelraRaView view;
    private final int modifiableColor;
    private final int fixedColor;
    private final int pressedColor;

    /**
     * Both are set to the view's cell size on each drawRipples call and stay 0 until the first
     * one.
     */
    private float rippleRadius;
    private float cellSize;

    public RippleInteraction(BelraRaView view, int modifiableColor, int fixedColor, int pressedColor) {
        this.view = view;
        this.modifiableColor = modifiableColor;
        this.fixedColor = fixedColor;
        // Stored at half its alpha, with a scale of 128 out of 256.
        this.pressedColor = ArgbColor.withScaledAlpha(pressedColor, (int) (0.5 * 256));
    }

    @Override
    protected RipplePointer createPointer(int pointerId, MotionEvent e) {
        return new RipplePointer(pointerId);
    }

    protected final class RipplePointer extends PointerTracker.Pointer implements Ripple.RippleCallback {
        private Ripple ripple;
        private Position cell;

        public RipplePointer(int pointerId) {
            super(pointerId);

            // Uses the radius from the last drawRipples call; drawRipple resets it to the current
            // radius before each draw.
            ripple = new Ripple(view.getContext(), this, 0, 0, rippleRadius);
        }

        @Override
        public void onRippleFinished(Ripple ripple) {
            // Clears the field only if it still holds this ripple; once it is null, drawRipple
            // skips and isFinished can become true.
            if (this.ripple == ripple)
                this.ripple = null;
        }

        @Override
        public boolean onDown(float x, float y) {
            updatePosition(x, y);
            fillColors.lock(this);

            ripple.startEnterAnimation();

            return true;
        }

        @Override
        public void onMove(float x, float y) {
            updatePosition(x, y);
        }

        @Override
        public void invalidateSelf() {
            view.invalidate();
        }

        private void drawRipple(Canvas canvas, int maxAlpha, float x, float y) {
            var r = this.ripple;
            if (r != null) {
                // The origin is the touch point relative to the cell centre, so the ripple spreads
                // from where the finger is.
                r.reset(getX() - x, getY() - y, rippleRadius);
                paint.setColor(ArgbColor.withScaledAlpha(overlayColors.get(this), maxAlpha));
                ripple.drawAt(canvas, paint, x, y);
            }
        }

        @Override
        public boolean onUp(float x, float y, boolean cancelled) {
            // Joining the released set lets drawRipples keep drawing this pointer while its
            // colours fade to 0 and its ripple exits.
            pointers.add(this);

            var r = this.ripple;
            if (r != null)
                r.startExitAnimation();

            fillColors.set(this, 0);
            overlayColors.set(this, 0);

            cell = null;

            return true;
        }

        /**
         * A point outside the board or on a non-editable cell counts as no cell.
         */
        private Position findCellAt(float x, float y) {
            var p = view.cellAt(x, y);
            if (p == null)
                return null;
            if (!view.getPuzzle().getCell(p).isEditable())
                return null;

            return p;
        }

        private void updatePosition(float x, float y) {
            var p = findCellAt(x, y);
            // Still over the same cell, or still over none: there is nothing to change.
            if (Objects.equals(p, cell))
                return;

            if (p == null) {
                // Leaving the editable cells fades both colours out but keeps the last offset, so
                // the dot fades where it was.
                fillColors.set(this, 0);
                overlayColors.set(this, 0);
            } else {
                var c = view.getPuzzle().getCell(p);
                // Modifiable cells get one fill colour and all other cells the fixed colour; the
                // pressed overlay is set in both cases.
                var fillColor = c.isModifiable() ? modifiableColor : fixedColor;
                fillColors.set(this, fillColor);

                overlayColors.set(this, pressedColor);
                // Offset in cells from A1: column along x, row along y.
                offsets.set(this, new Offset(p.column, p.row));
            }

            cell = p;
        }

        public void draw(Canvas canvas, int maxAlpha) {
            var o = offsets.get(this);

            // There is no offset until the pointer has been over an editable cell, and nothing is
            // drawn before that.
            if (o == null)
                return;

            // Offset (2,3) with 40 px cells and A1 centred at (20,20) draws at (100,140).
            var x = center.x + o.dx * cellSize;
            var y = center.y + o.dy * cellSize;

            drawDot(canvas, maxAlpha, x, y);
            drawRipple(canvas, maxAlpha, x, y);
        }

        public void drawDot(Canvas canvas, int maxAlpha, float x, float y) {
            int baseColor = fillColors.get(this);
            int overlayArgb = overlayColors.get(this);

            // Blends the pressed overlay over the fill, then multiplies the result's alpha by
            // maxAlpha.
            var pointerColor = argb.setColor(baseColor).blendOver(overlayArgb).multiplyAlpha(maxAlpha).toArgb();
            paint.setColor(pointerColor);
            canvas.drawCircle(x, y, rippleRadius, paint);
        }

        public boolean isFinished() {
            // Finished once the ripple has reported its end and the fill colour has reached 0.
            return ripple == null && fillColors.get(this) == 0;
        }
    }

    public void drawRipples(Canvas canvas, int maxAlpha) {
        // Cell size and radius are refreshed each frame, so a resize takes effect before any
        // pointer draws.
        cellSize = rippleRadius = view.getCellSize();
        view.cellCenterToView(Position.A1, center);
        for (PointerTracker.Pointer p : activePointers())
            ((RipplePointer) p).draw(canvas, maxAlpha);

        // Removing through the iterator lets finished pointers leave the set in the same pass that
        // draws them.
        for (var iter = pointers.iterator(); iter.hasNext(); ) {
            var pointer = iter.next();
            pointer.draw(canvas, maxAlpha);
            if (pointer.isFinished()) {
                fillColors.remove(pointer);
                overlayColors.remove(pointer);
                offsets.remove(pointer);
                iter.remove();
            }
        }

        // Keeps requesting frames while any colour or offset is still tracked.
        if (fillColors.hasEntries() || overlayColors.hasEntries() || offsets.hasEntries())
            view.invalidate();
    }

    @Override
    protected void invalidateView() {
        view.invalidate();
    }
}
