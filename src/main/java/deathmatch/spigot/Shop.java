/*
 * Runs an in-game item shop whose stacks and prices are stored in shop.yml: shoppers buy from one
 * window, and editors change the price of, rename or delete stacks through a chain of menus. The
 * items map ties each shown stack to its price, and a stack's slot equals its position in the
 * map's iteration order, which is how clicks are mapped back to entries. The editors map carries
 * the stack a player is editing across the options menu, the price menu and a chat rename. oclick
 * tells windows apart only by title, so titles built in the open methods must match the strings
 * compared there.
 */
package deathmatch.spigot;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class Shop implements Listener{
	/**
	 * Price per shop stack. The keys are the same objects placed into the windows and are renamed
	 * in place, so once a window opens, a named key carries a " price$" suffix.
	 */
	HashMap<ItemStack,Integer> items = new HashMap<ItemStack,Integer>();
	/**
	 * Set when a slot in the edit window is clicked, and read by the options, price and rename
	 * steps.
	 */
	HashMap<Player,ItemStack> editors = new HashMap<Player,ItemStack>();

	
	FileConfiguration c;
	/**
	 * Creates shop.yml if absent and keeps its configuration; items stays empty until load or
	 * reload runs.
	 */
	public Shop(){
		DeathMatch.configm.createNewConfig("//shop.yml");
		c = DeathMatch.configm.getConfig("//shop.yml");
		if(DeathMatch.configm.created("//shop.yml")){
			ItemStack itm = new ItemStack(Material.IRON_SWORD);
			ItemMeta im = itm.getItemMeta();
			im.setDisplayName(ChatColor.DARK_PURPLE + "Example item");
		}
	
	}
	
	
	public void openShop(Player p){
		// One more row than full rows: 0 to 8 items give 9 slots, 9 items give 18.
		Inventory inv = Bukkit.createInventory(null, (items.size() / 9 + 1) * 9,ChatColor.GOLD +  "Shop");
		int i = 0;
		for(Map.Entry<ItemStack, Integer> en : items.entrySet()){
			ItemMeta im = en.getKey().getItemMeta();
		
			en.getKey().setItemMeta(im);
			im = en.getKey().getItemMeta();
			// Unnamed stacks are shown unchanged; a named stack "Sword" priced 25 becomes "Sword
			// 25$", and the "$" check stops a second suffix when the window is reopened.
			if(im.getDisplayName() != null){
			if(!im.getDisplayName().endsWith("$")){
				im.setDisplayName(im.getDisplayName() + " " + en.getValue() + "$");
			}
			}
			en.getKey().setItemMeta(im);
			inv.setItem(i, en.getKey());
			i++;
		}
		// Copying into a LinkedHashMap turns the current iteration order into insertion order, so
		// later walks meet entries in the same order as the slots just filled.
		items = new LinkedHashMap<ItemStack,Integer>(items);
		
		p.openInventory(inv);
	}
	
	/**
	 * Writes the count under "amount" and each entry under keys "0", "1", and so on. Only the
	 * in-memory config changes; refresh writes the file, and indices past the new count are left
	 * but never read.
	 */
	public void save(){
		c.set("amount", items.size());
		int i = 0;
		for(Map.Entry<ItemStack, Integer> en : items.entrySet()){
			String path = String.valueOf(i);
			c.set(path + ".price",en.getValue());
			CardboardBox itm = new CardboardBox(en.getKey());
			itm.save(c, path + ".item");
			i++;
		}
	}
	
	public void load(){
		// A missing "amount" reads as 0 and loads nothing. Entries are added to what items already
		// holds, so reload clears it first.
		for(int i = 0; i < c.getInt("amount"); i++){
			String path = String.valueOf(i);
			ItemStack itm = new CardboardBox(c,path + ".item").unbox();
			items.put(itm, c.getInt(path + ".price"));
		}
	}
	
	public void openEditShopInv(Player p){
		// Same layout and suffixing as openShop, under the title oclick routes into the editing
		// flow.
		Inventory inv = Bukkit.createInventory(null, (items.size() / 9 + 1) * 9,ChatColor.GOLD+ "Edit the shop");
		int i = 0;
		for(Map.Entry<ItemStack, Integer> en : items.entrySet()){
			
			
			ItemMeta im = en.getKey().getItemMeta();
			
			en.getKey().setItemMeta(im);
			im = en.getKey().getItemMeta();
			if(im.getDisplayName() != null){
			if(!im.getDisplayName().endsWith("$")){
				im.setDisplayName(im.getDisplayName() + " " + en.getValue() + "$");
			}
			}
			en.getKey().setItemMeta(im);
			inv.setItem(i, en.getKey());
			i++;
		}
		items = new LinkedHashMap<ItemStack,Integer>(items);
	
		p.openInventory(inv);
	
	}
	
	/**
	 * Walks to the slot-th entry in iteration order; returns null when slot is past the last
	 * entry.
	 */
	public ItemStack getItemStack(int slot){
		ItemStack is = null;
		int i = 0;
		for(Map.Entry<ItemStack, Integer> en : items.entrySet()){
			if(i == slot){
				is = en.getKey();
				break;
			}
			i++;
		}
		
		return is;
	}
	
	public void openOptionsMenu(Player p, int slot){
		ItemStack is = null;
		int i = 0;
		for(Map.Entry<ItemStack, Integer> en : items.entrySet()){
			if(i == slot){
				is = en.getKey();
				break;
			}
			i++;
		}
		
		String title = ChatColor.GREEN + "Shopitem: " + is.getItemMeta().getDisplayName();
		// inventory titles are limited to 32 characters, so cut it off with dots
		if(title.length() > 32){
			String ntitle = "";
			int in = 0;
			for(char c : title.toCharArray()){
				if(in == 32){
					break;
				}
				// Keeps 29 characters and turns the next three into dots, for exactly 32; a
				// 40-character title becomes 29 characters plus "...". The leading color code
				// counts as two characters.
				if(in < 29){
					ntitle += c;
				}else{
					ntitle += ".";
				}
				in++;
			}
			title = ntitle;
		}
		// oclick tells buttons apart by display name: Delete in slot 0, Rename 1, Change price 2,
		// Accept 8.
		Inventory inv = Bukkit.createInventory(null, 9,title);
		
		ItemStack del = new ItemStack(Material.STAINED_CLAY,1,DyeColor.RED.getData());
		ItemMeta im = del.getItemMeta();
		im.setDisplayName(ChatColor.RED + "Delete");
		del.setItemMeta(im);
		ItemStack rn = new ItemStack(Material.STAINED_CLAY,1,DyeColor.PURPLE.getData());
		im = rn.getItemMeta();
		im.setDisplayName(ChatColor.LIGHT_PURPLE + "Rename");
		rn.setItemMeta(im);
		
		ItemStack cp = new ItemStack(Material.STAINED_CLAY,1,DyeColor.ORANGE.getData());
		im = cp.getItemMeta();
		im.setDisplayName(ChatColor.GOLD + "Change price");
		cp.setItemMeta(im);
		
		ItemStack acc = new ItemStack(Material.STAINED_CLAY,1,DyeColor.GREEN.getData());
		im = del.getItemMeta();
		im.setDisplayName(ChatColor.GREEN + "Accept");
		acc.setItemMeta(im);
		
		
		inv.setItem(0, del);
		inv.setItem(1, rn);
		inv.setItem(2, cp);
		inv.setItem(8, acc);
		
		p.openInventory(inv);
	}

public void openChangePrice(Player p){
		
		Inventory inv = Bukkit.createInventory(null, 9,ChatColor.GOLD + "Change price");
		
		
		ItemStack p1 = new ItemStack(Material.STAINED_CLAY,1,DyeColor.RED.getData());
		ItemMeta im = p1.getItemMeta();
		im.setDisplayName(ChatColor.GOLD + "+1");
		p1.setItemMeta(im);
		
		
		ItemStack p10 = new ItemStack(Material.STAINED_CLAY,1,DyeColor.ORANGE.getData());
		 im = p10.getItemMeta();
		im.setDisplayName(ChatColor.GOLD + "+10");
		p10.setItemMeta(im);
		
		
		ItemStack p100 = new ItemStack(Material.STAINED_CLAY,1,DyeColor.YELLOW.getData());
		 im = p100.getItemMeta();
		im.setDisplayName(ChatColor.GOLD + "+100");
		p100.setItemMeta(im);
		
	
		
		ItemStack m1 = new ItemStack(Material.STAINED_CLAY,1,DyeColor.RED.getData());
		im = m1.getItemMeta();
		im.setDisplayName(ChatColor.RED + "-1");
		m1.setItemMeta(im);
		
		
		ItemStack m10 = new ItemStack(Material.STAINED_CLAY,1,DyeColor.RED.getData());
		im = m10.getItemMeta();
		im.setDisplayName(ChatColor.RED + "-10");
		m10.setItemMeta(im);
		
		
		ItemStack m100 = new ItemStack(Material.STAINED_CLAY,1,DyeColor.RED.getData());
		im = m100.getItemMeta();
		im.setDisplayName(ChatColor.RED + "-100");
		m100.setItemMeta(im);
		

	
		ItemStack pre = new ItemStack(Material.STAINED_CLAY,1,DyeColor.PURPLE.getData());
		 im = pre.getItemMeta();
		// The price is the last space-separated word, e.g. "Preview 25$"; oclick parses and
		// rewrites only that word.
		im.setDisplayName(ChatColor.LIGHT_PURPLE + "Preview " + items.get(editors.get(p)) + "$");
		pre.setItemMeta(im);
		
		ItemStack acc = new ItemStack(Material.STAINED_CLAY,1,DyeColor.GREEN.getData());
		im = acc.getItemMeta();
		im.setDisplayName(ChatColor.GREEN + "Accept");
		acc.setItemMeta(im);
		
		
		
		
		
		inv.setItem(1, m100);
		inv.setItem(2, m10);
		inv.setItem(3, m1);
		inv.setItem(4,pre);
		inv.setItem(5, p1);
		inv.setItem(6, p10);
		inv.setItem(7, p100);
		inv.setItem(8, acc);
		
		p.openInventory(inv);
		
}
	
	/**
	 * save copies items into the config, reload rebuilds items from it, and only then is the file
	 * written.
	 */
	public void refresh(){
		save();
		reload();
		DeathMatch.configm.save("//shop.yml");
	}
	
	public void reload(){
		items.clear();
		load();
	}
	
	public void applyChanges(){
		// Rereads shop.yml from disk, so edits made to the file replace the in-memory shop.
		c = DeathMatch.configm.reloadConfig("//shop.yml");
		reload();
	}
	
	@EventHandler
	public void onInvClose(InventoryCloseEvent e){

		// Closing the price window ends the edit; the options window has another title, so closing
		// it on the way to the price window or a rename keeps the entry.
		if(e.getInventory().getName().equals(ChatColor.GOLD + "Change price")){
			if(editors.containsKey(e.getPlayer())){
				editors.remove(e.getPlayer());
			}
		}
	}
	
	@EventHandler
	public void oclick(InventoryClickEvent e){
		if(e.getCurrentItem() == null){
			return;
		}
		Player p = (Player)e.getWhoClicked();
		if(e.getInventory().getName().equals(ChatColor.GOLD + "Change price")){
			// Raw slots at or past the top window's size belong to the player's own inventory.
			if(e.getRawSlot() >= e.getInventory().getSize() || e.getCurrentItem().getType() == Material.AIR){
				e.setCancelled(true);
				return;
			}
			// The preview button holds the running price.
			ItemStack pre = e.getInventory().getItem(4);
			
			
			// The preview's amount briefly holds the step size and is reset to 1 afterwards.
			// Example: "Preview 25$" plus 10 gives "Preview 35$".
			if(e.getCurrentItem().getItemMeta().getDisplayName().contains("+")){
				
				if(e.getCurrentItem().getItemMeta().getDisplayName().equals(ChatColor.GOLD +  "+1")){
					pre.setAmount(1);
				}
				
				if(e.getCurrentItem().getItemMeta().getDisplayName().equals(ChatColor.GOLD + "+10")){
					pre.setAmount(10);
				}
				
				if(e.getCurrentItem().getItemMeta().getDisplayName().equals(ChatColor.GOLD + "+100")){
					pre.setAmount(100);
				}
				
				
				ItemMeta im = pre.getItemMeta();
				String pri = im.getDisplayName().split(" ")[im.getDisplayName().split(" ").length - 1];
				pri = pri.replace("$", "");
				int oa = Integer.parseInt(pri);
				int na = oa + pre.getAmount();
			
				String[] str = im.getDisplayName().split(" ");
			str[str.length - 1] = na + "$";

				im.setDisplayName(String.join(" ", str));
				pre.setItemMeta(im);
				pre.setAmount(1);
				p.updateInventory();
				
			}
			
			
			if(e.getCurrentItem().getItemMeta().getDisplayName().contains("-")){
				
				if(e.getCurrentItem().getItemMeta().getDisplayName().equals(ChatColor.RED + "-1")){
					pre.setAmount(1);
					
				}
				if(e.getCurrentItem().getItemMeta().getDisplayName().equals(ChatColor.RED + "-10")){
					pre.setAmount(10);
				}
				
				if(e.getCurrentItem().getItemMeta().getDisplayName().equals(ChatColor.RED + "-100")){
					pre.setAmount(100);
				}
			
				ItemMeta im = pre.getItemMeta();
				String pri = im.getDisplayName().split(" ")[im.getDisplayName().split(" ").length - 1];
				pri = pri.replace("$", "");
				int oa = Integer.parseInt(pri);
				int na = oa - pre.getAmount();
				// The price floors at 1: 5 minus 10 gives -5, raised to 1.
				if(na < 1){
					na = 1;
				}
				
				String[] str = im.getDisplayName().split(" ");
				str[str.length - 1] = na + "$";
				im.setDisplayName(String.join(" ", str));
				pre.setItemMeta(im);
				pre.setAmount(1);
				p.updateInventory();
			
	
		}
			
			
			// The entry is removed, the suffix stripped ("Sword 25$" becomes "Sword") and the
			// stack put back at the new price, all before closeInventory, whose close event drops
			// the player from editors.
			if(e.getCurrentItem().getItemMeta().getDisplayName().equals(ChatColor.GREEN + "Accept")){
				items.remove(editors.get(p));
				int amount =Integer.parseInt( pre.getItemMeta().getDisplayName().split(" ")[pre.getItemMeta().getDisplayName().split(" ").length - 1].replace("$", ""));
				ItemMeta im = editors.get(p).getItemMeta();
				if(im.getDisplayName() != null){
					im.setDisplayName(im.getDisplayName().replaceAll(" -?\\d+\\$$", ""));
					editors.get(p).setItemMeta(im);
				}
				items.put(editors.get(p), amount);
				p.closeInventory();
				openEditShopInv(p);
				refresh();
			}
			// Every click in the price window is cancelled so no button can be taken.
			e.setCancelled(true);
		}
		
		
		
		if(e.getInventory().getName().startsWith(ChatColor.GREEN + "Shopitem: ")){
			if(e.getRawSlot() >= e.getInventory().getSize() || e.getCurrentItem().getType() == Material.AIR){
				e.setCancelled(true);
				return;
			}
			// Delete does not call refresh, so the removal reaches shop.yml only on a later
			// refresh.
			if(e.getCurrentItem().getItemMeta().getDisplayName().equals(ChatColor.RED + "Delete")){ //delete item
				items.remove(editors.get(p)); //remove item
				editors.remove(p); //remove from editors list
				p.closeInventory(); //close inventory for player
				openEditShopInv(p); //reopen edit shop menu
			}
			
			 
			
			if(e.getCurrentItem().getItemMeta().getDisplayName().equals(ChatColor.GREEN + "Accept")){
				p.closeInventory();
				openEditShopInv(p);
				editors.remove(p);
				refresh();
			}
			
			// The editors entry survives this close, since only the price window's title clears
			// it.
			if(e.getCurrentItem().getItemMeta().getDisplayName().equals(ChatColor.GOLD + "Change price")){
				p.closeInventory();
				openChangePrice(p);
			}
			
			if(e.getCurrentItem().getItemMeta().getDisplayName().equals(ChatColor.LIGHT_PURPLE + "Rename")){ //rename
				p.closeInventory();
				p.sendMessage(ChatColor.LIGHT_PURPLE + "To Rename please enter new name in chat!");
				// The Action runs later with a message string and reads editors then, so the entry
				// must still be present.
				DeathMatch.chatlistener.put(p, new Action(){
						@Override
						public void act(String message){
							// "&" codes become color codes, e.g. "&cSword" turns red.
							message = ChatColor.translateAlternateColorCodes('&', message);
							// The price is read before the entry is removed and renamed, then
							// reused for the renamed key.
							int price = items.get(editors.get(p));
							items.remove(editors.get(p));
							ItemStack n = editors.get(p);
							ItemMeta im = n.getItemMeta();
							im.setDisplayName(message);
							n.setItemMeta(im);
							items.put(n, price);
							p.sendMessage(ChatColor.GREEN + "Renamed to "+message);
							openEditShopInv(p);
							editors.remove(p);
							refresh();
						}
				});
			} // end rename
			
			e.setCancelled(true);
		}
		if(e.getInventory().getName().equalsIgnoreCase(ChatColor.GOLD + "Edit the shop")){
			if(e.getCurrentItem().getType() == Material.AIR){
				return;
			}
			if(e.getRawSlot() >= e.getInventory().getSize()){
				e.setCancelled(true);
				return;
			}
			// For the top window the slot equals its iteration index, because openEditShopInv
			// filled slots in that order.
			editors.put(p, getItemStack(e.getSlot()));
			e.setCancelled(true);
			p.closeInventory();
			openOptionsMenu(p, e.getSlot());
		}
		
		// Every branch above falls through to here, so only the shop window reaches the purchase
		// code.
		if(!e.getInventory().getName().equalsIgnoreCase(ChatColor.GOLD + "Shop")){
			return;
		}
		if(e.getRawSlot() >= e.getInventory().getSize() || !items.containsKey(e.getCurrentItem())){
			e.setCancelled(true);
			return;
		}
		
		
		// A balance of 50 and price of 30 leaves 20. The buyer gets the clicked stack, price
		// suffix included.
		if(DeathMatch.am.players.get(e.getWhoClicked()).money.get(e.getWhoClicked()) >= items.get(e.getCurrentItem())){
			int money = DeathMatch.am.players.get(e.getWhoClicked()).money.get(e.getWhoClicked()) - items.get(e.getCurrentItem());
			DeathMatch.am.players.get(e.getWhoClicked()).money.put((Player)e.getWhoClicked(), money);
			p.getInventory().addItem(e.getCurrentItem());
			p.playSound(p.getLocation(), Sound.ORB_PICKUP, 1, 1);
			p.sendMessage(ChatColor.GREEN + "You have successfully purchased an item for " + items.get(e.getCurrentItem()) + "$");
			DeathMatch.am.players.get(p).update();
		}else{
			p.sendMessage(ChatColor.RED + "You do not have enough money to purchase this item!");
		}
		
		
		// Cancelled and closed whether or not the purchase succeeded.
		e.setCancelled(true);
		e.getWhoClicked().closeInventory();
	}
	




}
