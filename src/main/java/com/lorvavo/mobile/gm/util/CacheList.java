package com.lorvavo.mobile.gm.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 分段缓存列表
 *
 * A growing list kept in fixed-size sections, so that a long patrol's nodes can be written out
 * section by section (TrackService.save walks getSectionSize()/getSectionList(i)) instead of as
 * one huge list. Items are read back by their overall index with get(i). The name only labels
 * the list in logs. Not thread-safe on its own; TrackService uses it from synchronized methods.
 */
public class CacheList<T> {

	/** Items per section. */
	private static final int SECTION_SIZE = 100;

	private final String name;
	private final List<List<T>> sections = new ArrayList<List<T>>();
	private int size;

	public CacheList(String name) {
		this.name = name;
	}

	public int size() {
		return size;
	}

	/**
	 * The item at the overall index, counting across sections. Throws IndexOutOfBoundsException
	 * outside 0..size()-1, as a List does.
	 */
	public T get(int index) {
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException(name + ": index " + index + ", size " + size);
		}
		// Every section before the last is full, so index 234 is section 2, position 34.
		return sections.get(index / SECTION_SIZE).get(index % SECTION_SIZE);
	}

	/**
	 * Appends the item, opening a new section when the last one is full.
	 */
	public void add(T item) {
		List<T> last = sections.isEmpty() ? null : sections.get(sections.size() - 1);
		// Only the last section can be partly filled, which keeps the division in get correct.
		if (last == null || last.size() >= SECTION_SIZE) {
			last = new ArrayList<T>(SECTION_SIZE);
			sections.add(last);
		}
		last.add(item);
		size++;
	}

	/** Number of sections (0 for an empty list). */
	public int getSectionSize() {
		return sections.size();
	}

	/**
	 * The items of one section, in the order they were added; read-only.
	 */
	public List<T> getSectionList(int section) {
		// A read-only view, not a copy: later adds to this section show in it. A bad section index
		// throws IndexOutOfBoundsException.
		return Collections.unmodifiableList(sections.get(section));
	}

	@Override
	public String toString() {
		return "CacheList[" + name + ", size=" + size + ", sections=" + sections.size() + "]";
	}
}
