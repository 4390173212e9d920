/*
 * Moves a value from start to end over startTime..endTime in two constant-acceleration phases: it
 * speeds up by acceleration until midTime, then slows by the same amount, so position and velocity
 * both stay continuous. Outside that span the value continues in a straight line with the start or
 * end velocity.
 */
package com.mimevel.widget;

/*package*/ class EasedCurve {

    private final float start;
    private final float end;

    private final float startTime;
    private final float endTime;

    private final float startVelocity;
    private final float endVelocity;

    private final float acceleration;
    private final float midTime;

    public EasedCurve(float start, float end, float startTime, float endTime, float startVelocity, float endVelocity) {
        this.start = start;
        this.end = end;

        this.startTime = startTime;
        this.endTime = endTime;

        this.startVelocity = startVelocity;
        this.endVelocity = endVelocity;

        final float duration = endTime - startTime;
        final float vd = endVelocity - startVelocity;
        final float duration2 = duration * duration;

        var a = vd * vd;
        var b = 4.0f * startVelocity * duration + 2.0f * vd * duration - 4.0f * (end - start);

        // Roots of the quadratic equation for the acceleration
        var d = (float) Math.sqrt(b * b - 4 * duration2 * (-a));
        // Example: 0 to 1 over one second with zero velocities gives a = 0, b = -4, d = 4, so
        // acceleration is 4 and midTime is 0.5; valueAt(0.5) is then 0.5.
        var acc_a = (-b + d) / (2 * duration2);
        // Zero acceleration means there is no switch-over, so midTime becomes the whole duration
        // and only the first formula is used.
        var mid_a = acc_a == 0.0f ? duration : (duration + (vd / acc_a)) * 0.5f;

        if (mid_a >= 0 && mid_a < duration) {
            acceleration = acc_a;
            midTime = mid_a;
        } else {
            var acc_b = (-b - d) / (2 * duration2);
            var mid_b = acc_b == 0.0f ? duration : (duration + (vd / acc_b)) * 0.5f;

            acceleration = acc_b;
            midTime = mid_b;
        }
    }

    public float valueAt(float t) {
        if (t == startTime) {
            return start;
        } else if (t < startTime) {
            return start - startVelocity * (startTime - t);
        }

        if (t >= endTime) {
            return end + endVelocity * (t - endTime);
        }

        final float d = t - startTime;

        if (d <= midTime) {
            return acceleration * 0.5f * d * d + startVelocity * d + start;
        } else {
            // Chosen so that value and slope at d = midTime match the first phase and the slope
            // reaches endVelocity at the end of the span.
            return -0.5f * acceleration * d * d + (startVelocity + 2.0f * acceleration * midTime) * d - acceleration * midTime * midTime + start;
        }
    }
}
