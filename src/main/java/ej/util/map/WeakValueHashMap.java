package ej.util.map;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * WeakValueHashMap is a class implementing the Map interface with a configurable
 * size. Adding elements to a Map may remove other elements of this Map, then
 * calling {@link #size()} may return a smaller value
 * than expected.
 *
 * <h2> Usage : </h2>
 *
 * To use WeakValueHashMap, you have to declare an instance of WeakValueHashMap :
 *
 * <pre>
 * Map<K, V> weakHashMap = new WeakValueHashMap<K, V>(final int capacity);
 * </pre>
 *
 * When a value of the map is added, a WeakReferences to the value is created, in
 * order to allow the GarbageCollector to clear those elements.
 *
 * @param <K>
 *            Keys in the WeakValueHashMap.
 * @param <V>
 *            Values in the WeakValueHashMap.
 *
 */
public class WeakValueHashMap<K, V> implements Map<K, V> {

	/**
	 * Default capacity of the Map.
	 */
	public static final int INITIAL_CAPACITY = 16;

	/**
	 * Inner Map used to stock elements (key, weak reference to the value).
	 */
	private final Map<K, WeakValue> map;

	/**
	 * Queue for GarbageCollected elements.
	 */
	private final ReferenceQueue<V> queue;

	/**
	 * A class for weak values.
	 */
	private class WeakValue extends WeakReference<V> {
		/**
		 * The reference keeps the key because a collected reference returns null for its value,
		 * and cleanup must still find the entry to drop.
		 */
		K key; // always needed for map cleaning

		public WeakValue(K key, V referent, ReferenceQueue<V> q) {
			// Registering with the queue lets the collector enqueue this wrapper once its value is
			// cleared, so cleanup can poll it.
			super(referent, q);
			this.key = key;
		}
	}

	/**
	 * Initializes an empty map, with the initial capacity parameter.
	 *
	 */
	public WeakValueHashMap() {
		this(INITIAL_CAPACITY);
	}

	/**
	 * Initializes an empty map, with the capacity parameter.
	 *
	 * @param initialCapacity
	 *            The initial capacity of the map.
	 */
	public WeakValueHashMap(int initialCapacity) {
		this.map = new HashMap<K, WeakValue>(initialCapacity);
		this.queue = new ReferenceQueue<V>();
	}

	/**
	 * Removes from the map the elements who has been GC'ed.
	 */
	private void cleanup() {
		WeakValue v;
		// The cast holds because put is the only place that registers references with this queue.
		// The loop drains every pending reference before returning.
		while ((v = (WeakValue) queue.poll()) != null) {
			// the key may have been mapped to a newer value since
			if (map.get(v.key) == v) {
				map.remove(v.key);
			}
		}
	}

	/**
	 * Returns the value coming from a WeakValue object.
	 *
	 * @param obj
	 *            The WeakValue object.
	 * @return The value contained by the WeakValue object.
	 */
	private V getValue(WeakValue obj) {
		// This returns null both for a missing key and for a value collected before cleanup
		// removed its entry.
		return (obj == null) ? null : obj.get();
	}

	/**
	 * Removes all the elements of this map.
	 */
	@Override
	public void clear() {
		map.clear();
	}

	/**
	 * Returns true if this map contains the key parameter.
	 *
	 * @param key
	 *            The key to be checked.
	 * @return true if the key is contained by this map, false otherwise.
	 */
	@Override
	public boolean containsKey(Object key) {
		// This does not drain the queue, so a key whose value was collected can still be reported
		// until a later cleanup.
		return map.containsKey(key);
	}

	/**
	 * Returns true if the value is contained in this map.
	 *
	 * @param value
	 *            The value to check.
	 * @return true if the value is contained in this map, false otherwise.
	 */
	@Override
	public boolean containsValue(Object value) {
		cleanup();
		for (WeakValue wval : map.values()) {
			// Values are compared by identity, not equals, so an equal but distinct object does
			// not match.
			if (value == getValue(wval)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a Set View of the mappings contained in this map.
	 *
	 * @return The Set View objects.
	 */
	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		cleanup();
		Set<Map.Entry<K, V>> entrySet = new HashSet<Map.Entry<K, V>>();
		for (Map.Entry<K, WeakValue> mapEntry : map.entrySet()) {
			// The result is a copy. Changing it or its entries never writes back to this map.
			entrySet.add(new AbstractMap.SimpleEntry<K, V>(mapEntry.getKey(), getValue(mapEntry.getValue())));
		}
		return entrySet;
	}

	/**
	 * Returns the value of the specified key in this map.
	 *
	 * @param key
	 *            The key to check.
	 * @return the associated value in this map, or null.
	 */
	@Override
	public V get(Object key) {
		return getValue(map.get(key));
	}

	/**
	 * Returns true if there is no element in this map.
	 *
	 * @return true if there is no element in this map, false otherwise.
	 */
	@Override
	public boolean isEmpty() {
		cleanup();
		return (map.isEmpty());
	}

	/**
	 * Returns a set view of the keys contained in this map.
	 *
	 * @return set view of the keys contained in the map.
	 */
	@Override
	public Set<K> keySet() {
		cleanup();
		// This is the inner map's live key set, so removing a key from it removes that mapping.
		return (map.keySet());
	}

	/**
	 * Associates the specified value with the specified key in this map. If the
	 * map previously contained a mapping for the key, the old value is replaced
	 * by the specified value.
	 *
	 * @param key
	 * @param value
	 *
	 * @return the previous value associated with key, or null if there was no
	 *         mapping for key. A null return can also indicate that the map
	 *         previously associated null with key.
	 */
	@Override
	public V put(K key, V value) {
		cleanup();
		// Each put gets a new wrapper, even for the same value, so cleanup's identity check spares
		// the newer mapping.
		return getValue(map.put(key, new WeakValue(key, value, queue)));
	}

	/**
	 * Copies all the mappings from the specified map to this map.
	 *
	 * @param m
	 *            Mappings to be stored in this map.
	 */
	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		for (Map.Entry<? extends K, ? extends V> e : m.entrySet()) {
			put(e.getKey(), e.getValue());
		}
	}

	/**
	 * Removes the mapping for the specified key from this map if present.
	 *
	 * @param key
	 *            Key to be removed.
	 */
	@Override
	public V remove(Object key) {
		return getValue(map.remove(key));
	}

	/**
	 * Returns the number of key-value mappings in this map.
	 *
	 * @return the number of key-value mappings in this map.
	 */
	@Override
	public int size() {
		cleanup();
		return map.size();
	}

	/**
	 * Returns a Collection view of the values contained in the map.
	 *
	 * @return a collection of the values contained in the map.
	 */
	@Override
	public Collection<V> values() {
		cleanup();
		// The size only presizes the list. It also runs cleanup a second time.
		Collection<V> values = new ArrayList<V>(this.size());
		for (WeakValue wval : map.values()) {
			values.add(getValue(wval));
		}
		return values;
	}
}
