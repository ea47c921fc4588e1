/*
 * Exports array data held in static fields of a class named on the command line. exec loads that
 * class, reads each of its declared static fields through reflection, and passes every
 * short[][][], short[] or byte[][] value with the field's name to parse. parse wraps the value
 * with the matching ParseToArray overload and hands it to ExportTxtArray.binarize with the
 * directory ".".
 */
package com.calvinia.tools.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ExportClassArray extends AExport {

	static short[][][] data;
	static short[] dataClass;

	/**
	 * Builds an Object[] for the outer level and one for each middle level, whose leaves are the
	 * input's own short[] rows. Each setShort writes an element back into that same row, so
	 * {{{1,2}}} becomes Object[]{Object[]{short[]{1,2}}}, sharing its row with the field.
	 */
	private static Object ParseToArray(short[][][] values) {
		Object result;
		Object subResult;
		Object subSubResult;
		result = new Object[values.length];

		for (int i = 0; i < values.length; ++i) {
			subResult = new Object[values[i].length];

			for (int j = 0; j < values[i].length; ++j) {
				subSubResult = values[i][j];

				for (int k = 0; k < values[i][j].length; ++k) {
					Array.setShort(subSubResult, k, values[i][j][k]);
				}
				Array.set(subResult, j, subSubResult);
			}

			Array.set(result, i, subResult);
		}

		return result;
	}

	/**
	 * Same shape one level down: an Object[] holding the input's own byte[] rows.
	 */
	private static Object ParseToArray(byte[][] values) {
		Object result;
		Object subSubResult;
		result = new Object[values.length];

		for (int i = 0; i < values.length; ++i) {
			subSubResult = values[i];
			for (int j = 0; j < values[i].length; ++j) {
				Array.setByte(subSubResult, j, values[i][j]);
			}
			Array.set(result, i, subSubResult);
		}

		return result;
	}

	/**
	 * Returns the given array itself after writing each element back into it.
	 */
	private static Object ParseToArray(short[] values) {
		Object result;
		result = values;
		for (int i = 0; i < values.length; ++i) {
			Array.setShort(result, i, values[i]);
		}
		return result;
	}

	/**
	 * -i names the class whose static short[][][], short[] and byte[][] fields are exported, each
	 * to a file named after the field.
	 */
	@Override
	void exec(String[] args) throws Exception
	{
		for (int i = 0; i < args.length; i++) {
			if (args[i].compareToIgnoreCase("-i") == 0 && i + 1 < args.length) {
				className = args[i + 1];
				i++;
			}
		}

		if (className != null) {
			// Class.forName initializes the class, so its static initializers run before the
			// fields are read. getDeclaredFields lists only fields declared in this class, not
			// inherited ones.
			for (Field field : Class.forName(className).getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers()))
					continue;
				field.setAccessible(true);
				Object value = field.get(null);
				// A null field, or a field of any other type, fails these checks and is skipped.
				if (value instanceof short[][][] || value instanceof short[] || value instanceof byte[][])
					parse(field.getName(), value);
			}
		} else {
			Util.ERR("no data file to parse");
		}
	}

	public void parse(String filename, Object data) {

		try {
			Object array = null;
			if (data instanceof short[][][]) {
				array = ParseToArray((short[][][]) data);
			} else if (data instanceof short[]) {
				array = ParseToArray((short[]) data);
			} else if (data instanceof byte[][]) {
				array = ParseToArray((byte[][]) data);
			}

			ExportTxtArray.binarize(filename, array, ".");

		} catch (Exception e) {
			// Errors are printed and dropped here, so one failing field does not stop exec from
			// exporting the rest.
			e.printStackTrace();
		}

	}

	@Override
	void parse(String filename) throws Exception {

	}

	String className = null;

	public static void main(String[] args) {
		try {
			ExportClassArray m = new ExportClassArray();
			m.exec(args);
		} catch (Exception e) {
			Util.LOG("error while executing :" + e);
		}

	}

}
