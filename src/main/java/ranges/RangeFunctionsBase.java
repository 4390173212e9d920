package ranges;

/**
 * The base RangesKt extends; it adds nothing.
 */
abstract class RangeFunctionsBase {
}
