/*
 * Snapshots an ItemStack as plain fields so it can be Java-serialized or written to a
 * FileConfiguration section and rebuilt later. The fields are the numeric type id, amount,
 * durability, data byte, display name, enchantment ids with levels, and lore. One constructor
 * copies a live item and the other reads the keys that save writes; unbox turns either form back
 * into an ItemStack. Colour codes are stored with '&' and translated back in unbox.
 */
package deathmatch.spigot;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class CardboardBox implements Serializable {

    private static final long serialVersionUID = 729890133797629668L;
    private final int type;
    private final int amount;
    private final short damage;
    private final byte data;
    private String displayname;
    private final HashMap<CardboardEnchantment, Integer> enchants;
    private List<String> lores;

    public CardboardBox(ItemStack item) {
        this.type = item.getTypeId();
        this.amount = item.getAmount();
        this.damage = item.getDurability();
        this.data = item.getData().getData();
        this.displayname = item.getItemMeta().getDisplayName();

        // The \xa7 pattern matches the section-sign colour prefix; turning it into '&' pairs with
        // translateAlternateColorCodes in unbox.
        if (displayname != null)
            this.displayname = displayname.replaceAll("\\xa7", "&");

        HashMap<CardboardEnchantment, Integer> map = new HashMap<CardboardEnchantment, Integer>();
        Map<Enchantment, Integer> enchantments = item.getEnchantments();
        for (Enchantment enchantment : enchantments.keySet()) {
            map.put(new CardboardEnchantment(enchantment),
                    enchantments.get(enchantment));
        }
        this.enchants = map;
        this.lores = item.getItemMeta().getLore();

    }

    /**
     * Reads a section written by save. Damage and data are stored as strings and parsed, so a
     * missing key makes the parse throw.
     */
    public CardboardBox(FileConfiguration c, String path) {

        this.type = c.getInt(path + ".type");
        this.amount = c.getInt(path + ".amount");
        this.damage =  Short.valueOf(c.getString(path + ".damage"));
        this.data = Byte.valueOf(c.getString(path + ".data"));
        // An empty string marks "no name", mirroring what save writes.
        if (!"".equals(c.getString(path + ".displayname")))
            this.displayname = c.getString(path + ".displayname");
        else
            displayname = null;
        enchants = new HashMap<CardboardEnchantment, Integer>();
        // Each entry is "id_level"; for example, "16_5" becomes enchantment id 16 at level 5.
        for (String str : c.getStringList(path + ".enchantments")) {
            enchants.put(
                    new CardboardEnchantment(Enchantment.getById(Integer
                            .parseInt(str.split("_")[0]))),
                    Integer.parseInt(str.split("_")[1]));
        }
        this.lores = c.getStringList(path + ".lore");
    }

    /**
     * Rewrites displayname and lores in place to '&' form before writing, so the box itself
     * changes.
     */
    public void save(FileConfiguration config, String path) {
        config.set(path + ".type", type);
        config.set(path + ".amount", amount);
        config.set(path + ".damage", String.valueOf(damage));
        config.set(path + ".data", String.valueOf(data));
        if (displayname != null)
            this.displayname = displayname.replaceAll("\\xa7", "&");
        if (displayname != null)
            config.set(path + ".displayname", displayname);
        else
            config.set(path + ".displayname", "");
        List<String> l = new ArrayList<String>();
        for (Map.Entry<CardboardEnchantment, Integer> en : enchants.entrySet()) {
            // Stores the enchantment by numeric id so the config constructor can rebuild it with
            // getById.
            l.add(en.getKey().unbox().getId() + "_" + en.getValue());

        }
        config.set(path + ".enchantments", l);
        if (lores != null) {
            List<String> nl = new ArrayList<String>();
            for (String str : lores)
                nl.add(str.replaceAll("\\xa7", "&"));
            lores = nl;
        }
        if (lores != null)
            config.set(path + ".lore", lores);
        else
            config.set(path + ".lore", new ArrayList<String>());

    }

    public ItemStack unbox() {
        ItemStack item = new ItemStack(type, amount, damage,data);
        ItemMeta im = item.getItemMeta();

        // Converts the stored name in place, so displayname holds section-sign codes until the
        // next save.
        if (displayname != null)
            displayname = ChatColor.translateAlternateColorCodes('&',
                    displayname);
        im.setDisplayName(displayname);
        List<String> lore = new ArrayList<String>();
        if (lores != null)
            for (String str : lores)
                lore.add(ChatColor.translateAlternateColorCodes('&', str));
        // Lore is always set, as an empty list when the box has none.
        im.setLore(lore);
        item.setItemMeta(im);
        HashMap<Enchantment, Integer> map = new HashMap<Enchantment, Integer>();
        for (CardboardEnchantment cEnchantment : enchants.keySet())
            map.put(cEnchantment.unbox(), enchants.get(cEnchantment));
        // Unsafe adding skips the level and item-type checks, so stored levels come back
        // unchanged.
        item.addUnsafeEnchantments(map);
        return item;
    }

}
