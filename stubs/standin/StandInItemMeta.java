/* Stand-in item meta of the stand-in server in stubs/; not part of the plug-in jar. */
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class StandInItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;

    /** A fresh meta for the type, holding a copy of what the given one holds. */
    public static ItemMeta copy(Material type, ItemMeta from) {
        StandInItemMeta meta = type == Material.PLAYER_HEAD ? new Skull() : new StandInItemMeta();
        if (from != null) {
            meta.displayName = from.getDisplayName();
            meta.lore = from.getLore();
            if (from instanceof SkullMeta skull) ((Skull) meta).owner = skull.getOwningPlayer();
        }
        return meta;
    }

    @Override public String getDisplayName() { return displayName; }
    @Override public void setDisplayName(String name) { displayName = name; }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

    static class Skull extends StandInItemMeta implements SkullMeta {
        private OfflinePlayer owner;

        @Override public OfflinePlayer getOwningPlayer() { return owner; }

        @Override
        public boolean setOwningPlayer(OfflinePlayer owner) {
            this.owner = owner;
            return true;
        }
    }
}
