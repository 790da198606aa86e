// Stand-in of the Hytale server: the commands that build a custom page; a missing document is an error.
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;

import java.util.ArrayList;
import java.util.List;

public class UICommandBuilder {
    private static final String BUILT_IN = "Pages/BasicTextButton.ui";
    private final List<String> commands = new ArrayList<>();

    public List<String> getCommands() { return commands; }

    public void append(String document) { commands.add("append " + checked(document)); }

    public void append(String selector, String document) { commands.add("append " + selector + " " + checked(document)); }

    public void appendInline(String selector, String markup) { commands.add("appendInline " + selector + " " + markup); }

    public void set(String selector, String value) { commands.add("set " + selector + " = " + value); }

    public void set(String selector, Message value) { commands.add("set " + selector + " = " + value); }

    public void clear(String selector) { commands.add("clear " + selector); }

    private static String checked(String document) {
        if (!document.equals(BUILT_IN) && !HytaleServer.exists("Common/UI/Custom/" + document)) throw new IllegalArgumentException("missing UI document " + document);
        return document;
    }
}
