/*
 * An immutable horizontal and vertical shift, stored and blended by OffsetMap.
 */
package animation;

/**
 * A 2-D offset.
 */
public final class Offset {
    public final float dx;
    public final float dy;

    public Offset(float dx, float dy) {
        this.dx = dx;
        this.dy = dy;
    }
}
