// Stand-in of the Hytale server: a world: its entities, its blocks, and its own thread that runs tasks in order.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class World {
    private final String name;
    private final EntityStore entityStore;
    private final Map<String, String> blocks = new ConcurrentHashMap<>();
    private final AtomicInteger pending = new AtomicInteger();
    private final ThreadPoolExecutor thread = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), task -> {
        Thread t = new Thread(task, "world");
        t.setDaemon(true);
        return t;
    });

    public World(String name) {
        this.name = name;
        entityStore = new EntityStore(this);
        entityStore.getStore().registerSystem(DamageModule.get().applyDamage);
    }

    public String getName() { return name; }

    public EntityStore getEntityStore() { return entityStore; }

    public void execute(Runnable task) {
        pending.incrementAndGet();
        thread.execute(() -> {
            try { task.run(); } catch (RuntimeException e) { HytaleServer.print("task failed: " + e); } finally { pending.decrementAndGet(); }
        });
    }

    /** Waits until every task given so far, and those they gave, has run. */
    public void drain() {
        try { while (pending.get() > 0) Thread.sleep(1); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    public void close() { thread.shutdownNow(); }

    public Ref<EntityStore> getEntityRef(UUID uuid) {
        for (Ref<EntityStore> ref : entityStore.getStore().getRefs()) {
            UUIDComponent id = entityStore.getStore().getComponent(ref, UUIDComponent.getComponentType());
            if (id != null && id.getUuid().equals(uuid)) return ref;
        }
        return null;
    }

    public void setBlock(int x, int y, int z, String blockKey, int rotation) { blocks.put(x + " " + y + " " + z, blockKey); }

    public String getBlock(int x, int y, int z) { return blocks.getOrDefault(x + " " + y + " " + z, "Empty"); }
}
