/*
 * Plays the effects of a light-show flash: it tints a view's background, fades views, plays a
 * sound, loads an image, vibrates and shows a link dialog. Sounds and images are looked up first
 * as packaged resources through the flash URL. If no resource matches, a sound comes from a file
 * in the app's files directory and an image comes through the Fresco pipeline. playSound raises
 * the music stream volume for the flash and hands the earlier level to a VolumeRestorer, which the
 * player's completion and error listeners use to put it back. The view methods are main-thread
 * only.
 */
package com.selrodor.live.utils.media;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;

import androidx.annotation.IntRange;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.ArgbEvaluator;

import com.selrodor.live.R;
import com.selrodor.live.model.lightshow.Flash;
import com.selrodor.live.model.lightshow.LightShow;
import com.selrodor.live.utils.FileUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.util.Random;

public class FlashEffects {

	/**
	 * Puts the music stream back to a level saved before a flash sound changed it. It keeps the
	 * application context, so the player listeners that hold it keep no reference to the caller's
	 * context.
	 */
	static final class VolumeRestorer {

		@NonNull
		final Context context;

		/**
		 * -1 means nothing was saved, either because no change was made yet or because VolumeUtils
		 * could not reach the audio service.
		 */
		int savedVolume = -1;

		VolumeRestorer(@NonNull final Context context) {
			this.context = context.getApplicationContext();
		}

		final void restore() {
			if (savedVolume != -1) VolumeUtils.setVolumeLevel(context, AudioManager.STREAM_MUSIC, savedVolume);
		}
	}

	@NonNull
	public static String getFilePath(@NonNull Context context, @NonNull String urlStr) {
		String filePath = urlStr.replaceAll("[^a-zA-Z]", "").toLowerCase();
		return context.getFilesDir() + "/" + filePath;
	}

