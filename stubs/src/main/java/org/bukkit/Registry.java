// Stand-in for the game server's API (org.bukkit): registries of materials, enchantments and effects by key.
package org.bukkit;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.potion.PotionEffectType;

/**
 * A final class here, where Bukkit's Registry is an interface, so nothing else can implement it.
 */
public final class Registry<T extends Keyed> implements Iterable<T> {
    public static final Registry<Material> MATERIAL = new Registry<>(() -> Arrays.asList(Material.values()));
    public static final Registry<Enchantment> ENCHANTMENT = new Registry<>(Enchantment::values);
    public static final Registry<PotionEffectType> EFFECT = new Registry<>(PotionEffectType::values);

    private final Supplier<Iterable<T>> source;
    private Map<NamespacedKey, T> byKey;

    private Registry(Supplier<Iterable<T>> source) {
        this.source = source;
    }

    private synchronized Map<NamespacedKey, T> map() {
        if (byKey == null) {
            byKey = new LinkedHashMap<>();
            for (T t : source.get()) byKey.put(t.getKey(), t);
        }
        return byKey;
    }

    public T get(NamespacedKey key) {
        return key == null ? null : map().get(key);
    }

    @Override
    public Iterator<T> iterator() {
        return map().values().iterator();
    }
}
