package ru.pelraro.games.android.Erudit;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;

/**
 * The game's sound: short effects in a SoundPool and the music in a MediaPlayer. The core plays
 * them; the activity pauses and releases them.
 */
public class EruditSound {

	public static final int SOUND = 1;
	public static final int MUSIC = 2;

	private SoundPool m_effects;
	private MediaPlayer m_music;

	public EruditSound() {
		AudioAttributes attributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_GAME)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.build();
		m_effects = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(attributes).build();
		m_music = new MediaPlayer();
	}

	/**
	 * Pauses the effects when flags has SOUND, and the music when it has MUSIC.
	 */
	public void onPause(int flags) {
		if ((flags & SOUND) != 0 && m_effects != null) {
			m_effects.autoPause();
		}
		if ((flags & MUSIC) != 0 && m_music != null && m_music.isPlaying()) {
			m_music.pause();
		}
	}

	public void onDestroy() {
		if (m_effects != null) {
			m_effects.release();
			m_effects = null;
		}
		if (m_music != null) {
			m_music.release();
			m_music = null;
		}
	}
}
