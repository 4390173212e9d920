/*
 * Describes a timed color pulse: a builder takes a start time, a positive duration and an optional
 * color and interpolator. For any time, the built flare reports its color with the alpha channel
 * scaled by the interpolated progress through its window. Flares sort by start time, and each one
 * takes a new id from a static counter so that flares with the same start time still have a fixed
 * order.
 */
package calc.widget;

import android.animation.TimeInterpolator;

import game.GameRecord;

import java.util.Objects;

final class CellFlare implements Comparable<CellFlare> {

    /**
     * Shared by all instances and incremented once per constructed flare, so a later flare always
     * gets a larger id.
     */
    private static long nextId = 0L;

    /**
     * It's possible for two flares to have the same start time and end time. This id ensures that they're ordered.
     */
    private final long id;
    private final long startTime;
    private final long duration;
    private final TimeInterpolator interpolator;
    private final int color;

    // @formatter:off
    private CellFlare(final CellFlareBuilder builder) {
        id = nextId++;
        startTime = CellFlareBuilder.getStartTime(builder);
        duration = CellFlareBuilder.getDuration(builder);
        interpolator = CellFlareBuilder.getInterpolator(builder);
        color = CellFlareBuilder.getColor(builder);
    }
    // @formatter:on

    public static CellFlareBuilder create(final long startTime, final long duration) {
        return new CellFlareBuilder(startTime, duration);
    }

    @Override
    public int compareTo(final CellFlare that) {
        // When the start times are equal both sides compare by id, otherwise both compare by start
        // time, so the two keys are never mixed; two flares at 100 with ids 3 and 5 order as 3
        // before 5.
        return Long.compare(
                this.startTime == that.startTime ? this.id : this.startTime,
                that.startTime == this.startTime ? that.id : that.startTime
        );
    }

    private int blendColor(final long time, final int color) {
        // Progress through the window: start 1000, duration 200 and time 1100 give 0.5. The
        // builder rejects a zero duration, so this never divides by zero.
        final float fraction = (float) (time - startTime) / duration;

        // Before the start or after the end the flare yields a fully transparent zero color;
        // exactly at the end time the fraction is 1 and a color is still returned, even though
        // isFinished already reports true.
        if (fraction < 0f || fraction > 1f) {
            return 0;
        }

        final float factor = interpolator.getInterpolation(fraction);
        // The unsigned shift reads the top byte as 0..255; with color 0x80ff0000 and factor 0.5
        // the alpha becomes 64, giving 0x40ff0000 with the RGB bits untouched.
        final int alpha = color >>> 24;

        return (((int) (alpha * factor)) << 24) | (0x00ffffff & color);
    }

    public long endTime() {
        return startTime + duration;
    }

    public int colorAt(final long time) {
        return blendColor(time, color);
    }

    public boolean isFinished(final long time) {
        return time - startTime >= duration;
    }

    @Override
    public String toString() {
        return "CellFlare{" +
                "time=" + startTime +
                ", duration=" + duration +
                ", cellColor=" + Long.toHexString(0xffffffffL & color) +
                '}';
    }

    public static final class CellFlareBuilder {

        private final long startTime;
        private final long duration;
        private TimeInterpolator interpolator;
        private int color;

        // @formatter:off
        private CellFlareBuilder(final long startTime, final long duration) {
            // These defaults hold unless withColor or withInterpolator is called; the default
            // color 0 makes colorAt return 0 at every time.
            interpolator = GameRecord.DECELERATE;
            color = 0;

            if (duration <= 0) {
                throw new IllegalArgumentException();
            }

            this.startTime = startTime;
            this.duration = duration;
        }

        public CellFlare build() {
            return new CellFlare(this);
        }

        public CellFlareBuilder withColor(final int color) {
            this.color = color;
            return this;
        }

        public CellFlareBuilder withInterpolator(final TimeInterpolator interpolator) {
            this.interpolator = Objects.requireNonNull(interpolator);
            return this;
        }

        static int getColor(final CellFlareBuilder builder) {
            return builder.color;
        }

        static long getDuration(final CellFlareBuilder builder) {
            return builder.duration;
        }

        static TimeInterpolator getInterpolator(final CellFlareBuilder builder) {
            return builder.interpolator;
        }

        static long getStartTime(final CellFlareBuilder builder) {
            return builder.startTime;
        }
        // @formatter:on
    }
}
