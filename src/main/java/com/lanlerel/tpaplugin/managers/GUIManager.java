/*
 * Builds the plugin's chest menus for teleport requests from four YAML layouts kept in a GUI
 * folder inside the plugin data folder. On construction, any missing layout file is written with
 * defaults, and then all four are loaded; reloadGUIs re-reads the same files later. Each open
 * method creates an inventory tagged with a TPAGUIHolder and fills lore templates by replacing
 * placeholders such as {request_type}, {time}, {world} and {flight_status}. It then places a
 * player head, plus two button items at configured slots for the single and confirm menus. Local
 * requests take world and flight state from the live Player, while cross-server requests use
 * values carried in the request or fetched through RedisManager. The confirm menu is skipped when
 * the sender's stored preference or the configured default disables it, and the pending request is
 * then confirmed directly.
 */
package com.lanlerel.tpaplugin.managers;

import com.lanlerel.tpaplugin.TPAPlugin;
import com.lanlerel.tpaplugin.holders.TPAGUIHolder;
import com.lanlerel.tpaplugin.models.PendingConfirm;
import com.lanlerel.tpaplugin.models.RequestType;
import com.lanlerel.tpaplugin.models.TPARequest;
import com.lanlerel.tpaplugin.redis.RedisManager;
import com.lanlerel.tpaplugin.utils.ColorUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;

public class GUIManager {
    private final TPAPlugin plugin;
    /**
     * Each layout is cached as a FileConfiguration next to the File it came from; the File fields
     * let reloadGUIs read the same paths again.
     */
    private FileConfiguration tpaGUI;
    private FileConfiguration tpaAcceptGUI;
    private FileConfiguration tpaHereGUI;
    private FileConfiguration tpaConfirmGUI;
    private File tpaGUIFile;
    private File tpaAcceptGUIFile;
    private File tpaHereGUIFile;
    private File tpaConfirmGUIFile;

    /**
     * Loads all four layouts at once, so every open method can read its configuration as soon as
     * the manager exists.
     */
    public GUIManager(TPAPlugin plugin) {
        this.plugin = plugin;
        loadGUIConfigs();
    }

    /**
     * Every layout follows the same order: set the path, write defaults if the file is missing,
     * then load from disk.
     */
    private void loadGUIConfigs() {
        File guiFolder = new File(plugin.getDataFolder(), "GUI");
        // mkdirs also creates the plugin data folder if needed; the folder must exist before any
        // default layout is saved into it.
        if (!guiFolder.exists()) guiFolder.mkdirs();
        
        // Load tpa.yml
        tpaGUIFile = new File(guiFolder, "tpa.yml");
        if (!tpaGUIFile.exists()) createDefaultTPAGUI();
        // Loading from disk after the default is written replaces the in-memory default with the
        // saved content. If the save failed, Bukkit's loadConfiguration yields an empty
        // configuration for the missing file.
        tpaGUI = YamlConfiguration.loadConfiguration(tpaGUIFile);
        
        // Load tpaaccept.yml
        tpaAcceptGUIFile = new File(guiFolder, "tpaaccept.yml");
        if (!tpaAcceptGUIFile.exists()) createDefaultTPAAcceptGUI();
        tpaAcceptGUI = YamlConfiguration.loadConfiguration(tpaAcceptGUIFile);
        
        // Load tpahere.yml
        tpaHereGUIFile = new File(guiFolder, "tpahere.yml");
        if (!tpaHereGUIFile.exists()) createDefaultTPAHereGUI();
        tpaHereGUI = YamlConfiguration.loadConfiguration(tpaHereGUIFile);

        tpaConfirmGUIFile = new File(guiFolder, "tpa-confirm.yml");
        if (!tpaConfirmGUIFile.exists()) createDefaultTPAConfirmGUI();
        tpaConfirmGUI = YamlConfiguration.loadConfiguration(tpaConfirmGUIFile);
    }

