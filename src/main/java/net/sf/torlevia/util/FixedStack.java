package net.sf.torlevia.util;

import java.util.Stack;

/**
 * A stack of at most capacity items. Pushing onto a full stack drops the oldest item (the bottom,
 * index 0) first, so the newest items are kept.
 */
public class FixedStack<T> extends Stack<T> {
	private static final long serialVersionUID = 1L;

	private final int capacity;

	public FixedStack(int capacity) {
		this.capacity = capacity;
	}

	@Override
	public T push(T item) {
		if (size() == capacity) remove(0);
		return super.push(item);
	}
}
