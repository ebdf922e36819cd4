/*
 * Holds parallel lookup tables for the four color modes and their sliders, keyed by position: a
 * mode's index selects its name, label resource, action bar icon and slider pair, and a slider
 * resource's index in sliderIds selects its preference key.
 */
package app.scan;

import java.util.Arrays;
import java.util.List;

/**
 * modeNames, modeResIds, actionBarIcons and slidersByMode share one mode index, so their order must
 * match.
 */
public class FilterConstants {
	/** Color modes */
	public static final String[] modeNames = { 
		"COLOR", 
		"BLEACHEDCOLOR",
		"GRAY", 
		"BLACKANDWHITE" 
	};
	public static final int[] modeResIds = { 
		StringIds.color_mode_color,
		StringIds.bleached_mode, 
		StringIds.grey_mode,
		StringIds.black_and_white_mode 
	};
	public static final String[] modeLabels = new String[modeResIds.length];
	public static final List<Integer> actionBarIcons = Arrays.asList(
		ViewIds.actionbar_enhance_tools_color,
		ViewIds.actionbar_enhance_tools_bleachedcolor, 
		ViewIds.actionbar_enhance_tools_gray,
		ViewIds.actionbar_enhance_tools_blackandwhite
	);

	/** Slider labels per color mode (-1 means no slider) */
	public static int[][] slidersByMode = {
		{ StringIds.contrast, StringIds.brightness },
		{ StringIds.contrast, StringIds.brightness },
		{ StringIds.contrast, StringIds.brightness },
		{ StringIds.threshold, -1 } 
	};

	/** Slider IDs */
	public static List<Integer> sliderIds = Arrays.asList(
		StringIds.contrast,
		StringIds.brightness, 
		StringIds.threshold
	);
	
	/** Slider keys */
	public static String[] sliderKeys = { 
		"contrastFloat", 
		"brightnessFloat", 
		"thresholdFloat" 
	};

	/** Slider bars */
	public static final List<Integer> sliderBarIds = Arrays.asList(
		ViewIds.actionbar_enhance_tools_slider1,
		ViewIds.actionbar_enhance_tools_slider2
	);
	
	/**
	 * Returns the mode's position in modeNames, so "GRAY" gives 2, or -1 for an unknown or null
	 * name.
	 */
	public static int indexOfColorMode(String colorMode) {
		return Arrays.asList(modeNames).indexOf(colorMode);
	}
	
	/**
	 * Maps a slider resource to its key by shared position, so threshold gives "thresholdFloat";
	 * an id not found in sliderIds, including the -1 placeholder, gives index -1 and throws.
	 */
	public static String sliderNameFor(int resId) {
		return sliderKeys[sliderIds.indexOf(resId)];
	}
}