    /**
     * Default single TPA menu: a 27-slot inventory with deny at slot 11, the requester's head at
     * 13 and accept at 15. Colour codes use & and are translated by colorize when the menu is
     * built.
     */
    private void createDefaultTPAGUI() {
        tpaGUI = new YamlConfiguration();
        
        tpaGUI.set("title", "&8\u1d1b\u1d07\u029f\u1d07\u1d18\u1d0f\u0280\u1d1b \u0280\u1d07\u01eb\u1d1c\u1d07\u0455\u1d1b");
        // Bukkit.createInventory needs a multiple of 9 from 9 to 54, so 27 gives three rows.
        tpaGUI.set("size", 27);
        
        tpaGUI.set("items.accept.slot", 15);
        tpaGUI.set("items.accept.material", "LIME_STAINED_GLASS_PANE");
        tpaGUI.set("items.accept.name", "&a&l\u1d00\u1d04\u1d04\u1d07\u1d18\u1d1b");
        
        tpaGUI.set("items.deny.slot", 11);
        tpaGUI.set("items.deny.material", "RED_STAINED_GLASS_PANE");
        tpaGUI.set("items.deny.name", "&c&l\u1d05\u1d07\u0274\u028f");
        
        tpaGUI.set("items.player-head.slot", 13);
        tpaGUI.set("items.player-head.name", "&e{player}");
        // Lore lines are templates whose placeholders are filled per request when a menu opens;
        // the empty string becomes a blank spacer line.
        tpaGUI.set("items.player-head.lore", Arrays.asList(
            "&7\u1d1b\u028f\u1d18\u1d07: &9{request_type}",
            "&7\ua730\u029f\u026a\u0262\u029c\u1d1b: &c{flight_status}",
            "",
            "&7\u1d07x\u1d18\u026a\u0280\u1d07\u0455 \u026a\u0274: &e{time}\u0455",
            "&7\u029f\u1d0f\u1d04\u1d00\u1d1b\u026a\u1d0f\u0274: &f{world}"
        ));
        
        // Written right away; loadGUIConfigs then reads it back from the same file.
        saveGUIConfig(tpaGUIFile, tpaGUI);
    }

    /**
     * The accept-list layout has no slot keys because each request head is added to the next free
     * slot. Only the title, size and a per-request item template are stored.
     */
    private void createDefaultTPAAcceptGUI() {
        tpaAcceptGUI = new YamlConfiguration();
        
        tpaAcceptGUI.set("title", "&8\u1d18\u1d07\u0274\u1d05\u026a\u0274\u0262 \u0280\u1d07\u01eb\u1d1c\u1d07\u0455\u1d1b\u0455");
        // 54 is six rows, the largest chest inventory.
        tpaAcceptGUI.set("size", 54);
        
        tpaAcceptGUI.set("request-item.name", "&e{player}");
        tpaAcceptGUI.set("request-item.lore", Arrays.asList(
            "&7\u1d1b\u028f\u1d18\u1d07: &9{request_type}",
            "&7\ua730\u029f\u026a\u0262\u029c\u1d1b: &c{flight_status}",
            "&7\u029f\u1d0f\u1d04\u1d00\u1d1b\u026a\u1d0f\u0274: &f{world}",
            "&7\u1d1b\u026a\u1d0d\u1d07 \u029f\u1d07\ua730\u1d1b: &e{time}\u0455",
            "",
            "&a\u029f\u1d07\ua730\u1d1b-\u1d04\u029f\u026a\u1d04\u1d0b &7\u1d1b\u1d0f \u1d00\u1d04\u1d04\u1d07\u1d18\u1d1b",
            "&c\u0280\u026a\u0262\u029c\u1d1b-\u1d04\u029f\u026a\u1d04\u1d0b &7\u1d1b\u1d0f \u1d05\u1d07\u0274\u028f"
        ));
        
        saveGUIConfig(tpaAcceptGUIFile, tpaAcceptGUI);
    }

