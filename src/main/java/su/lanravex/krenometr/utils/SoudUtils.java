package su.lanravex.krenometr.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import su.lanravex.krenometr.settings.AppSettings;

public class SoudUtils {

	/**
	 * получаем продолжительность звукового файла
	 */
	public static long getDuration(Context context, String path) {
		// Returns 0 when the asset can't be opened or prepared. The player is released and the
		// asset closed in every case.
		int duration = 0;
		MediaPlayer mediaPlayer = new MediaPlayer();
		AssetFileDescriptor file = null;
		try {

			file = context.getAssets().openFd(path);
			mediaPlayer.setDataSource(file.getFileDescriptor(),file.getStartOffset(),file.getLength());
			mediaPlayer.prepare();
			duration = mediaPlayer.getDuration();
		} catch (Exception e) {
		} finally {
			mediaPlayer.release();
			try {
				if (file != null) file.close();
			} catch (Exception e) {
			}
		}
		return duration;
	}
	
	/**
	 * запускаем тестовую запись 
	 */
	public static void playTestSound(Context context, String path) {

		MediaPlayer mediaPlayer = new MediaPlayer();
		try {
			AssetFileDescriptor file = context.getAssets().openFd(path);
			mediaPlayer.setDataSource(file.getFileDescriptor(),file.getStartOffset(),file.getLength());
			mediaPlayer.prepare();
			// Dividing soundVolume by 100 maps it to the player's 0..1 range, e.g. 50 gives 0.5 on
			// each channel.
			mediaPlayer.setVolume(AppSettings.soundVolume / 100f, AppSettings.soundVolume / 100f);
			// The player is released when the sound has played to its end.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mediaPlayer.start();
			file.close();
		} catch (Exception e) {
			mediaPlayer.release();
		}
	}
}
