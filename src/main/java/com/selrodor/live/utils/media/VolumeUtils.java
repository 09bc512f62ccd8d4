/*
 * Reads and sets stream volumes through AudioManager. The setters return the level before the
 * change, so callers can restore it later with setVolume or setVolumeLevel. -1 marks both a
 * missing audio service and "nothing to restore".
 */
package com.selrodor.live.utils.media;

import android.content.Context;
import android.media.AudioManager;

import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;

public class VolumeUtils {

	@SuppressWarnings("unused")
	public static int setMaxVolume(@NonNull final Context context) {
		return setVolumeFraction(context, AudioManager.STREAM_MUSIC, 1f);
	}

	/**
	 * Raise media stream volume if it's too low, and return initial volume
	 */
	public static int raiseVolumeIfLow(@NonNull final Context context) {
		final float LOW_VOLUME = 0.3f;
		final float DEFAULT_PLAYER_VOLUME = 0.6f;

		int savedVolume = -1;
		final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		final int maxVolume = audioManager == null ? 0 : audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// With a maximum of 15 the threshold is 4.5. A level of 4 is raised to (int)(0.6 × 15) = 9
		// and 4 is returned; a level of 5 is left alone and -1 is returned.
		if (getVolume(context, AudioManager.STREAM_MUSIC) < LOW_VOLUME * maxVolume) {
			savedVolume = setVolumeFraction(context, AudioManager.STREAM_MUSIC, DEFAULT_PLAYER_VOLUME);
		}
		return savedVolume;
	}

	public static int setVolume(@NonNull final Context context, int volumeLevel) {
		// Returns -1 in both branches, so the caller's stored level reads as "nothing saved"
		// afterwards.
		if (volumeLevel == -1) { // Do not restore volume
			return volumeLevel;
		}
		setVolumeLevel(context, AudioManager.STREAM_MUSIC, volumeLevel);
		return -1;
	}

	@SuppressWarnings({"SameParameterValue", "WeakerAccess"})
	public static int getVolume(@NonNull final Context context, final int streamType) {
		final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager == null) return -1;
		return audioManager.getStreamVolume(streamType);
	}

	@SuppressWarnings({"SameParameterValue", "WeakerAccess"})
	public static int setVolumeFraction(@NonNull final Context context, final int streamType, @FloatRange(from = 0, to = 1) float volumeFraction) {
		final float VOLUME_COEF = 1f;
		final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager == null) return -1;
		// The level is truncated, so 0.5 of a maximum of 7 gives level 3. Dividing by VOLUME_COEF,
		// which is 1, leaves it unchanged.
		return setVolumeLevel(context, streamType, (int) (volumeFraction * audioManager.getStreamMaxVolume(streamType) / VOLUME_COEF));
	}

	@SuppressWarnings("WeakerAccess")
	public static int setVolumeLevel(@NonNull final Context context, int streamType, final int volumeLevel) {
		final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager == null) return -1;
		final int initialVolume = audioManager.getStreamVolume(streamType);
		// Flags of 0 change the level without showing the system volume UI or playing a sound.
		audioManager.setStreamVolume(streamType, volumeLevel, 0);
		return initialVolume;
	}

}
