/*
 * Maps a fixed set of font display names to font files in the system fonts folder. The two arrays
 * are parallel and matched by index.
 */
package com.galdador.android.smartcontrol.utils;

import java.util.Arrays;
import java.util.List;

public class FontManager {
	public static final String FONT_FILE_FOLDER = "/system/fonts/";

	public static final String TYPE_ROBOTO_LIGHT_PATH = FONT_FILE_FOLDER
			+ "Roboto-Light.ttf";
	public static final String TYPE_ROBOTO_REGULAR_PATH = FONT_FILE_FOLDER
			+ "Roboto-Regular.ttf";

	/**
	 * Entry i here names the file at arrayFontFile[i]. Both arrays hold seven entries in the same
	 * order.
	 */
	private static String[] arrayFontName = new String[] { "Droid Serif",
			"Roboto Bold", "Roboto Bold Italic", "Roboto Italic",
			"Roboto Light", "Roboto Light Italic", "Roboto Regular" };
	private static String[] arrayFontFile = new String[] {
			"DroidSerif-Regular.ttf", "Roboto-Bold.ttf",
			"Roboto-BoldItalic.ttf", "Roboto-Italic.ttf", "Roboto-Light.ttf",
			"Roboto-LightItalic.ttf", "Roboto-Regular.ttf" };

	/**
	 * Arrays.asList returns a fixed-size view backed by the array, so calling set on the list
	 * changes the shared array.
	 */
	public static List<String> getFontNameList() {
		return Arrays.asList(arrayFontName);
	}

	public static List<String> getFontFileList() {
		return Arrays.asList(arrayFontFile);
	}

	/**
	 * Matches ignoring case, so "roboto light" yields the folder path plus Roboto-Light.ttf. An
	 * unknown name returns null.
	 */
	public static String getFontFile(String fontName) {
		String fontFileName = null;
		int len = arrayFontName.length;
		for (int i = 0; i < len; i++) {
			if (arrayFontName[i].equalsIgnoreCase(fontName)) {
				fontFileName = FONT_FILE_FOLDER + arrayFontFile[i];
				break;
			}
		}
		return fontFileName;
	}
}
