/*
 * Callback contract that receives one piece of text through act.
 */
package deathmatch.spigot;

public interface Action {
	public void act(String text);

}
