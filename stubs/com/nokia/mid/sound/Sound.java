/*
 * Stand-in for Nokia's com.nokia.mid.sound.Sound, which no registry serves: the phone's speaker.
 * It takes the tune it is given and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {

	public Sound(byte[] data, int type) {
	}

	/**
	 * Plays nothing in this stub, unlike Nokia's Sound, which plays the tune.
	 */
	public void play(int loop) {
	}

	public void stop() {
	}
}
