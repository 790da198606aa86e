/*
 * Keeps per-player rosters of companion dogs and corgis, stores them as pretty-printed JSON under
 * the plugin data directory, and spawns, despawns and steers the matching NPCs in the loaded
 * worlds. Rosters live in playerDataCache. Each spawned NPC is linked back to its owner and roster
 * entry through entityToOwner and entityToDogId, and the damage systems use those maps to
 * recognise dogs. Four fixed-rate tasks handle autosave, following and attacking, idle barking and
 * combat barking, and each queues its component work onto a world through world.execute. Damage
 * systems set per-dog deadlines in combatUntil and lock the dog onto the attacker, while the
 * follow tick deals the dog's hits until the deadline passes. Players manage dogs through the
 * /gdog command tree, a custom UI page and placing a spawner block; start() reads its task
 * intervals from the config that setup() loads.
 */
package de.fenmenex.dogs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.protocol.Direction;
import com.hypixel.hytale.protocol.Position;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.protocol.packets.world.PlaySoundEvent3D;
import com.hypixel.hytale.protocol.packets.world.SpawnParticleSystem;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.asset.type.model.config.ModelAsset;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.events.player.AddPlayerToWorldEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.Role;
import com.hypixel.hytale.server.npc.role.support.MarkedEntitySupport;

import it.unimi.dsi.fastutil.Pair;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Holds all shared state. The non-static damage and placement systems read the maps through the
 * enclosing instance, while the static command and page classes get this instance as a constructor
 * argument. The same maps are therefore touched from world threads, scheduler threads and command
 * handlers, which is why the concurrent collections are used.
 */
public class FenmenexDogs extends JavaPlugin {

    /**
     * Compared with the id of the item in hand on every block placement; only this id makes
     * DogSpawnerPlaceSystem act.
     */
    private static final String SPAWNER_BLOCK_ID = "FenmenexDogs_SpawnerBlock";
    /**
     * Only startPreview uses these two role names. spawnDogNpc builds its role name as
     * "FenmenexDogs_" plus the dog's type, so the types "Dog" and "Corgi" resolve to the same two
     * roles.
     */
    private static final String DOG_ROLE = "FenmenexDogs_Dog";
    private static final String CORGI_ROLE = "FenmenexDogs_Corgi";

    /**
     * Coat values for type Dog. Preview puts these at even ring slots and the corgi variants at
     * odd slots, reading index i / 2 from each array. This array must therefore hold as many
     * entries as CORGI_VARIANTS, or one more, or the preview indexes past its end.
     */
    private static final String[] DOG_COATS = {
        "Brown","Chestnut","Tawny","Golden","LightBrown",
        "Amber","Reddish","DarkBrown","Mahogany","Rusty"
    };
    /**
     * Each entry is a coat and a scarf joined by the first underscore. applyVariant splits
     * Golden_Red into coat Golden and scarf Red, and the UI shows it as "Golden Red".
     */
    private static final String[] CORGI_VARIANTS = {
        "Golden_Red","Wheaten_Blue","Red_Yellow","Tan_Green","Sable_Orange",
        "Fawn_Pink","Mahogany_White","Caramel_Black","Tricolor_Purple","Chocolate_Turquoise"
    };

    /**
     * Name pool for any type other than Corgi. randomDogName draws from it and skips names already
     * used in the owner's roster.
     */
    private static final String[] DOG_NAMES = {
        "Rex","Bella","Max","Luna","Buddy","Charlie","Rocky","Daisy","Shadow","Ruby",
        "Zeus","Nala","Bruno","Lola","Ace","Stella","Jack","Coco","Oscar","Lucy",
        "Duke","Molly","Sam","Bailey","Milo","Roxy","Finn","Sadie","Diesel","Zoe",
        "Jasper","Lilly","Hunter","Mia","Leo","Gracie","Tucker","Penny","Murphy","Willow",
        "Harley","Piper","Bandit","Maggie","Copper","Chloe","Rudy","Riley","Scout","Sasha",
        "Odin","Ellie","Simba","Rosie","Thor","Juno","Apollo","Missy","Benny","Lady",
        "Marley","Shiloh","Poppy","Cooper","Holly","Toby","Tessa","Kai","Hazel","Jax",
        "Beau","Izzy","Atlas","Tilly","Archie","Frankie","Chico","Olive","Gus","Kona",
        "Louie","Sophie","Ozzy","Joey","Abby","Maverick","Daphne","Winston","Lexi","Boomer",
        "Ivy","Bentley","Nova","Koda","Ruger","Mabel","Gunner","Rem","Tank","Nico",
        "Cody","Freya"
    };
    /**
     * Name pool that randomDogName uses when the type equals Corgi, ignoring case.
     */
    private static final String[] CORGI_NAMES = {
        "Biscuit","Pepper","Muffin","Cookie","Toffee","Ginger","Honey","Pickle","Mochi","Cinnamon",
        "Waffles","Pancake","Dumpling","Nugget","Peanut","Clover","Oreo","Marshmallow","Caramel","Pretzel",
        "Biscotti","Churro","Sprinkles","Jellybean","Snickers","Truffle","Sundae","Cheesecake","Crumpet","Fudge",
        "Pumpkin","Tofu","Bacon","Brownie","Chai","Crouton","Donut","Eclair","Fig","Gumdrop",
        "Hazelnut","Icing","Jam","Kiwi","Licorice","Mint","Nougat","Oatmeal","Praline","Quiche",
        "Ravioli","Sorbet","Taffy","Udon","Vanilla","Yogurt","Apricot","Blueberry","Cocoa","Danish",
        "Espresso","Fondue","Gelato","Hummus","Java","Kringle","Latte","Macaron","Noodle","Poppy",
        "Quince","Rolo","Scone","Tart","Wasabi","Ziti","Almond","Brioche","Cashew","Dill",
        "Fennel","Granola","Hickory","Juniper","Kumquat","Lavender","Mango","Nutmeg","Oregano","Paprika",
        "Rhubarb","Saffron","Thyme","Vinci","Basil","Clove","Anise","Sage","Tansy","Chervil","Chicory"
    };

    /**
     * Item ids that count as food. When the owner hits their own dog with one of these in the
     * active hotbar slot, DogInteractSystem heals the dog by feedHealAmount and takes one item.
     */
    private static final Set<String> RAW_MEAT_ITEMS = new HashSet<>(Arrays.asList(
        "Food_Pork_Raw","Food_Beef_Raw","Food_Meat_Raw","Food_Chicken_Raw",
        "Food_Fish_Raw","Food_Venison_Raw","Food_Mutton_Raw","Food_Rabbit_Raw"
    ));

    /**
     * Read from config.json by Gson. Gson builds the object with its no-argument constructor, so
     * keys missing from the file keep the defaults written here. loadConfig clamps a few fields
     * after reading.
     */
    private static class DogsConfig {
        String  _info                  = "FenmenexDogs - Loyal Companions v4.0.0";
        /**
         * loadConfig raises this to at least 1 and keeps maxDogsActive between 1 and this value.
         * The roster-size checks in the commands, the page and the spawner block compare against
         * it.
         */
        int     maxDogsOwned           = 5;
        int     maxDogsActive          = 3;
        /**
         * Distance from the owner past which the follow tick moves a dog back next to them.
         * loadConfig raises any value under 10 to 10.
         */
        int     followTeleportDistance = 50;
        /**
         * Period of processFollowTick, which also makes the attack decisions, so dogs hit at most
         * once per tick. With 2000 here and attackIntervalMs 1200, the cooldown has always passed
         * by the next tick, so a dog in range hits every 2000 ms.
         */
        int     followCheckIntervalMs  = 2000;
        int     autoSaveIntervalSeconds = 300;
        /**
         * Period of processBarkTick. barkRange is compared squared in that tick, so 8 means a
         * non-owner player within 8 units (64 squared) triggers a bark.
         */
        int     barkIntervalMs         = 20000;
        int     barkRange              = 8;
        /**
         * Each qualifying hit on the owner or the dog resets that dog's combatUntil deadline to
         * now plus this many seconds.
         */
        int     combatTimeoutSeconds   = 10;
        /**
         * On death, deathCooldownUntil is set to now plus this value in milliseconds. Until then
         * call is refused and join skips the dog.
         */
        int     deathCooldownSeconds   = 300;  // 5 minutes
        /**
         * spawnDogNpc writes this straight into the Health stat's max and current value. A value
         * of 0 or less leaves the role's own health.
         */
        float   dogMaxHealth           = 1000.0f;
        float   corgiMaxHealth         = 1000.0f;
        boolean recipeEnabled          = true;
        /**
         * Added to current health on feeding and capped at the stat's max, so 900 current with max
         * 1000 becomes 1000, not 1100.
         */
        float   feedHealAmount         = 200.0f;
        /**
         * Delay before the scheduled cleanup removes preview NPCs, unless /gdog preview runs again
         * first.
         */
        int     previewDurationSeconds = 300;  // 5 minutes auto-clear
        /**
         * The follow tick picks damage by the dog's roster type, using corgiAttackDamage for Corgi
         * and this value for anything else or when the roster entry is missing.
         */
        float   dogAttackDamage        = 20.0f;
        float   corgiAttackDamage      = 15.0f;
        float   attackRange            = 2.5f;
        /**
         * Minimum gap between two hits by the same dog, measured against lastAttackTime.
         */
        int     attackIntervalMs       = 1200;
    }

    /**
     * isActive, cooldown and ids are saved. entityUuid and worldName are transient, so after a
     * reload every dog starts with no live NPC, and isActive then decides whether join respawns
     * it. deathCooldownUntil is epoch milliseconds, and 0 means no cooldown.
     */
    private static class DogData {
        String id; String name; String type; String variant;
        boolean isActive; long deathCooldownUntil; long spawnedAt;
        transient UUID entityUuid; transient String worldName;
    }
    /**
     * A CopyOnWriteArrayList lets ticks, world tasks and commands iterate a snapshot while other
     * code adds or removes dogs, without ConcurrentModificationException.
     */
    private static class PlayerData {
        String playerUuid; String playerName;
        CopyOnWriteArrayList<DogData> dogs = new CopyOnWriteArrayList<>();
    }

    /**
     * Starts as defaults from the constructor and is replaced as a whole by loadConfig.
     */
    private DogsConfig config;
    private final Gson   gson   = new GsonBuilder().setPrettyPrinting().create();
    private final Random rng    = new Random();
    /**
     * Roster per player UUID, filled lazily by loadPlayerData. Disconnect saves but does not
     * remove the entry; only shutdown clears the map, so the ticks also walk rosters of players
     * who have left.
     */
    private final ConcurrentHashMap<UUID, PlayerData> playerDataCache     = new ConcurrentHashMap<>();
    /**
     * Maps an NPC's entity UUID to its owner's UUID. spawnDogNpc fills it and despawnDogEntity
     * removes the entry; DogInteractSystem uses it to accept only the owner's hits.
     */
    private final ConcurrentHashMap<UUID, UUID>        entityToOwner        = new ConcurrentHashMap<>();
    /**
     * Maps an NPC's entity UUID to its DogData.id. A hit entity is treated as a dog only if it has
     * an entry here, so preview NPCs, which are never added, are ignored by the damage systems.
     */
    private final ConcurrentHashMap<UUID, String>      entityToDogId        = new ConcurrentHashMap<>();
    /**
     * Maps a dog id to its combat deadline in epoch milliseconds. The follow tick removes passed
     * deadlines lazily, so containsKey can still be true briefly after a fight ends.
     */
    private final ConcurrentHashMap<String, Long>      combatUntil          = new ConcurrentHashMap<>();
    /**
     * Maps a dog id to the time of its last hit, checked against attackIntervalMs in the follow
     * tick.
     */
    private final ConcurrentHashMap<String, Long>      lastAttackTime       = new ConcurrentHashMap<>();
    /**
     * Dog ids that whined less than 60 seconds ago; a scheduled task removes each id after that
     * time.
     */
    private final Set<String>                          whinedRecently       = Collections.newSetFromMap(new ConcurrentHashMap<>());

    // Preview system: owner -> list of spawned entity UUIDs
    private final ConcurrentHashMap<UUID, List<UUID>>    previewEntities    = new ConcurrentHashMap<>();
    /**
     * Cleanup future for each owner's preview, kept so clearPreview can cancel it when the preview
     * is cleared early.
     */
    private final ConcurrentHashMap<UUID, ScheduledFuture<?>> previewCleanupTasks = new ConcurrentHashMap<>();

