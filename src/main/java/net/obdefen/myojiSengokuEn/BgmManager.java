/*
 * Keeps one app-wide looping background-music player and switches tracks by raw resource id.
 * `playSound` restarts playback only when the id differs from the last one played, and an id of -1
 * stops and releases the player. `setMode` supports delayed stopping: it records the new state,
 * waits five seconds on a background thread, then posts a check back to the handler. That check
 * stops the music only if no newer `setMode` call was made and the state is still STOP_REQUESTED.
 */
package net.obdefen.myojiSengokuEn;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

public class BgmManager {

	MediaPlayer soundPlayer = new MediaPlayer();
	
	public enum BgmManagerState {
		PLAYING,
		STOP_REQUESTED,
		STOPPED,
	}
	
	static BgmManager bgmManager;
	
	BgmManagerState mode;
	

	/**
	 * Created on the thread that builds the manager, so delayed stop checks run on that thread's
	 * looper.
	 */
	Handler handler = new Handler();
	
	Context c;
	
	int idBefore;			// 直前に再生したリソースid
	
	/**
	 * Incremented by each setMode call; a delayed check acts only if it still holds the latest
	 * value.
	 */
	int stopRequestSerial;
	
	public BgmManager(Context c) {
		this.c = c;
	}
	
	/**
	 * Lazy singleton: the first caller's Context is kept for the manager's whole lifetime.
	 */
	public static BgmManager getInstance(Context c){
		
		if(bgmManager == null){
			bgmManager = new BgmManager(c);
		}
		return bgmManager;
	}
	
	public void playSound(int idNow) {
		
		try {
			if(idNow != -1) {
				AudioManager audioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
				audioManager.getRingerMode();
				
				SharedPreferences pref = c.getSharedPreferences(c.getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
				// With music switched off, nothing changes: the current player, track and mode are
				// left as they are.
				if(pref.getString("music", "1").equals("1")) {
					
					// Replaying the same id skips the restart, but still sets PLAYING below, which
					// cancels a pending STOP_REQUESTED.
					if(idBefore != idNow) {
						if(soundPlayer != null){
							soundPlayer.pause();
							soundPlayer.release();
							soundPlayer = null;
						}
						soundPlayer = MediaPlayer.create(c, idNow);
						// If creation fails, resetting `idBefore` to -1 makes the next call with
						// the same id try again.
						if(soundPlayer == null ){
							idBefore = -1;
							return;
						}
						soundPlayer.setLooping(true);
						soundPlayer.seekTo(0);
						try {
							soundPlayer.prepare();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						soundPlayer.start();
						idBefore = idNow;
					}
					mode = BgmManagerState.PLAYING;
				}

				
			}else {
				// Stopping does nothing when no player exists; mode and `idBefore` are reset only
				// when a player is actually released.
				if(soundPlayer != null){
					soundPlayer.pause();
					soundPlayer.release();
					soundPlayer = null;
					mode = BgmManagerState.STOPPED;
					idBefore = -1;
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public BgmManagerState getMode(){
		return mode;
	}
	
	public void setMode(BgmManagerState mode){
		this.mode = mode;
		// For example, two calls within five seconds take serials 1 and 2; when the first check
		// runs, 1 no longer matches, so only the second call can stop playback.
		final int serial = ++stopRequestSerial;
		(new Thread(new Runnable() {

			@Override
			public void run() {
				// 5秒後にStop
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					
					e.printStackTrace();
				}
				handler.post(new Runnable() {

					@Override
					public void run() {
						if(serial == stopRequestSerial && getMode() == BgmManagerState.STOP_REQUESTED){
							playSound(-1);
						}
					}
				});
			}
		})).start();
	}
}