    /**
     * Same keys and slots as the tpa.yml default; only the title differs.
     */
    private void createDefaultTPAHereGUI() {
        tpaHereGUI = new YamlConfiguration();
        
        tpaHereGUI.set("title", "&8\u1d1b\u1d07\u029f\u1d07\u1d18\u1d0f\u0280\u1d1b \u029c\u1d07\u0280\u1d07 \u0280\u1d07\u01eb\u1d1c\u1d07\u0455\u1d1b");
        tpaHereGUI.set("size", 27);
        
        tpaHereGUI.set("items.accept.slot", 15);
        tpaHereGUI.set("items.accept.material", "LIME_STAINED_GLASS_PANE");
        tpaHereGUI.set("items.accept.name", "&a&l\u1d00\u1d04\u1d04\u1d07\u1d18\u1d1b");
        
        tpaHereGUI.set("items.deny.slot", 11);
        tpaHereGUI.set("items.deny.material", "RED_STAINED_GLASS_PANE");
        tpaHereGUI.set("items.deny.name", "&c&l\u1d05\u1d07\u0274\u028f");
        
        tpaHereGUI.set("items.player-head.slot", 13);
        tpaHereGUI.set("items.player-head.name", "&e{player}");
        tpaHereGUI.set("items.player-head.lore", Arrays.asList(
            "&7\u1d1b\u028f\u1d18\u1d07: &9{request_type}",
            "&7\ua730\u029f\u026a\u0262\u029c\u1d1b: &c{flight_status}",
            "",
            "&7\u1d07x\u1d18\u026a\u0280\u1d07\u0455 \u026a\u0274: &e{time}\u0455",
            "&7\u029f\u1d0f\u1d04\u1d00\u1d1b\u026a\u1d0f\u0274: &f{world}"
        ));
        
        saveGUIConfig(tpaHereGUIFile, tpaHereGUI);
    }

    /**
     * Unlike the other layouts, the confirm layout keeps its item sections at the top level rather
     * than under items.
     */
    private void createDefaultTPAConfirmGUI() {
        tpaConfirmGUI = new YamlConfiguration();
        
        // Global default for showing the confirm menu, read by isConfirmMenuEnabledByDefault. A
        // value stored on an individual player takes precedence over it.
        tpaConfirmGUI.set("tpa-confirm-menu.enabled-by-default", true);

        tpaConfirmGUI.set("title", "&8\u1d1b\u1d18\u1d00 \u1d04\u1d0f\u0274\ua730\u026a\u0280\u1d0d");
        tpaConfirmGUI.set("size", 27);
        
        tpaConfirmGUI.set("player-head.slot", 13);
        tpaConfirmGUI.set("player-head.name", "&b{player}");
        // openTpaConfirmMenu fills only {request_type}, {player}, {world} and {flight_status} in
        // these lines.
        tpaConfirmGUI.set("player-head.lore", Arrays.asList(
            "&7\u1d1b\u028f\u1d18\u1d07: &9{request_type}",
            "&7\ua730\u029f\u026a\u0262\u029c\u1d1b: &c{flight_status}",
            "&7\u029f\u1d0f\u1d04\u1d00\u1d1b\u026a\u1d0f\u0274: &f{world}"
        ));
        
        tpaConfirmGUI.set("confirm.slot", 15);
        tpaConfirmGUI.set("confirm.material", "LIME_STAINED_GLASS_PANE");
        tpaConfirmGUI.set("confirm.name", "&a\u1d04\u1d0f\u0274\ua730\u026a\u0280\u1d0d");
        
        tpaConfirmGUI.set("deny.slot", 11);
        tpaConfirmGUI.set("deny.material", "RED_STAINED_GLASS_PANE");
        tpaConfirmGUI.set("deny.name", "&c\u1d04\u1d00\u0274\u1d04\u1d07\u029f");
        
        saveGUIConfig(tpaConfirmGUIFile, tpaConfirmGUI);
    }

    /**
     * An IOException is logged and not rethrown, so the remaining layouts still load.
     */
    private void saveGUIConfig(File file, FileConfiguration config) {
        try {
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save " + file.getName());
        }
    }

