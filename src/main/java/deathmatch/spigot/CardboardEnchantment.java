/*
 * Serializable holder for an enchantment's numeric id, which unbox turns back into an Enchantment
 * through Enchantment.getById.
 */
package deathmatch.spigot;

import java.io.Serializable;

import org.bukkit.enchantments.Enchantment;

public class CardboardEnchantment implements Serializable {

    private static final long serialVersionUID = 8973856768102665381L;
    private final int id;

    public CardboardEnchantment(Enchantment enchantment) {
        this.id = enchantment.getId();
    }

    public Enchantment unbox() {
        return Enchantment.getById(id);
    }

}
