/*
 * Assembles the default ordered rule levels for the solver, along with helpers used to build them.
 * createDefaultRules adds levels in order, so its first addLevel becomes index 0. Some strategies
 * are wrapped by conditionalRule so that only certain puzzle types apply them. Several strategies
 * share UnitSupplier filters that compute derived cages for each board at a chosen combine depth.
 */
package solver;

import app.puzzle.Board;
import app.puzzle.KropkiType;
import app.puzzle.PuzzleType;
import app.puzzle.RuleCategories;
import strategy.CommonVictimsStrategy;
import strategy.CompleteUnitStrategy;
import strategy.ConsecutiveMinMaxStrategy;
import strategy.CorrespondingCandidatesStrategy;
import strategy.DerivedCages;
import strategy.DerivedCagesParams;
import strategy.EliminateCandidatesStrategy;
import strategy.ExtraValuesStrategy;
import strategy.FillEmptyStrategy;
import strategy.FillPartitionsStrategy;
import strategy.HiddenSingleAreaStrategy;
import strategy.HiddenSingleStrategy;
import strategy.ImpossibleCandidatesStrategy;
import strategy.ImpossibleDoublesStrategy;
import strategy.IntersectionImpossiblePartitionsStrategy;
import strategy.IntersectionStrategy;
import strategy.IntersectionSubsetStrategy;
import strategy.IsolatedCandidatesStrategy;
import strategy.RestrictionIsolatedCandidatesStrategy;
import strategy.LastValueStrategy;
import strategy.NakedSingleStrategy;
import strategy.PairedCandidatesStrategy;
import strategy.RestrictionFillEmptyStrategy;
import strategy.RestrictionSingleStrategy;
import strategy.RestrictionSurroundedCandidateStrategy;
import strategy.SingleCandidateStrategy;
import strategy.SinglePartitionStrategy;
import strategy.Strategy;
import strategy.SubsetImpossiblePartitionsStrategy;
import strategy.SubsetStrategy;
import strategy.UnitSupplier;
import strategy.UnsatisfiedPartitionsStrategy;

import java.util.Set;
import java.util.function.Predicate;

public final class Strategies {
    /**
     * The returned supplier calls options.build() and runs DerivedCages again on every call; it
     * stores nothing between boards.
     */
    public static UnitSupplier candidateFilter(DerivedCagesParams.Builder options) {
        return grid -> candidatesFor(options, grid);
    }

