// Stand-in of the Hytale server: argument types: how a word is parsed.
package com.hypixel.hytale.server.core.command.system.arguments.types;

import java.util.function.Function;

public class ArgTypes {
    public static final Function<String, String> STRING = word -> word;
}
