// Stand-in of the Hytale server: builds an object from keyed fields (a page's event data).
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.KeyedCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class BuilderCodec<T> {
    private final Supplier<T> supplier;
    private final List<BiConsumer<T, Map<String, String>>> fields;

    private BuilderCodec(Supplier<T> supplier, List<BiConsumer<T, Map<String, String>>> fields) { this.supplier = supplier; this.fields = fields; }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> supplier) { return new Builder<>(supplier); }

    public T decode(Map<String, String> data) {
        T object = supplier.get();
        for (BiConsumer<T, Map<String, String>> field : fields) field.accept(object, data);
        return object;
    }

    public static class Builder<T> {
        private final Supplier<T> supplier;
        private final List<BiConsumer<T, Map<String, String>>> fields = new ArrayList<>();

        private Builder(Supplier<T> supplier) { this.supplier = supplier; }

        public <V> Field<T> append(KeyedCodec<V> key, BiConsumer<T, V> setter, Function<T, V> getter) {
            fields.add((object, data) -> { if (data.containsKey(key.key)) setter.accept(object, key.codec.decode(data.get(key.key))); });
            return new Field<>(this);
        }

        public BuilderCodec<T> build() { return new BuilderCodec<>(supplier, fields); }
    }

    public record Field<T>(Builder<T> builder) {
        public Builder<T> add() { return builder; }
    }
}