    /**
     * Cancelled in shutdown; they stay null if start() never ran.
     */
    private ScheduledFuture<?> saveTask, followTask, barkTask, combatBarkTask;
    /**
     * Asset indices resolved in start(). -1 means the lookup failed; playSoundAt and the health
     * code then skip their work.
     */
    private int healthStatIndex = -1, barkSoundIndex = -1, hurtSoundIndex = -1;

    /**
     * Defaults are set here so config is never null, even before loadConfig runs.
     */
    public FenmenexDogs(@Nonnull JavaPluginInit init) { super(init); this.config = new DogsConfig(); }

    @Override
    protected void setup() {
        // Loaded first so the systems and commands registered below, and the intervals used in
        // start(), see the clamped values.
        loadConfig();
        getEntityStoreRegistry().registerSystem(new DogDefendSystem());
        getEntityStoreRegistry().registerSystem(new DogSelfDefenseSystem());
        getEntityStoreRegistry().registerSystem(new DogInteractSystem());
        getEntityStoreRegistry().registerSystem(new DogSpawnerPlaceSystem());
        getCommandRegistry().registerCommand(new GdogCommand(this));
        getEventRegistry().registerGlobal(AddPlayerToWorldEvent.class, this::onPlayerJoin);
        getEventRegistry().register(PlayerDisconnectEvent.class, this::onPlayerDisconnect);
    }

