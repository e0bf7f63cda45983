package de.alvivik.jinto.ui.editor.outline;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * One segment of the keys in the outline tree: the keys of a bundle split at the outline
 * separator. A node whose path is a key of the bundle carries that key.
 */
public class OutlineNode {

	private final String fName;
	private String fKey;
	private final Map<String, OutlineNode> fChildren = new TreeMap<String, OutlineNode>();

	public OutlineNode(String name) {
		fName = name;
	}

	/**
	 * Adds the key below this node, one child per segment.
	 */
	public void add(String key, char separator) {
		OutlineNode node = this;
		int start = 0;
		while (start <= key.length()) {
			int end = key.indexOf(separator, start);
			if (end < 0) {
				end = key.length();
			}
			String segment = key.substring(start, end);
			OutlineNode child = node.fChildren.get(segment);
			if (child == null) {
				child = new OutlineNode(segment);
				node.fChildren.put(segment, child);
			}
			node = child;
			start = end + 1;
		}
		node.fKey = key;
	}

	public String getName() {
		return fName;
	}

	/**
	 * The key of the bundle this node stands for, null for a node that only groups keys.
	 */
	public String getKey() {
		return fKey;
	}

	public Collection<OutlineNode> getChildren() {
		return fChildren.values();
	}
}
