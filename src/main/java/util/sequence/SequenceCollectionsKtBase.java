package util.sequence;

/**
 * The base SequenceCollectionsKt extends; it adds nothing.
 */
abstract class SequenceCollectionsKtBase {
}
