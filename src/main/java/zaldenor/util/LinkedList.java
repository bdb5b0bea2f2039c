package zaldenor.util;

import java.util.ArrayList;

/**
 * Values in arrival order, read one after another from a cursor that reset() rewinds.
 */
public class LinkedList {

	private ArrayList values = new ArrayList();
	private int cursor = 0;

	public void append(Object value) {
		values.add(value);
	}

	public void reset() {
		cursor = 0;
	}

	public Object nextElement() {
		return cursor < values.size() ? values.get(cursor++) : null;
	}

	public int size() {
		return values.size();
	}
}
