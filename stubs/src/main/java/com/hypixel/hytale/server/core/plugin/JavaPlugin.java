// Stand-in of the Hytale server: a plugin, loaded from the class that its manifest.json names.
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonObject;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public abstract class JavaPlugin {
    private final JavaPluginInit init;
    private final Registry registry = new Registry();

    protected JavaPlugin(JavaPluginInit init) { this.init = init; }

    protected void setup() { }

    protected void start() { }

    protected void shutdown() { }

    public Path getDataDirectory() { return init.dataDirectory(); }

    public Registry getEntityStoreRegistry() { return registry; }

    public Registry getCommandRegistry() { return registry; }

    public Registry getEventRegistry() { return registry; }

    /** Creates the plugin that manifest.json names, then sets it up and starts it. */
    public static JavaPlugin load(Path dataDirectory) {
        JsonObject manifest = HytaleServer.json("manifest.json");
        if (manifest == null) throw new IllegalStateException("no manifest.json on the class path");
        try {
            JavaPlugin plugin = (JavaPlugin) Class.forName(manifest.get("Main").getAsString()).getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit(dataDirectory));
            plugin.setup();
            plugin.start();
            HytaleServer.print(manifest.get("Name").getAsString() + " " + manifest.get("Version").getAsString() + " started, data in " + dataDirectory);
            return plugin;
        } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }

    public void stop() { shutdown(); }

    public static class Registry {
        public void registerSystem(EntityEventSystem<EntityStore, ?> system) { Universe.get().world.getEntityStore().getStore().registerSystem(system); }

        public void registerCommand(AbstractPlayerCommand command) { Universe.get().commands.put(command.getName(), command); }

        public <E> void registerGlobal(Class<E> type, Consumer<E> listener) { Universe.get().listeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(event -> listener.accept(type.cast(event))); }

        public <E> void register(Class<E> type, Consumer<E> listener) { registerGlobal(type, listener); }
    }
}
