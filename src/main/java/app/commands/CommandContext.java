package app.commands;

import app.puzzle.Board;

/**
 * What the board commands act on.
 */
public interface CommandContext {
    Board getPuzzle();
}
