// Stand-in for SimpleMap of a small collections library that no registry serves: a plain hash
// map.
package com.github.collections.map;

import java.util.HashMap;

public class SimpleMap<K, V> extends HashMap<K, V> {
}
