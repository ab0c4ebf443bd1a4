/*
 * Broadcast receiver that turns audio-route broadcasts into listener calls: a becoming-noisy
 * broadcast reports unplugging, and a headset-plug broadcast with state 1 reports plugging.
 */
package com.telmezo.lib.audio.observer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

public class HeadphonesObserver extends BroadcastReceiver {

	private HeadphonesListener _listener;
	
	public void setListener(HeadphonesListener listener) {
		_listener = listener;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            _listener.onHeadphonesUnplugged();
        } else if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()) && intent.getIntExtra("state", 0) == 1) {
            _listener.onHeadphonesPlugged();
        }
	}
	
	
	public interface HeadphonesListener {
		public void onHeadphonesPlugged();
		public void onHeadphonesUnplugged();
	}

}
