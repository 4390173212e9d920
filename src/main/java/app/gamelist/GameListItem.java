/*
 * Pairs a game state with a serial number drawn from one counter shared by all instances, and
 * exposes the state's puzzle URI as the key used when sorting the list.
 */
package app.gamelist;

import androidx.annotation.NonNull;

import app.belrara.BelraRaGameState;
import app.belrara.PuzzleUri;

import java.util.concurrent.atomic.AtomicLong;

/**
 * An immutable object representing a game item on the game list.
 */
public final class GameListItem {

	/**
	 * Distinct for every instance within the process, because each constructor takes the next
	 * counter value; two items wrapping the same state still get different serials.
	 */
	private final long serial;
	@NonNull
	private final BelraRaGameState gameState;

	/**
	 * AtomicLong keeps serials distinct even when items are created on several threads; the first
	 * item gets 0.
	 */
	private static final AtomicLong nextSerial = new AtomicLong();

	public GameListItem(@NonNull BelraRaGameState gameState) {
		this.serial = nextSerial.getAndIncrement();
		this.gameState = gameState;
	}

	public GameListItem(@NonNull PuzzleUri gameUri) {
		this.serial = nextSerial.getAndIncrement();
		this.gameState = BelraRaGameState.create(gameUri);
	}

	@NonNull
	public BelraRaGameState getGameState() {
		return gameState;
	}

	public long getSerial() {
		return serial;
	}

	@NonNull
	public PuzzleUri getSortKey() {
		return this.gameState.getUri();
	}

	@NonNull
	@Override
	public String toString() {
		return "GameListItem{" +
			"gameState=" + gameState +
			'}';
	}

}
