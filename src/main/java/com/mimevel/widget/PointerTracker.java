/*
 * Turns a view's touch events into per-pointer callbacks. Each pointer that goes down gets an
 * object from the subclass's createPointer, kept in a map keyed by pointer id only if its onDown
 * accepts it. A move updates and notifies every tracked pointer in the event, an up notifies and
 * drops its pointer, and a cancel ends all of them with the cancelled flag. Every handled event is
 * followed by invalidateView; other actions are left unhandled.
 */
package com.mimevel.widget;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tracks each touch pointer of a view as a Pointer from down to up or cancel.
 */
public abstract class PointerTracker implements View.OnTouchListener {
    /**
     * Keyed by the event's pointer id; LinkedHashMap keeps the down order that activePointers
     * returns.
     */
    private final Map<Integer, Pointer> pointers = new LinkedHashMap<>();

    protected abstract Pointer createPointer(int pointerId, MotionEvent event);

    /**
     * Called after each touch event; a tracker that draws its pointers redraws here.
     */
    protected void invalidateView() {
    }

    protected int getPointerCount() {
        return pointers.size();
    }

    /**
     * The pointers now down, in the order they went down.
     */
    protected Collection<Pointer> activePointers() {
        // A copy, so it stays valid after later events change the map.
        return new ArrayList<>(pointers.values());
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Index and id matter only for down and up actions; move and cancel go through all
        // pointers.
        final int index = event.getActionIndex();
        final int id = event.getPointerId(index);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                final Pointer p = createPointer(id, event);
                // The position is stored before onDown, so getX and getY already hold the down
                // point inside that callback.
                p.moveTo(event.getX(index), event.getY(index));
                // Counted already while it handles its down; kept only if it wants the gesture.
                pointers.put(id, p);
                if (!p.onDown(p.x, p.y)) {
                    pointers.remove(id);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                // A move event carries every pointer on screen, so the null check skips pointers
                // whose onDown refused.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    final Pointer p = pointers.get(event.getPointerId(i));
                    if (p != null) {
                        p.moveTo(event.getX(i), event.getY(i));
                        p.onMove(p.x, p.y);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                // Still counted while it handles its up.
                final Pointer p = pointers.get(id);
                if (p != null) {
                    p.moveTo(event.getX(index), event.getY(index));
                    p.onUp(p.x, p.y, false);
                    pointers.remove(id);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                // Each pointer ends at its last stored position with cancelled set, and the map is
                // cleared only after every callback.
                for (Pointer p : activePointers()) {
                    p.onUp(p.x, p.y, true);
                }
                pointers.clear();
                break;
            default:
                // Unhandled actions skip invalidateView and report the event as not consumed.
                return false;
        }
        invalidateView();
        return true;
    }

    public abstract static class Pointer {
        private final int id;
        private float x;
        private float y;

        protected Pointer(int id) {
            this.id = id;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        /**
         * Private, so only the tracker sets coordinates, each time just before it calls the
         * matching callback.
         */
        private void moveTo(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public abstract boolean onDown(float x, float y);

        public abstract void onMove(float x, float y);

        public abstract boolean onUp(float x, float y, boolean cancelled);
    }
}
