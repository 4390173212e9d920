package util.sequence;

/**
 * The base SequencesKt extends; it adds nothing.
 */
abstract class SequencesKtBase {
}
