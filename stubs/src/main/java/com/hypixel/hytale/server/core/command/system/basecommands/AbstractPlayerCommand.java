// Stand-in of the Hytale server: a command that a player types, with sub-commands and required arguments by position.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

public abstract class AbstractPlayerCommand {
    private final String name;
    private final List<RequiredArg<?>> args = new ArrayList<>();
    private final Map<String, AbstractPlayerCommand> subCommands = new LinkedHashMap<>();
    private boolean permissionRequired = true;

    protected AbstractPlayerCommand(String name, String description) { this.name = name; }

    public String getName() { return name; }

    protected void requireNoPermission() { permissionRequired = false; }

    protected <T> RequiredArg<T> withRequiredArg(String name, String description, Function<String, T> type) {
        RequiredArg<T> arg = new RequiredArg<>(name, type);
        args.add(arg);
        return arg;
    }

    protected void addSubCommand(AbstractPlayerCommand command) { subCommands.put(command.name, command); }

    protected abstract void execute(CommandContext context, Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef playerRef, World world);

    /** Runs the words after this command's name: a sub-command's name, else this command's arguments. */
    public void run(PlayerRef sender, List<String> words, String path) {
        path = path + name;
        AbstractPlayerCommand sub = words.isEmpty() ? null : subCommands.get(words.get(0).toLowerCase(Locale.ROOT));
        if (sub != null) { sub.run(sender, words.subList(1, words.size()), path + " "); return; }
        if (permissionRequired && !PermissionsModule.get().hasPermission(sender.getUuid(), "*")) { sender.sendMessage(Message.raw("You may not use " + path + ".")); return; }
        if (words.size() != args.size()) {
            StringBuilder usage = new StringBuilder("Usage: " + path);
            for (RequiredArg<?> arg : args) usage.append(" <").append(arg.name).append(">");
            sender.sendMessage(Message.raw(usage.toString()));
            return;
        }
        Map<RequiredArg<?>, Object> values = new HashMap<>();
        for (int i = 0; i < args.size(); i++) values.put(args.get(i), args.get(i).type.apply(words.get(i)));
        Ref<EntityStore> ref = sender.getReference();
        World world = sender.getWorld();
        execute(new CommandContext(sender, values), world.getEntityStore().getStore(), ref, sender, world);
    }
}
