/*
 * Predefined sets of RuleCategory values for passing rule selections around: none, every category,
 * each single category, and basic together with extras. Each is an EnumSet created once when the
 * class loads.
 */
package app.puzzle;

import java.util.EnumSet;
import java.util.Set;

public final class RuleCategories {
    public static final Set<RuleCategory> NONE = EnumSet.noneOf(RuleCategory.class);
    public static final Set<RuleCategory> ALL = EnumSet.allOf(RuleCategory.class);
    public static final Set<RuleCategory> BASIC = EnumSet.of(RuleCategory.BASIC);
    public static final Set<RuleCategory> EXTRAS = EnumSet.of(RuleCategory.EXTRAS);
    public static final Set<RuleCategory> BASIC_AND_EXTRAS = EnumSet.of(RuleCategory.BASIC, RuleCategory.EXTRAS);
    public static final Set<RuleCategory> CONFLICTS = EnumSet.of(RuleCategory.CONFLICTS);
    public static final Set<RuleCategory> RESTRICTIONS = EnumSet.of(RuleCategory.RESTRICTIONS);
}
