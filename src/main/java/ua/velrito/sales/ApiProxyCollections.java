/*
 * Raw-typed, fixed-arity wrappers over Map.ofEntries and Set.of that return immutable collections;
 * ApiProxy builds its two header-name sets with setOf.
 */
package ua.velrito.sales;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/** Фабрики неизменяемых коллекций. */
public final class ApiProxyCollections {

    public static Map mapOf(Object k1, Object v1, Object k2, Object v2,
            Object k3, Object v3, Object k4, Object v4, Object k5, Object v5,
            Object k6, Object v6, Object k7, Object v7, Object k8, Object v8,
            Object k9, Object v9, Object k10, Object v10) {
        // Map.ofEntries throws on any null key or value or on a duplicate key, so all ten pairs
        // must be distinct and non-null.
        return Map.ofEntries(new AbstractMap.SimpleEntry<>(k1, v1), new AbstractMap.SimpleEntry<>(k2, v2),
                new AbstractMap.SimpleEntry<>(k3, v3), new AbstractMap.SimpleEntry<>(k4, v4),
                new AbstractMap.SimpleEntry<>(k5, v5), new AbstractMap.SimpleEntry<>(k6, v6),
                new AbstractMap.SimpleEntry<>(k7, v7), new AbstractMap.SimpleEntry<>(k8, v8),
                new AbstractMap.SimpleEntry<>(k9, v9), new AbstractMap.SimpleEntry<>(k10, v10));
    }

    /**
     * Exactly five distinct, non-null elements are required, or Set.of throws. Both header lists
     * in ApiProxy depend on this.
     */
    public static Set setOf(Object a, Object b, Object c, Object d, Object e) {
        // Lookups in the result are case-sensitive, so ApiProxy lowercases header names before
        // calling contains.
        return Set.of(a, b, c, d, e);
    }
}
