/*
 * Registry of the user-interface themes, each carrying a key name, a label, a mobile or desktop
 * kind, a priority and CSS file paths. A static initializer splits the themes by kind and gives
 * each one bit, 1 shifted by its ordinal, so any set of themes of one kind fits in an int mask.
 * For every mask of each kind it precomputes the space-separated name string and the theme array,
 * which maskToString and maskToThemes then look up. parseNames turns user text into a theme array,
 * toMask turns that array into a mask, and getPrioritized picks the highest-priority theme.
 */
package com.galvedor.prop.ui.device;

import com.galvedor.ILog;
import com.galvedor.SystemConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.StringTokenizer;

public class UIThemes {
	
	public enum Name {
		
		// Desktop Themes -----------------------------------------------------------------
		
		DESKTOP_FLAT("flat", "Flat", false, 6,
			"T/flat/flat.css",
			"T/flat/flat_rtl.css",
			"T/flat/dgrid/flat.css"
			)
		, DESKTOP_DBOOTSTRAP("dbootstrap", "Bootstrap", false, 5
		)
		,
		
		// Mobile Themes -----------------------------------------------------------------
		
		MOBILE_IOS_7("ios7", "iOS", true, 17,
			"M/ios7/ios7.css",
			"M/ios7/ios7_rtl.css"
			)
		;
		
		public final String name;
		public final String description;
		public boolean isMobile;
		private final String[] shortCssPaths;
		private String[] fullPathCache;
		public final int priority;
		
		private Name(String name, String description, boolean mobile, int priority, String... cssPaths) {
			this.name = name;
			this.description = description;
			this.isMobile = mobile;
			this.priority = priority;
			this.shortCssPaths = cssPaths;
		}
		
		public String[] getShortCSS() {
			return shortCssPaths;
		}
		
		/**
		 * The first letter of each short path picks a subfolder under a root that depends on
		 * development mode; in development mode "T/flat/flat.css" becomes
		 * "/$dojo.root$/themes/flat/flat.css". A path with any other first letter is kept
		 * unchanged.
		 */
		public String[] getFullPathCSS() {
			String[] cache = fullPathCache;
			if (cache == null) {
				int n = shortCssPaths.length;
				cache = new String[n];
				while (--n >= 0) {
					String prefix = SystemConfig.isDevelopmentMode
							? "/$dojo.root$/"
							: "/$release.dojo.root$/";
					String s = shortCssPaths[n];
					switch (s.charAt(0)) {
					case 'T': s = prefix+"themes"+s.substring(1); break;
					case 'G': s = prefix+"/dgrid/css/skins"+s.substring(1); break;
					case 'M': s = prefix+"/dojox/mobile/themes"+s.substring(1); break;
					case 'D': s = prefix+"/dijit/themes"+s.substring(1); break;
					default:
						// unknown char: keep s as-is
						break;
					}
					cache[n] = s;
				}
			}
			return cache;
		}
		
	};
	
	/** theme names that parseNames ignores without logging a warning */
	private static final HashSet<String> knownThemeNames = new HashSet<String>(
			Arrays.asList(new String[] {
					"claro", "nihilo", "soria", "tundra", "generic",
					"android", "blackberry",
					"ipad", "iphone", "holodark", "hololight", "windows", "winlight"
			})
	);
	
	private static final int NAMES_LENGTH = Name.values().length;
	private static final HashMap<String, Name> themesByName;
	
	/**
	 * Themes of one kind in declaration order, with the OR of their bits; with the current
	 * constants desktopMask is 3 (flat is bit 0, dbootstrap is bit 1) and mobileMask is 4 (ios7 is
	 * bit 2).
	 */
	static final Name[] desktopThemes;
	static final int desktopMask;
	static final Name[] mobileThemes;
	static final int mobileMask;
	
	/**
	 * Lookup tables keyed by mask: -1 stands for all themes and maps to "*" in the name tables,
	 * while 0 maps to "" and NONE.
	 */
	private static final HashMap<Integer, String> desktopNamesByMask = new HashMap<Integer, String>();
	private static final HashMap<Integer, Name[]> desktopThemesByMask = new HashMap<Integer, Name[]>();
	private static final HashMap<Integer, String> mobileNamesByMask = new HashMap<Integer, String>();
	private static final HashMap<Integer, Name[]> mobileThemesByMask = new HashMap<Integer, Name[]>();
	