	public static void vibrate(Context context) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if(vibrator != null && vibrator.hasVibrator()) {
			// API 26 and later take a VibrationEffect; older releases use the plain 500 ms vibrate
			// call.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
			} else {
				vibrator.vibrate(500);
			}
		}
	}

	@MainThread
	@SuppressLint("RestrictedApi")
	private static void animateBackground(@NonNull final View view,
										 final int endColor,
										 @IntRange(from = 0) final long duration) {
        final int primaryColor = ContextCompat.getColor(view.getContext(), R.color.cue_primary_color);
        final int startColor;
        // The fade starts from the current colour only when the background is a plain
        // ColorDrawable; any other background starts from the cue primary colour.
        if (view.getBackground() instanceof ColorDrawable) {
            startColor = ((ColorDrawable) view.getBackground()).getColor();
        } else {
            startColor = primaryColor;
        }
		// The animator calls setBackgroundColor on each frame, and ArgbEvaluator blends the alpha,
		// red, green and blue channels separately between the two colours.
		final ObjectAnimator backgroundColorAnimator = ObjectAnimator.ofObject(view,
				"backgroundColor", new ArgbEvaluator(), startColor, endColor);
		backgroundColorAnimator.setDuration(duration);
		backgroundColorAnimator.start();
	}

	@MainThread
	public static void fadeView(@NonNull final View view,
										 @IntRange(from = 0) final long duration,
										 final boolean fadeIn) {
		final AlphaAnimation fadeAnimation = new AlphaAnimation(fadeIn ? 0 : 1, fadeIn ? 1 : 0);
		fadeAnimation.setDuration(duration);
		// Fill-after keeps the final alpha once the animation ends; without it the view would jump
		// back to its pre-animation opacity.
		fadeAnimation.setFillAfter(true);
		fadeAnimation.setFillEnabled(true);
		view.startAnimation(fadeAnimation);
	}

	@SuppressWarnings("deprecation")
	@Nullable
	public static MediaPlayer playSound(@NonNull final Context context, @NonNull final Flash flash) {
		MediaPlayer mediaPlayer = null;

		final String soundPath = flash.getUrl();
		final int soundResId = ResourceUtils.getResourceId(context, soundPath);
		float volumeFraction;
		// Only a volume in (0, 1] is used as given; zero, negative or larger values fall back to
		// 80% of the stream maximum.
		if (flash.getVolume() > 0 && flash.getVolume() <= 1) {
			volumeFraction = flash.getVolume();
		} else {
			volumeFraction = 0.8f;
		}

		// Play sound locally
		if (soundResId != 0) {
			mediaPlayer = createRawPlayer(context, soundResId);
		} else if (TextUtils.isEmpty(soundPath)) {
			return null;
		} else {
			mediaPlayer = createFilePlayer(context, soundPath);
		}

		// Auto release player after finishing
		if (mediaPlayer != null) {
			final MediaPlayer activePlayer = mediaPlayer;
			final VolumeRestorer restorer = new VolumeRestorer(context);
			// The stream level is set from the fraction and the previous level is kept for
			// restoring. For example, 0.5 of a maximum of 15 gives level 7 (truncated).
			restorer.savedVolume = VolumeUtils.setVolumeFraction(
					restorer.context,
					AudioManager.STREAM_MUSIC,
					volumeFraction);

			mediaPlayer.setOnCompletionListener(mp -> {
				restorer.restore();
				activePlayer.release();
			});

			// Returning false tells MediaPlayer the error was not handled, so it goes on to call
			// the completion listener, which releases the player.
			mediaPlayer.setOnErrorListener((mp, what, extra) -> {
				restorer.restore();
				return false;
			});
		}

		return mediaPlayer;
	}

	@Nullable
	private static MediaPlayer createFilePlayer(@NonNull final Context context,
															@NonNull final String track) {
		FileInputStream fis = null;
		MediaPlayer player = null;

		try {
			final String trackPath = getFilePath(context, track);
			final File file = new File(trackPath);

			if (!file.exists()) {
				return null;
			}

			player = new MediaPlayer();
			fis = new FileInputStream(file.getPath());
			// The descriptor may be closed as soon as setDataSource returns, which is why the
			// stream is closed in finally even though playback has not started yet.
			player.setDataSource(fis.getFD());
			player.setVolume(1f, 1f);
			// Playback starts only once asynchronous preparation finishes, so the returned player
			// may still be silent.
			player.setOnPreparedListener(MediaPlayer::start);
			player.prepareAsync();
			return player;
		} catch (final Exception ignored) {
			// A player that could not take the file is released
			if (player != null) {
				player.release();
			}
		} finally {
			FileUtils.close(fis);
		}

		return null;
	}

	@Nullable
	private static MediaPlayer createRawPlayer(@NonNull final Context context,
														@RawRes final int track) {
		// If create fails it returns null, setVolume then throws, and the catch turns that into a
		// null result.
		try {
			// MediaPlayer.create() returns an already prepared player
			final MediaPlayer player = MediaPlayer.create(context, track);
			player.setVolume(1f, 1f);
			player.start();
			return player;
		} catch (final Exception ignored) {
			return null;
		}
	}

	@MainThread
	public static void flashColors(@NonNull final View view,
											 @NonNull final Flash flash) {
		final long duration = flash.getDuration();

		// seed is uniform in [0, 1) and picks one colour per call.
		final float seed = new Random(System.currentTimeMillis()).nextFloat();
		final int[] flashColors = flash.getColors();
		if (flashColors == null) return;

		final float prob1 = flash.getSecondaryProb();
		final float prob2 = flash.getTertiaryProb();
		final int colorMain = flashColors[0];
		// With no secondary or tertiary chance, the first colour is always used. Otherwise colours
		// must hold at least three entries, because indexes 1 and 2 are read.
		if (prob1 == 0 && prob2 == 0) {
			animateBackground(view, colorMain, duration);
		} else {
			final int color1 = flashColors[1];
			final int color2 = flashColors[2];
			if (prob1 == 0) {
				animateBackground(view, seed < prob2 ? color2 : colorMain, duration);
				return;
			} else if (prob2 == 0 || color2 == 0) {
				if (seed < prob1) {
					animateBackground(view, color1, duration);
					return;
				} else {
					animateBackground(view, colorMain, duration);
					return;
				}
			}
			// The probabilities stack. With prob1 0.2 and prob2 0.3, a seed of 0.1 picks color1,
			// 0.35 picks color2 and 0.7 picks the main colour.
			if (seed < prob1 + prob2) {
				if (seed < prob1) {
					animateBackground(view, color1, duration);
				} else {
					animateBackground(view, color2, duration);
				}
			} else {
				animateBackground(view, colorMain, duration);
			}
		}
	}

	@MainThread
	public static void loadImage(@NonNull final SimpleDraweeView target, @NonNull final Flash flash) {
		// A packaged drawable whose name matches the URL is shown at once without a fade; only
		// remote images fade in.
		final int imageId = ResourceUtils.getResourceId(target.getContext(), flash.getUrl());
		if (imageId != 0) {
			target.setImageResource(imageId);
		} else {
			FlashEffects.loadRemoteImage(target, flash);
		}
	}

	@MainThread
	public static void loadRemoteImage(@NonNull final SimpleDraweeView view, @NonNull final Flash flash) {
		final String urlStr = flash.getUrl();
		if (TextUtils.isEmpty(urlStr)) return;

		// The fade-in starts only when the final image is set, and it lasts the flash duration.
		final BaseControllerListener<Object> listener = new BaseControllerListener<Object>() {
			@Override
			public void onFinalImageSet(String id, @Nullable Object imageInfo, @Nullable Animatable animatable) {
				FlashEffects.fadeView(view, flash.getDuration(), true);
			}
		};

		try {
			final Uri uri = Uri.parse(urlStr);
			final GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(view.getContext().getResources())
					.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
					.build();
			// Decoding is capped at 1920×1920 to bound memory for large remote images.
			ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
					.setResizeOptions(new ResizeOptions(1920, 1920))
					.build();
			// Passing the old controller lets Fresco reuse it. Animated images start playing on
			// their own.
			AbstractDraweeController controller = Fresco
					.newDraweeControllerBuilder()
					.setImageRequest(request)
					.setOldController(view.getController())
					.setAutoPlayAnimations(true)
					.setControllerListener(listener)
					.build();
			view.setHierarchy(hierarchy);
			view.setController(controller);
		} catch (Exception ignored) {
		}
	}

	@Nullable
	@MainThread
	public static AlertDialog showAlert(@NonNull final Context context, @NonNull final Flash flash, @NonNull LightShow lightshow) {
		// All three alert texts and the URL must be present; otherwise no dialog is shown and null
		// is returned.
		if (lightshow.getAlertTitle() != null &&
			lightshow.getAlertBody() != null &&
			lightshow.getAlertButtonTitle() != null &&
			flash.getUrl() != null) {
			return new AlertDialog.Builder(context)
					.setTitle(lightshow.getAlertTitle())
					.setMessage(lightshow.getAlertBody())
					.setPositiveButton(lightshow.getAlertButtonTitle(), (DialogInterface dialog, int which) -> {
						final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(flash.getUrl()));
						try {
							context.startActivity(browserIntent);
						} catch (ActivityNotFoundException ignored) {
							// No installed app opens the link
						}
					})
					.show();
		}
		return null;
	}
}
