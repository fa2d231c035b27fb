/*
 * Flat table whose rows are stored row-major in one array: field f of row r lives at
 * values[elementLen*r + f]. Cells hold either strings or Integer string resource ids, and the ids
 * are resolved through ctx when read as strings.
 */
package com.garbelio.ipwebcamftp;

import android.content.Context;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class ResourceStrings {
	Context ctx;
	public Object[] values;
	public int elementLen;

	public interface FilterCallback {
		boolean match(Object obj);
	}

	public static ResourceStrings createFromArray(Context ctx, Object[] array, int elementLen) {
		ResourceStrings strings = new ResourceStrings();
		strings.values = array;
		strings.elementLen = elementLen;
		strings.ctx = ctx;
		return strings;
	}

	public static ResourceStrings createFromArrays(Context ctx, Object[]... arrays) {
		// Interleaves parallel columns into rows; for example, arrays {a1,a2} and {b1,b2} give
		// a1,b1,a2,b2 with elementLen 2. Every array must be at least as long as the first.
		Object[] objects = new Object[arrays[0].length * arrays.length];
		for (int i = 0; i < arrays[0].length; i++) {
			for (int j = 0; j < arrays.length; j++) {
				objects[arrays.length * i + j] = arrays[j][i];
			}
		}
		return createFromArray(ctx, objects, arrays.length);
	}

	public String getResourceString(int which, int elementNum) {
		// The first row's cell in this field decides whether to resolve a resource id, and that
		// choice is applied to the requested row. Empty values give null.
		return values.length == 0 ? null
				: (values[elementNum] instanceof Integer ? ctx.getString((Integer) values[elementLen * which + elementNum]) : (String) values[elementLen * which + elementNum]);
	}

	public String[] getResourceStrings(int elementNum) {
		String[] strings = new String[values.length / elementLen];
		if (strings.length == 0)
			return strings;
		else {
			// Here too, the first row's type decides for the whole column.
			if (values[elementNum] instanceof Integer) {
				for (int i = 0; i < values.length / elementLen; i++) {
					strings[i] = ctx.getString((Integer) values[elementLen * i + elementNum]);
				}
			} else {
				for (int i = 0; i < values.length / elementLen; i++) {
					strings[i] = (String) values[elementLen * i + elementNum];
				}
			}
			return strings;
		}
	}

	public CharSequence[] getResourceCS(int elementNum) {
		String[] strings = getResourceStrings(elementNum);
		CharSequence[] charSequences = new CharSequence[strings.length];
		for (int i = 0; i < strings.length; i++) {
			charSequences[i] = strings[i];
		}
		return charSequences;
	}

	public Object getArray(int elementNum) {
		Object result;
		if (values.length < elementLen)
			result = null;
		else {
			// Creates an array typed by the first row's value class, for example Integer[] for
			// resource ids. Gives null when there is no complete row.
			result = Array.newInstance(values[elementNum].getClass(), values.length / elementLen);
			for (int i = 0; i < values.length / elementLen; i++) {
				Array.set(result, i, values[elementLen * i + elementNum]);
			}
		}
		return result;
	}

	public Object getObject(int which, int field) {
		return values[elementLen * which + field];
	}

	public int indexOf(Object value, int field) {
		for (int i = 0; i < count(); i++) {
			if (value.equals(getObject(i, field))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Reads field 0 of a row as an int.
	 */
	public int getSelected(int which) {
		return (Integer) values[elementLen * which];
	}

	public int count() {
		return values.length / elementLen;
	}

	public void set(int which, int field, Object value) {
		values[elementLen * which + field] = value;
	}

	/**
	 * Returns a new table holding the whole rows whose field matches, with the same context.
	 */
	public ResourceStrings filter(int field, FilterCallback filter) {
		List<Object> objects = new ArrayList<Object>();
		for (int i = 0; i < count(); i++) {
			if (filter.match(getObject(i, field))) {
				for (int j = 0; j < elementLen; j++) {
					objects.add(values[elementLen * i + j]);
				}
			}
		}
		return createFromArray(ctx, objects.toArray(), elementLen);
	}
}
