/* Stand-in player of the stand-in server in stubs/: prints what the player is shown; not part of the plug-in jar. */
package standin;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final Map<NamespacedKey, Object> data;
    private Location location;
    private InventoryView view;

    StandInPlayer(StandInServer server, String name, UUID id, Location location, Map<NamespacedKey, Object> data) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.location = location;
        this.data = data;
    }

    private void show(String what) {
        server.print("[" + name + "] " + what);
    }

    static String plain(String text) {
        return text == null ? "" : text.replaceAll("\u00a7.", "");
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public boolean isOnline() { return server.getPlayer(id) == this; }
    @Override public boolean hasPermission(String permission) { return server.hasPermission(name, permission); }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public boolean isGliding() { return false; }

    @Override
    public boolean isOnGround() {
        // The result comes from whether the block 0.01 below the feet is solid, whereas Paper
        // reports the on-ground flag it tracks for the entity.
        return location.clone().subtract(0, 0.01, 0).getBlock().getType().isSolid();
    }

    void moveTo(Location to) { location = to; }
    public InventoryView getOpenView() { return view; }

    @Override public void sendMessage(String message) { show("chat: " + plain(message)); }
    @Override public void sendActionBar(String message) { show("action bar: " + plain(message)); }

    @Override
    public void playSound(Location at, Sound sound, float volume, float pitch) {
        show("sound: " + sound + " (volume " + volume + ", pitch " + pitch + ")");
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(BaseComponent... components) {
                StringBuilder line = new StringBuilder();
                for (BaseComponent c : components) {
                    String text = plain(c.toPlainText());
                    line.append(c.getClickEvent() == null ? text : "[" + text + "](" + c.getClickEvent().getValue() + ")");
                }
                show("chat: " + line);
            }
        };
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location to) {
        // The player moves at once and the future completes with true, with no teleport event,
        // whereas Paper's teleport can be cancelled and completes later.
        location = to.clone();
        show("teleported to " + to.getWorld().getName() + " " + to.getX() + " " + to.getY() + " " + to.getZ());
        return CompletableFuture.completedFuture(true);
    }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        List<String> fields = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(message))) {
            while (in.available() > 0) fields.add(in.readUTF());
        } catch (IOException e) {
            fields.add("(" + message.length + " bytes)");
        }
        show("plugin message on " + channel + ": " + String.join(" ", fields));
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        // No open or close event fires and any open view is replaced, unlike Paper; an inventory
        // not made by this server's createInventory fails the cast.
        StandInInventory inv = (StandInInventory) inventory;
        HumanEntity self = this;
        view = new InventoryView() {
            @Override public Inventory getTopInventory() { return inv; }
            @Override public HumanEntity getPlayer() { return self; }
        };
        show("menu opened: " + plain(inv.title));
        for (int slot = 0; slot < inv.getSize(); slot++) {
            ItemStack item = inv.getItem(slot);
            if (item == null) continue;
            StringBuilder line = new StringBuilder("  slot " + slot + ": " + item.getType());
            line.append(" \"").append(plain(item.getItemMeta().getDisplayName())).append('"');
            List<String> lore = item.getItemMeta().getLore();
            if (lore != null) lore.forEach(l -> line.append(" | ").append(plain(l)));
            show(line.toString());
        }
        return view;
    }

    @Override
    public void closeInventory() {
        if (view == null) return;
        view = null;
        show("menu closed");
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        // Values are stored and read by key alone, with no check beyond a cast to the type's
        // complex class, where Paper validates them against the given type.
        return new PersistentDataContainer() {
            @Override
            public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
                data.put(key, value);
            }

            @Override
            public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
                Object value = data.get(key);
                return value != null ? type.getComplexType().cast(value) : defaultValue;
            }
        };
    }
}