	public static final Name[] NONE = new Name[0];
	public static final Name[] FLAT = { Name.DESKTOP_FLAT };
	
	public static final Name[] DEFAULT_DESKTOP_NAMES;
	public static final Name DEFAULT_DESKTOP_NAME;
	public static final Name DEFAULT_MOBILE_NAME;
	
	static {
		ArrayList<Name> desktopList = new ArrayList<Name>();
		ArrayList<Name> mobileList = new ArrayList<Name>();
		themesByName = new HashMap<String,Name>(NAMES_LENGTH);
		for (Name theme : Name.values()) {
			themesByName.put(theme.name, theme);
			if (theme.isMobile)
				mobileList.add(theme);
			else
				desktopList.add(theme);
		}
		desktopThemes = desktopList.toArray(new Name[desktopList.size()]);
		int mask = 0;
		for (Name theme : UIThemes.desktopThemes)
			mask |= 1<<theme.ordinal();
		desktopMask = mask;
		mobileThemes = mobileList.toArray(new Name[mobileList.size()]);
		mask = 0;
		for (Name theme : UIThemes.mobileThemes)
			mask |= 1<<theme.ordinal();
		mobileMask = mask;
		StringBuilder sb  = new StringBuilder(256);
		desktopNamesByMask.put(0, "");
		desktopNamesByMask.put(-1, "*");
		desktopThemesByMask.put(0, NONE);
		// Visits every value up to desktopMask but keeps only its subsets; with mask 3 it stores 1
		// as "flat", 2 as "dbootstrap" and 3 as "flat dbootstrap".
		for (int i=1; i<=desktopMask; i++) {
			if (i != (i & desktopMask))
				continue;
			int count = 0;
			sb.setLength(0);
			for (Name theme : UIThemes.desktopThemes) {
				if ((i & (1<<theme.ordinal())) != 0) {
					if (count++ > 0)
						sb.append(' ');
					sb.append(theme.name);
				}
			}
			String key = sb.toString();
			desktopNamesByMask.put(i, key);
			Name[] themes = new Name[count];
			int t = 0;
			for (Name theme : UIThemes.desktopThemes) {
				if ((i & (1<<theme.ordinal())) != 0)
					themes[t++] = theme;
			}
			desktopThemesByMask.put(i, themes);
		}
		mobileNamesByMask.put(0, "");
		mobileNamesByMask.put(-1, "*");
		mobileThemesByMask.put(0, NONE);
		// Same precomputation for mobile themes; with mask 4 only i = 4 passes the subset test,
		// giving "ios7".
		for (int i=1; i<=mobileMask; i++) {
			if (i != (i & mobileMask))
				continue;
			int count = 0;
			sb.setLength(0);
			for (Name theme : UIThemes.mobileThemes) {
				if ((i & (1<<theme.ordinal())) != 0) {
					if (count++ > 0)
						sb.append(' ');
					sb.append(theme.name);
				}
			}
			String key = sb.toString();
			mobileNamesByMask.put(i, key);
			Name[] themes = new Name[count];
			int t = 0;
			for (Name theme : UIThemes.mobileThemes) {
				if ((i & (1<<theme.ordinal())) != 0)
					themes[t++] = theme;
			}
			mobileThemesByMask.put(i, themes);
		}
		DEFAULT_DESKTOP_NAMES = new Name[] { Name.DESKTOP_FLAT, Name.DESKTOP_DBOOTSTRAP };
		DEFAULT_DESKTOP_NAME = Name.DESKTOP_FLAT;
		DEFAULT_MOBILE_NAME = Name.MOBILE_IOS_7;
	}
	
	public static Name[] getAllDesktopThemes() {
		return desktopThemes;
	}
	
	public static Name[] getAllMobileThemes() {
		return mobileThemes;
	}
	
	public static Name getTheme(String name) {
		return themesByName.get(name);
	}
	
