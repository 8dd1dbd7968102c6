/*
 * Runs one two-team death match. addPlayer puts each joiner on red or blue, teleports them to that
 * team's spawn and builds a private sidebar scoreboard for them. kill adds to the killer's kills
 * and money and to the team tally, redraws every sidebar through update, then check ends the match
 * once a team reaches DeathMatch.winkillcount. Per-player state is spread over maps keyed by
 * Player or by name, and getPlayers derives the roster from the keys of kills, so these maps must
 * be filled and cleared together. end sends everyone back to their stored return location, and
 * resetArena rebuilds all match state.
 */
package deathmatch.spigot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public class Arena {
	/**
	 * Team on the arena's own board mboard, recreated by resetArena; membership here decides a
	 * player's side for spawns, messages and kill credit.
	 */
	Team red;
	

	Team blue;
	Scoreboard mboard;
	/**
	 * Each player's private sidebar board, keyed by player name; every board carries its own red
	 * and blue teams mirroring this arena's teams.
	 */
	HashMap<String, Scoreboard> scoreboards;
	/**
	 * Score value for the next sidebar row per player name; add uses it and then counts down from
	 * 9, so rows appear top to bottom in the order they are added.
	 */
	HashMap<String, Integer> lines;
	HashMap<Player, Integer> kills;
	HashMap<Player, Integer> money;
	HashMap<Player, Location> returnLocation;
	/**
	 * Team kill totals that check compares against DeathMatch.winkillcount.
	 */
	int redk;
	int bluek;
	Location red_spawn;
	Location blue_spawn;
	String name;

	public Arena(String name) {
		
		// Builds the board, teams and maps first; spawn locations stay null until load fills them.
		resetArena();
		this.name = name;
	}
	@SuppressWarnings("deprecation")
	public void save(FileConfiguration c, String path) {
		// Writes each spawn under path.red_spawn and path.blue_spawn, the same keys load reads
		// back through DeathMatch.get.
		c.set(path + ".red_spawn", DeathMatch.make(red_spawn));
		c.set(path + ".blue_spawn", DeathMatch.make(blue_spawn));
	}
	public void load(FileConfiguration c, String path) {

		red_spawn = DeathMatch.get(c.getString(path + ".red_spawn"));
		blue_spawn = DeathMatch.get(c.getString(path + ".blue_spawn"));
	}
	public void addPlayer(Player p, Location rloc) {

		DeathMatch.am.players.put(p, this);
		kills.put(p, 0);
		money.put(p, 0);
		// Ties go to red: with 0 and 0 the first joiner is red, the second goes blue because 1 >
		// 0, and the third goes red again.
		if (red.getPlayers().size() <=blue.getPlayers().size()) {
			red.addPlayer(p);
			broadcast(ChatColor.RED + "Player " + p.getName()
					+ " joined team " + ChatColor.BOLD + "red" + ChatColor.RESET + ChatColor.RED + "!");
		} else {
			blue.addPlayer(p);
			broadcast(ChatColor.BLUE + "Player " + p.getName() + " joined team "
					+ ChatColor.BOLD + "blue" + ChatColor.RESET + ChatColor.BLUE + "!");
		}
		// The location passed in becomes the player's return point for removePlayer and end.
		returnLocation.put(p, rloc);
		if (red.getPlayers().contains(p))
			p.teleport(red_spawn);
		if (blue.getPlayers().contains(p))
			p.teleport(blue_spawn);

		// The private board gets its own red and blue teams so this player's view colours names by
		// side.
		Scoreboard board = Bukkit.getScoreboardManager().getNewScoreboard();
		Objective obj = board.registerNewObjective("test", "dummy");
		obj.setDisplaySlot(DisplaySlot.SIDEBAR);

		obj.setDisplayName(ChatColor.RED + "Team" + ChatColor.BLUE + "Death"
				+ ChatColor.DARK_GRAY + "Match");
		scoreboards.put(p.getName(), board);
		// Starts the row counter at 9 so add can place rows from the top.
		lines.put(p.getName(), 9);

		Team red = board.registerNewTeam("red");
		red.setPrefix(ChatColor.RED + "");
		red.setAllowFriendlyFire(false);

		Team blue = board.registerNewTeam("blue");
		blue.setPrefix(ChatColor.BLUE + "");
		blue.setAllowFriendlyFire(false);
		if (this.red.getPlayers().contains(p))
			red.addPlayer(p);
		else
			blue.addPlayer(p);
		// The loop also visits p, whose board was added above. For each member it adds that member
		// to the new board's matching team and adds p to the member's board, so every board lists
		// every player on their side.
		for (Map.Entry<String, Scoreboard> en : scoreboards.entrySet()) {
			Player pl = Bukkit.getPlayer(en.getKey());
			if (this.red.getPlayers().contains(pl))
				red.addPlayer(pl);
			else
				blue.addPlayer(pl);
			if (this.red.getPlayers().contains(p))
				en.getValue().getTeam("red").addPlayer(p);
			else
				en.getValue().getTeam("blue").addPlayer(p);
		}
		// With the arena scoreboard option off, the board is still built and kept in sync but is
		// never shown.
		if (DeathMatch.arenascoreboard)
			p.setScoreboard(board);
		// Redraws every member's sidebar, the newcomer's included, so counts and team lines are
		// current.
		update();
		DeathMatch.dk.givePlayerItems(p);
	}

	public void broadcast(String msg) {
		// Iterates the roster taken from the kills map.
		for (Player p : this.getPlayers()) {
			if (p != null)
				p.sendMessage(msg);
		}
	}

	/**
	 * Replaces the board, both teams and every per-player map and zeroes both tallies; name and
	 * spawn locations are kept.
	 */
	public void resetArena() {
		mboard = Bukkit.getScoreboardManager().getNewScoreboard();
		blue = mboard.registerNewTeam("blue");
		red = mboard.registerNewTeam("red");
		red.setPrefix(ChatColor.RED + "");
		blue.setPrefix(ChatColor.BLUE + "");
		blue.setAllowFriendlyFire(false);
		red.setAllowFriendlyFire(false);
		scoreboards = new HashMap<String, Scoreboard>();
		lines = new HashMap<String, Integer>();
		kills = new HashMap<Player, Integer>();
		returnLocation = new HashMap<Player, Location>();
		money = new HashMap<Player, Integer>();
		redk = 0;
		bluek = 0;
	}

	public void removePlayer(Player p) {
		if (red.getPlayers().contains(p))
			broadcast(ChatColor.RED + "Player " + p.getName()
					+ " left the " + ChatColor.BOLD + "red" + ChatColor.RESET + ChatColor.RED + " team!");
		else if (blue.getPlayers().contains(p))
			broadcast(ChatColor.BLUE + "Player " + p.getName()
					+ " left the " + ChatColor.BOLD + "blue" + ChatColor.RESET + ChatColor.BLUE + " team!");
		DeathMatch.am.players.remove(p);
		// Offline players are not teleported, but their return location is still dropped below.
		if (p.isOnline())
			p.teleport(returnLocation.get(p));

		returnLocation.remove(p);
		// Runs while p's board is still in scoreboards. Each pass removes member pl from p's board
		// and removes p from pl's board, undoing what addPlayer set up.
		for (Map.Entry<String, Scoreboard> en : scoreboards.entrySet()) {
			Player pl = Bukkit.getPlayer(en.getKey());
			if (red.getPlayers().contains(pl))
				scoreboards.get(p.getName()).getTeam("red").removePlayer(pl);
			else
				scoreboards.get(p.getName()).getTeam("blue").removePlayer(pl);
			if (red.getPlayers().contains(p))
				en.getValue().getTeam("red").removePlayer(p);
			else
				en.getValue().getTeam("blue").removePlayer(p);
		}
		scoreboards.remove(p.getName());
		// Removing p from kills takes p off the roster, so the update below skips p.
		kills.remove(p);
		money.remove(p);
		this.getTeam(p).removePlayer(p);
		update();
		lines.remove(p.getName());
		if (DeathMatch.arenascoreboard)
			if (p.isOnline())
				p.getScoreboard().getObjective(DisplaySlot.SIDEBAR)
						.unregister();
		// Leaves the player on a fresh empty board.
		p.setScoreboard(Bukkit.getScoreboardManager().getNewScoreboard());
	}

	/**
	 * Returns null when the player is on neither team.
	 */
	public Team getTeam(Player p) {
		if (red.getPlayers().contains(p))
			return red;
		if (blue.getPlayers().contains(p))
			return blue;
		return null;
	}

	/**
	 * Writes one row to p's sidebar at the current counter and then decrements it. After reset
	 * sets 9, the seven rows in update get the scores 9 down to 3.
	 */
	public void add(Player p, String text) {
		if (!DeathMatch.arenascoreboard)
			return;

		// Players without a board are logged and skipped.
		if (!scoreboards.containsKey(p.getName())) {
			System.out.println("Player " + p.getName()
					+ " was not in the list");
			return;
		}
		// These two null checks only log; the write below runs either way.
		if (scoreboards.get(p.getName()) == null)
			System.out.println("found a null for player " + p.getName()
					+ " in the scoreboard");
		if (scoreboards.get(p.getName()).getObjective(DisplaySlot.SIDEBAR) == null)
			System.out.println("found a null for player " + p.getName()
					+ " in the objective");

		scoreboards.get(p.getName())
				.getObjective(DisplaySlot.SIDEBAR)
				.getScore(text).setScore(lines.get(p.getName()));
		lines.put(p.getName(), lines.get(p.getName()) - 1);
	}

	/**
	 * Rebuilds every member's sidebar from scratch.
	 */
	public void update() {
		for (Player p : this.getPlayers()) {
			reset(p);
			if (red.getPlayers().contains(p))
				add(p, ChatColor.RED + "You are on team red!");
			else if (blue.getPlayers().contains(p))
				add(p, ChatColor.BLUE + "You are on team blue!");
			else
				add(p, ChatColor.DARK_GRAY + "YOU ARE ON NO TEAM!");
			add(p, ChatColor.GOLD + "Kills:");
			add(p, ChatColor.RED + "  Red: " + ChatColor.BLUE + redk);
			add(p, ChatColor.BLUE + "  Blue: " + ChatColor.RED + bluek);
			// Each row's text is its scoreboard entry, so two rows with identical text would merge
			// into one.
			add(p, ChatColor.GOLD + "" + DeathMatch.winkillcount + " needed to win the match!    ");
			add(p, ChatColor.GREEN + "Your kills: " + ChatColor.BOLD + kills.get(p));
			add(p, ChatColor.YELLOW + "Your money: " + ChatColor.BOLD + money.get(p) + "$");
		}
	}

	/**
	 * Requires an objective in the sidebar slot. It swaps that objective for a new one titled
	 * "Arena info" and puts the row counter back to 9.
	 */
	public void reset(Player p) {

		scoreboards.get(p.getName()).getObjective(DisplaySlot.SIDEBAR)
				.unregister();
		Objective obj = scoreboards.get(p.getName()).registerNewObjective(
				"test", "dummy");
		obj.setDisplayName(ChatColor.GOLD + "Arena info");
		obj.setDisplaySlot(DisplaySlot.SIDEBAR);
		lines.put(p.getName(), 9);
	}

	/**
	 * Shows only the match-wide rows, which take the scores 9 down to 6.
	 */
	public void resetToDefault(Player p) {
		reset(p);
		add(p, ChatColor.GOLD + "Kills:");
		add(p, ChatColor.RED + "  Red: " + ChatColor.BLUE + redk);
		add(p, ChatColor.BLUE + "  Blue: " + ChatColor.RED + bluek);
		add(p, ChatColor.GOLD + "" + DeathMatch.winkillcount + " needed to win the match!    ");
	}

	
	/**
	 * Both players must already be in the arena, because their map values are unboxed. For
	 * example, a red killer with 2 kills and 40 money ends with 3 kills and 60 money, and redk
	 * goes up by one.
	 */
	public void kill(Player killer, Player target) {
		int kill = kills.get(killer) + 1;
		kills.put(killer, kill);
		int moneys = money.get(killer) + 20;
		money.put(killer, moneys);
		if (red.getPlayers().contains(killer))
			redk++;
		if (blue.getPlayers().contains(killer))
			bluek++;
		// The redraw comes before check, so the sidebars show the winning tally just before end
		// runs.
		update();
		broadcast(ChatColor.GRAY + "Player " + getTeam(killer).getPrefix()
				+ killer.getName() + ChatColor.GRAY + " killed "
				+ getTeam(target).getPrefix() + target.getName()
				+ ChatColor.GRAY + "!");
		check();
	}

	public void check() {
		// Only the killer's team tally changes per kill, so at most one condition can newly become
		// true.
		if (this.redk >= DeathMatch.winkillcount) {
			end(ChatColor.RED + "Team red");
		} else if (this.bluek >= DeathMatch.winkillcount) {
			end(ChatColor.BLUE + "Team blue");
		}
	}

	/**
	 * Unlike removePlayer, it teleports every player whether online or not. It leaves the
	 * per-player boards to resetArena, which discards all state.
	 */
	public void end(String winner) {
		for (Player p : this.getPlayers()) {
			DeathMatch.am.players.remove(p);
			p.teleport(returnLocation.get(p));

			p.sendMessage(winner + ChatColor.GREEN + " wins the game!");
			if (DeathMatch.arenascoreboard)
				p.getScoreboard().getObjective(DisplaySlot.SIDEBAR).unregister();

		}
		resetArena();
	}

	/**
	 * A player on neither team keeps the default respawn point but still receives the items.
	 */
	public void respawn(PlayerRespawnEvent e) {
		if (red.getPlayers().contains(e.getPlayer())) {
			e.setRespawnLocation(red_spawn);
		} else if (blue.getPlayers().contains(e.getPlayer())) {
			e.setRespawnLocation(blue_spawn);
		}
		DeathMatch.dk.givePlayerItems(e.getPlayer());
	}

	/**
	 * Returns a new list copied from the keys of kills, in hash order, so callers such as
	 * ArenaManager.end can remove players while looping over it.
	 */
	public List<Player> getPlayers() {
		List<Player> r = new ArrayList<Player>();
		for (Map.Entry<Player, Integer> en : kills.entrySet())
			r.add(en.getKey());
		return r;
	}
}
