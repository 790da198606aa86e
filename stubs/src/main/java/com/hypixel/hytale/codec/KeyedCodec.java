// Stand-in of the Hytale server: a codec under a key.
package com.hypixel.hytale.codec;

public class KeyedCodec<T> {
    public final String key;
    public final Codec<T> codec;

    public KeyedCodec(String key, Codec<T> codec) { this.key = key; this.codec = codec; }
}