    /**
     * Works on the sender's PendingConfirm held by RequestManager; without one it returns without
     * opening anything.
     */
    public void openTpaConfirmMenu(Player sender) {
        PendingConfirm pending = plugin.getRequestManager().getPendingConfirm(sender);
        if (pending == null) return;
        
        // Check if the sender has the confirm menu enabled (from their personal setting or global default)
        boolean enabled = sender.getPersistentDataContainer().getOrDefault(
            new NamespacedKey(plugin, "tpa_confirm_menu"), 
            PersistentDataType.BYTE, 
            (byte) (isConfirmMenuEnabledByDefault() ? 1 : 0)
        ) == 1;

        // The byte under key tpa_confirm_menu on the player wins; when it is absent, the
        // configured default is encoded as 1 or 0. For example, no stored value with
        // enabled-by-default false gives 0, so confirmPending runs and no inventory opens.
        if (!enabled) {
            plugin.getRequestManager().confirmPending(sender);
            return;
        }

        TPAGUIHolder holder = new TPAGUIHolder(TPAGUIHolder.Type.CONFIRM);
        // Size falls back to 27 when the key is missing.
        Inventory inv = Bukkit.createInventory(holder, tpaConfirmGUI.getInt("size", 27), colorize(tpaConfirmGUI.getString("title")));

        List<String> lore = new ArrayList<>();
        Player target = pending.getTarget();
        // A null target from the pending request is treated as cross-server, so world and flight
        // details must come from Redis instead of a live Player.
        boolean isCross = target == null;
        String typeText = pending.getType() == RequestType.TPA ? "TPA" : "TPAHERE";
        
        String crossWorld = null;
        boolean crossInAir = false;
        // Redis is only queried when a manager exists and reports a connection. Otherwise,
        // crossWorld stays null and the lore shows Unknown for both world and flight.
        if (isCross && plugin.getRedisManager() != null && plugin.getRedisManager().isConnected()) {
            RedisManager.PlayerInfo info = plugin.getRedisManager().getPlayerInfo(pending.getTargetName());
            if (info != null) {
                crossWorld = info.world;
                crossInAir = info.inAir;
            }
        }

        for (String line : tpaConfirmGUI.getStringList("player-head.lore")) {
            if (isCross) {
                // A world name reported by Redis is shown through ConfigManager's world alias, and
                // inAir true becomes Yes. With no Redis info, both values read Unknown.
                String world = crossWorld != null ? plugin.getConfigManager().getWorldAlias(crossWorld) : "Unknown";
                String flight = crossWorld != null ? (crossInAir ? "Yes" : "No") : "Unknown";
                lore.add(colorize(line.replace("{request_type}", typeText)
                        .replace("{player}", pending.getTargetName())
                        .replace("{world}", world)
                        .replace("{flight_status}", flight)));
            } else {
                // For an online target, world and flight status are read from the live Player at
                // the moment the menu opens.
                lore.add(colorize(line.replace("{request_type}", typeText)
                        .replace("{player}", pending.getTargetName())
                        .replace("{world}", getWorldDisplayName(target))
                        .replace("{flight_status}", getFlightStatus(target))));
            }
        }
        
        // Cross-server requests get an extra lore line with the target server's alias, or a fixed
        // label when no target server was recorded.
        if (isCross) {
            String srv = pending.getTargetServer() != null ? plugin.getConfigManager().getServerAlias(pending.getTargetServer()) : "\u0280\u1d07\u1d0d\u1d0f\u1d1b\u1d07";
            lore.add(colorize("&7\u1d1b\u1d0f \ua731\u1d07\u0280\u1d20\u1d07\u0280: &d" + srv));
        }

        ItemStack headItem;
        // A live target supplies its own profile for the skin; otherwise the head is resolved by
        // name through Bukkit.getOfflinePlayer.
        if (target != null) {
            headItem = createPlayerHead(target, tpaConfirmGUI.getString("player-head.name"), lore);
        } else {
            headItem = createNamedHead(pending.getTargetName(), tpaConfirmGUI.getString("player-head.name"), lore);
        }
       
        // Slots are read without defaults, and getInt returns 0 for a missing key, which puts the
        // item in the first slot.
        inv.setItem(tpaConfirmGUI.getInt("player-head.slot"), headItem);
        inv.setItem(tpaConfirmGUI.getInt("confirm.slot"), 
                    createSimpleItem(tpaConfirmGUI.getString("confirm.material"), tpaConfirmGUI.getString("confirm.name")));
        inv.setItem(tpaConfirmGUI.getInt("deny.slot"), 
                    createSimpleItem(tpaConfirmGUI.getString("deny.material"), tpaConfirmGUI.getString("deny.name")));
      
        sender.openInventory(inv);
    }

