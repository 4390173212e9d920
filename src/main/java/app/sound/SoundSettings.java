/*
 * Holds fixed playback settings for one sound resource, built through SoundSettingsBuilder and
 * read directly by SoundManager when it plays an owner's sounds. The builder starts from defaults
 * and converts decibels and semitones into the linear volume and rate that SoundPool.play takes.
 * The private constructor copies the builder's fields through its static getters.
 */
package app.sound;

import androidx.annotation.AnyRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Optional parameters supplied to the SoundPool#play method.
 */
public final class SoundSettings {

	@AnyRes
	final int soundId;
	final int priority;
	final int loop;
	final float volume;
	final float baseVolume;
	final float rate;

	private SoundSettings(SoundSettingsBuilder builder) {
		this.soundId = SoundSettingsBuilder.getSoundId(builder);
		this.priority = SoundSettingsBuilder.getPriority(builder);
		this.volume = SoundSettingsBuilder.getVolume(builder);
		this.baseVolume = SoundSettingsBuilder.getBaseVolume(builder);
		this.loop = SoundSettingsBuilder.getLoop(builder);
		this.rate = SoundSettingsBuilder.getRate(builder);
	}

	public static SoundSettingsBuilder newBuilder(@AnyRes int soundId) {
		return new SoundSettingsBuilder(soundId);
	}

	@NonNull
	public static SoundSettings create(@AnyRes int soundId) {
		return new SoundSettingsBuilder(soundId).build();
	}

	/**
	 * Compares every field, using Float.compare for the floats; SoundManager.defineSounds relies
	 * on this equality to accept a repeated identical definition.
	 */
	@Override
	public boolean equals(@Nullable Object obj) {
		if (this == obj) {
			return true;
		} else if (obj != null && SoundSettings.class == obj.getClass()) {
			SoundSettings that = (SoundSettings) obj;
			if (this.soundId != that.soundId) {
				return false;
			} else if (this.priority != that.priority) {
				return false;
			} else if (Float.compare(that.volume, this.volume) != 0) {
				return false;
			} else if (Float.compare(that.baseVolume, this.baseVolume) != 0) {
				return false;
			} else if (this.loop != that.loop) {
				return false;
			}
			return Float.compare(that.rate, this.rate) == 0;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashing only the sound id stays consistent with equals, since equal settings share a
		// sound id; settings for the same resource fall into the same hash bucket.
		return this.soundId;
	}

	public static final class SoundSettingsBuilder {

		@AnyRes
		private final int soundId;
		/**
		 * Defaults play at full volume (0 dB), once (loop 0) and at normal rate.
		 */
		private int priority = 1000;
		private float volume = 1.0f;
		private float baseVolume = 1.0f;
		private int loop = 0;
		private float rate = 1.0f;

		private SoundSettingsBuilder(
			@AnyRes int soundId) {
			this.soundId = soundId;
		}

		@NonNull
		public SoundSettings build() {
			return new SoundSettings(this);
		}

		@NonNull
		public SoundSettingsBuilder setVolume(float decibel) {
			// Positive decibels throw through decibelsToScale; only volume changes, and baseVolume
			// keeps its earlier value.
			this.volume = SoundManager.decibelsToScale(decibel);
			return this;
		}

		@NonNull
		public SoundSettingsBuilder setPitch(float semitones) {
			// The range is one octave each way: 12 semitones gives rate 2.0, -12 gives 0.5, and 7
			// gives about 1.498.
			if (semitones < -12.0f || semitones > 12.0f) {
				throw new IllegalArgumentException();
			}
			this.rate = (float) Math.pow(2.0, semitones / 12.0);
			if (this.rate < 0.5f || this.rate > 2.0f) {
				throw new AssertionError();
			}
			return this;
		}

		@NonNull
		public SoundSettingsBuilder setVolumeAndBase(float decibel) {
			setVolume(decibel);
			// baseVolume takes the same scaled value as volume, e.g. -20 dB sets both to 0.1.
			this.baseVolume = this.volume;
			return this;
		}

		static float getVolume(SoundSettingsBuilder builder) {
			return builder.volume;
		}

		static int getLoop(SoundSettingsBuilder builder) {
			return builder.loop;
		}

		static float getRate(SoundSettingsBuilder builder) {
			return builder.rate;
		}

		static int getPriority(SoundSettingsBuilder builder) {
			return builder.priority;
		}

		@AnyRes
		static int getSoundId(SoundSettingsBuilder builder) {
			return builder.soundId;
		}

		static float getBaseVolume(SoundSettingsBuilder builder) {
			return builder.baseVolume;
		}
	}
}