	/**
	 * Returns null for "*", "all" or "any", and also when no token names a known theme, while an
	 * empty string gives an empty array. Unknown names are dropped, and each is logged unless it
	 * is listed in knownThemeNames.
	 */
	public static Name[] parseNames(String themeNames) {
		Name[] list;
		if (themeNames.equals("*") || themeNames.equalsIgnoreCase("all") || themeNames.equalsIgnoreCase("any"))
			list = null;
		else {
			StringTokenizer tok = new StringTokenizer(themeNames, " ");
			int n = tok.countTokens();
			int nvalid = n;
			list = new Name[n];
			for (int i=0; i<n; i++) {
				String themeName = tok.nextToken();
				list[i] = getTheme(themeName);
				if (list[i] == null) {
					nvalid--;
					if (!knownThemeNames.contains(themeName))
						ILog.WARNING(UIThemes.class, "Theme name \""+themeName+"\" ignored");
				}
			}
			// Compacts out the null slots; for "flat foo ios7" the three slots hold DESKTOP_FLAT,
			// null and MOBILE_IOS_7, and the result is DESKTOP_FLAT, MOBILE_IOS_7.
			if (nvalid < n) {
				if (nvalid == 0)
					list = null;
				else {
					Name[] prev = list;
					list = new Name[nvalid];
					int j = 0;
					for (int i=0; j<nvalid; i++) {
						Name theme = prev[i];
						if (theme != null)	
							list[j++] = theme;
					}
				}
			}
		}
		return list;
	}

	public static String[] getShortCSS(String themeName) {
		Name name = themesByName.get(themeName);
		return name != null ? name.getShortCSS() : null;
	}
	
	public static String[] getFullPathCSS(String themeName) {
		Name name = themesByName.get(themeName);
		return name != null ? name.getFullPathCSS() : null;
	}
	
	/**
	 * A null choices means every theme of the requested kind. Themes of the other kind are
	 * skipped, and on equal priority the earlier theme wins, so for desktop flat (6) beats
	 * dbootstrap (5). Returns null when no choice is of that kind.
	 */
	public static Name getPrioritized(boolean mobile, Name[] choices) {
		if (choices == null)
			choices = mobile ? UIThemes.mobileThemes : UIThemes.desktopThemes;
		Name best = null;
		for (Name theme : choices) {
			if (theme.isMobile != mobile)
				continue;
			if (best == null)
				best = theme;
			else if (theme.priority > best.priority)
				best = theme;
		}
		return best;
	}
	
	/**
	 * A null array, meaning all themes, becomes -1; otherwise each item must be non-null and of
	 * the requested kind.
	 */
	static int toMask(Name[] themes, boolean mobile) {
		if (themes == null)
			return -1;
		int mask = 0;
		for (Name theme : themes) {
			if (theme == null)
				throw new NullPointerException(mobile ? "mobile theme item is null" : "desktop theme item is null");
			if (theme.isMobile != mobile)
				throw new IllegalArgumentException("Theme name '"+theme.description+"' is of wrong type: it must be of "+(mobile?"mobile":"desktop")+" type");
			mask |= 1<<theme.ordinal();
		}
		return mask;
	}
	
	/**
	 * Accepts only 0, -1 or a subset of that kind's mask, the keys stored by the static
	 * initializer; anything else throws InternalError.
	 */
	static String maskToString(int themeMask, boolean mobile) {
		String s = mobile
				? mobileNamesByMask.get(Integer.valueOf(themeMask))
				: desktopNamesByMask.get(Integer.valueOf(themeMask));
		if (s != null)
			return s;
		else
			throw new InternalError("Unknown "+(mobile?"mobile":"desktop")+" "+themeMask+")");
	}
	
	/**
	 * Negative masks return null, the inverse of toMask on a null array. The array returned is the
	 * shared precomputed one, so changing it alters later lookups.
	 */
	static Name[] maskToThemes(int themeMask, boolean mobile) {
		if (themeMask < 0)
			return null;
		Name[] themes = mobile
				? mobileThemesByMask.get(Integer.valueOf(themeMask))
				: desktopThemesByMask.get(Integer.valueOf(themeMask));
		if (themes != null)
			return themes;
		else
			throw new InternalError("Unknown "+(mobile?"mobile":"desktop")+" "+themeMask+")");
	}
	
}
