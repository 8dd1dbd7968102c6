/*
 * Bukkit plugin entry point for a team deathmatch game: on enable it prepares the data folder and
 * config, loads the kit, arena manager and shop, registers them and itself as listeners, and
 * starts a background check for a newer published release. Commands under "teamdeathmatch" are
 * routed through onCommand, while event handlers cancel block changes for arena players, forward
 * deaths, quits and respawns to the player's arena, and turn clicks on marked signs into chat
 * commands. Shared state lives in static fields set during onEnable, so other handlers rely on
 * onEnable having run first. Static helpers turn locations into colon-separated strings and back.
 */
package deathmatch.spigot;

import java.net.URL;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Sign;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class DeathMatch extends JavaPlugin implements Listener {

	/**
	 * Kill target read from config by initializeSettings; first run writes a default of 100.
	 */
	public static int winkillcount;
	public static Plugin p;
	public static Configurations configm;
	public static FileConfiguration config;
	public static Kit dk;
	public static ArenaManager am;
	public static Shop shop;
	/**
	 * Pending chat prompts: a player's next chat message is handed to the mapped Action once, then
	 * the entry is dropped.
	 */
	public static HashMap<Player, Action> chatlistener;
	/**
	 * Written by the update thread in onEnable and read by the join handler, so ops joining after
	 * the check see the notice.
	 */
	public static boolean outdated;
	public static String nversion;
	public static DeathMatch instance;
	public static boolean arenascoreboard;
	public static boolean autojoin;
	final static String VERSION_URL = "https://api.spiget.org/v2/resources/30398/versions?size=2147483647&spiget__ua=SpigetDocs";
	final static String DESCRIPTION_URL = "https://api.spiget.org/v2/resources/30398/updates?size=2147483647&spiget__ua=SpigetDocs";

	/**
	 * Config defaults are written before settings are read so a fresh install loads 100, false and
	 * true instead of missing keys; the loads and listener registrations follow.
	 */
	@Override
	public void onEnable() {
		// setting vars
		outdated = false;
		nversion = null;
		chatlistener = new HashMap<Player, Action>();
		p = Bukkit.getPluginManager().getPlugin("TeamDeathMatch");
		if (!p.getDataFolder().exists()) {
			p.getDataFolder().mkdir();
		}
		// initialize config
		configm = new Configurations();
		configm.createNewConfig("//config.yml");
		config = configm.getConfig("//config.yml");
		initializeConfig();
		initializeSettings();
		// initialize other stuff
		dk = new Kit();
		dk.load();
		am = new ArenaManager();
		am.load();
		shop = new Shop();
		shop.load();
		Bukkit.getPluginManager().registerEvents(shop, this);
		Bukkit.getPluginManager().registerEvents(dk, this);
		Bukkit.getPluginManager().registerEvents(this, this);
		instance = this;

		// update checker
		new Thread(new Runnable() {

			@Override
			public void run() {
				// getLastUpdate returns two elements only when a newer version was found, and an
				// empty array when there is none or the lookup fails.
				Object[] obj = getLastUpdate();
				if (obj.length == 2) {
					outdated = true;
					nversion = obj[0] + "";
					for (Player p : Bukkit.getServer().getOnlinePlayers()) {
						if (p.isOp()) {
							p.sendMessage(ChatColor.RED + "[TeamDeathMatch] New update found!\nNew version: " + nversion
									+ "\n download: https://www.spigotmc.org/resources/team-deathmatch-tdm.30398/");
						}
					}
					System.out.println(
							"[TeamDeathMatch] New update found!\nNew version: " + nversion + "\n download: https://www.spigotmc.org/resources/team-deathmatch-tdm.30398/");
				} else {
					System.out.println("[TeamDeathMatch] No new updates found!");
				}
			}
		}).start();
	}

	/**
	 * Arenas are ended before anything is saved, then each component writes its state, and the
	 * config manager flushes all files last.
	 */
	@Override
	public void onDisable() {
		am.end();
		dk.save();
		am.save();
		shop.save();
		configm.saveAll();
	}

	/**
	 * Adds only missing keys, so values an admin has already set are kept, then writes the file so
	 * the defaults appear on disk.
	 */
	public void initializeConfig() {
		if (!config.contains("winkillcount")) {
			config.set("winkillcount", 100);
		}
		if (!config.contains("autojoin")) {
			config.set("autojoin", false);
		}
		if (!config.contains("arenascoreboard")) {
			config.set("arenascoreboard", true);
		}
		configm.save("//config.yml");
	}

	/**
	 * Copies config values into static fields; reload calls this again after reloadAll so the
	 * fields follow the file.
	 */
	public void initializeSettings() {
		winkillcount = config.getInt("winkillcount");
		arenascoreboard = config.getBoolean("arenascoreboard");
		autojoin = config.getBoolean("autojoin");
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		if (!(sender instanceof Player)) {
			sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
			return true;
		}
		Player p = (Player) sender;
		if (cmd.getName().equalsIgnoreCase("teamdeathmatch")) {
			// With no arguments, lists only the subcommands the player holds permission for; leave
			// is shown under tdm.join and apply under tdm.reload.
			if (args.length == 0) {
				p.sendMessage(ChatColor.RED + "All commands you have access to");
				if (p.hasPermission("tdm.join")) {
					p.sendMessage(ChatColor.BLUE + "/tdm join <Arena> " + ChatColor.GRAY + " : join a arena | " + ChatColor.BLUE + " /tdm join " + ChatColor.GRAY + " : join the fullest arena!");
				}
				if (p.hasPermission("tdm.join")) {
					p.sendMessage(ChatColor.BLUE + "/tdm leave " + ChatColor.GRAY + ": leave the current arena!");
				}
				if (p.hasPermission("tdm.create")) {
					p.sendMessage(ChatColor.BLUE + "/tdm create <Name> " + ChatColor.GRAY + ": create a new arena!");
				}
				if (p.hasPermission("tdm.edit")) {
					p.sendMessage(
							ChatColor.BLUE + "/tdm edit <Name> " + ChatColor.BOLD + "<red_spawn/blue_spawn> " + ChatColor.RESET + ChatColor.GRAY + ": set the red/blue spawn of an arena!");
				}
				if (p.hasPermission("tdm.reload")) {
					p.sendMessage(ChatColor.BLUE + "/tdm reload " + ChatColor.GRAY + ": reload the configs of the plugin!");
				}
				if (p.hasPermission("tdm.reload")) {
					p.sendMessage(ChatColor.BLUE + "/tdm apply " + ChatColor.GRAY + ": apply the changes made in the shop & kit config!");
				}
				if (p.hasPermission("tdm.delete")) {
					p.sendMessage(ChatColor.BLUE + "/tdm delete <Name> " + ChatColor.GRAY + ": delete a arena!");
				}
				if (p.hasPermission("tdm.defaultkit")) {
					p.sendMessage(
							ChatColor.BLUE + "/tdm dk edit " + ChatColor.GRAY + ": edit the default kit! | " + ChatColor.BLUE + "/tdm dk add <slot 1-9> " + ChatColor.GRAY + ": add the item in your hand to the kit!");
				}
				if (p.hasPermission("tdm.shop")) {
					p.sendMessage(ChatColor.BLUE + "/tdm shop " + ChatColor.GRAY + ": buy items from the shop!");
				}
				if (p.hasPermission("tdm.shop.edit")) {
					p.sendMessage(ChatColor.BLUE + "/tdm shop edit " + ChatColor.GRAY + ": edit the shop! |" + ChatColor.BLUE + " /tdm shop add <price> " + ChatColor.GRAY + ": add the item in your hand to the shop!");
				}
			}
			if (args.length > 0) {
				if (args[0].equalsIgnoreCase("join")) {
					if (!p.hasPermission("tdm.join")) {
						p.sendMessage(ChatColor.RED + "You do not have access to this command!");
						return true;
					}
					// Without an arena name the manager picks the arena itself; with a name, the
					// arena is looked up case as given and the player is added at their current
					// location.
					if (args.length == 1) {
						am.joinFullest(p);
					} else if (args.length == 2) {
						if (am.getArena(args[1]) == null) {
							p.sendMessage(ChatColor.RED + "Arena not found!");
							return true;
						}
						am.getArena(args[1]).addPlayer(p, p.getLocation());
					} else {
						p.sendMessage(ChatColor.RED + "usage: /tdm join (arena)");
					}
				} else if (args[0].equalsIgnoreCase("leave")) {
					// Needs no permission, only arena membership; the manager's players map gives
					// the arena to remove the player from.
					if (args.length == 1) {
						if (!am.players.containsKey(p)) {
							p.sendMessage(ChatColor.RED + "You are not in a arena!");
							return true;
						}
						am.players.get(p).removePlayer(p);
					} else {
						p.sendMessage(ChatColor.RED + "usage: /tdm leave");
					}
				} else if (args[0].equalsIgnoreCase("create")) {
					if (!p.hasPermission("tdm.create")) {
						p.sendMessage(ChatColor.RED + "You do not have access to this command!");
						return true;
					}
					// The new arena is built from the name alone and appended to the manager's
					// list; spawns are set afterwards with the edit subcommand.
					if (args.length == 2) {
						if (am.getArena(args[1]) != null) {
							p.sendMessage(ChatColor.RED + "Arena already exists!");
							return true;
						}
						Arena a = new Arena(args[1]);
						am.arenas.add(a);
						p.sendMessage(ChatColor.GREEN + "Arena " + args[1] + " was created!");
					} else {
						p.sendMessage(ChatColor.RED + "usage: /tdm create <name>");
					}
				} else if (args[0].equalsIgnoreCase("edit")) {
					if (!p.hasPermission("tdm.edit")) {
						p.sendMessage(ChatColor.RED + "You do not have access to this command!");
						return true;
					}
					if (args.length == 3) {
						if (am.getArena(args[1]) == null) {
							p.sendMessage(ChatColor.RED + "Arena not found!");
							return true;
						}
						// The spawn is the player's exact current location, facing included,
						// stored straight on the arena object.
						if (args[2].equalsIgnoreCase("red_spawn")) {
							am.getArena(args[1]).red_spawn = p.getLocation();
							p.sendMessage(ChatColor.GREEN + "red_spawn set to current position for " + args[1]);
						} else if (args[2].equalsIgnoreCase("blue_spawn")) {
							am.getArena(args[1]).blue_spawn = p.getLocation();
							p.sendMessage(ChatColor.GREEN + "blue_spawn set to current position for " + args[1]);
						} else {
							p.sendMessage(ChatColor.RED + "usage: /tdm edit <name> " + ChatColor.BOLD + "<red_spawn/blue_spawn");
						}
					} else {
						p.sendMessage(ChatColor.RED + "usage: /tdm edit <name> <red_spawn/blue_spawn>");
					}
				} else if (args[0].equalsIgnoreCase("reload")) {
					if (!p.hasPermission("tdm.reload")) {
						p.sendMessage(ChatColor.RED + "You do not have access to this command!");
						return true;
					}
					if (args.length == 1) {
						configm.reloadAll();
						initializeSettings();
						p.sendMessage(ChatColor.GREEN + "reloaded configs!");
					} else {
						p.sendMessage(ChatColor.RED + "usage: /tdm reload");
					}
				} else if (args[0].equalsIgnoreCase("delete")) {
					if (!p.hasPermission("tdm.delete")) {
						p.sendMessage(ChatColor.RED + "You do not have access to this command!");
						return true;
					}
					if (args.length == 2) {
						if (am.getArena(args[1]) == null) {
							p.sendMessage(ChatColor.RED + "Arena not found!");
							return true;
						}
						am.arenas.remove(am.getArena(args[1]));
						p.sendMessage(ChatColor.GREEN + "Arena was deleted!");
					} else {
						p.sendMessage(ChatColor.RED + "usage: /tdm delete <name>");
					}
				} else if (args[0].equalsIgnoreCase("defaultkit") || args[0].equalsIgnoreCase("dk")) {
					if (!p.hasPermission("tdm.defaultkit")) {
						p.sendMessage(ChatColor.RED + "You do not have access to this command!");
						return true;
					}
					// Two forms: "dk edit" opens the editing inventory, "dk add <slot>" stores a
					// copy of the held item.
					if (args.length == 2) {
						if (args[1].equalsIgnoreCase("edit")) {
							dk.openEditingInv(p);
						} else {
							p.sendMessage(ChatColor.RED + "usage: /tdm dk edit || /tdm dk add <slot 1-9>");
						}
					} else if (args.length == 3) {
						if (args[1].equalsIgnoreCase("add")) {
							if (p.getItemInHand().getType() == Material.AIR) {
								p.sendMessage(ChatColor.RED + "You can't add air to the kit!");
								return true;
							}
							try {
								// Slots are typed 1 to 9 but stored zero-based, so "/tdm dk add 3"
								// puts the item at key 2; a non-number such as "x" throws and
								// reaches the catch below. The held item is cloned so later
								// changes to the hand stack don't alter the kit.
								dk.items.put(Integer.parseInt(args[2]) - 1, p.getItemInHand().clone());
								p.sendMessage(ChatColor.GREEN + "added item!");
							} catch (Exception e) {
								p.sendMessage(ChatColor.RED + "please enter a number!");
							}
						} else {
							p.sendMessage(ChatColor.RED + "usage: /tdm dk edit || /tdm dk add <slot 1-9>");
						}
					} else {
						p.sendMessage(ChatColor.RED + "usage: /tdm dk edit || /tdm dk add <slot 1-9>");
					}
				} else if (args[0].equalsIgnoreCase("shop")) {
					if (!p.hasPermission("tdm.shop")) {
						p.sendMessage(ChatColor.RED + "You do not have access to this command!");
						return true;
					}
					if (args.length == 1) {
						// Buying is only allowed for players the arena manager is tracking; the
						// edit and add forms need tdm.shop.edit on top of tdm.shop.
						if (!am.players.containsKey(p)) {
							p.sendMessage(ChatColor.RED + "The shop is only accessable in arenas!");
							return true;
						}
						shop.openShop(p);
					} else if (args.length == 2) {
						if (args[1].equalsIgnoreCase("edit")) {
							if (!p.hasPermission("tdm.shop.edit")) {
								p.sendMessage(ChatColor.RED + "You do not have access to this command!");
								return true;
							}
							shop.openEditShopInv(p);
						} else {
							p.sendMessage(ChatColor.RED + "usage: /tdm shop || /tdm shop edit || /tdm shop add <price>");
						}
					} else if (args.length == 3) {
						if (args[1].equalsIgnoreCase("add")) {
							if (!p.hasPermission("tdm.shop.edit")) {
								p.sendMessage(ChatColor.RED + "You do not have access to this command!");
								return true;
							}
							if (p.getItemInHand().getType() == Material.AIR) {
								p.sendMessage(ChatColor.RED + "You can't add air to the shop!");
								return true;
							}
							try {
								// The cloned held item is the key and the parsed price the value;
								// "/tdm shop add 50" stores price 50, while "/tdm shop add ten"
								// fails parsing and shows the number prompt.
								shop.items.put(p.getItemInHand().clone(), Integer.parseInt(args[2]));
								p.sendMessage(ChatColor.GREEN + "added item! price is " + Integer.parseInt(args[2]));
							} catch (Exception e) {
								p.sendMessage(ChatColor.RED + "please enter a number!");
							}
						} else {
							p.sendMessage(ChatColor.RED + "usage: /tdm shop || /tdm shop edit || /tdm shop add <price>");
						}
					} else {
						p.sendMessage(ChatColor.RED + "usage: /tdm shop || /tdm shop edit || /tdm shop add <price>");
					}
				} else if (args[0].equalsIgnoreCase("save")) {
					if (!p.hasPermission("tdm.reload")) {
						p.sendMessage(ChatColor.RED + "You do not have access to this command!");
						return true;
					}
					// Configs are reloaded first, then the kit, shop and arenas each write their
					// state and read it straight back; this branch sends no reply.
					configm.reloadAll();
					dk.save();
					dk.load();
					shop.save();
					shop.load();
					am.save();
					am.load();
				} else if (args[0].equalsIgnoreCase("apply")) {
					if (!p.hasPermission("tdm.reload")) {
						p.sendMessage(ChatColor.RED + "You do not have access to this command!");
						return true;
					}
					shop.applyChanges();
					dk.applyChanges();
					p.sendMessage(ChatColor.GREEN + "Changes have been applied!");
				} else {
					p.sendMessage(ChatColor.RED + "To see the list of commands use '/tdm'!");
					return true;
				}
			}
			return true;
		}
		return false;
	}

	public static DeathMatch getInstance() {
		return instance;
	}

	/**
	 * Case-insensitive scan of the board's teams; "RED" matches a team named "red". Returns false
	 * for a board with no teams.
	 */
	public static boolean hasTeamInit(String teamname, Scoreboard board) {
		boolean r = false;
		for (Team team : board.getTeams()) {
			if (team.getName().equalsIgnoreCase(teamname)) {
				r = true;
				break;
			}
		}
		return r;
	}

	@SuppressWarnings("deprecation")
	@EventHandler
	public void kill(PlayerDeathEvent e) {
		Player p = e.getEntity();
		Player k = p.getKiller();
		// Only kills inside one arena count: the victim's arena must be the killer's arena. With
		// no killer, k is null, the lookup for it gives null and never equals the victim's arena,
		// so the arena is not told.
		if (am.players.containsKey(p) && am.players.get(p) == am.players.get(k)) {
			Arena a = am.players.get(p);
			a.kill(k, p);
		}
	}

	/**
	 * Looks up the newest published version of the plugin.
	 *
	 * @return { newest version, update title } if it is newer than the running
	 *         version, otherwise an empty array
	 */
	public Object[] getLastUpdate() {
		// Any failure, such as no network, bad JSON or a non-numeric version name, ends in an
		// empty array, so callers treat it as up to date. The last array element is taken as the
		// newest version, and versions compare as decimals: remote "3.1" against running "3.0"
		// gives 3.1 > 3.0, so the latest update's title is fetched too.
		try {
			JSONArray versionsArray = (JSONArray) JSONValue.parseWithException(IOUtils.toString(new URL(VERSION_URL)));
			Double lastVersion = Double.parseDouble(((JSONObject) versionsArray.get(versionsArray.size() - 1)).get("name").toString());
			if (lastVersion > Double.parseDouble(getDescription().getVersion())) {
				JSONArray updatesArray = (JSONArray) JSONValue.parseWithException(IOUtils.toString(new URL(DESCRIPTION_URL)));
				String updateName = ((JSONObject) updatesArray.get(updatesArray.size() - 1)).get("title").toString();
				return new Object[] { lastVersion, updateName };
			}
		} catch (Exception e) {
			return new String[] {};
		}
		return new String[] {};
	}

	@EventHandler
	public void quit(PlayerQuitEvent e) {
		Player p = e.getPlayer();
		// Takes a player who disconnects out of their arena so the manager's map does not keep
		// stale Player keys.
		if (am.players.containsKey(p)) {
			am.players.get(p).removePlayer(p);
		}
	}

	@EventHandler
	public void join(PlayerJoinEvent e) {
		Player p = e.getPlayer();
		// Runs the join subcommand as the player, so the tdm.join permission check and the
		// fullest-arena choice apply just as if they typed it.
		if (autojoin) {
			p.chat("/tdm join");
		}
	}

	@EventHandler
	public void blockbreak(BlockBreakEvent e) {
		// Arena players cannot break blocks; everyone else is unaffected.
		if (am.players.containsKey(e.getPlayer())) {
			e.setCancelled(true);
		}
	}

	@EventHandler
	public void blockplace(BlockPlaceEvent e) {
		// Arena players cannot place blocks, keeping arena maps unchanged during play.
		if (am.players.containsKey(e.getPlayer())) {
			e.setCancelled(true);
		}
	}

	@EventHandler
	public void updatechecker(PlayerJoinEvent e) {
		if (outdated && e.getPlayer().isOp()) {
			e.getPlayer().sendMessage(
					ChatColor.RED + "New update found!\nNew version: " + nversion + "\ndownload: https://www.spigotmc.org/resources/team-deathmatch-tdm.30398/");
		}
	}

	@SuppressWarnings("deprecation")
	@EventHandler
	public void blockclick(PlayerInteractEvent e) {
		// Only right-clicks on a block are handled; left-clicks and air clicks return early.
		if (e.getAction() != org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK) {
			return;
		}
		if (e.getClickedBlock().getState() instanceof Sign) {
			Sign sign = (Sign) e.getClickedBlock().getState();
			// The header must match exactly, colour code included, which signchange below adds; a
			// sign whose first line is plain "[DeathMatch]" text does nothing here.
			if (sign.getLine(0).equals(ChatColor.BLUE + "[DeathMatch]")) {
				// Sign actions are sent as player chat commands, so onCommand's permission and
				// membership checks still apply.
				if (sign.getLine(1).equalsIgnoreCase("shop")) {
					e.getPlayer().chat("/tdm shop");
				}
				if (sign.getLine(1).equalsIgnoreCase("leave")) {
					e.getPlayer().chat("/tdm leave");
				}
				if (sign.getLine(1).equalsIgnoreCase("join")) {
					// An empty third line joins the fullest arena; otherwise it names the arena,
					// e.g. a third line "castle" sends "/tdm join castle".
					if (sign.getLine(2).equals("") || sign.getLine(2) == null) {
						e.getPlayer().chat("/tdm join");
					} else {
						e.getPlayer().chat("/tdm join " + sign.getLine(2));
					}
				}
			}
		}
	}

	@EventHandler
	public void signchange(SignChangeEvent e) {
		// Any casing typed by the player, such as "[deathmatch]", is rewritten to the blue
		// "[DeathMatch]" header that blockclick looks for.
		if (e.getLine(0).equalsIgnoreCase("[DeathMatch]")) {
			e.setLine(0, ChatColor.BLUE + "[DeathMatch]");
		}
	}

	@EventHandler
	public void onrespawn(PlayerRespawnEvent e) {
		// Respawn handling is passed to the player's arena, which receives the event itself.
		if (am.players.containsKey(e.getPlayer())) {
			am.players.get(e.getPlayer()).respawn(e);
		}
	}

	@EventHandler
	public void chat(AsyncPlayerChatEvent e) {
		// The message is passed to the pending Action before the entry is removed, and cancelling
		// keeps the reply out of public chat.
		if (chatlistener.containsKey(e.getPlayer())) {
			chatlistener.get(e.getPlayer()).act(e.getMessage());
			chatlistener.remove(e.getPlayer());
			e.setCancelled(true);
		}
	}

	/**
	 * Gives "world:x:y:z:yaw:pitch" with decimal coordinates, e.g.
	 * "world:10.5:64.0:-3.25:90.0:0.0"; a null location gives null, which get(String) maps back to
	 * null.
	 */
	public static String make(Location loc) {
		if (loc == null) {
			return null;
		}
		return loc.getWorld().getName() + ":" + loc.getX() + ":" + loc.getY() + ":" + loc.getZ() + ":" + loc.getYaw() + ":" + loc.getPitch();
	}

	/**
	 * Reverses make: splits on ":" and needs all six fields. If the world is not loaded,
	 * Bukkit.getWorld gives null and the location carries no world.
	 */
	public static Location get(String locString) {
		if (locString == null) {
			return null;
		}
		String[] split = locString.split(":");
		World world = Bukkit.getWorld(split[0]);
		double x = Double.parseDouble(split[1]);
		double y = Double.parseDouble(split[2]);
		double z = Double.parseDouble(split[3]);
		float yaw = Float.parseFloat(split[4]);
		float pitch = Float.parseFloat(split[5]);
		return new Location(world, x, y, z, yaw, pitch);
	}

	/**
	 * Same parsing as get(String) for a value read as Object, e.g. from a config list; the value
	 * is cast to String.
	 */
	public static Location get(Object locString) {
		String[] split = ((String) locString).split(":");
		World world = Bukkit.getWorld(split[0]);
		double x = Double.parseDouble(split[1]);
		double y = Double.parseDouble(split[2]);
		double z = Double.parseDouble(split[3]);
		float yaw = Float.parseFloat(split[4]);
		float pitch = Float.parseFloat(split[5]);
		return new Location(world, x, y, z, yaw, pitch);
	}

	/**
	 * Reads the four-field form from makeBlock; whole numbers parse as doubles, so
	 * "world:10:64:-4" becomes x 10.0, y 64.0, z -4.0, with yaw and pitch left at 0.
	 */
	public static Location getBlock(String locString) {
		String[] split = locString.split(":");
		World world = Bukkit.getWorld(split[0]);
		double x = Double.parseDouble(split[1]);
		double y = Double.parseDouble(split[2]);
		double z = Double.parseDouble(split[3]);
		return new Location(world, x, y, z);
	}

	/**
	 * Uses block coordinates, which floor each axis: x 10.7 becomes 10 and z -3.25 becomes -4, so
	 * every spot inside one block gives the same string.
	 */
	public static String makeBlock(Location loc) {
		return loc.getWorld().getName() + ":" + loc.getBlockX() + ":" + loc.getBlockY() + ":" + loc.getBlockZ();
	}

}
