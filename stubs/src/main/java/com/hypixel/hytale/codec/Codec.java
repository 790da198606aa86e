// Stand-in of the Hytale server: a codec turns a field's text into its value.
package com.hypixel.hytale.codec;

public interface Codec<T> {
    Codec<String> STRING = text -> text;

    T decode(String text);
}