    @Override
    protected void start() {
        // Each lookup has its own try, so a missing asset disables only its own sound or the
        // health override and leaves the index at -1.
        try { healthStatIndex = EntityStatType.getAssetMap().getIndex("Health"); } catch (Exception e) {}
        try { barkSoundIndex = SoundEvent.getAssetMap().getIndex("SFX_Wolf_Alerted"); } catch (Exception e) {}
        try { hurtSoundIndex = SoundEvent.getAssetMap().getIndex("SFX_Wolf_Hurt"); } catch (Exception e) {}
        // Each task body catches everything. With scheduleAtFixedRate an exception that escapes
        // one run stops all later runs, so a single failure would end autosave or following for
        // good.
        saveTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> { try { saveAll(); } catch (Exception e) {} }, config.autoSaveIntervalSeconds, config.autoSaveIntervalSeconds, TimeUnit.SECONDS);
        followTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> { try { processFollowTick(); } catch (Exception e) {} }, config.followCheckIntervalMs, config.followCheckIntervalMs, TimeUnit.MILLISECONDS);
        barkTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> { try { processBarkTick(); } catch (Exception e) {} }, config.barkIntervalMs, config.barkIntervalMs, TimeUnit.MILLISECONDS);
        // Combat barking runs every 3000 ms and is not configurable.
        combatBarkTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> { try { processCombatBarkTick(); } catch (Exception e) {} }, 3000, 3000, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void shutdown() {
        // cancel(false) lets a tick that is already running finish instead of interrupting it.
        if (saveTask != null) saveTask.cancel(false);
        if (followTask != null) followTask.cancel(false);
        if (barkTask != null) barkTask.cancel(false);
        if (combatBarkTask != null) combatBarkTask.cancel(false);
        // Iterates over a copy because clearPreview removes keys from previewEntities.
        for (UUID owner : new ArrayList<>(previewEntities.keySet())) { clearPreview(owner); }
        // despawnDogEntity leaves isActive unchanged, so dogs out at shutdown are saved as active
        // and come back on the owner's next join.
        for (PlayerData pd : playerDataCache.values()) for (DogData dog : pd.dogs) { if (dog.entityUuid != null) despawnDogEntity(dog); }
        saveAll();
        playerDataCache.clear(); entityToOwner.clear(); entityToDogId.clear(); combatUntil.clear();
    }

    private void loadConfig() {
        // A missing file is created with the current defaults. A present file is parsed and never
        // rewritten here, so new default fields do not appear in an old file.
        Path d = getDataDirectory(); Path f = d.resolve("config.json");
        try {
            if (Files.exists(f)) {
                String json = new String(Files.readAllBytes(f));
                config = gson.fromJson(json, DogsConfig.class);
                // Gson returns null for empty input, so an empty config.json falls back to
                // defaults.
                if (config == null) config = new DogsConfig();
            } else {
                Files.createDirectories(d);
                Files.write(f, gson.toJson(config).getBytes());
            }
        } catch (Exception e) { config = new DogsConfig(); }
        // Clamp order matters. maxDogsOwned is fixed first so the active cap can use it: owned 2
        // with active 5 ends as active 2, and owned 0 with active 0 ends as 1 and 1.
        if (config.maxDogsOwned < 1) config.maxDogsOwned = 1;
        if (config.maxDogsActive < 1) config.maxDogsActive = 1;
        if (config.maxDogsActive > config.maxDogsOwned) config.maxDogsActive = config.maxDogsOwned;
        if (config.followTeleportDistance < 10) config.followTeleportDistance = 10;
    }

    private Path playersDir() { return getDataDirectory().resolve("players"); }

    /**
     * Returns the cached roster if there is one; otherwise reads players/<uuid>.json. Every path
     * caches its result, so later calls return the same object and changes made through it reach
     * the next save.
     */
    private PlayerData loadPlayerData(UUID uuid) {
        PlayerData cached = playerDataCache.get(uuid); if (cached != null) return cached;
        Path f = playersDir().resolve(uuid + ".json");
        if (Files.exists(f)) {
            try {
                String json = new String(Files.readAllBytes(f));
                PlayerData data = gson.fromJson(json, PlayerData.class);
                // JSON may omit "dogs" or set it to null; a fresh list is put in its place so
                // callers can iterate without checks.
                if (data != null) { if (data.dogs == null) data.dogs = new CopyOnWriteArrayList<>(); playerDataCache.put(uuid, data); return data; }
            } catch (Exception e) {}
            // Reached when parsing throws or yields null. The unreadable file is renamed to
            // .json.bad, replacing any earlier one, so the next save writes a fresh file and the
            // bad data is kept aside.
            try { Files.move(f, f.resolveSibling(uuid + ".json.bad"), StandardCopyOption.REPLACE_EXISTING); } catch (IOException e) {}
        }
        // The new roster has no playerName; callers that know the player set it right after.
        PlayerData data = new PlayerData(); data.playerUuid = uuid.toString(); playerDataCache.put(uuid, data); return data;
    }

    /**
     * Writes only rosters already in the cache, overwriting the whole file. Write errors are
     * swallowed, so a failed save leaves the previous file in place.
     */
    private void savePlayerData(UUID uuid) {
        PlayerData data = playerDataCache.get(uuid); if (data == null) return;
        try { Files.createDirectories(playersDir()); Files.write(playersDir().resolve(uuid + ".json"), gson.toJson(data).getBytes()); } catch (IOException e) {}
    }

    /**
     * Iterates the keys of the concurrent map, so entries added during the save may or may not be
     * written this round.
     */
    private void saveAll() { for (UUID uuid : playerDataCache.keySet()) savePlayerData(uuid); }

    @Nullable
    private DogData findDog(PlayerData data, String query) {
        // First pass: the first dog whose id matches in full or whose name matches, ignoring case,
        // in roster order. Second pass: the first id that starts with the query, with case
        // counted. The 8-character short id from shortId is found in the second pass unless some
        // dog has that text as its name.
        if (query == null) return null;
        for (DogData dog : data.dogs) {
            if (dog.id.equalsIgnoreCase(query)) return dog;
            if (dog.name != null && dog.name.equalsIgnoreCase(query)) return dog;
        }
        for (DogData dog : data.dogs) { if (dog.id.startsWith(query)) return dog; }
        return null;
    }

    private String randomDogName(String type, PlayerData pd) {
        // Names already in the roster are compared in lower case and include dogs of both types,
        // so a corgi named Max blocks Max for a new dog too.
        String[] names = "Corgi".equalsIgnoreCase(type) ? CORGI_NAMES : DOG_NAMES;
        Set<String> used = new HashSet<>();
        for (DogData d : pd.dogs) if (d.name != null) used.add(d.name.toLowerCase(Locale.ROOT));
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < names.length; i++) order.add(i);
        // Shuffling the indices gives a random order in which each name is tried at most once, so
        // the first unused name is found without retry loops.
        Collections.shuffle(order, rng);
        for (int idx : order) { if (!used.contains(names[idx].toLowerCase(Locale.ROOT))) return names[idx]; }
        // Reached only when every pool name is taken. A random base gets the smallest suffix from
        // 2 up that is free: with Rex and Rex 2 taken, this returns Rex 3.
        String base = names[rng.nextInt(names.length)];
        int n = 2;
        while (used.contains((base + " " + n).toLowerCase(Locale.ROOT))) n++;
        return base + " " + n;
    }

    /**
     * For a standard UUID string this is the first hyphen-free group of 8 hex digits, which
     * findDog accepts as an id prefix.
     */
    private String shortId(String id) { return id.length() > 8 ? id.substring(0, 8) : id; }
    /**
     * Any type other than corgi, ignoring case, draws from DOG_COATS.
     */
    private String randomVariantFor(String type) {
        if ("Corgi".equalsIgnoreCase(type)) return CORGI_VARIANTS[rng.nextInt(CORGI_VARIANTS.length)];
        return DOG_COATS[rng.nextInt(DOG_COATS.length)];
    }
    /**
     * Counts dogs with a live NPC, not the saved isActive flag, so a dog that is flagged active
     * but not spawned, such as one whose owner is offline, does not count toward maxDogsActive.
     */
    private long countActive(PlayerData pd) { return pd.dogs.stream().filter(d -> d.entityUuid != null).count(); }
    /**
     * A player counts as OP only with the wildcard permission. Any exception from the permissions
     * module counts as not OP.
     */
    private boolean isOp(PlayerRef ref) { try { return PermissionsModule.get().hasPermission(ref.getUuid(), "*"); } catch (Exception e) { return false; } }

    /**
     * Spawns the dog beside its owner instead of at a given point.
     */
    private void spawnDogNpc(DogData dogData, UUID ownerUuid, Ref<EntityStore> ownerRef, World world, Store<EntityStore> store) {
        spawnDogNpc(dogData, ownerUuid, ownerRef, world, store, null);
    }

    private void spawnDogNpc(DogData dogData, UUID ownerUuid, Ref<EntityStore> ownerRef, World world, Store<EntityStore> store, Vector3d targetPos) {
        // The role is picked from the stored type. If no role has that name, the method returns
        // without spawning and the roster entry stays without a live NPC.
        String roleName = "FenmenexDogs_" + dogData.type;
        NPCPlugin npcPlugin = NPCPlugin.get();
        int roleIdx = npcPlugin.getIndex(roleName);
        if (roleIdx < 0) return;

        // The owner's transform is needed in both branches, for the facing angle or for the spawn
        // offset.
        TransformComponent tc = store.getComponent(ownerRef, TransformComponent.getComponentType());
        if (tc == null) return;

        Vector3d spawnPos;
        Rotation3f spawnRot;
        if (targetPos != null) {
            spawnPos = targetPos;
            // Face toward owner: compute yaw from dog position to owner
            double dx = tc.getPosition().x() - targetPos.x();
            // dx and dz point from the dog to the owner. With the owner 3 units along +x and level
            // in z, atan2(-3, -0) gives a yaw of -90 degrees.
            double dz = tc.getPosition().z() - targetPos.z();
            float yaw = (float) Math.toDegrees(Math.atan2(-dx, -dz));
            spawnRot = new Rotation3f(0.0F, yaw, 0.0F);
        } else {
            Vector3d playerPos = tc.getPosition();
            float yaw = tc.getRotation().yaw();
            // The angle comes from the dog's id, so the same dog lands on the same side every
            // time. Masking the sign bit keeps the remainder in 0 to 359: a hash of -5 becomes
            // 2147483643, and modulo 360 that is 123 degrees.
            double offsetAngle = Math.toRadians((dogData.id.hashCode() & 0x7FFFFFFF) % 360);
            double offsetDist = 2.0;
            // 2 units from the player on the horizontal plane, at the player's height.
            spawnPos = new Vector3d(playerPos.x() + Math.cos(offsetAngle) * offsetDist, playerPos.y(), playerPos.z() + Math.sin(offsetAngle) * offsetDist);
            spawnRot = new Rotation3f(0.0F, yaw, 0.0F);
        }

        // The entity is created later on the world's thread. entityUuid stays null, and
        // countActive does not count the dog, until this queued task has run.
        world.execute(() -> {
            try {
                Pair<Ref<EntityStore>, NPCEntity> result = npcPlugin.spawnEntity(store, roleIdx, spawnPos, spawnRot, null, null);
                if (result == null) return;
                Ref<EntityStore> npcRef = result.first();
                UUIDComponent uuidComp = store.getComponent(npcRef, UUIDComponent.getComponentType());
                if (uuidComp == null) return;
                // The link to the live NPC is set only after the UUID is known, together with
                // isActive and the two lookup maps that the damage systems and the owner check
                // rely on.
                dogData.entityUuid = uuidComp.getUuid(); dogData.worldName = world.getName(); dogData.isActive = true;
                // entityToDogId is what makes DogSelfDefenseSystem and DogInteractSystem treat
                // this entity as a dog.
                entityToOwner.put(dogData.entityUuid, ownerUuid); entityToDogId.put(dogData.entityUuid, dogData.id);
                // Apply variant visual
                if (dogData.variant != null && !dogData.variant.isEmpty()) applyVariant(npcRef, dogData.type, dogData.variant, store);
                // Initial LockedTarget -> owner
                setLockedTarget(npcRef, store, ownerRef);
                // Re-set locked target a moment later
                UUID dogUuidCopy = dogData.entityUuid;
                // After 500 ms both entities are looked up again by UUID, since the refs captured
                // at spawn may no longer be valid. The owner is looked up only in the dog's world,
                // so an owner who has moved to another world is skipped.
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> {
                        try {
                            Ref<EntityStore> dRef = world.getEntityRef(dogUuidCopy);
                            Ref<EntityStore> oRef = world.getEntityRef(ownerUuid);
                            if (dRef != null && dRef.isValid() && oRef != null && oRef.isValid()) {
                                setLockedTargetByRef(dRef, store, oRef);
                            }
                        } catch (Exception e2) {}
                    });
                }, 500, TimeUnit.MILLISECONDS);
                // Matches the type with case counted; the spawn paths shown store exactly "Dog" or
                // "Corgi".
                float maxHp = "Corgi".equals(dogData.type) ? config.corgiMaxHealth : config.dogMaxHealth;
                if (healthStatIndex >= 0 && maxHp > 0) {
                    try {
                        EntityStatMap statMap = store.getComponent(npcRef, EntityStatMap.getComponentType());
                        if (statMap != null) {
                            EntityStatValue healthStat = statMap.get(healthStatIndex);
                            if (healthStat != null) {
                                // Writes the private max and value fields by reflection so the dog
                                // starts at full health with the configured maximum. If either
                                // field is missing, the exception is caught and the role's default
                                // health stays.
                                Field maxF = EntityStatValue.class.getDeclaredField("max"); maxF.setAccessible(true); maxF.setFloat(healthStat, maxHp);
                                Field valF = EntityStatValue.class.getDeclaredField("value"); valF.setAccessible(true); valF.setFloat(healthStat, maxHp);
                            }
                        }
                    } catch (Exception e) {}
                }
            } catch (Exception e) {}
        });
    }

    /**
     * Callers decide isActive: dismiss clears it, while disconnect, shutdown and death keep it, so
     * those dogs respawn on the next join once any cooldown has passed.
     */
    private void despawnDogEntity(DogData dogData) {
        if (dogData.entityUuid == null) return;
        // The maps are cleared first, so a hit arriving before the entity is actually removed is
        // no longer treated as a hit on a dog.
        UUID euuid = dogData.entityUuid; entityToOwner.remove(euuid); entityToDogId.remove(euuid);
        combatUntil.remove(dogData.id);
        // Only the first world with a valid ref is used. The removal is queued on that world's
        // thread and looks the ref up again there in case it became invalid meanwhile.
        for (World world : Universe.get().getWorlds().values()) {
            Ref<EntityStore> eref = world.getEntityRef(euuid);
            if (eref != null && eref.isValid()) {
                world.execute(() -> { try { Ref<EntityStore> ref2 = world.getEntityRef(euuid); if (ref2 != null && ref2.isValid()) world.getEntityStore().getStore().removeEntity(ref2, RemoveReason.REMOVE); } catch (Exception e) {} });
                break;
            }
        }
        // Cleared right away instead of after removal, so countActive drops at once and the dog
        // can be called again even while the old NPC is still queued for removal.
        dogData.entityUuid = null; dogData.worldName = null;
    }

    /**
     * Set a single attachment slot (e.g. "Coat" or "Scarf") by rebuilding the model with the changed attachments.
     * Pass an empty string or null to clear that slot.
     * The new ModelComponent is put onto the entity and the role's motion controllers are updated.
     */
    private void setAttachmentSlot(Ref<EntityStore> npcRef, String slot, String value, Store<EntityStore> store) {
        try {
            ModelComponent mc = store.getComponent(npcRef, ModelComponent.getComponentType());
            if (mc == null) return;
            NPCEntity npc = store.getComponent(npcRef, NPCEntity.getComponentType());
            if (npc == null) return;
            Model model = mc.getModel();
            if (model == null) return;
            // The old scale is reused so the rebuilt model keeps the size the NPC was spawned
            // with.
            float scale = model.getScale();
            ModelAsset ma = ModelAsset.getAssetMap().getAsset(model.getModelAssetId());
            if (ma == null) return;
            // The current attachment per slot is copied into a new map, so changing one slot keeps
            // the others and leaves the old model's map untouched.
            Map<String, String> attachments = model.getRandomAttachmentIds();
            HashMap<String, String> newAttachments = attachments != null ? new HashMap<>(attachments) : new HashMap<>();
            if (value != null && !value.isEmpty()) {
                newAttachments.put(slot, value);
            } else {
                newAttachments.remove(slot);
            }
            Model newModel = Model.createScaledModel(ma, scale, newAttachments);
            // The rebuilt model replaces the entity's ModelComponent, so each call is a full model
            // swap even when only one slot changes.
            store.putComponent(npcRef, ModelComponent.getComponentType(), new ModelComponent(newModel));
            Role role = npc.getRole();
            if (role != null) {
                role.updateMotionControllers(npcRef, newModel, newModel.getBoundingBox(), store);
            }
        } catch (Exception e) {}
    }

    /**
     * Apply a variant string to an NPC. For corgis, the variant string contains both
     * coat and scarf in the form "Coat_Scarf" (e.g. "Golden_Red"); for dogs it is just the coat.
     */
    private void applyVariant(Ref<EntityStore> npcRef, String type, String variant, Store<EntityStore> store) {
        if (variant == null || variant.isEmpty()) return;
        if ("Corgi".equalsIgnoreCase(type)) {
            // Splits at the first underscore only when it is not the first character.
            // Tricolor_Purple sets coat Tricolor and then scarf Purple; a value such as _Red or
            // Golden is applied whole as the coat.
            int sep = variant.indexOf('_');
            if (sep > 0) {
                String coat = variant.substring(0, sep);
                String scarf = variant.substring(sep + 1);
                setAttachmentSlot(npcRef, "Coat", coat, store);
                // Each call rebuilds the model, and the scarf rebuild reads the attachments that
                // already include the new coat, so both slots survive.
                setAttachmentSlot(npcRef, "Scarf", scarf, store);
            } else {
                setAttachmentSlot(npcRef, "Coat", variant, store);
            }
        } else {
            setAttachmentSlot(npcRef, "Coat", variant, store);
        }
    }

    // Set the NPC's LockedTarget marked entity (named slot and slot 0).
    private void setLockedTarget(Ref<EntityStore> npcRef, Store<EntityStore> store, Ref<EntityStore> targetRef) {
        try {
            MarkedEntitySupport marks = store.getComponent(npcRef, MarkedEntitySupport.getComponentType());
            // An entity without marked-entity support is left unchanged.
            if (marks == null) return;
            marks.setMarkedEntity("LockedTarget", targetRef);
            marks.setMarkedEntity(0, targetRef);
        } catch (Exception e) {}
    }

    private void setLockedTargetByRef(Ref<EntityStore> npcRef, Store<EntityStore> store, Ref<EntityStore> targetRef) {
        // Acts only on entities that have an NPCEntity component, then sets the same two slots as
        // setLockedTarget.
        try {
            NPCEntity npc = store.getComponent(npcRef, NPCEntity.getComponentType());
            if (npc == null) return;
            setLockedTarget(npcRef, store, targetRef);
        } catch (Exception e) {}
    }

    // Clear the NPC's LockedTarget marked entity
    private void clearLockedTarget(Ref<EntityStore> npcRef, Store<EntityStore> store) {
        try {
            // Like setLockedTargetByRef, this does nothing for entities without an NPCEntity
            // component.
            NPCEntity npc = store.getComponent(npcRef, NPCEntity.getComponentType());
            if (npc == null) return;
            MarkedEntitySupport marks = store.getComponent(npcRef, MarkedEntitySupport.getComponentType());
            if (marks == null) return;
            // Setting to null clears the marked slot
            marks.setMarkedEntity("LockedTarget", null);
            marks.setMarkedEntity(0, null);
        } catch (Exception e) {}
    }

    @Nullable
    private World findEntityWorld(UUID entityUuid) {
        // Scans every loaded world and returns the first one holding a valid ref for the UUID. The
        // ticks call this once per dog per run.
        for (World world : Universe.get().getWorlds().values()) { Ref<EntityStore> ref = world.getEntityRef(entityUuid); if (ref != null && ref.isValid()) return world; }
        return null;
    }

    /** Play a sound at a world position to all connected players. */
    private void playSoundAt(int soundIdx, Vector3d pos, float volume, float pitch) {
        // A -1 index, meaning the sound lookup in start() failed, makes every bark, growl, whine
        // and petting sound a no-op. Barks use pitch 0.9 to 1.1, growls reuse the bark sound at
        // 0.55, and whines use the hurt sound at 1.4.
        if (soundIdx < 0) return;
        try {
            Position p = new Position(pos.x(), pos.y(), pos.z());
            PlaySoundEvent3D pkt = new PlaySoundEvent3D(
                soundIdx, SoundCategory.SFX, p, volume, pitch);
            // The packet goes to every connected player in every world, whatever their distance. A
            // send failure for one player is swallowed so the rest still receive it.
            for (PlayerRef pr : Universe.get().getPlayers()) { try { pr.getPacketHandler().writeNoCache(pkt); } catch (Exception e) {} }
        } catch (Exception e) {}
    }

    /** Bark with a slightly varied pitch */
    private void playBark(Vector3d pos) { playSoundAt(barkSoundIndex, pos, 4.0f, 0.9f + rng.nextFloat() * 0.2f); }
    /** Low-pitched growl when entering combat */
    private void playGrowl(Vector3d pos) { playSoundAt(barkSoundIndex, pos, 3.5f, 0.55f); }
    /** Low health whine */
    private void playWhine(Vector3d pos) { playSoundAt(hurtSoundIndex, pos, 3.0f, 1.4f); }

    private void processFollowTick() {
        // Taken once per tick and captured by the queued lambdas, so combat expiry and attack
        // cooldowns are judged against the tick's start, not the moment each lambda runs.
        long now = System.currentTimeMillis();
        for (Map.Entry<UUID, PlayerData> entry : playerDataCache.entrySet()) {
            UUID ownerUuid = entry.getKey(); PlayerData pd = entry.getValue();
            // Dogs of owners who are offline or have no valid entity are left as they are for this
            // tick.
            PlayerRef owner = Universe.get().getPlayer(ownerUuid); if (owner == null) continue;
            Ref<EntityStore> ownerRef = owner.getReference(); if (ownerRef == null || !ownerRef.isValid()) continue;
            for (DogData dog : pd.dogs) {
                if (dog.entityUuid == null) continue;
                // The NPC no longer exists in any world, so only the runtime link is cleared. The
                // saved isActive stays, so the next join spawns the dog again.
                World world = findEntityWorld(dog.entityUuid); if (world == null) { dog.entityUuid = null; dog.worldName = null; continue; }
                final UUID dogUuid = dog.entityUuid; final String dogId = dog.id;
                world.execute(() -> {
                    try {
                        Store<EntityStore> store = world.getEntityStore().getStore();
                        Ref<EntityStore> dogRef = world.getEntityRef(dogUuid); if (dogRef == null || !dogRef.isValid()) return;
                        // Death check and low health whine
                        if (healthStatIndex >= 0) {
                            // Health is read each tick on the world thread. The whine and death
                            // checks need a resolved Health index.
                            EntityStatMap sm = store.getComponent(dogRef, EntityStatMap.getComponentType());
                            if (sm != null) { EntityStatValue hv = sm.get(healthStatIndex); if (hv != null) {
                                float cur = hv.get(), max = hv.getMax();
                                // At 0 health, death handling is scheduled off the world thread
                                // after 100 ms, and the rest of this dog's tick is skipped.
                                if (cur <= 0) { HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> handleDogDeath(dogId, ownerUuid, owner), 100, TimeUnit.MILLISECONDS); return; }
                                // Below a fifth of max health, for example under 200 of 1000, the
                                // dog whines at most once per 60 seconds, enforced by
                                // whinedRecently.
                                if (cur < max * 0.2f && !whinedRecently.contains(dogId)) {
                                    TransformComponent dtc = store.getComponent(dogRef, TransformComponent.getComponentType());
                                    if (dtc != null) { playWhine(dtc.getPosition()); whinedRecently.add(dogId); HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> whinedRecently.remove(dogId), 60, TimeUnit.SECONDS); }
                                }
                            }}
                        }
                        // Combat: attack marked target
                        Long cu = combatUntil.get(dogId); boolean inCombat = cu != null && cu > now; if (cu != null && !inCombat) combatUntil.remove(dogId);
                        // combatUntil was read just before this line. A passed deadline was
                        // removed there, so the dog goes straight back to following in the same
                        // tick.
                        if (inCombat) {
                            try {
                                // Each early return in the combat branch ends this dog's tick, so
                                // a dog in combat is neither pulled back to its owner nor locked
                                // onto the owner again.
                                NPCEntity npcE = store.getComponent(dogRef, NPCEntity.getComponentType()); if (npcE == null || npcE.getRole() == null) return;
                                MarkedEntitySupport marks = store.getComponent(dogRef, MarkedEntitySupport.getComponentType()); if (marks == null) return;
                                Ref<EntityStore> tref = marks.getMarkedEntityRef("LockedTarget"); if (tref == null || !tref.isValid()) return;
                                // Outside combat LockedTarget holds the owner, so this check keeps
                                // the dog from hitting a player, the owner included, even if the
                                // target was not switched.
                                if (store.getArchetype(tref).contains(PlayerRef.getComponentType())) return;
                                TransformComponent dtc = store.getComponent(dogRef, TransformComponent.getComponentType());
                                TransformComponent ttc = store.getComponent(tref, TransformComponent.getComponentType());
                                if (dtc == null || ttc == null) return;
                                Vector3d dp = dtc.getPosition(), tp = ttc.getPosition();
                                double dx = dp.x()-tp.x(), dy = dp.y()-tp.y(), dz = dp.z()-tp.z();
                                double dist = Math.sqrt(dx*dx + dy*dy + dz*dz);
                                // Attack only when in range AND cooldown elapsed
                                Long lastAtk = lastAttackTime.get(dogId);
                                // Both range and cooldown must hold. With attackRange 2.5 and
                                // attackIntervalMs 1200, a target 3 units away is never hit, and
                                // one 2 units away is hit if the last hit was at least 1200 ms
                                // before this tick.
                                if (dist <= config.attackRange && (lastAtk == null || (now - lastAtk) >= config.attackIntervalMs)) {
                                    // Determine damage from the dog's type in the owner data
                                    PlayerData owData = playerDataCache.get(ownerUuid);
                                    // Damage defaults to the dog value when the dog id is no
                                    // longer in its owner's roster.
                                    float atkDmg = config.dogAttackDamage;
                                    if (owData != null) {
                                        // The dog is found by id in its owner's roster, and only
                                        // its type decides which damage value applies.
                                        for (DogData dd : owData.dogs) if (dd.id.equals(dogId)) { atkDmg = "Corgi".equals(dd.type) ? config.corgiAttackDamage : config.dogAttackDamage; break; }
                                    }
                                    // The hit goes out as a Damage event whose source is the dog.
                                    // If the target is another player's dog, DogSelfDefenseSystem
                                    // puts that dog into combat against this one.
                                    store.invoke(tref, new Damage(
                                        new Damage.EntitySource(dogRef),
                                        DamageCause.PHYSICAL, atkDmg));
                                    // The cooldown starts from the tick time, not the moment the
                                    // hit is applied.
                                    lastAttackTime.put(dogId, now);
                                    // Bark + impact particle at the target
                                    playBark(tp);
                                    // The impact effect shows 0.8 units above the target's
                                    // position and is sent to every connected player.
                                    try {
                                        Position hp = new Position(tp.x(), tp.y() + 0.8, tp.z());
                                        SpawnParticleSystem impact = new SpawnParticleSystem("Impact_Sword_Basic", hp, (Direction)null, 1.0f, (Color)null, 0.0f);
                                        for (PlayerRef pr : Universe.get().getPlayers()) { try { pr.getPacketHandler().writeNoCache(impact); } catch (Exception e3) {} }
                                    } catch (Exception e2) {}
                                }
                            } catch (Exception e) {}
                            // Ends this dog's tick while in combat, whether or not it attacked.
                            return;
                        }
                        // Idle follow
                        TransformComponent dtc = store.getComponent(dogRef, TransformComponent.getComponentType());
                        // Outside combat, the dog is teleported when too far away and then locked
                        // onto the owner again. That relock is what points dogs back at their
                        // owner after a fight ends.
                        TransformComponent otc = store.getComponent(ownerRef, TransformComponent.getComponentType());
                        if (dtc != null && otc != null) {
                            Vector3d dp = dtc.getPosition(), op = otc.getPosition();
                            double dx = dp.x()-op.x(), dy = dp.y()-op.y(), dz = dp.z()-op.z();
                            // Only distance past followTeleportDistance triggers a move. With the
                            // default 50, a dog 60 units away lands at a random point 2 units from
                            // the owner at the owner's height.
                            if (Math.sqrt(dx*dx + dy*dy + dz*dz) > config.followTeleportDistance) {
                                double a = Math.random() * 2 * Math.PI; dtc.setPosition(new Vector3d(op.x()+Math.cos(a)*2, op.y(), op.z()+Math.sin(a)*2));
                            }
                        }
                        // Keep locked target on owner
                        setLockedTargetByRef(dogRef, store, ownerRef);
                    } catch (Exception e) {}
                });
            }
        }
    }

    /**
     * Runs on a scheduler thread. If the dog was already released, the method returns without
     * doing anything.
     */
    private void handleDogDeath(String dogId, UUID ownerUuid, PlayerRef owner) {
        PlayerData pd = playerDataCache.get(ownerUuid); if (pd == null) return;
        DogData dog = null; for (DogData d : pd.dogs) { if (d.id.equals(dogId)) { dog = d; break; } }
        if (dog == null) return;
        String name = dog.name != null ? dog.name : dog.type;
        // isActive is left set, so the dog returns on a later join once the cooldown ends. With
        // 300 seconds the deadline is now plus 300000 ms; the long multiply keeps large second
        // counts from overflowing an int.
        despawnDogEntity(dog); dog.deathCooldownUntil = System.currentTimeMillis() + (config.deathCooldownSeconds * 1000L);
        if (owner != null) { try { owner.sendMessage(Message.raw("Your dog " + name + " has fallen! Cooldown: " + config.deathCooldownSeconds + "s.")); } catch (Exception e) {} }
        // Saved right away so the cooldown holds across a restart.
        savePlayerData(ownerUuid);
    }

    /**
     * For each live dog, barks once when any player other than its owner is within barkRange; the
     * return stops after the first such player.
     */
    private void processBarkTick() {
        for (Map.Entry<UUID, PlayerData> entry : playerDataCache.entrySet()) {
            UUID ownerUuid = entry.getKey();
            for (DogData dog : entry.getValue().dogs) {
                if (dog.entityUuid == null) continue;
                World world = findEntityWorld(dog.entityUuid); if (world == null) continue;
                final UUID dogUuid = dog.entityUuid;
                world.execute(() -> {
                    try {
                        Store<EntityStore> store = world.getEntityStore().getStore();
                        Ref<EntityStore> dr = world.getEntityRef(dogUuid); if (dr == null || !dr.isValid()) return;
                        TransformComponent dtc = store.getComponent(dr, TransformComponent.getComponentType()); if (dtc == null) return;
                        Vector3d dp = dtc.getPosition();
                        for (PlayerRef p : Universe.get().getPlayers()) {
                            // The owner never sets off the idle bark.
                            if (p.getUuid().equals(ownerUuid)) continue;
                            Ref<EntityStore> pref = p.getReference(); if (pref == null || !pref.isValid()) continue;
                            TransformComponent ptc = store.getComponent(pref, TransformComponent.getComponentType()); if (ptc == null) continue;
                            Vector3d pp = ptc.getPosition();
                            double dx=pp.x()-dp.x(), dy=pp.y()-dp.y(), dz=pp.z()-dp.z();
                            // Compares squared distances to avoid a square root. With range 8, a
                            // player offset by (4, 0, 7) has 16 + 49 = 65 > 64 and does not
                            // trigger a bark.
                            if (dx*dx+dy*dy+dz*dz <= config.barkRange*config.barkRange) { playBark(dp); return; }
                        }
                    } catch (Exception e) {}
                });
            }
        }
    }

    // Periodic combat bark for every dog in active combat
    private void processCombatBarkTick() {
        // For every dog whose deadline has not passed, queues one bark at its position. The combat
        // bark runs every 3000 ms and is separate from the bark on each hit.
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Long> e : combatUntil.entrySet()) {
            // Passed deadlines are skipped here but removed only by the follow tick.
            if (e.getValue() < now) continue; // expired
            String dogId = e.getKey();
            // Find dog entity uuid
            for (PlayerData pd : playerDataCache.values()) {
                for (DogData d : pd.dogs) {
                    if (!d.id.equals(dogId) || d.entityUuid == null) continue;
                    World world = findEntityWorld(d.entityUuid); if (world == null) continue;
                    UUID dogUuid = d.entityUuid;
                    world.execute(() -> {
                        try {
                            Store<EntityStore> store = world.getEntityStore().getStore();
                            Ref<EntityStore> dr = world.getEntityRef(dogUuid); if (dr == null || !dr.isValid()) return;
                            TransformComponent dtc = store.getComponent(dr, TransformComponent.getComponentType()); if (dtc == null) return;
                            playBark(dtc.getPosition());
                        } catch (Exception ex2) {}
                    });
                    // Stops scanning this roster once the dog is found; other players' rosters are
                    // still scanned for the same id.
                    break;
                }
            }
        }
    }

    /**
     * The roster is loaded and the username recorded at once; respawning waits 2 seconds and runs
     * only if the player is still online then.
     */
    private void onPlayerJoin(AddPlayerToWorldEvent event) {
        try {
            PlayerRef pr = event.getHolder().getComponent(PlayerRef.getComponentType()); if (pr == null) return;
            UUID uuid = pr.getUuid(); PlayerData pd = loadPlayerData(uuid); pd.playerName = pr.getUsername();
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                try {
                    if (Universe.get().getPlayer(uuid) == null) return;
                    int spawned = 0;
                    for (DogData dog : pd.dogs) {
                        // Only dogs saved as active and without a live NPC are respawned, so
                        // dismissed dogs stay away.
                        if (dog.entityUuid != null || !dog.isActive) continue;
                        // Dogs still on death cooldown are skipped and do not count toward the
                        // limit.
                        if (dog.deathCooldownUntil > 0 && System.currentTimeMillis() < dog.deathCooldownUntil) continue;
                        // Stops at maxDogsActive respawns. The counter also rises when the owner's
                        // entity was not found in any world, so such misses use up slots too.
                        if (spawned >= config.maxDogsActive) break;
                        for (World world : Universe.get().getWorlds().values()) {
                            Ref<EntityStore> ownerRef = world.getEntityRef(uuid);
                            // The spawn is queued on the owner's world, and spawnDogNpc queues the
                            // actual creation once more on the same world.
                            if (ownerRef != null && ownerRef.isValid()) { world.execute(() -> { try { spawnDogNpc(dog, uuid, ownerRef, world, world.getEntityStore().getStore()); } catch (Exception e2) {} }); break; }
                        }
                        spawned++;
                    }
                } catch (Exception e) {}
            }, 2, TimeUnit.SECONDS);
        } catch (Exception e) {}
    }

    /**
     * Despawns the player's live dogs and saves. isActive is left set and the roster stays cached,
     * so the same dogs return on the next join.
     */
    private void onPlayerDisconnect(PlayerDisconnectEvent event) {
        try {
            UUID uuid = event.getPlayerRef().getUuid(); PlayerData pd = playerDataCache.get(uuid); if (pd == null) return;
            for (DogData dog : pd.dogs) if (dog.entityUuid != null) despawnDogEntity(dog);
            savePlayerData(uuid);
        } catch (Exception e) {}
    }

    // ===== Defend owner: when a non-player entity damages the owner, the owner's dogs lock onto the attacker =====
    public class DogDefendSystem extends EntityEventSystem<EntityStore, Damage> {
        /**
         * Reacts to damage events on players. Only hits from an entity that is not a player put
         * the victim's dogs into combat.
         */
        public DogDefendSystem() { super(Damage.class); }
        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Damage damage) {
            PlayerRef victimRef = chunk.getComponent(index, PlayerRef.getComponentType());
            if (victimRef == null) return;
            Damage.Source source = damage.getSource(); if (!(source instanceof Damage.EntitySource)) return;
            Ref<EntityStore> attackerRef = ((Damage.EntitySource)source).getRef(); if (attackerRef == null || !attackerRef.isValid()) return;
            // Hits from players are ignored, so PvP does not make dogs attack.
            if (store.getComponent(attackerRef, PlayerRef.getComponentType()) != null) return;
            UUID ownerUuid = victimRef.getUuid();
            PlayerData pd = playerDataCache.get(ownerUuid); if (pd == null) return;
            World world = store.getExternalData().getWorld(); if (world == null) return;
            // One deadline is shared by all of the owner's live dogs, so they leave combat
            // together unless one of them is hit on its own.
            long expiry = System.currentTimeMillis() + (config.combatTimeoutSeconds * 1000L);
            for (DogData dog : pd.dogs) {
                if (dog.entityUuid == null) continue;
                // Checked before the put so the growl plays only when the dog had no entry before,
                // including passed entries not yet removed by the follow tick.
                boolean wasInCombat = combatUntil.containsKey(dog.id);
                combatUntil.put(dog.id, expiry);
                // Dogs are looked up only in the damaged owner's world. A live dog elsewhere still
                // gets a deadline but keeps its old target.
                Ref<EntityStore> dref = world.getEntityRef(dog.entityUuid);
                if (dref != null && dref.isValid()) {
                    // Set the attacker as LockedTarget
                    setLockedTargetByRef(dref, store, attackerRef);
                    // One-shot growl when first entering combat
                    if (!wasInCombat) {
                        TransformComponent dtc = store.getComponent(dref, TransformComponent.getComponentType());
                        if (dtc != null) playGrowl(dtc.getPosition());
                    }
                }
            }
        }
        @Nullable public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
        /**
         * Runs in the damage module's filter group, like the other two damage systems here.
         */
        @Nullable public SystemGroup<EntityStore> getGroup() { return DamageModule.get().getFilterDamageGroup(); }
    }

    // ===== Self-defense: dog gets damaged -> set combat timer + LockedTarget on attacker =====
    public class DogSelfDefenseSystem extends EntityEventSystem<EntityStore, Damage> {
        public DogSelfDefenseSystem() { super(Damage.class); }
        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Damage damage) {
            // Entities without a UUID, or with one missing from entityToDogId, are not dogs and
            // are ignored.
            UUIDComponent uuidComp = chunk.getComponent(index, UUIDComponent.getComponentType()); if (uuidComp == null) return;
            UUID dogEntityUuid = uuidComp.getUuid();
            String dogId = entityToDogId.get(dogEntityUuid); if (dogId == null) return;
            Damage.Source source = damage.getSource(); if (!(source instanceof Damage.EntitySource)) return;
            Ref<EntityStore> attackerRef = ((Damage.EntitySource)source).getRef(); if (attackerRef == null || !attackerRef.isValid()) return;
            // Player hits are skipped here; the owner's clicks are handled by DogInteractSystem,
            // and other players' hits do not start combat.
            if (store.getComponent(attackerRef, PlayerRef.getComponentType()) != null) return;
            boolean wasInCombat = combatUntil.containsKey(dogId);
            // Every hit by a non-player entity renews the dog's deadline, so a dog keeps fighting
            // as long as the attacker keeps landing hits.
            combatUntil.put(dogId, System.currentTimeMillis() + (config.combatTimeoutSeconds * 1000L));
            Ref<EntityStore> dref = chunk.getReferenceTo(index);
            if (dref != null && dref.isValid()) {
                setLockedTargetByRef(dref, store, attackerRef);
                if (!wasInCombat) {
                    TransformComponent dtc = chunk.getComponent(index, TransformComponent.getComponentType());
                    if (dtc != null) playGrowl(dtc.getPosition());
                }
            }
        }
        @Nullable public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
        @Nullable public SystemGroup<EntityStore> getGroup() { return DamageModule.get().getFilterDamageGroup(); }
    }

    // ===== Owner left-click on dog: cancel the damage, heal with feed, play particles/sound =====
    public class DogInteractSystem extends EntityEventSystem<EntityStore, Damage> {
        /**
         * Turns the owner's hit on their own dog into an interaction: the hit is always cancelled,
         * and what follows depends on the item in the active hotbar slot.
         */
        public DogInteractSystem() { super(Damage.class); }
        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Damage damage) {
            UUIDComponent uuidComp = chunk.getComponent(index, UUIDComponent.getComponentType()); if (uuidComp == null) return;
            UUID dogEntityUuid = uuidComp.getUuid();
            String dogId = entityToDogId.get(dogEntityUuid); if (dogId == null) return;
            Damage.Source source = damage.getSource(); if (!(source instanceof Damage.EntitySource)) return;
            Ref<EntityStore> attackerRef = ((Damage.EntitySource)source).getRef(); if (attackerRef == null || !attackerRef.isValid()) return;
            PlayerRef attackerPr = store.getComponent(attackerRef, PlayerRef.getComponentType()); if (attackerPr == null) return;
            // Only hits by the player recorded as this dog's owner pass; anyone else's hit goes on
            // as normal damage.
            UUID ownerUuid = entityToOwner.get(dogEntityUuid); if (ownerUuid == null) return;
            if (!attackerPr.getUuid().equals(ownerUuid)) return;

            // Cancel the hit
            damage.setCancelled(true);
            // Both cancelled and set to zero, so the hit deals no damage.
            damage.setAmount(0);

            Player player = store.getComponent(attackerRef, Player.getComponentType()); if (player == null) return;
            Inventory inv = player.getInventory(); if (inv == null) return;
            ItemStack held = inv.getActiveHotbarItem();

            World world = store.getExternalData().getWorld(); if (world == null) return;
            TransformComponent dtc = chunk.getComponent(index, TransformComponent.getComponentType());
            // Without a transform the effects are placed at the origin instead of being skipped.
            Vector3d dp = dtc != null ? dtc.getPosition() : new Vector3d(0, 0, 0);

            // Food heals and takes one item, an empty hand pets, and any other item does nothing
            // beyond cancelling the hit.
            if (held != null && !held.isEmpty() && RAW_MEAT_ITEMS.contains(held.getItemId())) {
                // Healing: heal stat (server side) + remove item + hearts
                try {
                    EntityStatMap sm = chunk.getComponent(index, EntityStatMap.getComponentType());
                    if (sm != null && healthStatIndex >= 0) {
                        EntityStatValue hv = sm.get(healthStatIndex);
                        if (hv != null) {
                            // Health is raised and capped at max, then written by reflection into
                            // the private value field. If that fails, the food is still taken and
                            // the hearts still shown.
                            float cur = hv.get(); float newVal = Math.min(hv.getMax(), cur + config.feedHealAmount);
                            Field vf = EntityStatValue.class.getDeclaredField("value"); vf.setAccessible(true); vf.setFloat(hv, newVal);
                        }
                    }
                } catch (Exception e) {}
                // Takes one item from the active hotbar slot; a failure is swallowed.
                try { byte slot = inv.getActiveHotbarSlot(); inv.getHotbar().removeItemStackFromSlot(slot, 1); } catch (Exception e) {}
                spawnHearts(dp);
            } else if (held == null || held.isEmpty()) {
                // Empty-hand petting: hearts + soft happy sound
                spawnHearts(dp);
                // Petting reuses the bark sound at a higher pitch and lower volume than the idle
                // bark.
                playSoundAt(barkSoundIndex, dp, 2.5f, 1.3f);
            }
        }
        @Nullable public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
        @Nullable public SystemGroup<EntityStore> getGroup() { return DamageModule.get().getFilterDamageGroup(); }
    }

    /**
     * Turns null into an empty string and escapes double quotes with a backslash; no other
     * character is changed.
     */
    private static String escapeUI(String s) { return s == null ? "" : s.replace("\"", "\\\""); }

    /**
     * Decodes the page's button payloads. Both keys travel as strings, and Index is turned into a
     * number with Integer.parseInt on decode; every binding in build sends digits.
     */
    public static class DogEventData {
        public static final BuilderCodec<DogEventData> CODEC = BuilderCodec.builder(DogEventData.class, DogEventData::new)
            .append(new KeyedCodec<>("Action", Codec.STRING), (o, v) -> o.action = v, o -> o.action).add()
            .append(new KeyedCodec<>("Index", Codec.STRING), (o, v) -> o.index = Integer.parseInt(v), o -> String.valueOf(o.index)).add()
            .build();
        private String action = "come"; private int index = 0;
    }

    /**
     * Each action ends with reopenPage, which opens a fresh instance, so the page is rebuilt from
     * scratch instead of being patched in place.
     */
    public static class DogManagePage extends InteractiveCustomUIPage<DogEventData> {
        private final FenmenexDogs plugin; private final PlayerRef playerRef; private final UUID playerUuid;
        public DogManagePage(PlayerRef playerRef, FenmenexDogs plugin) { super(playerRef, CustomPageLifetime.CanDismiss, DogEventData.CODEC); this.plugin = plugin; this.playerRef = playerRef; this.playerUuid = playerRef.getUuid(); }
        @Override
        public void build(Ref<EntityStore> ref, UICommandBuilder cmd, UIEventBuilder evt, Store<EntityStore> store) {
            // Opening the page loads or creates the roster, so a player with no saved data gets an
            // empty cached one.
            PlayerData pd = plugin.loadPlayerData(playerUuid); long activeCount = plugin.countActive(pd); boolean isOp = plugin.isOp(playerRef);
            cmd.append("Pages/DogPage.ui");
            cmd.set("#PageTitle.Text", "My Dogs  (" + pd.dogs.size() + "/" + plugin.config.maxDogsOwned + "  |  Active: " + activeCount + "/" + plugin.config.maxDogsActive + ")");
            // Cleared before the optional OP buttons are added, so non-OP players see an empty
            // bar.
            cmd.clear("#OpBar");
            if (isOp) {
                cmd.appendInline("#OpBar", "Group #SpawnDogSlot { FlexWeight: 1; Padding: (Right: 4); }");
                cmd.appendInline("#OpBar", "Group #SpawnCorgiSlot { FlexWeight: 1; Padding: (Left: 4); }");
                cmd.append("#OpBar #SpawnDogSlot", "Pages/BasicTextButton.ui");
                cmd.set("#OpBar #SpawnDogSlot[0].TextSpans", Message.raw("+ Spawn Dog (OP)").color(java.awt.Color.getHSBColor(0.33f, 0.6f, 1.0f)));
                evt.addEventBinding(CustomUIEventBindingType.Activating, "#OpBar #SpawnDogSlot[0]", EventData.of("Action", "spawn_dog").append("Index", "0"), false);
                cmd.append("#OpBar #SpawnCorgiSlot", "Pages/BasicTextButton.ui");
                cmd.set("#OpBar #SpawnCorgiSlot[0].TextSpans", Message.raw("+ Spawn Corgi (OP)").color(java.awt.Color.getHSBColor(0.08f, 0.6f, 1.0f)));
                evt.addEventBinding(CustomUIEventBindingType.Activating, "#OpBar #SpawnCorgiSlot[0]", EventData.of("Action", "spawn_corgi").append("Index", "0"), false);
            }
            // Cards are appended in roster order, so #DogGrid[i] matches pd.dogs index i, and the
            // Index sent by each button depends on that.
            cmd.clear("#DogGrid");
            if (pd.dogs.isEmpty()) {
                cmd.appendInline("#DogGrid", "Group #EmptyMsg { Anchor: (Height: 60); LayoutMode: CenterMiddle; Label { Style: (FontSize: 14, TextColor: #7caacc, HorizontalAlignment: Center, VerticalAlignment: Center); Text: \"No dogs yet. Place a Dog Spawner Block.\"; } }");
            } else {
                for (int i = 0; i < pd.dogs.size(); i++) {
                    DogData dog = pd.dogs.get(i); String s = "#DogGrid[" + i + "]";
                    cmd.append("#DogGrid", "Pages/DogCard.ui");
                    String dn = dog.name != null ? dog.name : "unnamed";
                    cmd.set(s + " #Name.Text", escapeUI(dn));
                    String typeVariantLabel = dog.variant != null ? dog.variant.replace("_", " ") : "default";
                    cmd.set(s + " #TypeLabel.Text", escapeUI(dog.type + " - " + typeVariantLabel));
                    // A dog counts as active only when it has a live NPC, not by the saved flag.
                    boolean isActive = dog.entityUuid != null;
                    boolean onCooldown = dog.deathCooldownUntil > System.currentTimeMillis();
                    // Status priority is active, then cooldown, then dismissed. Seconds left use
                    // integer division, so 125400 ms shows as "RESPAWN in 125s".
                    String statusText, statusColor; if (isActive) { statusText = "ACTIVE"; statusColor = "#4ade80"; } else if (onCooldown) { statusText = "RESPAWN in " + (dog.deathCooldownUntil - System.currentTimeMillis()) / 1000 + "s"; statusColor = "#ef4444"; } else { statusText = "DISMISSED"; statusColor = "#facc15"; }
                    cmd.set(s + " #StatusLabel.Text", statusText); cmd.set(s + " #StatusLabel.Style.TextColor", statusColor);
                    if (isActive) {
                        cmd.append(s + " #ComeBtnSlot", "Pages/BasicTextButton.ui"); cmd.set(s + " #ComeBtnSlot[0].TextSpans", Message.raw("Come").color(java.awt.Color.CYAN));
                        evt.addEventBinding(CustomUIEventBindingType.Activating, s + " #ComeBtnSlot[0]", EventData.of("Action", "come").append("Index", String.valueOf(i)), false);
                        cmd.append(s + " #ModeBtnSlot", "Pages/BasicTextButton.ui"); cmd.set(s + " #ModeBtnSlot[0].TextSpans", Message.raw("Dismiss").color(java.awt.Color.WHITE));
                        evt.addEventBinding(CustomUIEventBindingType.Activating, s + " #ModeBtnSlot[0]", EventData.of("Action", "dismiss").append("Index", String.valueOf(i)), false);
                    } else {
                        cmd.append(s + " #ComeBtnSlot", "Pages/BasicTextButton.ui"); cmd.set(s + " #ComeBtnSlot[0].TextSpans", Message.raw("-").color(java.awt.Color.GRAY));
                        // Call is offered only when the dog is off cooldown and a slot is free.
                        // Otherwise the button only shows why, with no event bound to it.
                        long activeDogs = plugin.countActive(pd); boolean canCall = !onCooldown && activeDogs < plugin.config.maxDogsActive;
                        cmd.append(s + " #ModeBtnSlot", "Pages/BasicTextButton.ui");
                        if (canCall) { cmd.set(s + " #ModeBtnSlot[0].TextSpans", Message.raw("Call").color(java.awt.Color.GREEN)); evt.addEventBinding(CustomUIEventBindingType.Activating, s + " #ModeBtnSlot[0]", EventData.of("Action", "call").append("Index", String.valueOf(i)), false); }
                        else if (onCooldown) { cmd.set(s + " #ModeBtnSlot[0].TextSpans", Message.raw("Cooldown").color(java.awt.Color.GRAY)); }
                        else { cmd.set(s + " #ModeBtnSlot[0].TextSpans", Message.raw("Max Active").color(java.awt.Color.GRAY)); }
                    }
                    // Release is offered for every dog, live or not.
                    cmd.append(s + " #ReleaseBtnSlot", "Pages/BasicTextButton.ui"); cmd.set(s + " #ReleaseBtnSlot[0].TextSpans", Message.raw("Release").color(java.awt.Color.getHSBColor(0f, 0.5f, 1f)));
                    evt.addEventBinding(CustomUIEventBindingType.Activating, s + " #ReleaseBtnSlot[0]", EventData.of("Action", "release").append("Index", String.valueOf(i)), false);
                }
            }
        }
        @Override
        public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, DogEventData data) {
            // The roster is read again here, so Index refers to the list as it is now. If the list
            // changed after the page was built, Index may point to another dog, or be rejected by
            // the bounds check below.
            PlayerData pd = plugin.loadPlayerData(playerUuid);
            String action = data.action; int index = data.index;
            if ("spawn_dog".equals(action) || "spawn_corgi".equals(action)) {
                // The OP check runs again here because the action comes only from the event
                // payload, not from which buttons were shown.
                if (!plugin.isOp(playerRef)) { playerRef.sendMessage(Message.raw("Spawning is OP-only.")); reopenPage(); return; }
                if (pd.dogs.size() >= plugin.config.maxDogsOwned) { playerRef.sendMessage(Message.raw("Max dogs owned (" + plugin.config.maxDogsOwned + ").")); reopenPage(); return; }
                if (plugin.countActive(pd) >= plugin.config.maxDogsActive) { playerRef.sendMessage(Message.raw("Max dogs active (" + plugin.config.maxDogsActive + ").")); reopenPage(); return; }
                String type = "spawn_corgi".equals(action) ? "Corgi" : "Dog";
                // Same new-dog setup as the spawn commands: random UUID id, a free name, a random
                // variant, flagged active.
                DogData newDog = new DogData(); newDog.id = UUID.randomUUID().toString(); newDog.name = plugin.randomDogName(type, pd); newDog.type = type; newDog.variant = plugin.randomVariantFor(type); newDog.isActive = true; newDog.spawnedAt = System.currentTimeMillis();
                pd.dogs.add(newDog);
                // Spawned beside the player, at the same angle offset as any spawn without a
                // target position.
                World world = store.getExternalData().getWorld(); plugin.spawnDogNpc(newDog, playerUuid, ref, world, store);
                plugin.savePlayerData(playerUuid); reopenPage(); return;
            }
            // Spawn actions were handled above; every other action needs a valid roster index.
            if (index < 0 || index >= pd.dogs.size()) { reopenPage(); return; }
            DogData dog = pd.dogs.get(index);
            if ("come".equals(action)) {
                if (dog.entityUuid == null) { reopenPage(); return; }
                World world = plugin.findEntityWorld(dog.entityUuid); if (world == null) { reopenPage(); return; }
                TransformComponent ptc = store.getComponent(ref, TransformComponent.getComponentType()); if (ptc == null) { reopenPage(); return; }
                Vector3d pp = ptc.getPosition();
                UUID euuid = dog.entityUuid; final String dogId = dog.id;
                world.execute(() -> {
                    try {
                        Ref<EntityStore> dref = world.getEntityRef(euuid); if (dref == null || !dref.isValid()) return;
                        Store<EntityStore> dstore = world.getEntityStore().getStore();
                        TransformComponent dtc = dstore.getComponent(dref, TransformComponent.getComponentType());
                        // Same angle formula as spawnDogNpc, so the dog arrives on its usual side
                        // 2 units from the player.
                        if (dtc != null) { double a = Math.toRadians((dogId.hashCode() & 0x7FFFFFFF) % 360); dtc.setPosition(new Vector3d(pp.x()+Math.cos(a)*2, pp.y(), pp.z()+Math.sin(a)*2)); }
                        plugin.setLockedTargetByRef(dref, dstore, ref);
                    } catch (Exception e) {}
                });
                plugin.savePlayerData(playerUuid); reopenPage(); return;
            }
            if ("call".equals(action)) {
                if (dog.entityUuid != null) { reopenPage(); return; }
                if (dog.deathCooldownUntil > System.currentTimeMillis()) { long left = (dog.deathCooldownUntil - System.currentTimeMillis()) / 1000; playerRef.sendMessage(Message.raw(dog.name + " recovering (" + left + "s).")); reopenPage(); return; }
                if (plugin.countActive(pd) >= plugin.config.maxDogsActive) { playerRef.sendMessage(Message.raw("Max " + plugin.config.maxDogsActive + " dogs active. Dismiss one first.")); reopenPage(); return; }
                dog.isActive = true; World w = store.getExternalData().getWorld();
                plugin.spawnDogNpc(dog, playerUuid, ref, w, store);
                plugin.savePlayerData(playerUuid); playerRef.sendMessage(Message.raw(dog.name + " called!")); reopenPage(); return;
            }
            if ("dismiss".equals(action)) {
                if (dog.entityUuid == null) { reopenPage(); return; }
                // Clearing isActive keeps the dog from respawning on the next join until it is
                // called again.
                plugin.despawnDogEntity(dog); dog.isActive = false;
                plugin.savePlayerData(playerUuid); playerRef.sendMessage(Message.raw(dog.name + " dismissed.")); reopenPage(); return;
            }
            if ("release".equals(action)) {
                String name = dog.name != null ? dog.name : dog.type;
                // Removal is by the index the page sent, after the live NPC has been despawned.
                plugin.despawnDogEntity(dog); pd.dogs.remove(index);
                plugin.savePlayerData(playerUuid); playerRef.sendMessage(Message.raw(name + " has been released.")); reopenPage(); return;
            }
        }
        /**
         * Waits 200 ms, then opens a new page on the world thread where the player entity is
         * found; nothing happens if the player has left by then.
         */
        private void reopenPage() {
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                try {
                    PlayerRef p = Universe.get().getPlayer(playerUuid); if (p == null) return;
                    for (World w : Universe.get().getWorlds().values()) {
                        Ref<EntityStore> ref = w.getEntityRef(playerUuid);
                        if (ref != null && ref.isValid()) { w.execute(() -> { try { Store<EntityStore> store = w.getEntityStore().getStore(); Player player = store.getComponent(ref, Player.getComponentType()); if (player != null) player.getPageManager().openCustomPage(ref, store, new DogManagePage(p, plugin)); } catch (Exception e2) {} }); break; }
                    }
                } catch (Exception e) {}
            }, 200, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The bare command opens the management page. Anyone may run it or any subcommand; the OP-only
     * subcommands check isOp themselves.
     */
    public static class GdogCommand extends AbstractPlayerCommand {
        private final FenmenexDogs plugin;
        public GdogCommand(FenmenexDogs plugin) {
            super("gdog", "Dog companions: spawn|list|come|sit|follow|name|remove|status"); requireNoPermission(); this.plugin = plugin;
            addSubCommand(new SpawnSub(plugin));
            addSubCommand(new SpawnPickSub(plugin));
            addSubCommand(new PreviewSub(plugin));
            addSubCommand(new VariantsSub(plugin));
            addSubCommand(new ListSub(plugin));
            addSubCommand(new ComeSub(plugin));
            addSubCommand(new CallSub(plugin));
            addSubCommand(new DismissSub(plugin));
            addSubCommand(new NameSub(plugin));
            addSubCommand(new RemoveSub(plugin));
            addSubCommand(new StatusSub(plugin));
        }
        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Opens a new page instance, which loads the roster as it is now.
            try { Player player = store.getComponent(ref, Player.getComponentType()); if (player != null) player.getPageManager().openCustomPage(ref, store, new DogManagePage(playerRef, plugin)); }
            catch (Exception e) { context.sendMessage(Message.raw("Error opening dog UI!")); }
        }
    }

    public static class SpawnSub extends AbstractPlayerCommand {
        private final FenmenexDogs plugin;
        private final RequiredArg<String> typeArg;
        /**
         * Spawns a dog with a random variant and name, next to the caller.
         */
        public SpawnSub(FenmenexDogs plugin) { super("spawn", "(OP) Spawn a new dog: /gdog spawn <dog|corgi>"); requireNoPermission(); this.plugin = plugin; typeArg = withRequiredArg("type", "dog or corgi", ArgTypes.STRING); }
        @Override protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            if (!plugin.isOp(playerRef)) { context.sendMessage(Message.raw("This command is OP-only. Craft a Dog Spawner Block to get dogs.")); return; }
            String type = typeArg.get(context).toLowerCase(Locale.ROOT);
            // Matches by prefix after lowercasing, so "corgis" becomes Corgi and "Doggo" becomes
            // Dog; anything else shows the usage text.
            if (type.startsWith("cor")) type = "Corgi"; else if (type.startsWith("dog")) type = "Dog"; else { context.sendMessage(Message.raw("Usage: /gdog spawn <dog|corgi>")); return; }
            UUID uuid = playerRef.getUuid(); PlayerData pd = plugin.loadPlayerData(uuid); pd.playerName = playerRef.getUsername();
            // The roster size and the live count are both checked, the same limits the spawner
            // block applies.
            if (pd.dogs.size() >= plugin.config.maxDogsOwned) { context.sendMessage(Message.raw("You already own " + plugin.config.maxDogsOwned + " dogs (max).")); return; }
            if (plugin.countActive(pd) >= plugin.config.maxDogsActive) { context.sendMessage(Message.raw("Max " + plugin.config.maxDogsActive + " dogs active at once.")); return; }
            DogData newDog = new DogData(); newDog.id = UUID.randomUUID().toString(); newDog.name = plugin.randomDogName(type, pd); newDog.type = type; newDog.variant = plugin.randomVariantFor(type); newDog.isActive = true; newDog.spawnedAt = System.currentTimeMillis();
            pd.dogs.add(newDog); plugin.spawnDogNpc(newDog, uuid, ref, world, store); plugin.savePlayerData(uuid);
            context.sendMessage(Message.raw("Your new " + type + " '" + newDog.name + "' (" + newDog.variant + ") has appeared. [" + plugin.shortId(newDog.id) + "]"));
        }
    }

    public static class SpawnPickSub extends AbstractPlayerCommand {
        private final FenmenexDogs plugin;
        private final RequiredArg<String> typeArg;
        private final RequiredArg<String> variantArg;
        /**
         * Like spawn, but the variant is chosen by the caller.
         */
        public SpawnPickSub(FenmenexDogs plugin) { super("spawnpick", "(OP) Spawn specific variant: /gdog spawnpick <dog|corgi> <variant>"); requireNoPermission(); this.plugin = plugin; typeArg = withRequiredArg("type", "dog or corgi", ArgTypes.STRING); variantArg = withRequiredArg("variant", "variant name (see /gdog variants)", ArgTypes.STRING); }
        @Override protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            if (!plugin.isOp(playerRef)) { context.sendMessage(Message.raw("OP-only.")); return; }
            String type = typeArg.get(context).toLowerCase(Locale.ROOT);
            String variant = variantArg.get(context);
            String resolvedType;
            String[] pool;
            if (type.startsWith("cor")) { resolvedType = "Corgi"; pool = CORGI_VARIANTS; }
            else if (type.startsWith("dog")) { resolvedType = "Dog"; pool = DOG_COATS; }
            else { context.sendMessage(Message.raw("Usage: /gdog spawnpick <dog|corgi> <variant>")); return; }
            String matched = null;
            // Matches ignoring case and stores the value as spelled in the array, so "golden_red"
            // is saved as "Golden_Red".
            for (String v : pool) if (v.equalsIgnoreCase(variant)) { matched = v; break; }
            if (matched == null) { context.sendMessage(Message.raw("Unknown variant '" + variant + "'. Use /gdog variants for list.")); return; }
            UUID uuid = playerRef.getUuid(); PlayerData pd = plugin.loadPlayerData(uuid); pd.playerName = playerRef.getUsername();
            if (pd.dogs.size() >= plugin.config.maxDogsOwned) { context.sendMessage(Message.raw("Max dogs owned (" + plugin.config.maxDogsOwned + ").")); return; }
            if (plugin.countActive(pd) >= plugin.config.maxDogsActive) { context.sendMessage(Message.raw("Max " + plugin.config.maxDogsActive + " dogs active.")); return; }
            DogData newDog = new DogData(); newDog.id = UUID.randomUUID().toString(); newDog.name = plugin.randomDogName(resolvedType, pd); newDog.type = resolvedType; newDog.variant = matched; newDog.isActive = true; newDog.spawnedAt = System.currentTimeMillis();
            pd.dogs.add(newDog); plugin.spawnDogNpc(newDog, uuid, ref, world, store); plugin.savePlayerData(uuid);
            context.sendMessage(Message.raw("Spawned " + resolvedType + " '" + newDog.name + "' (" + matched + ") [" + plugin.shortId(newDog.id) + "]"));
        }
    }

    public static class VariantsSub extends AbstractPlayerCommand {
        private final FenmenexDogs plugin;
        public VariantsSub(FenmenexDogs plugin) { super("variants", "List all color variants"); requireNoPermission(); this.plugin = plugin; }
        @Override protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Lists both variant arrays as they are stored, underscores included.
            context.sendMessage(Message.raw("Dog variants (" + DOG_COATS.length + "):"));
            context.sendMessage(Message.raw("  " + String.join(", ", DOG_COATS)));
            context.sendMessage(Message.raw("Corgi variants (" + CORGI_VARIANTS.length + ", coat_scarf):"));
            context.sendMessage(Message.raw("  " + String.join(", ", CORGI_VARIANTS)));
            context.sendMessage(Message.raw("Use: /gdog spawnpick <dog|corgi> <variant> (OP)"));
        }
    }

    public static class PreviewSub extends AbstractPlayerCommand {
        private final FenmenexDogs plugin;
        /**
         * Toggles the preview: a second run clears it.
         */
        public PreviewSub(FenmenexDogs plugin) { super("preview", "(OP) Spawn all 20 variants around you to compare. Toggle off to clear."); requireNoPermission(); this.plugin = plugin; }
        @Override protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            if (!plugin.isOp(playerRef)) { context.sendMessage(Message.raw("OP-only.")); return; }
            UUID owner = playerRef.getUuid();
            // An existing preview entry for this player means toggle off, so a second run clears
            // instead of spawning another ring.
            if (plugin.previewEntities.containsKey(owner)) { plugin.clearPreview(owner); context.sendMessage(Message.raw("Preview cleared.")); return; }
            plugin.startPreview(owner, ref, world, store, context);
        }
    }

    public static class ListSub extends AbstractPlayerCommand {
        private final FenmenexDogs plugin;
        public ListSub(FenmenexDogs plugin) { super("list", "List your dogs"); requireNoPermission(); this.plugin = plugin; }
        @Override protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            UUID uuid = playerRef.getUuid(); PlayerData pd = plugin.loadPlayerData(uuid);
            // Lists the roster with short ids that call, dismiss, name and remove accept as
            // prefixes.
            if (pd.dogs.isEmpty()) { context.sendMessage(Message.raw("You have no dogs. Craft a Dog Spawner Block or ask an OP.")); return; }
            context.sendMessage(Message.raw("Your dogs (" + pd.dogs.size() + "/" + plugin.config.maxDogsOwned + ", active " + plugin.countActive(pd) + "/" + plugin.config.maxDogsActive + "):"));
            // Offline means flagged active without a live NPC, so the dog returns on join; resting
            // means dismissed.
            for (DogData dog : pd.dogs) { String status = dog.entityUuid != null ? "active" : (dog.deathCooldownUntil > System.currentTimeMillis() ? "respawn in " + (dog.deathCooldownUntil - System.currentTimeMillis()) / 1000 + "s" : (dog.isActive ? "offline" : "resting")); String dn = dog.name != null ? dog.name : "unnamed"; String dv = dog.variant != null ? dog.variant : "default"; context.sendMessage(Message.raw("  [" + plugin.shortId(dog.id) + "] " + dn + " (" + dog.type + "/" + dv + ") - " + status)); }
        }
    }

    public static class ComeSub extends AbstractPlayerCommand {
        private final FenmenexDogs plugin;
        /**
         * Pulls every live dog to the caller.
         */
        public ComeSub(FenmenexDogs plugin) { super("come", "Teleport all your dogs to you"); requireNoPermission(); this.plugin = plugin; }
        @Override protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            UUID uuid = playerRef.getUuid(); PlayerData pd = plugin.loadPlayerData(uuid);
            TransformComponent ptc = store.getComponent(ref, TransformComponent.getComponentType()); if (ptc == null) return;
            Vector3d pp = ptc.getPosition(); int count = 0;
            for (DogData dog : pd.dogs) {
                // Dogs in any world are moved, each on its own world's thread.
                if (dog.entityUuid == null) continue; World dw = plugin.findEntityWorld(dog.entityUuid); if (dw == null) continue;
                UUID euuid = dog.entityUuid; String dogId = dog.id;
                dw.execute(() -> {
                    try {
                        Ref<EntityStore> dr = dw.getEntityRef(euuid); if (dr == null || !dr.isValid()) return;
                        Store<EntityStore> ds = dw.getEntityStore().getStore();
                        TransformComponent dtc = ds.getComponent(dr, TransformComponent.getComponentType());
                        // Each dog goes to its own hash-based angle 2 units from the caller, so
                        // several dogs spread out instead of stacking.
                        if (dtc != null) { double a = Math.toRadians((dogId.hashCode() & 0x7FFFFFFF) % 360); dtc.setPosition(new Vector3d(pp.x()+Math.cos(a)*2, pp.y(), pp.z()+Math.sin(a)*2)); }
                        plugin.setLockedTargetByRef(dr, ds, ref);
                    } catch (Exception e) {}
                });
                // Counts queued moves, not confirmed ones; a dog that disappears before its task
                // runs is still counted.
                count++;
            }
            plugin.savePlayerData(uuid); context.sendMessage(Message.raw(count + " dog(s) came to you."));
        }
    }

    public static class CallSub extends AbstractPlayerCommand {
        private final FenmenexDogs plugin;
        private final RequiredArg<String> idArg;
        public CallSub(FenmenexDogs plugin) { super("call", "Call a dismissed dog back: /gdog call <id|name>"); requireNoPermission(); this.plugin = plugin; idArg = withRequiredArg("id", "dog id/name", ArgTypes.STRING); }
        @Override protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) { plugin.callDog(context, store, ref, playerRef, world, idArg.get(context)); }
    }

    public static class DismissSub extends AbstractPlayerCommand {
        private final FenmenexDogs plugin;
        private final RequiredArg<String> idArg;
        public DismissSub(FenmenexDogs plugin) { super("dismiss", "Dismiss (despawn) a dog: /gdog dismiss <id|name>"); requireNoPermission(); this.plugin = plugin; idArg = withRequiredArg("id", "dog id/name", ArgTypes.STRING); }
        @Override protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) { plugin.dismissDog(context, playerRef, idArg.get(context)); }
    }

    /**
     * Checks run in this order: found, not already live, off cooldown, free slot. The dog then
     * spawns beside the caller in the caller's current world.
     */
    private void callDog(CommandContext context, Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef playerRef, World world, String query) {
        UUID uuid = playerRef.getUuid(); PlayerData pd = loadPlayerData(uuid); DogData dog = findDog(pd, query);
        if (dog == null) { context.sendMessage(Message.raw("Dog not found: " + query)); return; }
        if (dog.entityUuid != null) { context.sendMessage(Message.raw(dog.name + " is already active.")); return; }
        if (dog.deathCooldownUntil > System.currentTimeMillis()) { long left = (dog.deathCooldownUntil - System.currentTimeMillis()) / 1000; context.sendMessage(Message.raw(dog.name + " is recovering (" + left + "s).")); return; }
        if (countActive(pd) >= config.maxDogsActive) { context.sendMessage(Message.raw("Max " + config.maxDogsActive + " dogs active. Dismiss one first.")); return; }
        dog.isActive = true; spawnDogNpc(dog, uuid, ref, world, store); savePlayerData(uuid); context.sendMessage(Message.raw(dog.name + " called!"));
    }
    /**
     * Sets isActive to false after despawning, so the dog stays away across rejoins until called.
     */
    private void dismissDog(CommandContext context, PlayerRef playerRef, String query) {
        UUID uuid = playerRef.getUuid(); PlayerData pd = loadPlayerData(uuid); DogData dog = findDog(pd, query);
        if (dog == null) { context.sendMessage(Message.raw("Dog not found: " + query)); return; }
        if (dog.entityUuid == null) { context.sendMessage(Message.raw(dog.name + " is not active.")); return; }
        despawnDogEntity(dog); dog.isActive = false; savePlayerData(uuid); context.sendMessage(Message.raw(dog.name + " dismissed."));
    }

    public static class NameSub extends AbstractPlayerCommand {
        private final FenmenexDogs plugin; private final RequiredArg<String> idArg; private final RequiredArg<String> nameArg;
        /**
         * Renames a dog found by id, id prefix or current name.
         */
        public NameSub(FenmenexDogs plugin) { super("name", "Rename: /gdog name <id|name> <new name>"); requireNoPermission(); this.plugin = plugin; idArg = withRequiredArg("id", "dog id/name", ArgTypes.STRING); nameArg = withRequiredArg("new_name", "new name", ArgTypes.STRING); }
        @Override protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            String query = idArg.get(context); String newName = nameArg.get(context);
            UUID uuid = playerRef.getUuid(); PlayerData pd = plugin.loadPlayerData(uuid); DogData dog = plugin.findDog(pd, query);
            if (dog == null) { context.sendMessage(Message.raw("Dog not found: " + query)); return; }
            // The new name is stored as typed, with no check for duplicates or length. findDog
            // matches names before id prefixes, so the new name becomes a lookup key.
            String old = dog.name; dog.name = newName; plugin.savePlayerData(uuid); context.sendMessage(Message.raw("Renamed " + (old == null ? "dog" : old) + " to '" + newName + "'."));
        }
    }

    public static class RemoveSub extends AbstractPlayerCommand {
        private final FenmenexDogs plugin;
        private final RequiredArg<String> idArg;
        public RemoveSub(FenmenexDogs plugin) { super("remove", "Remove: /gdog remove <id|name>"); requireNoPermission(); this.plugin = plugin; idArg = withRequiredArg("id", "dog id/name", ArgTypes.STRING); }
        @Override protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            String query = idArg.get(context); UUID uuid = playerRef.getUuid(); PlayerData pd = plugin.loadPlayerData(uuid); DogData dog = plugin.findDog(pd, query);
            if (dog == null) { context.sendMessage(Message.raw("Dog not found: " + query)); return; }
            // Does the same as the page's release but removes by object instead of by index, then
            // saves.
            String name = dog.name != null ? dog.name : dog.type; plugin.despawnDogEntity(dog); pd.dogs.remove(dog); plugin.savePlayerData(uuid); context.sendMessage(Message.raw(name + " has been released."));
        }
    }

    public static class StatusSub extends AbstractPlayerCommand {
        private final FenmenexDogs plugin;
        public StatusSub(FenmenexDogs plugin) { super("status", "Plugin status"); requireNoPermission(); this.plugin = plugin; }
        @Override protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Counts over the cached rosters, which include players who have left since their data
            // was loaded.
            int total = 0, active = 0, owners = plugin.playerDataCache.size();
            for (PlayerData pd : plugin.playerDataCache.values()) { total += pd.dogs.size(); for (DogData d : pd.dogs) if (d.entityUuid != null) active++; }
            context.sendMessage(Message.raw("FenmenexDogs v2.0.0 - " + owners + " players, " + active + "/" + total + " dogs active."));
        }
    }

    // ===== PREVIEW / COMPARE: spawn all 20 variants in a ring around the player =====
    private void startPreview(UUID owner, Ref<EntityStore> ownerRef, World world, Store<EntityStore> owningStore, CommandContext ctx) {
        // Preview NPCs are never put in the lookup maps or a roster, so ticks and damage systems
        // ignore them and only clearPreview or the scheduled cleanup removes them.
        TransformComponent tc = owningStore.getComponent(ownerRef, TransformComponent.getComponentType());
        if (tc == null) return;
        Vector3d center = tc.getPosition();
        float yaw = tc.getRotation().yaw();
        List<UUID> spawned = new ArrayList<>();
        // The list is registered before anything spawns, so the queued spawn tasks add into it and
        // a second /gdog preview finds the entry.
        previewEntities.put(owner, spawned);

        NPCPlugin np = NPCPlugin.get();
        int dogIdx = np.getIndex(DOG_ROLE);
        int corgiIdx = np.getIndex(CORGI_ROLE);
        // If either role is missing, the entry is removed again so the next run tries a fresh
        // preview instead of clearing.
        if (dogIdx < 0 || corgiIdx < 0) { previewEntities.remove(owner); ctx.sendMessage(Message.raw("Preview failed: roles not found.")); return; }

        ctx.sendMessage(Message.raw("--- Preview: all " + (DOG_COATS.length + CORGI_VARIANTS.length) + " variants (clockwise from front) ---"));
        ctx.sendMessage(Message.raw("Auto-despawn in " + config.previewDurationSeconds + "s. Use /gdog preview again to clear early."));

        // Spawn in a ring of radius 5m, alternating Dog/Corgi, in fixed order:
        // dogs at slots 0,2,4,... corgis at slots 1,3,5,...
        double radius = 5.0;
        // 20 with the current arrays: even slots take DOG_COATS[i / 2] and odd slots
        // CORGI_VARIANTS[i / 2], so slot 6 is Golden and slot 7 is Tan_Green.
        int total = DOG_COATS.length + CORGI_VARIANTS.length;
        for (int i = 0; i < total; i++) {
            String type;
            String variant;
            int roleIdx;
            if (i % 2 == 0) { type = "Dog"; variant = DOG_COATS[i / 2]; roleIdx = dogIdx; }
            else { type = "Corgi"; variant = CORGI_VARIANTS[i / 2]; roleIdx = corgiIdx; }
            // Slots are spread evenly around the circle: slot 5 of 20 is a quarter turn, giving an
            // offset of 0 in x and +5 in z.
            double angle = (i / (double)total) * 2 * Math.PI;
            Vector3d spawnPos = new Vector3d(center.x() + Math.cos(angle) * radius, center.y(), center.z() + Math.sin(angle) * radius);
            // Every preview NPC takes the player's yaw instead of facing the centre.
            Rotation3f spawnRot = new Rotation3f(0.0F, yaw, 0.0F);

            world.execute(() -> {
                try {
                    Pair<Ref<EntityStore>, NPCEntity> result = np.spawnEntity(owningStore, roleIdx, spawnPos, spawnRot, null, null);
                    if (result == null) return;
                    Ref<EntityStore> npcRef = result.first();
                    UUIDComponent uc = owningStore.getComponent(npcRef, UUIDComponent.getComponentType());
                    // The UUID is recorded first, so the NPC can still be cleared even if applying
                    // the variant fails.
                    if (uc != null) spawned.add(uc.getUuid());
                    applyVariant(npcRef, type, variant, owningStore);
                    // Clear LockedTarget slots of preview dogs
                    try { clearLockedTarget(npcRef, owningStore); } catch (Exception e2) {}
                } catch (Exception e) {}
            });

            // The numbered list printed to chat follows the same slot order as the ring.
            ctx.sendMessage(Message.raw("  " + (i + 1) + ". " + type + "_" + variant));
        }

        // Auto-cleanup
        ScheduledFuture<?> cleanup = HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
            // Clears the preview and tells the owner, if still online.
            try {
                clearPreview(owner);
                PlayerRef p = Universe.get().getPlayer(owner);
                if (p != null) p.sendMessage(Message.raw("Preview auto-cleared after " + config.previewDurationSeconds + "s."));
            } catch (Exception e) {}
        }, config.previewDurationSeconds, TimeUnit.SECONDS);
        // Stored so a manual clear can cancel this task before it fires.
        previewCleanupTasks.put(owner, cleanup);
    }

    private void clearPreview(UUID owner) {
        // Both entries are removed first, so a second call for the same owner finds nothing and
        // returns. When the scheduled cleanup calls this, cancel(false) on its own running task
        // does not stop it.
        List<UUID> ents = previewEntities.remove(owner);
        ScheduledFuture<?> task = previewCleanupTasks.remove(owner);
        if (task != null) task.cancel(false);
        if (ents == null) return;
        // Each UUID is removed from the first world that has a valid ref, on that world's thread,
        // after looking the ref up again.
        for (UUID u : ents) {
            for (World world : Universe.get().getWorlds().values()) {
                Ref<EntityStore> ref = world.getEntityRef(u);
                if (ref != null && ref.isValid()) {
                    world.execute(() -> { try { Ref<EntityStore> r2 = world.getEntityRef(u); if (r2 != null && r2.isValid()) world.getEntityStore().getStore().removeEntity(r2, RemoveReason.REMOVE); } catch (Exception e) {} });
                    break;
                }
            }
        }
    }

    // ===== HEART PARTICLES: spawn heart particles above a position =====
    private void spawnHearts(Vector3d pos) {
        try {
            // The effect shows half a unit above the dog and is sent to every connected player.
            Position hp = new Position(pos.x(), pos.y() + 0.5, pos.z());
            // Uses the Merchant_Sold particle system
            SpawnParticleSystem pkt = new SpawnParticleSystem(
                "Merchant_Sold", hp, (Direction)null, 1.0f, (Color)null, 0.0f);
            for (PlayerRef pr : Universe.get().getPlayers()) { try { pr.getPacketHandler().writeNoCache(pkt); } catch (Exception e) {} }
        } catch (Exception e) {}
    }

    // ===== Spawner block placement: remove the placed block and spawn a new dog =====
    public class DogSpawnerPlaceSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
        /**
         * Only placements of the spawner block item by a player entity are handled; all other
         * placements pass unchanged.
         */
        public DogSpawnerPlaceSystem() { super(PlaceBlockEvent.class); }
        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull PlaceBlockEvent event) {
            // Only our block
            ItemStack held = event.getItemInHand();
            // The check uses the item in hand, not the block already in the world.
            if (held == null) return;
            if (!SPAWNER_BLOCK_ID.equals(held.getItemId())) return;
            Vector3i targetBlock = event.getTargetBlock();
            if (targetBlock == null) return;

            // Only player entities can use the spawner block; the placing entity's PlayerRef also
            // gives the owner.
            PlayerRef owner = chunk.getComponent(index, PlayerRef.getComponentType()); if (owner == null) return;
            UUID uuid = owner.getUuid();
            PlayerData pd = loadPlayerData(uuid); pd.playerName = owner.getUsername();

            // Over either limit the placement is cancelled, so no block is placed and no dog is
            // created.
            if (pd.dogs.size() >= config.maxDogsOwned) {
                event.setCancelled(true);
                owner.sendMessage(Message.raw("You already own " + config.maxDogsOwned + " dogs (max)."));
                return;
            }
            if (countActive(pd) >= config.maxDogsActive) {
                event.setCancelled(true);
                owner.sendMessage(Message.raw("Max " + config.maxDogsActive + " dogs can be active at once."));
                return;
            }

            World world = store.getExternalData().getWorld(); if (world == null) return;
            final int bx = targetBlock.x, by = targetBlock.y, bz = targetBlock.z;
            // The placer's ref is kept so spawnDogNpc can read the owner's position and lock the
            // new dog onto them.
            final Ref<EntityStore> ownerRef = chunk.getReferenceTo(index);

            world.execute(() -> {
                // The placed block is cleared to Empty first, and the new dog then gets a 50/50
                // type, a random variant and a name free in the roster.
                try {
                    // Remove the placed block
                    world.setBlock(bx, by, bz, "Empty", 0);
                    // Pick random type + variant + name
                    String type = rng.nextBoolean() ? "Corgi" : "Dog";
                    // The roster entry is added before spawning. If the role is missing, the dog
                    // stays in the roster without a live NPC.
                    String variant = randomVariantFor(type);
                    DogData newDog = new DogData(); newDog.id = UUID.randomUUID().toString(); newDog.name = randomDogName(type, pd); newDog.type = type; newDog.variant = variant; newDog.isActive = true; newDog.spawnedAt = System.currentTimeMillis();
                    pd.dogs.add(newDog);
                    // Spawn at target position
                    Vector3d spawnPos = new Vector3d(bx + 0.5, by, bz + 0.5);
                    // Spawns at the centre of the placed block at its y, facing the owner.
                    spawnDogNpc(newDog, uuid, ownerRef, world, store, spawnPos);
                    savePlayerData(uuid);
                    owner.sendMessage(Message.raw("A new " + type + " '" + newDog.name + "' (" + variant + ") has appeared! [" + shortId(newDog.id) + "]"));
                } catch (Exception e) {}
            });
        }
        @Nullable public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
    }
}
