/*
 * Plays named sound effects through one SoundPool of up to 64 streams on the music stream, loading
 * each effect on first use. Names must first be mapped to raw resource ids with addSoundName. play
 * then uses the loaded sample id, or loads the sound and plays it once loading finishes.
 * getInstance creates the shared instance lazily, which needs MiraTixActivity.getInstance to be
 * set.
 */
package com.miratix;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class Sound {

	private SoundPool soundPool;

	/**
	 * Maps each name to its raw resource id; play reads this for any name not yet loaded.
	 */
	private HashMap<String, Integer> soundNames = new HashMap<String, Integer>();
	/**
	 * Maps each name to its SoundPool sample id, filled by loadSfx.
	 */
	private HashMap<String, Integer> soundPoolMap;
	
	public static Sound instance;
	public static Sound getInstance(){
		if( instance==null )
			instance = new Sound();
		return instance;
	}
	
	float streamVolume;

	public Sound() {
		initSounds();
	}

	public void addSoundName(int raw, String ID) {
		soundNames.put(ID, raw);
	}

	public void initSounds() {
		soundPool = new SoundPool(64, AudioManager.STREAM_MUSIC, 50);
		soundPoolMap = new HashMap<String, Integer>();
		AudioManager mgr = (AudioManager)MiraTixActivity.getInstance().getSystemService(Context.AUDIO_SERVICE);
		// Volume, as SoundPool's 0..1 share of the stream's maximum, is read once here, so later
		// volume changes are not applied.
		streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC)
				/ (float) mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	public void loadSfx(int raw, String ID) {
		soundPoolMap
				.put(ID, soundPool.load(MiraTixActivity.getInstance(), raw, 1));
	}

	public void play(String sound, final int loop) {
		if (soundPoolMap.get(sound) == null) {
			// SoundPool loads asynchronously, so the first play waits for the load to complete.
			soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				public void onLoadComplete(SoundPool pool, int sampleId, int status) {
					if (status == 0)
						pool.play(sampleId, streamVolume, streamVolume, 1, loop, 1.0f);
				}
			});
			// loadSfx stores the sample id under the name, so later calls take the direct play
			// path below.
			loadSfx(soundNames.get(sound).intValue(), sound);
			return;
		}
		// Plays at the stored volume on both channels with priority 1 at normal rate; a loop of 0
		// plays once and -1 repeats.
		soundPool
				.play(soundPoolMap.get(sound).intValue(), streamVolume, streamVolume, 1, loop, 1.0f);
	}

}
