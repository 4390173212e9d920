/*
 * Computes a view's current decorations through animate, blending with
 * PuzzleDecorations.interpolate and passing EMPTY as the fallback.
 */
package calc.widget;

import animation.AnimationMap;

class PuzzleDecorationsAnimator extends AnimationMap<PuzzleBoardView, PuzzleDecorations> {

    public PuzzleDecorationsAnimator() {
    }

    @Override
    public PuzzleDecorations computeState(PuzzleBoardView source) {
        return animate(source, PuzzleDecorations::interpolate, PuzzleDecorations.EMPTY);
    }
}
