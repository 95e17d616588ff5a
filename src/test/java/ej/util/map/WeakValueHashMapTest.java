/*
 * Exercises WeakValueHashMap through the Map interface: storing and replacing values, removal,
 * lookups, the collection views, and dropping entries whose values the collector has reclaimed.
 * The collection tests call collectUntilSize, which polls size() between System.gc() requests. One
 * test reads the private field "map" by reflection, expecting it to be a map from the same keys to
 * Reference wrappers.
 */
package ej.util.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;

/**
 * Tests the jobs of {@link WeakValueHashMap} and the rules they rest on.
 */
public class WeakValueHashMapTest {

	/**
	 * Calls the collector until the map holds the expected size, in at most 100 rounds.
	 */
	private static void collectUntilSize(Map<?, ?> map, int size) throws InterruptedException {
		// System.gc() is only a request, so the loop stops as soon as the size matches and
		// otherwise gives up after 100 rounds, leaving the caller's assertion to decide.
		for (int i = 0; i < 100 && map.size() != size; i++) {
			System.gc();
			Thread.sleep(10);
		}
	}

	@Test
	public void storesAndReads() {
		Map<String, Object> map = new WeakValueHashMap<String, Object>();
		Object first = new Object();
		Object second = new Object();
		assertNull(map.put("k", first));
		// put returns the value it replaced, so the second put for "k" yields first.
		assertSame(first, map.put("k", second));
		assertSame(second, map.get("k"));
		assertNull(map.get("never"));

		Map<String, Object> copy = new WeakValueHashMap<String, Object>(4);
		copy.putAll(map);
		assertEquals(1, copy.size());
		assertSame(second, copy.get("k"));
	}

	@Test
	public void removes() {
		Map<String, Object> map = new WeakValueHashMap<String, Object>();
		Object a = new Object();
		Object b = new Object();
		map.put("a", a);
		map.put("b", b);
		assertSame(a, map.remove("a"));
		assertFalse(map.containsKey("a"));
		assertNull(map.remove("never"));
		map.clear();
		assertTrue(map.isEmpty());
	}

	@Test
	public void asks() {
		Map<String, String> map = new WeakValueHashMap<String, String>();
		assertTrue(map.isEmpty());
		String value = new String("v");
		map.put("k", value);
		assertTrue(map.containsKey("k"));
		assertFalse(map.containsKey("other"));
		assertTrue(map.containsValue(value));
		// An equal but distinct string is not found, so containsValue is expected to match by
		// identity.
		assertFalse(map.containsValue(new String("v")));
		assertEquals(1, map.size());
		assertFalse(map.isEmpty());
	}

	@Test
	public void views() {
		Map<String, Object> map = new WeakValueHashMap<String, Object>();
		Object a = new Object();
		Object b = new Object();
		map.put("a", a);
		map.put("b", b);
		assertTrue(map.values().contains(a) && map.values().contains(b));
		assertEquals(2, map.values().size());

		// Expects setValue on an entry-set entry not to write through: both keys still return
		// their original values.
		map.entrySet().iterator().next().setValue(new Object());
		assertSame(a, map.get("a"));
		assertSame(b, map.get("b"));

		map.keySet().remove("a");
		assertFalse(map.containsKey("a"));
		assertEquals(1, map.size());
	}

	@Test
	public void letsCollectedValuesGo() throws InterruptedException {
		Map<String, Object> map = new WeakValueHashMap<String, Object>();
		Object held = new Object();
		map.put("held", held);
		// This value has no other strong reference, so it may be collected, while held stays
		// reachable through its local variable.
		map.put("dropped", new Object());
		collectUntilSize(map, 1);
		assertEquals(1, map.size());
		assertTrue(map.keySet().contains("held"));
		assertSame(held, map.get("held"));
	}

	@Test
	public void collectingAReplacedValueKeepsTheNewMapping() throws Exception {
		Map<String, Object> map = new WeakValueHashMap<String, Object>();
		map.put("k", new Object());
		// Hold the old wrapper: once it is unreachable the collector never enqueues it.
		Field inner = WeakValueHashMap.class.getDeclaredField("map");
		inner.setAccessible(true);
		Reference<?> old = (Reference<?>) ((Map<?, ?>) inner.get(map)).get("k");
		Object second = new Object();
		map.put("k", second);
		// Waits the full bound unless cleanup wrongly drops the new mapping.
		collectUntilSize(map, 0);
		// A cleared wrapper shows the collector reclaimed the replaced value, yet the mapping to
		// second must remain.
		assertNull(old.get());
		assertEquals(1, map.size());
		assertSame(second, map.get("k"));
	}
}
