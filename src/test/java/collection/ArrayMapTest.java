/*
 * JUnit tests of ArrayMap checked against a HashMap holding the same entries. They cover put, get
 * and remove results, equals and hashCode across map types, null keys and values, keys with equal
 * hash codes, and how the hashes array grows, shrinks and is recycled through the static
 * small-array cache.
 */
package collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ArrayMapTest {

    @Test
    public void putGetRemoveAndCompareWithAMap() {
        ArrayMap<String, Integer> map = new ArrayMap<>();
        Map<String, Integer> expected = new HashMap<>();
        for (String key : new String[] { "one", "two", "three" }) {
            assertNull(map.put(key, key.length()));
            expected.put(key, key.length());
        }
        // put on an existing key returns the old value 3 and replaces it, so expected gets the
        // same update to stay comparable.
        assertEquals(Integer.valueOf(3), map.put("two", 2));
        expected.put("two", 2);
        assertEquals(Integer.valueOf(5), map.get("three"));
        assertTrue(map.containsKey("one"));
        assertTrue(map.containsValue(2));
        assertFalse(map.containsValue(4));
        // indexOfValue gives -1 for a missing value; for 3, held only by "one", it gives the slot
        // that keyAt reads back.
        assertEquals(-1, map.indexOfValue(4));
        assertEquals("one", map.keyAt(map.indexOfValue(3)));
        assertTrue(map.equals(expected));
        // Equal contents must give the same hashCode as HashMap, as the Map contract requires for
        // maps that are equal.
        assertEquals(expected.hashCode(), map.hashCode());

        assertEquals(Integer.valueOf(3), map.remove("one"));
        assertNull(map.remove("one"));
        assertFalse(map.equals(expected));
        expected.remove("one");
        assertTrue(map.equals(expected));
        expected.put("two", 7);
        assertFalse(map.equals(expected));
        assertEquals(2, map.size());
        // Either order is accepted, so the test does not fix the order in which entries are
        // stored.
        assertTrue(map.toString().equals("{two=2, three=5}") || map.toString().equals("{three=5, two=2}"));
        map.clear();
        assertTrue(map.isEmpty());
        assertEquals("{}", map.toString());
    }

    @Test
    public void nullKeysValuesAndSharedHashes() {
        ArrayMap<Object, Object> map = new ArrayMap<>();
        map.put(null, "nothing");
        map.put("k", null);
        // "Aa" and "BB" share one hash code
        map.put("Aa", 1);
        map.put("BB", 2);
        assertEquals("nothing", map.get(null));
        assertNull(map.get("k"));
        assertTrue(map.containsKey("k"));
        // The only null value is under k, so both lookups must land on the same index.
        assertEquals(map.indexOfKey("k"), map.indexOfValue(null));
        assertEquals(1, map.get("Aa"));
        assertEquals(2, map.get("BB"));
        assertFalse(map.containsKey("Ab"));

        Map<Object, Object> same = new HashMap<>();
        same.put(null, "nothing");
        same.put("k", null);
        same.put("Aa", 1);
        same.put("BB", 2);
        assertTrue(map.equals(same));
        same.remove("k");
        same.put("other", null);
        assertFalse(map.equals(same));

        ArrayMap<Object, Object> copy = new ArrayMap<>();
        // Re-inserting in reverse index order checks that equals and hashCode do not depend on
        // insertion order.
        for (int i = map.size() - 1; i >= 0; i--) {
            copy.put(map.keyAt(i), map.valueAt(i));
        }
        assertTrue(map.equals(copy));
        assertEquals(map.hashCode(), copy.hashCode());
        // Removing one of two keys with the same hash must leave the other reachable.
        assertEquals(1, map.remove("Aa"));
        assertEquals(2, map.get("BB"));
        assertNotEquals(map, copy);

        map.put("self", map);
        // A map that holds itself prints a placeholder instead of recursing in toString.
        assertTrue(map.toString().contains("self=(this Map)"));
    }

    @Test
    public void growsShrinksAndReusesCachedArrays() {
        ArrayMap<Integer, Integer> map = new ArrayMap<>();
        int[] capacities = new int[30];
        for (int i = 0; i < 30; i++) {
            map.put(i, i * 10);
            // hashes.length after each put records the capacity, so the growth steps can be
            // checked.
            capacities[i] = map.hashes.length;
        }
        // below 4 to 4, below 8 to 8, then by half again
        assertEquals(4, capacities[3]);
        assertEquals(8, capacities[4]);
        // At 9 entries the full array of 8 grows by half to 12, then 12 grows to 18. Thirty
        // entries pass through 27 to 27 + 13 = 40.
        assertEquals(12, capacities[8]);
        assertEquals(18, capacities[12]);
        assertEquals(40, capacities[29]);
        for (int i = 0; i < 30; i++) {
            assertEquals(Integer.valueOf(i * 10), map.get(i));
        }
        for (int i = 29; i >= 2; i--) {
            assertEquals(Integer.valueOf(i * 10), map.remove(i));
        }
        // After removals down to 2 entries the capacity must be 8 again, not the 40 reached while
        // growing.
        assertEquals(8, map.hashes.length);
        assertEquals(Integer.valueOf(10), map.get(1));
        assertEquals(2, map.size());

        ArrayMap<String, String> small = new ArrayMap<>();
        small.put("a", "1");
        // The cache is static and shared, so the count is read first and only its change is
        // checked.
        int cached = ArrayMap.smallArrayCacheSize;
        small.remove("a");
        // Emptying a one-entry map, which has capacity 4, hands its arrays to the cache and raises
        // the count by one.
        assertEquals(cached + 1, ArrayMap.smallArrayCacheSize);
        Object[] recycled = ArrayMap.smallArrayCache;
        ArrayMap<String, String> next = new ArrayMap<>();
        next.put("b", "2");
        // The next new map takes that same keysAndValues array back, and the count drops again.
        assertSame(recycled, next.keysAndValues);
        assertEquals(cached, ArrayMap.smallArrayCacheSize);
        // A recycled array must not carry the old key a into the new map.
        assertNull(next.get("a"));
        assertEquals(1, next.size());
        assertEquals("2", next.get("b"));
    }
}
