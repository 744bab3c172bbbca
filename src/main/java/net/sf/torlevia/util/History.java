/*
 * Tracks back/forward navigation over two FixedStack instances built with 10. add pushes onto back
 * and clears forward. back moves the top of back onto forward but always leaves one entry, so
 * getLatest keeps returning something once an item has been added. forward moves an entry back
 * again, and getLatest peeks at back.
 */
package net.sf.torlevia.util;

public class History<T> {
	FixedStack<T> back = new FixedStack<T>(10); 
	FixedStack<T> forward = new FixedStack<T>(10);
	public void add(T string) {
		back.push(string);
		forward.clear();
	}
	public T getLatest(){
		if(back.size() == 0) return null;
		return back.peek();
	}
	public void back() {
		// Keeps the current entry. On an empty history the pop below still runs.
		if(back.size() == 1) return; 
		T popped = back.pop();
		forward.push(popped);
	}
	public void forward() {
		if(forward.size() == 0) return;
		T popped = forward.pop();
		back.push(popped);
	}
	public String toString(FixedStack stack){
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < stack.size(); i++) {
			if (i != 0) sb.append("\n");
			sb.append(stack.get(i));
		}
		return sb.toString();
	}
	@Override
	public String toString() {
		return "Back:\n" + toString(back) + "\n\nForward:\n" + toString(forward);
	}
	public boolean isEmpty() {
		return back.size() == 0; 
	}
}
