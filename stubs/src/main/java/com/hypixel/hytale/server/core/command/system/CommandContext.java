// Stand-in of the Hytale server: a command's sender and its parsed arguments.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Map;

public class CommandContext {
    private final PlayerRef sender;
    private final Map<RequiredArg<?>, Object> values;

    public CommandContext(PlayerRef sender, Map<RequiredArg<?>, Object> values) { this.sender = sender; this.values = values; }

    public void sendMessage(Message message) { sender.sendMessage(message); }

    public Object get(RequiredArg<?> arg) { return values.get(arg); }
}
