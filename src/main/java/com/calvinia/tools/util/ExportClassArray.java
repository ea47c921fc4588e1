package com.calvinia.tools.util;

import java.lang.reflect.Array;

public class ExportClassArray extends AExport {

	static short[][][] data;
	static short[] dataClass;

	/**
	 * Each level above the innermost rows becomes a new Object[], but the short[] rows are the
	 * input's own arrays, so the result shares them with values. A 2x3x4 input gives an Object[2]
	 * holding two Object[3] of short[4].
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
	 * Returns the very array it was given.
	 */
	private static Object ParseToArray(short[] values) {
		Object result;
		result = values;
		for (int i = 0; i < values.length; ++i) {
			Array.setShort(result, i, values[i]);
		}
		return result;
	}

	@Override
	void exec(String[] args) throws Exception
	{
	}

	/**
	 * Only short[][][], short[] and byte[][] are converted; any other type reaches binarize as
	 * null. Exceptions are printed here and not rethrown.
	 */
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
