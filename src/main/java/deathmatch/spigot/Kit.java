/*
 * Keeps a default kit as a map from slot number to item, stored in defaultkit.yml as an "amount"
 * count plus numbered entries that each hold a place and an item. Players change it through an
 * 18-slot "Edit kit" chest; clicking a real item opens a 9-slot options menu, and the editors map
 * remembers which kit slot that player picked. Move sets blocked_movement so the next click in the
 * edit chest swaps two slots. Accept and Rename call refresh, which writes the map into the
 * config, rebuilds the map from it and saves the file.
 */
package deathmatch.spigot;

import java.util.HashMap;
import java.util.Map.Entry;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class Kit implements Listener {
	/**
	 * Keys serve two roles: the position shown in the edit chest and the player inventory index
	 * used by givePlayerItems, so key 3 shows in chest slot 3 and goes to player slot 3.
	 */
	HashMap<Integer, ItemStack> items = new HashMap<Integer, ItemStack>();
	FileConfiguration kit;
	/**
	 * Player to the kit slot chosen in the options menu, read later by Delete, Move and Rename.
	 */
	HashMap<Player, Integer> editors = new HashMap<Player, Integer>();
	public Kit(){
		DeathMatch.configm.createNewConfig("//defaultkit.yml");
		kit = DeathMatch.configm.getConfig("//defaultkit.yml");
		if(DeathMatch.configm.created("//defaultkit.yml")){
			ItemStack itm = new ItemStack(Material.STICK);
			ItemMeta im = itm.getItemMeta();
			im.setDisplayName(ChatColor.RED+"To "+ChatColor.BOLD+"see"+ChatColor.RESET+ChatColor.RED+" how edit the default kit type "+ChatColor.BOLD+"/editdk");
			
			
		}
		// One flag for the whole Kit, not one per player.
		blocked_movement = false;
	}
	/**
	 * Armor is picked by material and put in its armor slot whatever its key; with two helmets,
	 * the one iterated last wins, since HashMap order is unspecified.
	 */
	public void givePlayerItems(Player p){
		for(Entry<Integer, ItemStack> en : items.entrySet()){
			ItemStack i = en.getValue();
			if(i.getType() == Material.LEATHER_HELMET || i.getType() == Material.IRON_HELMET
					|| i.getType() == Material.GOLD_HELMET || i.getType() == Material.DIAMOND_HELMET){
				p.getInventory().setHelmet(i);
				continue;
			}
			if(i.getType() == Material.LEATHER_BOOTS || i.getType() == Material.IRON_BOOTS
					|| i.getType() == Material.GOLD_BOOTS || i.getType() == Material.DIAMOND_BOOTS){
				p.getInventory().setBoots(i);
				continue;
			}
			if(i.getType() == Material.LEATHER_LEGGINGS || i.getType() == Material.IRON_LEGGINGS
					|| i.getType() == Material.GOLD_LEGGINGS || i.getType() == Material.DIAMOND_LEGGINGS){
				p.getInventory().setLeggings(i);
				continue;
			}
			if(i.getType() == Material.LEATHER_CHESTPLATE || i.getType() == Material.IRON_CHESTPLATE
					|| i.getType() == Material.GOLD_CHESTPLATE || i.getType() == Material.DIAMOND_CHESTPLATE){
				p.getInventory().setChestplate(i);
				continue;
			}
			
			p.getInventory().setItem(en.getKey(), en.getValue());
		}
	}
	public void openEditingInv(Player p){
		// invclick matches this exact title, so changing it here alone stops the click handling.
		Inventory inv = Bukkit.createInventory(null, 18, ChatColor.GOLD+"Edit kit");
		ItemStack armor = new ItemStack(Material.STAINED_GLASS_PANE, 1,  DyeColor.BLUE.getData());
		ItemMeta im = armor.getItemMeta();
		im.setDisplayName(ChatColor.BLUE+"empty armor slot");
		armor.setItemMeta(im);
		ItemStack toolbar = new ItemStack(Material.STAINED_GLASS_PANE, 1,  DyeColor.GRAY.getData());
		 im = toolbar.getItemMeta();
		im.setDisplayName(ChatColor.GRAY+"emtpy toolbar slot");
		toolbar.setItemMeta(im);
		ItemStack inven = new ItemStack(Material.STAINED_GLASS_PANE, 1,  DyeColor.BLACK.getData());
		im = inven.getItemMeta();
		im.setDisplayName(ChatColor.DARK_GRAY+"emtpy inventory slot");
		inven.setItemMeta(im);
		// Placeholder layout is 0-8 toolbar, 9-13 inventory and 14-17 armor; kit items written
		// afterwards cover the placeholders at their keys.
		for(int i = 0 ; i < 9;i++) inv.setItem(i,toolbar);
		for(int i = 9 ; i < 14;i++) inv.setItem(i,inven);
		for(int i = 14 ; i < 18;i++) inv.setItem(i,armor);
		for(Entry<Integer,ItemStack> en: items.entrySet()) inv.setItem(en.getKey(),en.getValue());
		p.openInventory(inv);
	}
	public void openOptionsMenu(Player p, int slot){
		// The title prefix "Item: " is what invclick matches, and items must hold an item at slot.
		Inventory inv = Bukkit.createInventory(null,9,ChatColor.GREEN+"Item: "+items.get(slot).getItemMeta().getDisplayName());
		ItemStack del = new ItemStack(Material.STAINED_CLAY,1, DyeColor.RED.getData());
		ItemMeta im = del.getItemMeta();
		im.setDisplayName(ChatColor.RED+"Delete");
		del.setItemMeta(im);
		ItemStack move = new ItemStack(Material.STAINED_CLAY,1, DyeColor.BLUE.getData());
		 im = move.getItemMeta();
		im.setDisplayName(ChatColor.BLUE+"Move");
		move.setItemMeta(im);
		ItemStack rn = new ItemStack(Material.STAINED_CLAY,1, DyeColor.PURPLE.getData());
		 im = rn.getItemMeta();
		im.setDisplayName(ChatColor.LIGHT_PURPLE+"Rename");
		rn.setItemMeta(im);
		ItemStack acc = new ItemStack(Material.STAINED_CLAY,1, DyeColor.GREEN.getData());
		 im = acc.getItemMeta();
		im.setDisplayName(ChatColor.GREEN+"Accept");
		acc.setItemMeta(im);
		inv.setItem(0, del);
		inv.setItem(1, move);
		inv.setItem(2, rn);
		// invclick tells the buttons apart by display name, not by slot.
		inv.setItem(8,acc);
		p.openInventory(inv);
	}
	/**
	 * Entries are numbered 0..n-1 in map iteration order, not by slot; e.g. {3: sword, 15: helmet}
	 * gives amount 2 with "0.place" and "1.place" holding 3 and 15 in some order. Numbered entries
	 * above the new amount are left in the config but never read, because load stops at amount.
	 */
	public void save(){
		kit.set("amount", items.size());
		int i = 0;
		for(Entry<Integer, ItemStack> en : items.entrySet()){
			String nr = String.valueOf(i);
			kit.set(nr+".place", en.getKey());
			new CardboardBox(en.getValue()).save(kit,nr+".item");
			i++;
			
		}
	}
	public void reload(){
		items.clear();
		load();
	}
	public void refresh(){
		// Order matters: save writes the in-memory config, reload rebuilds items from it, and only
		// then is the file written.
		save();
		reload();
		DeathMatch.configm.save("//defaultkit.yml");
	}
	public void applyChanges(){
		// Replaces the in-memory config with the file's contents, dropping unsaved edits.
		kit = DeathMatch.configm.reloadConfig("//defaultkit.yml");
		reload();
	}
	/**
	 * Placeholders are recognised only by display name; an item with no display name counts as a
	 * real item.
	 */
	public boolean isEmptySlot(ItemStack itm){
		if(itm.getItemMeta().getDisplayName() == null) return false;
		if(!itm.getItemMeta().getDisplayName().equals(ChatColor.BLUE+"empty armor slot") &&
				!itm.getItemMeta().getDisplayName().equals(ChatColor.GRAY+"emtpy toolbar slot") &&
				!itm.getItemMeta().getDisplayName().equals(ChatColor.DARK_GRAY+"emtpy inventory slot")) return false;
		return true;
	}
	boolean blocked_movement;
	
	
	
	@EventHandler
	public void onInvClose(InventoryCloseEvent e){
		
	}
	@EventHandler
	public void invclick(InventoryClickEvent e){
		// Clicks on cells with no item are ignored and not cancelled.
		if(e.getCurrentItem() == null) return;
		if(e.getInventory().getName().equals(ChatColor.GOLD+"Edit kit")){
			
			Player p = (Player)e.getWhoClicked();
			// A raw slot at or past the chest size is in the player's own inventory, so the click
			// is blocked.
			if(e.getRawSlot() >= e.getInventory().getSize()){
				e.setCancelled(true);
				return;
			}
			// Outside move mode, clicking a real item opens the options menu; placeholder clicks
			// do nothing but are still cancelled below.
			if(!editors.containsKey(p) || !blocked_movement){
				if(!isEmptySlot(e.getCurrentItem())){
					p.closeInventory();
					openOptionsMenu(p,e.getSlot());
					editors.put(p, e.getSlot());
				}
			}else{
				// Swap: n is the moving item and o whatever sits at the target. If the target is
				// empty, n moves there and the source is removed; e.g. moving slot 2 to empty slot
				// 14 leaves only key 14.
				ItemStack n = items.get(editors.get(p));
				ItemStack o = null;
				if(items.containsKey(e.getSlot())) o= items.get(e.getSlot());
				items.put(e.getSlot(),n);
				if(o == null) items.remove(editors.get(p));
				else items.put(editors.get(p), o);				
				// Changes stay in memory until Accept or Rename calls refresh.
				p.closeInventory();
				openEditingInv(p);
			    editors.remove(p);
				blocked_movement = false;
				
			}	
			// Cancelling keeps players from taking items out of the chest.
			e.setCancelled(true);
			
			
			
		}
		if(e.getInventory().getName().startsWith(ChatColor.GREEN+"Item: ")){
			
			Player p = (Player)e.getWhoClicked();
			if(e.getRawSlot() >= e.getInventory().getSize()){
				e.setCancelled(true);
				return;
			}
			if(e.getCurrentItem().getType() == Material.AIR) return;
			if(e.getCurrentItem().getItemMeta().getDisplayName().equals(ChatColor.RED+"Delete")){
				// Removes the chosen slot's item from memory only.
				items.remove(editors.get(p));
				editors.remove(p);
				p.closeInventory();
				openEditingInv(p);
				
				
			}
			if(e.getCurrentItem().getItemMeta().getDisplayName().equals(ChatColor.BLUE+"Move")){
				p.closeInventory();
				
				openEditingInv(p);
				// editors is kept so the next edit-chest click goes to the swap branch.
				blocked_movement = true;
								
				
			}
		
			if(e.getCurrentItem().getItemMeta().getDisplayName().equals(ChatColor.GREEN+"Accept")){
				//refresh everything
				editors.remove(p);
				p.closeInventory();
				openEditingInv(p);
				// Persists every in-memory change, including earlier deletes and moves.
				refresh();
				
				
			}
			if(e.getCurrentItem().getItemMeta().getDisplayName().equals(ChatColor.LIGHT_PURPLE+"Rename")){
				p.closeInventory();
				p.sendMessage(ChatColor.LIGHT_PURPLE+"To Rename please enter new name in chat!");
				 // The callback reads the slot from editors, so that entry must still exist when
				 // it runs; '&' codes are turned into colours before the name is set.
				 DeathMatch.chatlistener.put(p, new Action() {
					
					@Override
					public void act(String message) {
						
						message = ChatColor.translateAlternateColorCodes('&', message);
						ItemMeta im = items.get(editors.get(p)).getItemMeta();
						im.setDisplayName(ChatColor.RESET+message);
						items.get(editors.get(p)).setItemMeta(im);
						DeathMatch.dk.openEditingInv(p);
						p.sendMessage(ChatColor.GREEN+"Renamed to "+message);
						editors.remove(p);
						refresh();
												
					}
				});
				
			
			}
			
				
			// Cancels all clicks in the options menu so its buttons can't be taken.
			e.setCancelled(true);
				
			
			
		}
	}
	//place saved for all itms of hashmap items 
	public int getFromPlace(int place){
		// Scans the numbered entries for the one whose place matches and returns its index, or -1;
		// e.g. 0.place=3 and 1.place=15 make getFromPlace(15) return 1.
		for(int i = 0; i < kit.getInt("amount"); i++){
			if(kit.getInt( ""+i+".place") == place) return i;
		}
		return -1;//fails
	}
	@SuppressWarnings("unchecked")
	public void load(){
		// If "amount" is missing, getInt gives 0 and nothing loads; entries with the same place
		// overwrite earlier ones, and old keys are kept because only reload clears items.
		for(int i = 0; i < kit.getInt("amount"); i++){
			int place = kit.getInt(""+i+".place");
			ItemStack itm = new CardboardBox(kit, i+".item").unbox();
			
			items.put(place,itm);
		
		}
	}
}
