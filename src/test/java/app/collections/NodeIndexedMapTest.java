/*
 * Checks NodeIndexedMap's insertion order, its put and remove results, its ascending, descending
 * and additions-aware iterators, and its equality. Each test builds maps with filled and reads
 * iteration order through keys, which can remove an entry partway through to show what a live
 * iterator then yields.
 */
package app.collections;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class NodeIndexedMapTest {

    /**
     * Keys are put in argument order, so the map's order matches the arguments.
     */
    public static NodeIndexedMap<String, Integer> filled(String... keys) {
        NodeIndexedMap<String, Integer> map = new NodeIndexedMap<>();
        // The value is the first letter's place in the alphabet, e.g. "c" gives 'c' - 'a' + 1 = 3.
        for (String key : keys) map.put(key, key.charAt(0) - 'a' + 1);
        return map;
    }

    /** The keys an iterator yields, removing the given key when it is about to yield "from". */
    public static List<String> keys(Iterator<Map.Entry<String, Integer>> iterator, LinkedNodeMap<String, Integer> map, String from, String removed) {
        List<String> keys = new ArrayList<>();
        while (iterator.hasNext()) {
            String key = iterator.next().getKey();
            keys.add(key);
            // The removal happens right after the iterator yields from, so the check shows whether
            // a later entry is skipped. A from of "" matches no key here, so nothing is removed.
            if (key.equals(from)) map.remove(removed);
        }
        return keys;
    }

    @Test
    public void putAppendsNewKeysAndKeepsExistingValues() {
        NodeIndexedMap<String, Integer> map = filled("a", "b", "c");

        assertNull(map.put("d", 4));
        // put returns the old value 2, and findNode below still finds 2, so putting an existing
        // key leaves its stored value unchanged.
        assertEquals(Integer.valueOf(2), map.put("b", 20));
        assertEquals(4, map.size);
        assertTrue(map.contains("d"));
        assertEquals(Integer.valueOf(2), map.findNode("b").value);
        assertEquals(Arrays.asList("a", "b", "c", "d"), keys(map.iterator(), map, "", ""));
        assertEquals("[a=1, b=2, c=3, d=4]", map.toString());

        map = new NodeIndexedMap<>();
        map.put("a", null);
        map.put("b", 2);
        // The old value of "a" was null, so put returns null here too.
        assertNull(map.put("a", null));
        map.remove("a");
        assertEquals("[b=2]", map.toString());
        assertTrue(map.contains("b"));
    }

    @Test
    public void removingDuringIterationYieldsExactlyTheRemainingEntries() {
        NodeIndexedMap<String, Integer> map = filled("a", "b", "c", "d");
        // Removing "b" while at "a" drops it from the rest of the walk, leaving a, c, d.
        assertEquals(Arrays.asList("a", "c", "d"), keys(map.iterator(), map, "a", "b"));
        // The map now holds a, c, d. Removing "d" at "a" leaves a, c, and removing "c" below
        // leaves only "a", which is why size is 1.
        assertEquals(Arrays.asList("a", "c"), keys(map.iterator(), map, "a", "d"));
        assertEquals(Integer.valueOf(3), map.remove("c"));
        assertEquals(1, map.size);

        map = filled("a", "b", "c", "d");
        // Descending from d, removing "c" while at "d" skips it, so the walk gives d, b, a.
        assertEquals(Arrays.asList("d", "b", "a"), keys(map.descendingIterator(), map, "d", "c"));
        assertEquals(Arrays.asList("d", "b"), keys(map.descendingIterator(), map, "d", "a"));

        map = filled("a", "b", "c");
        assertEquals(Arrays.asList("a", "c"), keys(map.iteratorWithAdditions(), map, "a", "b"));
        // Removing the entry just yielded ("a") still lets the walk go on to "c", and the map ends
        // with only c.
        assertEquals(Arrays.asList("a", "c"), keys(map.iteratorWithAdditions(), map, "a", "a"));
        assertEquals("[c=3]", map.toString());
    }

    @Test
    public void theAdditionsIteratorYieldsEntriesPutAfterItStarted() {
        NodeIndexedMap<String, Integer> map = filled("a", "b");
        Iterator<Map.Entry<String, Integer>> iterator = map.iteratorWithAdditions();
        Iterator<Map.Entry<String, Integer>> fixed = map.iterator();
        List<String> keys = new ArrayList<>();
        while (iterator.hasNext()) {
            String key = iterator.next().getKey();
            keys.add(key);
            // The put happens while the walk is at the last entry, so only an iterator that sees
            // additions can still reach "c".
            if (key.equals("b")) map.put("c", 3);
        }

        assertEquals(Arrays.asList("a", "b", "c"), keys);
        // fixed was made before the put, though it is walked after it, and it yields only a and b.
        assertEquals(Arrays.asList("a", "b"), keys(fixed, map, "", ""));
    }

    @Test
    public void mapsWithTheSameEntriesInTheSameOrderAreEqual() {
        assertEquals(filled("a", "b", "c"), filled("a", "b", "c"));
        assertEquals(filled("a", "b", "c").hashCode(), filled("a", "b", "c").hashCode());
        // The same entries in a different order make the maps unequal, so equality depends on
        // order.
        assertNotEquals(filled("a", "b", "c"), filled("a", "c", "b"));
        assertNotEquals(filled("a", "b"), filled("a", "b", "c"));
    }

}
