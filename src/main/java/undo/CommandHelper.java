package undo;

public final class CommandHelper {
    private CommandHelper() {
    }

    /**
     * Only commands of the same class merge; their mergeWith decides the rest.
     */
    public static boolean canMerge(MergeableCommand<?> command, Command<?> other) {
        return other != null && command.getClass() == other.getClass();
    }
}
