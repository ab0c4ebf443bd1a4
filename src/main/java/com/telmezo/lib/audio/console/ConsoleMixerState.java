package com.telmezo.lib.audio.console;

/**
 * State of the console mixer, carried by ConsoleMixerStateEvent. When the mixer is STARTING
 * the PlayerManager unloads its episode, so the two never play together.
 */
public enum ConsoleMixerState {
	STARTING
}
