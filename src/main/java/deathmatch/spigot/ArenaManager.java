/*
 * Holds every arena, the player-to-arena map that Arena updates on join, leave and end, and the
 * arenas.yml config behind them. The constructor opens that file through DeathMatch.configm and
 * reuses or registers red and blue teams on the server's main scoreboard. load turns the name list
 * under "arenas" into Arena objects; save writes that list and each arena's spawns back.
 */
package deathmatch.spigot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Team;

public class ArenaManager {

	List<Arena> arenas = new ArrayList<Arena>();
	FileConfiguration c;
	HashMap<Player, Arena> players = new HashMap<Player, Arena>();
	public Team red;
	public Team blue;

	public ArenaManager() {
		// Needs DeathMatch.configm in place; the file is created if absent and then loaded.
		DeathMatch.configm.createNewConfig("//arenas.yml");
		c = DeathMatch.configm.getConfig("//arenas.yml");

		if (DeathMatch.hasTeamInit("red", Bukkit.getScoreboardManager()
				.getMainScoreboard()))
			red = Bukkit.getScoreboardManager().getMainScoreboard()
					.getTeam("red");
		else
			red = Bukkit.getScoreboardManager().getMainScoreboard()
					.registerNewTeam("red");
		if (DeathMatch.hasTeamInit("blue", Bukkit.getScoreboardManager()
				.getMainScoreboard()))
			blue = Bukkit.getScoreboardManager().getMainScoreboard()
					.getTeam("blue");
		else
			blue = Bukkit.getScoreboardManager().getMainScoreboard()
					.registerNewTeam("blue");

		red.setPrefix(ChatColor.RED + "");
		blue.setPrefix(ChatColor.BLUE + "");

		red.setAllowFriendlyFire(false);
		blue.setAllowFriendlyFire(false);

	}

	public void save() {
		List<String> names = new ArrayList<String>();
		for (Arena a : arenas)
			names.add(a.name);

		// Only updates the in-memory config; nothing here writes it to disk.
		c.set("arenas", names);

		for (Arena a : arenas)
			a.save(c, "arena." + a.name);
	}

	@SuppressWarnings("deprecation")
	public void end() {
		// Each player leaves through removePlayer, so they are sent back and their scoreboards are
		// cleared before the main teams are unregistered.
		for (Arena a : arenas)
			for(Player p : a.getPlayers())
				a.removePlayer(p);
		red.unregister();
		blue.unregister();
	}

	/**
	 * Picks the arena with the most players. On a tie the earlier arena wins, because only a
	 * strictly larger count replaces it. With no arenas, nothing happens. The joiner's current
	 * location becomes their return point.
	 */
	public void joinFullest(Player p) {
		Arena fullest = null;
		for (int i = 0; i < arenas.size(); i++) {
			Arena a = arenas.get(i);
			if (i == 0)
				fullest = a;
			else {
				if (fullest.getPlayers().size() < a.getPlayers().size())
					fullest = a;
			}
			
		}
		if (fullest != null)
			fullest.addPlayer(p, p.getLocation());
	}

	public Arena getArena(String name) {
		for (Arena a : arenas) {
			// Names match case-insensitively.
			if (a.name.equalsIgnoreCase(name))
				return a;
		}
		return null;
	}

	public void load() {
		for (String str : c.getStringList("arenas")) {
 
			// A name already loaded, ignoring case, is skipped, so load does not add duplicates.
			if (getArena(str) != null)
				continue;
			Arena a = new Arena(str);
			a.load(c, "arena." + str);
			arenas.add(a);
		}
	}

}
