package app.belrara;

/**
 * Spreads games over a fixed number of cloud slots by a stable hash of their uri.
 */
final class BucketHasher implements GameDatabase.SlotAllocator {
    private static final int SLOTS = 32;

    @Override
    public int allocateSlot(PuzzleUri uri) {
        return Math.floorMod(uri.toUriString().hashCode(), SLOTS);
    }
}
