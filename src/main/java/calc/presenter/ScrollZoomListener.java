package calc.presenter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import android.view.MotionEvent;
import android.view.View;

import calc.widget.BelraRaView;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Listens to scroll/pinch and translates those into
 * appropriate pan/zoom operations in the PuzzleView.
 * This implementation allows two fingers to control zooming.
 */
public final class ScrollZoomListener implements View.OnTouchListener {
    private static final Logger LOG = LoggerFactory.getLogger("ScrollZoomListener");

    /**
     * Insertion order matters. The first id is the oldest pointer still down and drives scrolling;
     * the first two drive pinching. Any further pointers are ignored.
     */
    private final Set<Integer> pointerIds = new LinkedHashSet<>();

    private BelraRaView puzzleView;

    /**
     * Current motion event. This field may be modified during event
     * processing. Use with care.
     */
    private MotionEvent currentEvent;

    /**
     * X-coordinate of scroll/zoom anchor point. The anchor point is a puzzle
     * coordinate which should remain under one of the pointers (when touching
     * the screen) during scrolling and zooming. For single-pointer operation,
     * the x-coordinate of the anchor point (in puzzle coordinates scaled by
     * zoom factor) is equal to {@code (scrollOffsetX + x) / zoomFactor}. Note
     * that the anchor point (in puzzle coordinates) may be outside the puzzle
     * region.
     */
    private float anchorX;

    /**
     * Y-coordinate of scroll/zoom anchor point. The anchor point is a puzzle
     * coordinate which should remain under one of the pointers (when touching
     * the  screen) during scrolling and zooming. For single-pointer operation,
     * the y-coordinate of the anchor point (in puzzle coordinates scaled by
     * zoom factor) is equal to {@code (scrollOffsetY + y) / zoomFactor}. Note
     * that the anchor point (in puzzle coordinates) may be outside the puzzle
     * region.
     */
    private float anchorY;

    /**
     * Zoom factor recorded during the last anchor update.
     */
    private float zoomFactor;

    /**
     * Distance between two pointers recorded during the last anchor
     * calculation.
     */
    private float pinchDistance;

    /**
     * The anchor is re-captured on every pointer change, so content does not jump when the pointer
     * count changes.
     */
    private void onPointerDown() {
        var e = this.currentEvent;
        int pointerId = e.getPointerId(e.getActionIndex());
        LOG.debug("onDown({})", pointerId);

        pointerIds.add(pointerId);
        updateAnchor();
    }

    private void onPointerMove() {
        int nPointers = pointerIds.size();
        if (nPointers == 1) {
            scrollSinglePointer();
        } else if (nPointers >= 2) {
            zoomWithTwoPointers();
        }

        // Re-anchoring after each move makes the next move relative to current positions and zoom.
        updateAnchor();
    }

    private void scrollSinglePointer() {
        var e = this.currentEvent;
        var pm = e.findPointerIndex(pointerIds.iterator().next());
        var x = e.getX(pm);
        var y = e.getY(pm);

        // The inverse of the anchor formula keeps the anchor under the finger. For example, anchor
        // 50, zoom 2 and finger at 30 give offset 70.
        puzzleView.setScrollOffsetX(anchorX * zoomFactor - x);
        puzzleView.setScrollOffsetY(anchorY * zoomFactor - y);
    }

    private void zoomWithTwoPointers() {
        var e = this.currentEvent;
        var it = pointerIds.iterator();
        int pm1 = e.findPointerIndex(it.next());
        int pm2 = e.findPointerIndex(it.next());
        float x1 = e.getX(pm1);
        float y1 = e.getY(pm1);
        float x2 = e.getX(pm2);
        float y2 = e.getY(pm2);
        float distance = (float) Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
        // Scales by the ratio of finger distances: zoom 1.5 with distance 100 → 200 targets 3.0.
        // Scrolling then uses the current zoom, which may differ from the target.
        puzzleView.setTargetZoomFactor(zoomFactor * distance / pinchDistance);

        float newZoomFactor = puzzleView.getCurrentZoomFactor();
        // The midpoint of the two pointers plays the role of the single finger.
        float x = (x1 + x2) / 2;
        float y = (y1 + y2) / 2;

        puzzleView.setScrollOffsetX(anchorX * newZoomFactor - x);
        puzzleView.setScrollOffsetY(anchorY * newZoomFactor - y);
    }

    private void onPointerUp() {
        var e = this.currentEvent;
        int pointerId = e.getPointerId(e.getActionIndex());
        LOG.debug("onUp({})", pointerId);

        // Remaining pointers re-anchor. After the last one lifts, the set is empty and
        // updateAnchor only reads the zoom.
        pointerIds.remove(pointerId);
        updateAnchor();
    }

    private void updateAnchor() {
        zoomFactor = puzzleView.getCurrentZoomFactor();
        int nPointers = pointerIds.size();
        if (nPointers == 1) {
            captureSinglePointerAnchor();
        } else if (nPointers >= 2) {
            captureTwoPointerAnchor();
        }
    }

    private void captureSinglePointerAnchor() {
        var e = this.currentEvent;
        var pm = e.findPointerIndex(pointerIds.iterator().next());
        var x = e.getX(pm);
        var y = e.getY(pm);

        anchorX = (puzzleView.getScrollOffsetX() + x) / zoomFactor;
        anchorY = (puzzleView.getScrollOffsetY() + y) / zoomFactor;
    }

    private void captureTwoPointerAnchor() {
        var e = this.currentEvent;
        var it = pointerIds.iterator();
        int pm1 = e.findPointerIndex(it.next());
        int pm2 = e.findPointerIndex(it.next());
        float x1 = e.getX(pm1);
        float y1 = e.getY(pm1);
        float x2 = e.getX(pm2);
        float y2 = e.getY(pm2);

        pinchDistance = (float) Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
        float x = (x1 + x2) / 2;
        float y = (y1 + y2) / 2;

        anchorX = (puzzleView.getScrollOffsetX() + x) / zoomFactor;
        anchorY = (puzzleView.getScrollOffsetY() + y) / zoomFactor;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        // The cast throws unless the listener is attached to a BelraRaView.
        this.puzzleView = (BelraRaView) v;
        this.currentEvent = e;

        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                onPointerDown();
                break;

            case MotionEvent.ACTION_MOVE:
                onPointerMove();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                onPointerUp();
                break;

            case MotionEvent.ACTION_CANCEL:
                pointerIds.clear();
                break;

            default:
                LOG.debug("unhandled event = {}", e);
        }

        return true; // To get subsequent events in move mode.
    }
}
