// Stand-in of the Hytale server: a chat or UI text.
package com.hypixel.hytale.server.core;

public class Message {
    private final String text;
    private java.awt.Color color;

    private Message(String text) { this.text = text; }

    public static Message raw(String text) { return new Message(text); }

    public Message color(java.awt.Color color) { this.color = color; return this; }

    @Override
    public String toString() { return color == null ? text : text + String.format(" (#%06x)", color.getRGB() & 0xFFFFFF); }
}
