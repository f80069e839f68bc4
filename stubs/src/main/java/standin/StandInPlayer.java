// Stand-in Minecraft server, written for this project: an online player and what reached them.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffectType;

public final class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<String> sounds = new CopyOnWriteArrayList<>();
    private final List<PermissionAttachment> attachments = new CopyOnWriteArrayList<>();
    /** Set from the console, like a permissions plugin would. */
    private final Map<String, Boolean> granted = new ConcurrentHashMap<>();
    private final Inventory own = new StandInInventory(null, 36, "Inventory");
    private final InventoryView crafting;
    private volatile InventoryView view;
    private volatile boolean online = true;
    private volatile boolean op;
    private volatile String listName;
    private volatile Location location;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile boolean dead;
    private volatile boolean invisible;
    private volatile boolean vanished;

    StandInPlayer(StandInServer server, String name, UUID uuid, boolean op, World world) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.op = op;
        this.listName = name;
        this.location = new Location(world, 0.5, 64, 0.5);
        this.crafting = new StandInInventory.View(new StandInInventory(null, 5, "Crafting"), own, this, "Crafting");
        this.view = crafting;
    }

    // -- what the tests and the console read and set --

    public List<String> messages() { return messages; }

    public List<String> sounds() { return sounds; }

    public void move(Location to) { this.location = to; }

    public void setGameMode(GameMode mode) { this.gameMode = mode; }

    public void setDead(boolean dead) { this.dead = dead; }

    public void setInvisible(boolean invisible) { this.invisible = invisible; }

    public void setVanished(boolean vanished) { this.vanished = vanished; }

    public void grant(String node, boolean value) { granted.put(node.toLowerCase(java.util.Locale.ROOT), value); }

    public List<PermissionAttachment> attachments() { return attachments; }

    void left() { online = false; }

    // -- Player --

    @Override public String getName() { return name; }

    @Override public UUID getUniqueId() { return uuid; }

    @Override public boolean isOnline() { return online; }

    @Override public Player getPlayer() { return online ? this : null; }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        server.print(name, message);
    }

    @Override public String getPlayerListName() { return listName; }

    @Override
    public void setPlayerListName(String name) {
        this.listName = name == null ? this.name : name;
        server.print("tab", this.name + " -> " + listName);
    }

    @Override public Location getLocation() { return location; }

    @Override public World getWorld() { return location.getWorld(); }

    @Override public GameMode getGameMode() { return gameMode; }

    @Override public boolean isDead() { return dead; }

    /**
     * Only invisibility is ever reported, and only from the console's invisible flag; Spigot
     * reports whatever effects the player really has.
     */
    @Override public boolean hasPotionEffect(PotionEffectType type) { return type == PotionEffectType.INVISIBILITY && invisible; }

    @Override
    public List<MetadataValue> getMetadata(String key) {
        // Only the vanished key yields a value, a single true, and only while the vanished flag is
        // set; Spigot returns whatever plugins stored with setMetadata.
        if (!key.equals("vanished") || !vanished) return List.of();
        return List.of(new MetadataValue() {
            @Override public boolean asBoolean() { return true; }
        });
    }

    /** Vanished players are hidden from everyone but operators, as vanish plugins do. */
    @Override
    public boolean canSee(Player player) {
        // Spigot's canSee ignores operator status and metadata and follows hidePlayer and
        // showPlayer instead.
        return op || player.getMetadata("vanished").stream().noneMatch(MetadataValue::asBoolean);
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        sounds.add(sound);
        server.print("sound", name + " " + sound);
    }

    // -- inventories --

    @Override public InventoryView getOpenInventory() { return view; }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        // Unlike Spigot, no InventoryOpenEvent is fired, so no listener can cancel the opening.
        if (view != crafting) closeInventory();
        String title = inventory instanceof StandInInventory own ? own.title() : "";
        view = new StandInInventory.View(inventory, this.own, this, title);
        server.print("menu", name + " opened '" + title + "'");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) continue;
            ItemMeta meta = item.getItemMeta();
            server.print("slot", slot + " " + item.getType() + (meta == null ? "" : " " + meta));
        }
        return view;
    }

    @Override
    public void closeInventory() {
        // No InventoryCloseEvent is fired here, unlike Spigot.
        if (view == crafting) return;
        server.print("menu", name + " closed '" + view.getTitle() + "'");
        view = crafting;
    }

    // -- permissions --

    @Override public boolean isOp() { return op; }

    @Override public void setOp(boolean value) { this.op = value; }

    @Override
    public boolean hasPermission(String permission) {
        List<Map<String, Boolean>> layers = new ArrayList<>();
        layers.add(granted);
        for (PermissionAttachment attachment : attachments) layers.add(attachment.getPermissions());
        return server.permitted(op, layers, permission);
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin) {
        PermissionAttachment attachment = new PermissionAttachment(plugin, this);
        attachments.add(attachment);
        return attachment;
    }

    @Override
    public void removeAttachment(PermissionAttachment attachment) {
        if (!attachments.remove(attachment)) {
            throw new IllegalArgumentException("Given attachment is not part of Permissible object " + this);
        }
    }

    /** Permissions are worked out on every check, so there is nothing to recalculate. */
    @Override public void recalculatePermissions() { }

    @Override public String toString() { return "StandInPlayer{" + name + "}"; }
}
