/*
 * Loads sound resources into one SoundPool and plays groups of sounds registered under an owner
 * object. The define methods register an owner and start loading its resources; getLoadedSoundId
 * caches the pool's sample id per resource id so each resource loads once. Playback goes through a
 * stack of scopes: setScopeOwner plays at once when no scope is open, otherwise it records the
 * owner in the innermost scope, and popScope hands that owner outward until the outermost scope
 * closes and plays it. The enabled flag and volume scale are read at play time.
 */
package app.sound;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.puzzle.ImmutableSets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import androidx.annotation.AnyRes;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A wrapper for the Android SoundPool API, which takes care of loading a
 * resource id into a sound id that can be used to play the sample and
 * exposing simple utilities that handle some common actions. The static
 * getInstance method keeps a single instance.
 */
public class SoundManager {

	@NonNull
	private final Context context;
	@NonNull
	private final SoundPool soundPool;
	@NonNull
	private final Map<Object, Set<SoundSettings>> soundsByOwner =
		new HashMap<>();
	/**
	 * Maps a resource id to the sample id returned by SoundPool.load.
	 */
	@NonNull
	private final Map<Integer, Integer> loadedSoundIds = new HashMap<>();
	@NonNull
	private final Deque<ScopeEntry> scopeStack = new ArrayDeque<>();
	private boolean enabled = true;
	private float volumeScale = 1.0f;
	@Nullable
	private static SoundManager instance;

	private static final Logger LOG = LoggerFactory.getLogger("SoundManager");

	private SoundManager(@NonNull Context context) {
		this.context = context;
		// Up to 16 streams can play at the same time in this pool.
		this.soundPool = createSoundPool(16);
		this.soundPool.setOnLoadCompleteListener(
			SoundManager::onLoadComplete);
	}

	private SoundPool createSoundPool(int maxStreams) {
		AudioAttributes attributes =
			new AudioAttributes.Builder()
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.setUsage(AudioAttributes.USAGE_MEDIA).build();
		return new SoundPool.Builder().setMaxStreams(maxStreams)
			.setAudioAttributes(attributes).build();
	}

	/**
	 * Converts a decibel value to a scale
	 *
	 * @param decibel the decibel value to convert to a scale
	 * @return the linear scale for the decibel value
	 * @throws IllegalArgumentException if the value is greater than 0.
	 */
	@FloatRange(from = 0.0f, to = 1.0f)
	static float decibelsToScale(float decibel) {
		// Only zero or negative decibels are accepted, which keeps the scale between 0 and 1; e.g.
		// -20 dB gives 10^(-1) = 0.1, -6 dB about 0.5, and 0 dB gives 1.
		if (decibel > 0.0f) {
			throw new IllegalArgumentException();
		}
		return (float) Math.pow(10, decibel / 20.0f);
	}

	@NonNull
	public static SoundManager getInstance(@NonNull Context context) {
		// The first call creates the instance and keeps the application context of the context it
		// was given; contexts passed on later calls are ignored.
		if (instance == null) {
			instance = new SoundManager(context.getApplicationContext());
		}
		return instance;
	}

	@NonNull
	private Integer loadSound(@AnyRes @NonNull Integer key) {
		return this.soundPool.load(this.context, key, 1);
	}

	private static void onLoadComplete(
		@NonNull SoundPool soundPool, int sampleId, int status) {
		LOG.debug("Load complete: sample id={}, status={}", sampleId, status);
	}

	private int getLoadedSoundId(@AnyRes int soundId) {
		// computeIfAbsent loads a resource only on its first request; later calls return the
		// stored sample id.
		return this.loadedSoundIds.computeIfAbsent(soundId, this::loadSound);
	}

	private void playScope(@Nullable Object scopeId) {
		if (scopeId == null) {
			return;
		}
		Set<SoundSettings> sounds = this.soundsByOwner.get(scopeId);
		// An owner never passed to a define method throws. This runs before the enabled and volume
		// checks, so it fires even while sound is off.
		if (sounds == null) {
			throw new IllegalArgumentException("Undefined: " + scopeId);
		}
		if (!this.enabled || this.volumeScale == 0.0f) {
			return;
		}
		for (final SoundSettings settings : sounds) {
			int soundId = getLoadedSoundId(settings.soundId);
			// Each channel is scaled by the global volume, e.g. volume 0.5 at scale 0.5 plays 0.25
			// on both.
			float leftVolume = settings.volume * this.volumeScale;
			float rightVolume = settings.volume * this.volumeScale;
			@SuppressWarnings("unused") int streamId =
				this.soundPool
					.play(soundId, leftVolume, rightVolume, settings.priority,
						settings.loop, settings.rate);
		}
	}

	public void defineSoundId(
		@NonNull Object owner, @AnyRes int soundId) {
		defineSounds(owner, Collections.singleton(SoundSettings.create(soundId)));
	}

	public void defineSounds(@NonNull Object owner,
		@NonNull Set<SoundSettings> sounds) {
		// Defining an owner again with an equal set is a no-op; a different set throws, so an
		// owner's sounds cannot be replaced.
		if (this.soundsByOwner.containsKey(owner)) {
			if (!this.soundsByOwner.get(owner).equals(sounds)) {
				throw new IllegalArgumentException("Already defined: " + owner);
			}
			return;
		}
		this.soundsByOwner.put(owner, sounds);
		// Starts loading each sound now, so its sample id is cached before the first play.
		for (final SoundSettings sound : sounds) {
			getLoadedSoundId(sound.soundId);
		}
	}

	public void defineSound(@NonNull Object owner,
		@NonNull SoundSettings sound) {
		defineSounds(owner, Collections.singleton(sound));
	}

	@SuppressLint("NewApi")
	public void defineSoundsVarargs(@NonNull Object owner,
		@NonNull SoundSettings... sounds) {
		defineSounds(owner, ImmutableSets.unmodifiableSetOf(sounds));
	}

	public void pushScope() {
		// Each pushScope must be matched by a popScope; popping with no open scope makes
		// removeLast throw NoSuchElementException.
		this.scopeStack.add(new ScopeEntry());
	}

	public void popScope() {
		ScopeEntry entry = this.scopeStack.removeLast();
		Object object = entry.owner;
		// Closing the outermost scope plays its owner. Closing an inner scope passes its owner to
		// the enclosing scope, replacing any owner set there, even with null.
		if (this.scopeStack.isEmpty()) {
			if (object != null) {
				playScope(object);
			}
		} else {
			final ScopeEntry tail = this.scopeStack.peekLast();
			Objects.requireNonNull(tail).owner = object;
		}
	}

	public void setScopeOwner(@Nullable Object object) {
		// With no scope open, the owner plays immediately; inside a scope only the last owner set
		// before the scope closes is kept.
		if (this.scopeStack.isEmpty()) {
			playScope(object);
		} else {
			final ScopeEntry tail = this.scopeStack.peekLast();
			Objects.requireNonNull(tail).owner = object;
		}
	}

	public void setEnabled(boolean enable) {
		this.enabled = enable;
	}

	public void setVolume(float decibel) {
		// A positive decibel value throws before assignment, leaving the previous scale in place.
		this.volumeScale = decibelsToScale(decibel);
	}

	private static final class ScopeEntry {
		Object owner;
	}
}