    /**
     * Both single-request openers delegate to openSingleRequestGUI and differ only in layout and
     * holder type.
     */
    public void openTPAGUI(Player player, TPARequest request) {
        openSingleRequestGUI(player, request, tpaGUI, TPAGUIHolder.Type.SINGLE_TPA);
    }

    public void openTPAHereGUI(Player player, TPARequest request) {
        openSingleRequestGUI(player, request, tpaHereGUI, TPAGUIHolder.Type.SINGLE_TPAHERE);
    }

    /**
     * When getRequester returns null, the request is dropped through removeRequest, keyed by the
     * viewing player's UUID, and no menu opens.
     */
    private void openSingleRequestGUI(Player player, TPARequest request, FileConfiguration gui, TPAGUIHolder.Type type) {
        Player requester = request.getRequester();
        if (requester == null) {
            plugin.getRequestManager().removeRequest(player.getUniqueId(), request);
            return;
        }
        // The holder records the menu type and the requester's name, with false here versus true
        // in openCrossServerSingleGUI.
        TPAGUIHolder holder = new TPAGUIHolder(type, requester.getName(), false);
        // Unlike the confirm and accept menus, size is read here without a fallback value.
        Inventory inv = Bukkit.createInventory(holder,
            gui.getInt("size"),
            colorize(gui.getString("title")));
        // Any request type other than TPA is labelled TPAHERE.
        String typeText = request.getType() == RequestType.TPA ? "TPA" : "TPAHERE";
        
        List<String> lore = new ArrayList<>();
        for (String line : gui.getStringList("items.player-head.lore")) {
            // {time} is the remaining seconds taken once at open time; nothing here updates the
            // lore while the menu stays open.
            lore.add(colorize(line.replace("{request_type}", typeText)
                .replace("{time}", String.valueOf(request.getTimeLeft()))
                .replace("{world}", getWorldDisplayName(requester))
                .replace("{flight_status}", getFlightStatus(requester))));
        }
        
        // Player head
        inv.setItem(gui.getInt("items.player-head.slot"), 
            createPlayerHead(requester, gui.getString("items.player-head.name"), lore));
        
        // Accept button
        inv.setItem(gui.getInt("items.accept.slot"), 
            createSimpleItem(gui.getString("items.accept.material"), 
            gui.getString("items.accept.name")));
        
        // Deny button
        inv.setItem(gui.getInt("items.deny.slot"), 
            createSimpleItem(gui.getString("items.deny.material"), 
            gui.getString("items.deny.name")));
        
        player.openInventory(inv);
    }

    /**
     * Chooses the tpa.yml or tpahere.yml layout by request type and builds the menu from the
     * fields carried in CrossServerRequest rather than from a live Player.
     */
    public void openCrossServerSingleGUI(Player player, RequestManager.CrossServerRequest crossReq) {
        FileConfiguration gui = crossReq.type == RequestType.TPA ? tpaGUI : tpaHereGUI;
        TPAGUIHolder.Type type = crossReq.type == RequestType.TPA ? TPAGUIHolder.Type.SINGLE_TPA : TPAGUIHolder.Type.SINGLE_TPAHERE;
        
        TPAGUIHolder holder = new TPAGUIHolder(type, crossReq.senderName, true);
        Inventory inv = Bukkit.createInventory(holder, gui.getInt("size"), colorize(gui.getString("title")));
        
        String typeText = crossReq.type == RequestType.TPA ? "TPA" : "TPAHERE";
        
        // Remaining time is the expire time in seconds minus whole elapsed seconds, clamped at
        // zero. For example, an expire time of 60 and a request created 25,400 ms ago gives 25
        // elapsed and shows 35, while 75,000 ms ago gives -15 and shows 0.
        int timeLeft = (int) Math.max(0, plugin.getConfigManager().getRequestExpireTime() - ((System.currentTimeMillis() - crossReq.createdTime) / 1000));
        
        String worldAlias = plugin.getConfigManager().getWorldAlias(crossReq.senderWorld);
        // Uses the senderInAir flag captured with the request; it is not recomputed here.
        String flightStatus = crossReq.senderInAir ? "Yes" : "No";
        
        List<String> lore = new ArrayList<>();
        for (String line : gui.getStringList("items.player-head.lore")) {
            lore.add(colorize(line.replace("{request_type}", typeText)
                .replace("{time}", String.valueOf(timeLeft))
                .replace("{world}", worldAlias)
                .replace("{flight_status}", flightStatus)));
        }
        
        // The label before the server alias depends on whether the request is TPA or the other
        // type.
        String serverLabel = crossReq.type == RequestType.TPA ? "\ua730\u0280\u1d0f\u1d0d" : "\u1d1b\u1d0f";
        String serverAlias = plugin.getConfigManager().getServerAlias(crossReq.sourceServer);
        lore.add(colorize("&7" + serverLabel + " \ua731\u1d07\u0280\u1d20\u1d07\u0280: &d" + serverAlias));
        
        // The head is resolved from the sender's UUID string, falling back to the name inside
        // createUUIDHead.
        inv.setItem(gui.getInt("items.player-head.slot"), 
            createUUIDHead(crossReq.senderName, crossReq.senderUUID, gui.getString("items.player-head.name"), lore));
        
        inv.setItem(gui.getInt("items.accept.slot"), 
            createSimpleItem(gui.getString("items.accept.material"), gui.getString("items.accept.name")));
        
        inv.setItem(gui.getInt("items.deny.slot"), 
            createSimpleItem(gui.getString("items.deny.material"), gui.getString("items.deny.name")));
        
        player.openInventory(inv);
    }

