/*
 * Caches YAML configs and their files by a path string appended to the TeamDeathMatch plugin's
 * data folder. createNewConfig must run first for a path: it creates the file when absent, records
 * whether it did, and loads the file. The other methods look up these maps, so a path that was
 * never created gives null or throws. Save and load errors are printed and then swallowed.
 */
package deathmatch.spigot;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class Configurations {

	HashMap<String, FileConfiguration> configs = new HashMap<>();
	HashMap<String, File> files = new HashMap<>();
	HashMap<String, Boolean> created = new HashMap<>();

	public void createNewConfig(String path) {
		// The path is joined to the folder with no separator, so it must start with one, as in
		// "//arenas.yml".
		File f = new File(Bukkit.getPluginManager().getPlugin("TeamDeathMatch").getDataFolder() + path);
		// Stays false unless the file is created during this call.
		created.put(path, false);
		if (!f.exists())
			try {
				f.createNewFile();
				created.put(path, true);
			} catch (IOException e) {
				e.printStackTrace();
			}

		files.put(path, f);
		configs.put(path, YamlConfiguration.loadConfiguration(f));
	}

	public FileConfiguration reloadConfig(String path) {
		configs.put(path, YamlConfiguration.loadConfiguration(files.get(path)));
		return configs.get(path);
	}

	public FileConfiguration getConfig(String path) {
		return configs.get(path);
	}

	public void save(String path) {
		try {
			configs.get(path).save(files.get(path));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void reloadAll() { 
		for(Map.Entry<String, File> en : files.entrySet()) {
			try {
				// Reloads into the existing config objects, unlike reloadConfig, which replaces
				// the cached object.
				configs.get(en.getKey()).load(en.getValue());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Replaces the cached config for the path and writes it to that path's file.
	 */
	public void save(String path, FileConfiguration config) {
		configs.put(path, config);
		save(path);
	}
	
	public void saveAll() {
		for (Map.Entry<String, FileConfiguration> en : configs.entrySet()) {
			try {
				en.getValue().save(files.get(en.getKey()));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean created(String path) {
		// Unboxes the stored Boolean, so an unknown path throws a NullPointerException.
		return created.get(path);
	}

}
