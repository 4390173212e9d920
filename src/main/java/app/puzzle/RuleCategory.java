/*
 * Categories under which rules are grouped and selected together.
 */
package app.puzzle;

public enum RuleCategory {
    BASIC, EXTRAS, CONFLICTS, RESTRICTIONS
}
