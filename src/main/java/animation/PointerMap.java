package animation;

import anim.AnimatedColorMap;

/**
 * An animated colour per touch pointer.
 */
public final class PointerMap<P> extends AnimatedColorMap<P> {
    public PointerMap() {
        super(150);
    }

    public void set(P pointer, int color) {
        put(pointer, color);
    }

    /**
     * Ends the pointer's fade, so its colour shows at once.
     */
    public void lock(P pointer) {
        final Entry e = entries.get(pointer);
        if (e != null) {
            e.from = e.to;
        }
    }

    public void remove(P pointer) {
        entries.remove(pointer);
    }

    public boolean hasEntries() {
        return !entries.isEmpty();
    }
}
