/*
 * Describes a paper size by an integer index that selects a row from two parallel tables, one of
 * width-height pairs and one of display names. The constructor copies the name and dimensions for
 * its index into fields, while the static lookups read the tables directly without creating an
 * object. Any index outside 0 to 17 throws ArrayIndexOutOfBoundsException.
 */
package com.velralio.konan.util;

import com.velralio.konan.R;

public class PaperSize {
	String name;
	int width;
	int height;
	int index;

	/**
	 * Each index is the position of its entry in both PAPER_SIZE and PAPER_SIZE_NAME, so a new
	 * size must be appended to both tables in the same order.
	 */
	public static final int INDEX_A4 = 0;
	public static final int INDEX_A5 = 1;
	public static final int INDEX_A6 = 2;
	public static final int INDEX_LETTER = 3;
	public static final int INDEX_STATEMENT = 4;
	public static final int INDEX_EXECUTIVE = 5;
	public static final int INDEX_B5 = 6;
	public static final int INDEX_B6 = 7;
	public static final int INDEX_A3 = 8;
	public static final int INDEX_B4 = 9;
	public static final int INDEX_STANDARD = 10;
	public static final int INDEX_GERMAN_STANDARD_FANFOLD = 11;
	public static final int INDEX_CUSTOM_12 = 12;
	public static final int INDEX_16K_13 = 13;
	public static final int INDEX_16K_14 = 14;
	public static final int INDEX_16K_15 = 15;
	public static final int INDEX_CUSTOM_16 = 16;
	public static final int INDEX_ID_CARD = 17;
	
	public static final float TEXT_SIZE = 14.1f;
	public static final int TEXT_MARGIN_A4_TOP = 100;
	public static final int TEXT_MARGIN_A4_BOTTOM = 100;
	public static final int TEXT_MARGIN_A4_LEFT = 125;
	public static final int TEXT_MARGIN_A4_RIGHT = 125;
	public static final int TEXT_MARGIN_A4_LINE = 5;

	private static final int[] SIZE_A4 = { 827, 1169 };
	private static final int[] SIZE_A5 = { 583, 827 };
	private static final int[] SIZE_A6 = { 413, 583 };
	private static final int[] SIZE_LETTER = { 850, 1100 };
	private static final int[] SIZE_STATEMENT = { 550, 850 };
	private static final int[] SIZE_EXECUTIVE = { 725, 1050 };
	private static final int[] SIZE_B5 = { 717, 1012 };
	private static final int[] SIZE_B6 = { 504, 717 };
	private static final int[] SIZE_A3 = { 1169, 1654 };
	private static final int[] SIZE_B4 = { 1012, 1433 };
	private static final int[] SIZE_STANDARD = { 1100, 1700 };
	private static final int[] SIZE_GERMAN_STANDARD_FANFOLD = { 850, 1200 };
	/**
	 * Built with zeros, so index 12 reports width 0 and height 0.
	 */
	private static final int[] SIZE_CUSTOM_12 = new int[2];
	private static final int[] SIZE_16K_13 = { 776, 1075 };
	private static final int[] SIZE_16K_14 = { 768, 1063 };
	private static final int[] SIZE_16K_15 = { 724, 1024 };
	private static final int[] SIZE_CUSTOM_16 = { 354, 583 };
	/**
	 * Unlike the other entries, width is greater than height here.
	 */
	private static final int[] SIZE_ID_CARD = { 337, 212 };
	
	/**
	 * Row order must match the INDEX constants: INDEX_B5 is 6, and row 6 is SIZE_B5, so
	 * getWidth(6) gives 717.
	 */
	private static final int[][] PAPER_SIZE = { SIZE_A4, SIZE_A5, SIZE_A6, SIZE_LETTER,
			SIZE_STATEMENT, SIZE_EXECUTIVE, SIZE_B5, SIZE_B6, SIZE_A3, SIZE_B4, SIZE_STANDARD,
			SIZE_GERMAN_STANDARD_FANFOLD, SIZE_CUSTOM_12, SIZE_16K_13, SIZE_16K_14, SIZE_16K_15,
			SIZE_CUSTOM_16, SIZE_ID_CARD };
	/**
	 * Several indices share the name "16K" or "Custom", so a name cannot identify an index.
	 */
	private static final String[] PAPER_SIZE_NAME = { "A4", "A5", "A6", "Letter", "Statement",
			"Executive", "B5 JIS", "B6 JIS", "A3", "B4", "Standard", "GermanStandardFanfold",
			"Custom", "16K", "16K", "16K", "Custom", "id card" };
	
	public PaperSize(int index) {
		this.index = index;
		name = getName(index);
		width = getWidth(index);
		height = getHeight(index);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Returns the table's own array, so writing into it changes every later lookup for that index.
	 */
	public static int[] getSize(int index) {
		return PAPER_SIZE[index];
	}

	public static int getWidth(int index) {
		return PAPER_SIZE[index][0];
	}

	public static int getHeight(int index) {
		return PAPER_SIZE[index][1];
	}

	/**
	 * The chosen drawable depends only on orientation; the index is not consulted.
	 */
	public static int getDrawableId(int index, boolean isPortrait) {
		return isPortrait ? R.drawable.portrait_shadow : R.drawable.landscape_shadow;
	}

	public static String getName(int index) {
		return PAPER_SIZE_NAME[index];
	}

	@Override
	public String toString() {
		return getName(index);
	}
}
