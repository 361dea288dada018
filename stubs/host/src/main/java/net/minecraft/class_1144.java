/*
 * Stand-in for the game engine's sound manager (intermediary naming): the sounds playing, each
 * ticked every game tick.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1144 {

	private final List<class_1101> playing = new ArrayList<>();

	public void method_4873(class_1101 sound) {
		playing.add(sound);
	}

	public void tick() {
		playing.forEach(class_1101::method_16896);
	}

	public List<class_1101> getPlaying() {
		return playing;
	}
}
