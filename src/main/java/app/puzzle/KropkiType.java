/*
 * Names the kinds of dot between neighbouring cells and, for each kind, which candidates a
 * neighbour may still hold. neighbors gives the digits compatible with one digit, and closure
 * unions those sets over every candidate.
 */
package app.puzzle;

import app.candidates.CandidateOps;
import app.candidates.CandidateSet;

import java.util.EnumSet;
import java.util.Set;

public enum KropkiType {
    NONE, KROPKI_DOUBLE, KROPKI_CONSECUTIVE, KROPKI_APART;

    public static Set<KropkiType> allKropki() {
        return EnumSet.of(KROPKI_DOUBLE, KROPKI_CONSECUTIVE, KROPKI_APART);
    }

    public static Set<KropkiType> adjacentKropki() {
        return EnumSet.of(KROPKI_DOUBLE, KROPKI_CONSECUTIVE);
    }

    public CandidateSet closure(CandidateSet candidates) {
        CandidateOps result = new CandidateOps();
        // Each neighbors result is a subset of candidates, so once result equals them nothing more
        // can be added and the loop stops; for consecutive dots over {1, 2, 5} the result is {1,
        // 2}, since 5 has no neighbour.
        for (int digit : candidates) {
            result.addAll(neighbors(digit, candidates));
            if (result.equals(candidates))
                break;
        }
        return result;
    }

    public CandidateSet neighbors(int digit, CandidateSet candidates) {
        if (!candidates.contains(digit))
            throw new IllegalArgumentException();
        switch (this) {
            case NONE:
                return new CandidateOps(candidates);
            case KROPKI_APART:
                CandidateOps candidatesMinusContradictions = new CandidateOps(candidates);
                for (int otherDigit : candidates) {
                    // Removes every digit that would satisfy a double or consecutive dot; for 3
                    // over 1..6 this drops 2, 4 and 6 and leaves {1, 3, 5}.
                    if (digit == 2 * otherDigit || otherDigit == 2 * digit || Math.abs(digit - otherDigit) == 1)
                        candidatesMinusContradictions.remove(otherDigit);
                }
                return candidatesMinusContradictions;
            case KROPKI_CONSECUTIVE:
                CandidateOps consecutive = new CandidateOps();
                int up = digit + 1;
                if (candidates.contains(up))
                    consecutive.add(up);
                int down = digit - 1;
                if (candidates.contains(down))
                    consecutive.add(down);
                return consecutive;
            case KROPKI_DOUBLE:
                CandidateOps doubles = new CandidateOps();
                int doubled = digit * 2;
                if (candidates.contains(doubled))
                    doubles.add(doubled);
                // Only an even digit has a whole half; for 4 over 1..9 the result is {2, 8}.
                if ((digit & 1) == 0) {
                    int quad = digit / 2;
                    if (candidates.contains(quad))
                        doubles.add(quad);
                }
                return doubles;
            default:
                throw new IllegalStateException();
        }
    }

    public KropkiType asType() {
        return this;
    }
}