    /**
     * Lists every request the player has received: local requests first, then cross-server ones.
     * Each is placed by addItem in the next empty slot, so the order in the menu follows
     * RequestManager's order.
     */
    public void openTPAAcceptGUI(Player player) {
        TPAGUIHolder holder = new TPAGUIHolder(TPAGUIHolder.Type.ACCEPT_LIST);
        Inventory inv = Bukkit.createInventory(holder, 
            tpaAcceptGUI.getInt("size", 54), 
            colorize(tpaAcceptGUI.getString("title")));
        
        // Add local requests
        for (TPARequest request : plugin.getRequestManager().getReceivedRequests(player)) {
            // Requests whose requester resolves to null are skipped here, whereas
            // openSingleRequestGUI removes them.
            Player requester = request.getRequester();
            if (requester == null) continue;
            
            String typeText = request.getType() == RequestType.TPA ? "TPA" : "TPAHERE";
            List<String> lore = new ArrayList<>();
            
            for (String line : tpaAcceptGUI.getStringList("request-item.lore")) {
                lore.add(colorize(line.replace("{request_type}", typeText)
                    .replace("{time}", String.valueOf(request.getTimeLeft()))
                    .replace("{world}", getWorldDisplayName(requester))
                    .replace("{flight_status}", getFlightStatus(requester))));
            }
            
            inv.addItem(createPlayerHead(requester, 
                tpaAcceptGUI.getString("request-item.name"), lore));
        }
        
        // Add cross-server requests
        for (RequestManager.CrossServerRequest crossReq : plugin.getRequestManager().getCrossServerRequests(player)) {
            String typeText = crossReq.type == RequestType.TPA ? "TPA" : "TPAHERE";
            
            // Same clamped countdown as in openCrossServerSingleGUI, computed separately for each
            // request.
            int timeLeft = (int) Math.max(0, plugin.getConfigManager().getRequestExpireTime() - ((System.currentTimeMillis() - crossReq.createdTime) / 1000));
            
            String worldAlias = plugin.getConfigManager().getWorldAlias(crossReq.senderWorld);
            String flightStatus = crossReq.senderInAir ? "Yes" : "No";
            
            List<String> lore = new ArrayList<>();
            
            for (String line : tpaAcceptGUI.getStringList("request-item.lore")) {
                lore.add(colorize(line.replace("{request_type}", typeText)
                    .replace("{time}", String.valueOf(timeLeft))
                    .replace("{world}", worldAlias)
                    .replace("{flight_status}", flightStatus)));
            }
            
            // Cross-server entries get the same extra server line as the single cross-server menu.
            String serverLabel = crossReq.type == RequestType.TPA ? "\ua730\u0280\u1d0f\u1d0d" : "\u1d1b\u1d0f";
            String serverAlias = plugin.getConfigManager().getServerAlias(crossReq.sourceServer);
            lore.add(colorize("&7" + serverLabel + " \ua731\u1d07\u0280\u1d20\u1d07\u0280: &d" + serverAlias));
            
            inv.addItem(createUUIDHead(crossReq.senderName, crossReq.senderUUID, 
                tpaAcceptGUI.getString("request-item.name"), lore));
        }
        
        player.openInventory(inv);
    }

