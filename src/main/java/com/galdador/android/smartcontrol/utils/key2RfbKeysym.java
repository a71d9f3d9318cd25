/*
 * Converts Android input into 32-bit keysyms through two static lookups: one for key codes that
 * have no character and one for typed characters. 0 means no keysym.
 */
package com.galdador.android.smartcontrol.utils;

import android.view.KeyEvent;

/**
 * Maps Android key codes and characters to the X11 keysyms that the RFB protocol sends.
 */
public class key2RfbKeysym {

	/**
	 * Enter gives Return (0xff0d) and Del gives BackSpace (0xff08); any other key code gives 0.
	 */
	public static int keycode2keysym(int keycode) {
		switch (keycode) {
		case KeyEvent.KEYCODE_ENTER:
			return 0xff0d;
		case KeyEvent.KEYCODE_DEL:
			return 0xff08;
		default:
			return 0;
		}
	}

	/**
	 * A Latin-1 character is its own keysym; any other character is 0x01000000 plus its code point.
	 */
	public static int char2keysym(char c) {
		if (c <= 0xff) {
			return c;
		}
		// For example, é (0xE9) stays 233, while € (U+20AC) becomes 0x010020AC.
		return 0x01000000 + c;
	}
}
