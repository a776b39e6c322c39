// Stand-in for the DoJa runtime's com.nttdocomo.ui.AudioPresenter: there is no sound device here, so
// it prints which sound plays or stops on standard output.
package com.nttdocomo.ui;

public class AudioPresenter implements MediaPresenter {
	private MediaSound sound;

	public static AudioPresenter getAudioPresenter() {
		return new AudioPresenter();
	}

	public void setSound(MediaSound sound) {
		this.sound = sound;
	}

	public void play() {
		System.out.println("sound play " + (sound == null ? null : sound.url));
	}

	public void stop() {
		System.out.println("sound stop");
	}

	public void setMediaListener(MediaListener listener) {
	}
}
