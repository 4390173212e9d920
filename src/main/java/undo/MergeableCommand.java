package undo;

/**
 * A command that can absorb the command before it into one undo step.
 */
public interface MergeableCommand<C> {
    boolean canMergeWith(Command command);

    /**
     * This command merged over the earlier one: this when they do not merge, a new command when
     * they do, null when together they change nothing.
     */
    Command<C> mergeWith(Command<C> earlier);
}
