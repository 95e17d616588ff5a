import java.util.Map;

import ej.util.map.WeakValueHashMap;

/**
 * Shows a mapping leaving a WeakValueHashMap once nothing else holds its value.
 */
public class Example {

	public static void main(String[] args) throws InterruptedException {
		Map<String, Object> map = new WeakValueHashMap<String, Object>();
		Object kept = new StringBuilder("kept value");
		Object dropped = new StringBuilder("dropped value");
		map.put("kept", kept);
		map.put("dropped", dropped);
		System.out.println("get(\"kept\") = " + map.get("kept"));
		System.out.println("before: size " + map.size() + ", keys " + map.keySet());

		// Drop the only strong reference to one value, then ask the collector for it.
		dropped = null;
		// System.gc is only a request, so it is retried, at most 100 times, until the dropped
		// mapping goes.
		for (int i = 0; i < 100 && map.size() == 2; i++) {
			System.gc();
			Thread.sleep(10);
		}
		System.out.println("after:  size " + map.size() + ", keys " + map.keySet());
		// This use keeps the value reachable until here.
		System.out.println("still held: " + kept);
	}
}