    /**
     * Material.valueOf needs the exact enum constant name, such as LIME_STAINED_GLASS_PANE. Any
     * other string throws IllegalArgumentException, and null throws NullPointerException.
     */
    private ItemStack createSimpleItem(String material, String name) {
        ItemStack item = new ItemStack(Material.valueOf(material));
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(colorize(name));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * The skin comes from the given Player, and {player} in the name template is replaced by that
     * player's current name; the lore is used exactly as passed in.
     */
    private ItemStack createPlayerHead(Player player, String name, List<String> lore) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        meta.setOwningPlayer(player);
        meta.setDisplayName(colorize(name.replace("{player}", player.getName())));
        meta.setLore(lore);
        head.setItemMeta(meta);
        return head;
    }

    /**
     * Resolves the skin owner from a bare name through Bukkit.getOfflinePlayer, for targets that
     * are not a live Player on this server.
     */
    private ItemStack createNamedHead(String playerName, String name, List<String> lore) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerName);
        meta.setOwningPlayer(offlinePlayer);
        
        meta.setDisplayName(colorize(name.replace("{player}", playerName)));
        meta.setLore(lore);
        head.setItemMeta(meta);
        return head;
    }

    /**
     * Tries the UUID first. Only a malformed string, signalled by IllegalArgumentException from
     * UUID.fromString, falls back to the name lookup.
     */
    private ItemStack createUUIDHead(String playerName, String uuidStr, String name, List<String> lore) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        
        try {
            UUID uuid = UUID.fromString(uuidStr);
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
            meta.setOwningPlayer(offlinePlayer);
        } catch (IllegalArgumentException e) {
            // Fallback to name if UUID is invalid
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerName);
            meta.setOwningPlayer(offlinePlayer);
        }
        
        meta.setDisplayName(colorize(name.replace("{player}", playerName)));
        meta.setLore(lore);
        head.setItemMeta(meta);
        return head;
    }

    private String getWorldDisplayName(Player player) {
        // The world's folder name is mapped to its display alias by ConfigManager.
        return plugin.getConfigManager().getWorldAlias(player.getWorld().getName());
    }

    private String colorize(String text) {
        return ColorUtil.colorize(text);
    }
    
    /**
     * Reports Yes when the player is gliding or not standing on the ground, so jumping, falling
     * and elytra flight all count as in the air.
     */
    private String getFlightStatus(Player player) {
        boolean inAir = player.isGliding() || !player.isOnGround();
        return inAir ? "Yes" : "No";
    }

    /**
     * Re-reads the four files at the paths fixed by loadGUIConfigs and replaces each cached
     * layout. Menus opened afterwards use the new values, while inventories already open keep
     * their items.
     */
    public void reloadGUIs() {
        tpaGUI = YamlConfiguration.loadConfiguration(tpaGUIFile);
        tpaAcceptGUI = YamlConfiguration.loadConfiguration(tpaAcceptGUIFile);
        tpaHereGUI = YamlConfiguration.loadConfiguration(tpaHereGUIFile);
        tpaConfirmGUI = YamlConfiguration.loadConfiguration(tpaConfirmGUIFile);
    }

    /**
     * Returns the currently cached object, which reloadGUIs replaces with a new instance.
     */
    public FileConfiguration getTPAGUI() {
        return tpaGUI;
    }

    public FileConfiguration getTPAAcceptGUI() {
        return tpaAcceptGUI;
    }

    public FileConfiguration getTPAHereGUI() {
        return tpaHereGUI;
    }

    public FileConfiguration getTPAConfirmGUI() {
        return tpaConfirmGUI;
    }

    /**
     * Returns true when the key is missing from tpa-confirm.yml.
     */
    public boolean isConfirmMenuEnabledByDefault() {
        return tpaConfirmGUI.getBoolean("tpa-confirm-menu.enabled-by-default", true);
    }
}
