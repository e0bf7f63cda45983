/*
 * Makes a Properties table hand out its keys and entries in ascending String order. keys(),
 * keySet() and entrySet() each build a new sorted snapshot on every call, so later changes to the
 * table do not show up in one already returned. Removing from or adding to a returned set leaves
 * the table untouched. Every key must be a String, or these methods throw ClassCastException.
 */
package de.alvivik.jinto.core.model;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public class ResourceProperties extends Properties {

    private static final long serialVersionUID = 2599470309541701391L;

    public ResourceProperties() {
	super();
    }
    
    /**
     * The enumerator copies and sorts the keys once, when it is created.
     */
    public synchronized Enumeration<Object> keys() {
	return new ResourceEnumerator(super.keys());
    }
    
    public Set<Object> keySet() {
	// Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
	Set<Object> set = new TreeSet<Object>(new Comparator<Object>(){
	    public int compare(Object o1, Object o2) {
		String key1 = (String)o1;
		String key2 = (String)o2;
		return key1.compareTo(key2);
	    }
	});
	// addAll copies into the TreeSet, so the returned set is detached from the table.
	set.addAll(super.keySet());
	return set;
    }
    
    public Set<Map.Entry<Object, Object>> entrySet() {
	// Entries are ordered by key alone; values play no part in the order.
	Set<Map.Entry<Object, Object>> set = new TreeSet<Map.Entry<Object, Object>>(new Comparator<Map.Entry<Object, Object>>(){
	    public int compare(Map.Entry<Object, Object> e1, Map.Entry<Object, Object> e2) {
		String key1 = (String)e1.getKey();
		String key2 = (String)e2.getKey();
		return key1.compareTo(key2);
	    }
	});
	set.addAll(super.entrySet());
	return set;
    }
    
    private static class ResourceEnumerator implements Enumeration<Object> {
	
	private List<String> enumList;
	private int index;
	
	ResourceEnumerator(Enumeration<Object> e) {
	    enumList = new LinkedList<String>();
	    
	    while (e.hasMoreElements()) {
		enumList.add((String)e.nextElement());
	    }
	    // Sorting here, rather than on each call, gives every pass of one enumerator the same
	    // fixed order.
	    Collections.sort(enumList);
	    
	    index = 0;
	}
	
	public boolean hasMoreElements() {
	    if (enumList.size() > index) {
		return true;
	    } else {
		return false;
	    }
	}

	public Object nextElement() {
	    // Calling this past the last element makes the list's get throw IndexOutOfBoundsException.
	    Object object = enumList.get(index);
	    index++;
	    return object;
	}
    }
}
