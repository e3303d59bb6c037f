/*
 * First-in first-out queue over a synchronized LinkedList: insert appends at the tail and remove
 * takes the head, returning null when empty.
 */
package org.bellaria.db.helper;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Queue {

	protected List q = null;

	public Queue() {
		q = Collections.synchronizedList(new LinkedList());
	}

	public void insert(Object obj) {
		synchronized (q) {
			q.add(obj);
		}
	}

	public Object remove() {
		// The size check and the removal share one lock, so two removers cannot both take the last
		// element.
		synchronized (q) {
			if (q.size() == 0) {
				return null;
			}
			return q.remove(0);
		}
	}

	public boolean isEmpty() {
		synchronized (q) {
			return q.isEmpty();
		}
	}
	public int size(){
		return q.size();
	}
	public Iterator iterator(){
		return q.iterator();
	}
	public boolean contains(Object o){
		return q.contains(o);
	}
	
}
