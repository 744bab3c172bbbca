/*
 * Keeps at most capacity strings in insertion order and drops the oldest when a new one arrives at
 * a full queue. Items come back out newest first, and toString lists them oldest first, one per
 * line.
 */
package net.sf.torlevia.util;

import java.util.LinkedList;

public class FixedQueue {
    LinkedList<String> q = new LinkedList<String>();

    private final int capacity;

    public FixedQueue(int capacity) {
        this.capacity = capacity;
    }

    public void add(String item) {
        // With capacity 3 holding a, b, c, adding d polls a first, leaving b, c, d.
        if (q.size() == capacity) q.poll();
        q.add(item);
    }

    public boolean isEmpty() {
        return q.isEmpty();
    }

    public String getAndRemoveLastItem() {
        // LinkedList.getLast throws on an empty list, so callers check isEmpty first.
        String item = q.getLast();
        q.removeLast();
        return item;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < q.size(); i++) {
            sb.append(q.get(i));
            sb.append("\n");
        }
        return sb.toString();
    }

}
