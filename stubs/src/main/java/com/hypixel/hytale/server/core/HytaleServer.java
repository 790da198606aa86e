// Stand-in of the Hytale server: its scheduler, and the console that starts the plugin that manifest.json
// names and reads the verbs of the README from standard input. No AI, physics, rendering or network.
package com.hypixel.hytale.server.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.events.player.AddPlayerToWorldEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.Role;
import com.hypixel.hytale.server.npc.role.support.MarkedEntitySupport;
import org.joml.Vector3d;
import org.joml.Vector3i;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class HytaleServer {
    public static ScheduledExecutorService SCHEDULED_EXECUTOR;
    private static PrintStream out = System.out;
    private final Universe universe = new Universe();
    private final World world = universe.world;
    private final Store<EntityStore> store = world.getEntityStore().getStore();
    private final JavaPlugin plugin;
    private PlayerRef current;

    public HytaleServer(Path dataDirectory, PrintStream out) {
        HytaleServer.out = out;
        SCHEDULED_EXECUTOR = Executors.newScheduledThreadPool(2, task -> { Thread t = new Thread(task, "scheduler"); t.setDaemon(true); return t; });
        new PermissionsModule();
        plugin = JavaPlugin.load(dataDirectory);
    }

    public static void main(String[] args) throws IOException {
        HytaleServer server = new HytaleServer(Path.of(args.length > 0 ? args[0] : "run/mods/FenmenexDogs"), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) if (!line.isBlank()) server.run(line);
        server.stop();
    }

    public static void print(String line) { out.println(line); }

    public static boolean exists(String path) { return HytaleServer.class.getClassLoader().getResource(path) != null; }

    /** The asset pack's JSON file at that path, or null. */
    public static JsonObject json(String path) {
        try (InputStream in = HytaleServer.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) { return null; }
    }

    /** Runs one console line on the world's thread and waits for it and the world tasks it gave. */
    public void run(String line) {
        String[] words = line.trim().split("\\s+");
        world.execute(() -> {
            try { verb(words, line.trim()); }
            catch (IndexOutOfBoundsException | NumberFormatException e) { print("bad arguments for " + words[0]); }
            catch (IllegalStateException e) { print(e.getMessage()); }
        });
        world.drain();
    }

    public void stop() {
        plugin.stop();
        world.drain();
        SCHEDULED_EXECUTOR.shutdownNow();
        world.close();
        print("stopped");
    }

    private void verb(String[] a, String line) {
        switch (a[0]) {
            case "join" -> join(a[1]);
            case "as" -> { current = online(a[1]); print("now " + a[1]); }
            case "leave" -> {
                PlayerRef p = player();
                universe.dispatch(new PlayerDisconnectEvent(p));
                store.removeEntity(p.getReference(), RemoveReason.REMOVE);
                universe.players.remove(p);
                current = universe.players.isEmpty() ? null : universe.players.get(0);
                print(p.getUsername() + " left");
            }
            case "op" -> { PermissionsModule.get().grant(uuid(a[1]), "*"); print(a[1] + " is now OP"); }
            case "tp" -> store.getComponent(player().getReference(), TransformComponent.getComponentType()).setPosition(vector(a));
            case "hold" -> playerOf(player()).getInventory().setActiveHotbarItem(a.length > 1 ? new ItemStack(a[1], a.length > 2 ? Integer.parseInt(a[2]) : 1) : null);
            case "place" -> {
                PlayerRef p = player();
                ItemStack held = playerOf(p).getInventory().getActiveHotbarItem();
                Vector3i at = new Vector3i(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
                if (held == null) { print("nothing held"); return; }
                PlaceBlockEvent event = new PlaceBlockEvent(held, at);
                store.invoke(p.getReference(), event);
                if (event.isCancelled()) { print("placement cancelled"); return; }
                world.setBlock(at.x, at.y, at.z, held.getItemId(), 0);
                print("placed " + held.getItemId() + " at " + at.x + " " + at.y + " " + at.z);
            }
            case "block" -> print("block " + a[1] + " " + a[2] + " " + a[3] + ": " + world.getBlock(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3])));
            case "spawn" -> {
                UUID id = UUID.randomUUID();
                store.addEntity(new Holder<EntityStore>().add(UUIDComponent.getComponentType(), new UUIDComponent(id))
                    .add(TransformComponent.getComponentType(), new TransformComponent(vector(a), new Rotation3f(0, 0, 0)))
                    .add(NPCEntity.getComponentType(), new NPCEntity(new Role(a[1]))).add(EntityStatMap.getComponentType(), new EntityStatMap(100)));
                print("spawned " + a[1] + " " + id.toString().substring(0, 8));
            }
            case "attack" -> {
                Ref<EntityStore> who = entity(a[1]), target = entity(a[2]);
                Damage damage = new Damage(new Damage.EntitySource(who), DamageCause.PHYSICAL, a.length > 3 ? Float.parseFloat(a[3]) : 1);
                store.invoke(target, damage);
                print(damage.isCancelled() ? "damage cancelled" : "damage " + damage.getAmount() + ", " + name(target) + " Health " + health(target));
            }
            case "click" -> playerOf(player()).getPageManager().click(player().getReference(), store, line.substring(5).trim());
            case "entities" -> { for (Ref<EntityStore> ref : store.getRefs()) print(describe(ref)); }
            default -> {
                if (!a[0].startsWith("/")) { print("unknown verb " + a[0]); return; }
                var command = universe.commands.get(a[0].substring(1));
                if (command == null) print("unknown command " + a[0]);
                else command.run(player(), Arrays.asList(a).subList(1, a.length), "/");
            }
        }
    }

    private void join(String name) {
        UUID id = uuid(name);
        if (universe.getPlayer(id) != null) throw new IllegalStateException(name + " is already online");
        PlayerRef p = new PlayerRef(id, name, world);
        Holder<EntityStore> holder = new Holder<EntityStore>().add(UUIDComponent.getComponentType(), new UUIDComponent(id)).add(PlayerRef.getComponentType(), p)
            .add(Player.getComponentType(), new Player()).add(EntityStatMap.getComponentType(), new EntityStatMap(100))
            .add(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(0, 64, 0), new Rotation3f(0, 0, 0)));
        store.addEntity(holder);
        universe.players.add(p);
        current = p;
        print(name + " joined");
        universe.dispatch(new AddPlayerToWorldEvent(holder));
    }

    /** The same name keeps the same UUID across runs. */
    private static UUID uuid(String name) { return UUID.nameUUIDFromBytes(("Player:" + name).getBytes(StandardCharsets.UTF_8)); }

    private PlayerRef player() {
        if (current == null) throw new IllegalStateException("no player: join NAME first");
        return current;
    }

    private PlayerRef online(String name) {
        PlayerRef p = universe.getPlayer(uuid(name));
        if (p == null) throw new IllegalStateException(name + " is not online");
        return p;
    }

    private Player playerOf(PlayerRef p) { return store.getComponent(p.getReference(), Player.getComponentType()); }

    private static Vector3d vector(String[] a) { return new Vector3d(Double.parseDouble(a[a.length - 3]), Double.parseDouble(a[a.length - 2]), Double.parseDouble(a[a.length - 1])); }

    /** A player by name, else the entity whose UUID starts with these characters. */
    private Ref<EntityStore> entity(String who) {
        PlayerRef p = universe.getPlayer(uuid(who));
        if (p != null) return p.getReference();
        for (Ref<EntityStore> ref : store.getRefs()) if (store.getComponent(ref, UUIDComponent.getComponentType()).getUuid().toString().startsWith(who.toLowerCase())) return ref;
        throw new IllegalStateException("no entity " + who);
    }

    private String name(Ref<EntityStore> ref) {
        if (ref == null || !ref.isValid()) return "none";
        PlayerRef p = store.getComponent(ref, PlayerRef.getComponentType());
        NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
        return p != null ? p.getUsername() : npc != null ? npc.getRole().getRoleName() : "entity";
    }

    private String health(Ref<EntityStore> ref) {
        EntityStatMap stats = store.getComponent(ref, EntityStatMap.getComponentType());
        return stats == null ? "none" : String.valueOf(stats.get(EntityStatType.getAssetMap().getIndex("Health")));
    }

    private String describe(Ref<EntityStore> ref) {
        Vector3d pos = store.getComponent(ref, TransformComponent.getComponentType()).getPosition();
        ModelComponent model = store.getComponent(ref, ModelComponent.getComponentType());
        MarkedEntitySupport marks = store.getComponent(ref, MarkedEntitySupport.getComponentType());
        return store.getComponent(ref, UUIDComponent.getComponentType()).getUuid().toString().substring(0, 8) + " " + name(ref)
            + String.format(" at %.1f %.1f %.1f", pos.x, pos.y, pos.z) + " Health " + health(ref)
            + (model == null ? "" : " model " + model.getModel()) + (marks == null ? "" : " LockedTarget " + name(marks.getMarkedEntityRef("LockedTarget")));
    }
}
