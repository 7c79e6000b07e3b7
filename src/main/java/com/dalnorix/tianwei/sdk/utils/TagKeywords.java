package com.dalnorix.tianwei.sdk.utils;

import java.util.ArrayList;

public class TagKeywords {

	/**
	 * Shared mutable list, seeded with one entry when the class loads.
	 */
	public static ArrayList<String> keyWords = new ArrayList<String>();

	static {
		keyWords.add("player");
	}
}
