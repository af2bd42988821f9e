package pl.com.pixel.med.utils;

import java.util.Arrays;

public class Converter {

	public static String arrayToString(byte[] array) {
		return Arrays.toString(array);
	}

	/** Parses a decimal number, ignoring the padding around it. */
	public static double string2double(String value) throws NumberFormatException {
		return Double.parseDouble(value.trim());
	}
}
