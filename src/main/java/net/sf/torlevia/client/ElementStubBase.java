package net.sf.torlevia.client;

/**
 * An element of the Android instrumentation driver (in.co.torlevia.android): its type, such as
 * "button", and its arguments, relations to other elements coming last. toArray gives it as plain
 * values, the form in which a step travels to the device.
 */
public class ElementStubBase {
	protected String elementType;
	protected Object[] args;

	public ElementStubBase(String elementType, Object[] args) {
		this.elementType = elementType;
		this.args = args == null ? new Object[0] : args;
	}

	public ElementStubBase(String elementType) {
		this(elementType, new Object[0]);
	}

	/**
	 * Adds the relation (such as "under") to rel as this element's last argument and returns this
	 * element, so relations chain.
	 */
	protected ElementStubBase relation(String relation, ElementStubBase rel) {
		args = mergeArrays(args, new Object[] { new ElementStubBase(relation, new Object[] { rel }) });
		return this;
	}

	/** {type, arg, ...}; an element among the arguments becomes an array of its own. */
	public Object[] toArray() {
		Object[] array = new Object[args.length + 1];
		array[0] = elementType;
		for (int i = 0; i < args.length; i++) {
			array[i + 1] = args[i] instanceof ElementStubBase ? ((ElementStubBase) args[i]).toArray() : args[i];
		}
		return array;
	}

	/** The items of first, then those of second, in a new array. */
	public static Object[] mergeArrays(Object[] first, Object[] second) {
		Object[] merged = new Object[first.length + second.length];
		System.arraycopy(first, 0, merged, 0, first.length);
		System.arraycopy(second, 0, merged, first.length, second.length);
		return merged;
	}
}
