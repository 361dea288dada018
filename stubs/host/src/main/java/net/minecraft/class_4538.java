/*
 * Stand-in for the game engine's world view (intermediary naming): the top position of a column.
 */
package net.minecraft;

public interface class_4538 {

	class_2338 method_8598(class_2902.class_2903 heightmap, class_2338 pos);
}