    public static RuleSequence createDefaultRules() {
        RuleSequence.Builder builder = new RuleSequence.Builder();
        // These four filters differ only in combine depth; the default one leaves the builder's
        // settings untouched.
        UnitSupplier defaultFilter = candidateFilter(DerivedCagesParams.builder());
        UnitSupplier depth2Filter = candidateFilter(DerivedCagesParams.builder().setCombineDepth(2));
        UnitSupplier depth3Filter = candidateFilter(DerivedCagesParams.builder().setCombineDepth(3));
        UnitSupplier depth4Filter = candidateFilter(DerivedCagesParams.builder().setCombineDepth(4));
        builder.addLevel(new EliminateCandidatesStrategy(), new SingleCandidateStrategy(), new LastValueStrategy(), new HiddenSingleAreaStrategy());
        builder.addLevel(new EliminateCandidatesStrategy(RuleCategories.EXTRAS), new HiddenSingleStrategy(HiddenSingleStrategy.UnitScope.SUDOKU_ROW_COLUMN_UNITS, RuleCategories.NONE), new SubsetStrategy(2), new IntersectionStrategy(IntersectionStrategy.IntersectionMode.POINTING), new SinglePartitionStrategy(2), new ImpossibleDoublesStrategy());
        builder.addLevel(new EliminateCandidatesStrategy(RuleCategories.CONFLICTS), new CompleteUnitStrategy(2), new CorrespondingCandidatesStrategy(2), new FillPartitionsStrategy(3), new HiddenSingleStrategy(HiddenSingleStrategy.UnitScope.ALL_SUDOKU_UNITS, RuleCategories.NONE), new IsolatedCandidatesStrategy(), new SinglePartitionStrategy(3), new RestrictionIsolatedCandidatesStrategy(KropkiType.adjacentKropki()), new ConsecutiveMinMaxStrategy(), new RestrictionSingleStrategy(KropkiType.adjacentKropki()), new RestrictionFillEmptyStrategy(2, KropkiType.adjacentKropki()));
        // This naked single applies only to Kakuro. Paired with the isNotFixed variant in the next
        // level, Kakuro boards meet naked singles at index 3 and all other types at index 4.
        builder.addLevel(conditionalRule(PuzzleType::isKakuro, new NakedSingleStrategy()), new PairedCandidatesStrategy(), new CompleteUnitStrategy(3), new CorrespondingCandidatesStrategy(3), new FillPartitionsStrategy(4), new HiddenSingleStrategy(HiddenSingleStrategy.UnitScope.SINGLE_PARTITION_UNITS, RuleCategories.NONE), new HiddenSingleStrategy(HiddenSingleStrategy.UnitScope.ALL_SUDOKU_UNITS, RuleCategories.BASIC), new ImpossibleCandidatesStrategy(), new SinglePartitionStrategy(4), new SubsetStrategy(3), new RestrictionSurroundedCandidateStrategy(KropkiType.adjacentKropki()), new RestrictionIsolatedCandidatesStrategy(KropkiType.allKropki()), new RestrictionFillEmptyStrategy(2, KropkiType.allKropki()), new FillEmptyStrategy(2, RuleCategories.RESTRICTIONS));
        builder.addLevel(new HiddenSingleStrategy(HiddenSingleStrategy.UnitScope.ALL_UNITS, RuleCategories.NONE), new HiddenSingleStrategy(HiddenSingleStrategy.UnitScope.SINGLE_PARTITION_UNITS, RuleCategories.BASIC), new IntersectionStrategy(IntersectionStrategy.IntersectionMode.CLAIMING), new CorrespondingCandidatesStrategy(4), new CompleteUnitStrategy(4), new LastValueStrategy(defaultFilter), conditionalRule(Strategies::isNotFixed, new NakedSingleStrategy()), new FillEmptyStrategy(2, RuleCategories.BASIC), new RestrictionSurroundedCandidateStrategy(KropkiType.allKropki()), new RestrictionFillEmptyStrategy(4, KropkiType.allKropki()), new SubsetStrategy(4), new IntersectionImpossiblePartitionsStrategy(0), new IntersectionSubsetStrategy(1));
        builder.addLevel(new HiddenSingleStrategy(HiddenSingleStrategy.UnitScope.ALL_UNITS, RuleCategories.BASIC), new CommonVictimsStrategy(), new LastValueStrategy(depth2Filter), new IntersectionImpossiblePartitionsStrategy(2));
        // A level holding only FillEmptyStrategy with its no-argument settings.
        builder.addLevel(new FillEmptyStrategy());
        // The later levels reuse the deeper filters built above, up to combine depth 4.
        builder.addLevel(new SubsetStrategy(5), new IntersectionImpossiblePartitionsStrategy(3), new LastValueStrategy(depth3Filter), new LastValueStrategy(depth4Filter), new IntersectionSubsetStrategy(3), new ImpossibleCandidatesStrategy(defaultFilter), new ImpossibleCandidatesStrategy(depth2Filter), new ExtraValuesStrategy(), new UnsatisfiedPartitionsStrategy());
        builder.addLevel(new SubsetImpossiblePartitionsStrategy(2), new SubsetImpossiblePartitionsStrategy(3), new ImpossibleCandidatesStrategy(depth3Filter), new ImpossibleCandidatesStrategy(depth4Filter), new IntersectionSubsetStrategy(5), new IsolatedCandidatesStrategy(defaultFilter), new IsolatedCandidatesStrategy(depth2Filter));
        return builder.build();
    }

    public static Strategy conditionalRule(Predicate<PuzzleType> predicate, Strategy rule) {
        // The predicate sees the board's variant via testGrid. ConditionalRule checks it only in
        // isApplicable.
        return new ConditionalRule(rule, grid -> testGrid(predicate, grid));
    }

    /**
     * Returns a raw Set from findDerivedCages, built from a fresh DerivedCages and freshly built
     * options on each call.
     */
    public static Set candidatesFor(DerivedCagesParams.Builder options, Board grid) {
        return new DerivedCages(grid).findDerivedCages(options.build());
    }

    /**
     * Returns true for every puzzle type except Kakuro.
     */
    public static boolean isNotFixed(PuzzleType puzzleType) {
        return !puzzleType.isKakuro();
    }

    public static boolean testGrid(Predicate<PuzzleType> predicate, Board grid) {
        return predicate.test(grid.getVariant());
    }
}
