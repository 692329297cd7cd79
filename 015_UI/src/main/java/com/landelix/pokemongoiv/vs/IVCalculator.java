package com.landelix.pokemongoiv.vs;

import com.galvedor.ILog;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSChange;
import com.galvedor.api.vs.OnVSFocus;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.api.vs.VSFocusEvent;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VirtualSpace;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jose4j.json.internal.json_simple.JSONArray;
import org.jose4j.json.internal.json_simple.JSONObject;
import org.jose4j.json.internal.json_simple.parser.JSONParser;
import org.jose4j.json.internal.json_simple.parser.ParseException;

/**
 * The VirtualSpace of the Pokemon GO IV Calculator. It holds the pokémon shown by the details panels, the weathers boosting
 * the selected raid boss, and computes IVs and CPs from the base stats of json/pokemon.json.
 * <ul>
 * <li>language: the language of the app, a code ("en", "fr") or its name ("English", "French")</li>
 * <li>PokemonDetails: gets the focus when a pokémon of the list is clicked</li>
 * <li>IVCalculator/pokemon, cp, hp, stardust (0 when unknown); action calculate; results minIV, maxIV (%), combinations, result</li>
 * <li>CPCalculator/pokemon, level, attack, defense, stamina; action calculate; results cp, hp</li>
 * <li>RaidBoss/pokemon: the boss (name); results minCP, maxCP (level 20) and boostedMinCP, boostedMaxCP (level 25)</li>
 * </ul>
 */
@VS(ref = "Pokemon GO IV Calculator:/vs/Pokemon GO IV Calculator")
public class IVCalculator {

	/** Pokédex number of the pokémon shown by the details panels. */
	public static int _selectedPokemon = 1;

	/** Image names of the weathers boosting the selected raid boss, null when none. */
	public static String _weather1Img;
	public static String _weather2Img;

	private static final String[] LANGUAGE_CODES = { "en", "fr" };
	private static final String[] LANGUAGES = { "English", "French" };

	/** Power-up stardust cost, for each two levels from level 1. */
	private static final int[] STARDUST = { 200, 400, 600, 800, 1000, 1300, 1600, 1900, 2200, 2500, 3000, 3500, 4000, 4500, 5000,
			6000, 7000, 8000, 9000, 10000 };

	/** CP multiplier of the whole levels 1 to 40. */
	private static final double[] CPM = { 0.094, 0.16639787, 0.21573247, 0.25572005, 0.29024988, 0.3210876, 0.34921268, 0.37523559,
			0.39956728, 0.42250001, 0.44310755, 0.46279839, 0.48168495, 0.49985844, 0.51739395, 0.53435433, 0.55079269, 0.56675452,
			0.58227891, 0.59740001, 0.61215729, 0.62656713, 0.64065295, 0.65443563, 0.667934, 0.68116492, 0.69414365, 0.70688421,
			0.71939909, 0.7317, 0.73776948, 0.74378943, 0.74976104, 0.75568551, 0.76156384, 0.76739717, 0.7731865, 0.77893275,
			0.78463697, 0.79030001 };

	private static final Pattern LIST_ITEM = Pattern.compile("(?:IMG|LABEL|GRID)_(\\d+)");

	private static final JSONArray jsonPokemon = load("pokemon.json");
	private static final JSONArray jsonRaidBoss = load("raidBoss.json");

	private static JSONArray load(String name) {
		try (InputStream in = IVCalculator.class.getClassLoader().getResourceAsStream("com/landelix/pokemongoiv/json/" + name)) {
			if (in == null)
				throw new IOException("Resource not found");
			Reader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			return (JSONArray) new JSONParser().parse(reader);
		} catch (IOException | ParseException e) {
			ILog.SEVERE(IVCalculator.class, "Failed loading json/" + name, e);
			return new JSONArray();
		}
	}

	/**
	 * The language code of the app: the field "language" of the VirtualSpace, else the language of the session.
	 */
	public String getLanguage(VirtualSpace vs) {
		String language = getString(vs, "language");
		if (language != null) {
			for (int i = 0; i < LANGUAGES.length; i++) {
				if (LANGUAGES[i].equalsIgnoreCase(language) || LANGUAGE_CODES[i].equalsIgnoreCase(language))
					return LANGUAGE_CODES[i];
			}
			if (language.matches("[A-Za-z]{2,3}([-_][A-Za-z0-9]+)*"))
				return language;
		}
		IAppSessionGyro appGyro = vs != null ? vs.getAppSessionGyro() : null;
		String code = appGyro != null ? appGyro.getLanguageCode() : null;
		return code != null && !code.isEmpty() ? code : LANGUAGE_CODES[0];
	}

	/**
	 * A pokémon of the list was clicked: its details are shown.
	 */
	@OnVSFocus(name = "PokemonDetails")
	public void onPokemonDetailsFocus(VSFocusEvent event) {
		IClientSessionGyro clientGyro = IClientSessionGyro.getSessionInstance();
		UIComp focus = clientGyro != null ? clientGyro.getCurrentFocus() : null;
		for (GProp<?> prop = focus; prop != null; prop = prop.getParent()) {
			String name = prop.getPropName();
			Matcher m = name != null ? LIST_ITEM.matcher(name) : null;
			if (m != null && m.matches()) {
				_selectedPokemon = Integer.parseInt(m.group(1));
				return;
			}
		}
	}

	/**
	 * Finds the IVs (attack, defense, stamina 0 to 15) and levels that give the CP and HP of a pokémon.
	 */
	@OnVSAction(name = "IVCalculator/calculate")
	public void onCalculateIV(VSActionEvent event) throws ValueConversionException {
		VirtualSpace vs = event.getSource().getVirtualSpace();
		int[] stats = getBaseStats(getString(vs, "IVCalculator/pokemon"));
		int cp = getInt(vs, "IVCalculator/cp");
		int hp = getInt(vs, "IVCalculator/hp");
		int stardust = getInt(vs, "IVCalculator/stardust");
		String result;
		int combinations = 0, min = 0, max = 0;
		if (stats == null)
			result = "Unknown pokémon";
		else if (cp < 10 || hp < 10)
			result = "Enter the CP and HP of the pokémon";
		else {
			min = 100;
			for (int half = 0; half < 2 * CPM.length - 1; half++) {
				if (stardust > 0 && STARDUST[half / 4] != stardust)
					continue;
				double cpm = getCPM(half);
				for (int s = 0; s <= 15; s++) {
					if (computeHP(stats, s, cpm) != hp)
						continue;
					for (int a = 0; a <= 15; a++) {
						for (int d = 0; d <= 15; d++) {
							if (computeCP(stats, a, d, s, cpm) == cp) {
								int percent = Math.round((a + d + s) * 100f / 45);
								min = Math.min(min, percent);
								max = Math.max(max, percent);
								combinations++;
							}
						}
					}
				}
			}
			if (combinations == 0) {
				min = 0;
				result = "No IV combination gives this CP and HP";
			} else
				result = combinations + (combinations == 1 ? " combination: " + min + "%" : " combinations: " + min + "% to " + max + "%");
		}
		setField(vs, "IVCalculator/minIV", min);
		setField(vs, "IVCalculator/maxIV", max);
		setField(vs, "IVCalculator/combinations", combinations);
		setField(vs, "IVCalculator/result", result);
	}

	/**
	 * Computes the CP and HP of a pokémon at a level (1 to 40 by halves) with its IVs.
	 */
	@OnVSAction(name = "CPCalculator/calculate")
	public void onCalculateCP(VSActionEvent event) throws ValueConversionException {
		VirtualSpace vs = event.getSource().getVirtualSpace();
		int[] stats = getBaseStats(getString(vs, "CPCalculator/pokemon"));
		String level = getString(vs, "CPCalculator/level");
		int half = -1;
		try {
			half = level != null ? (int) Math.round((Double.parseDouble(level.replace(',', '.')) - 1) * 2) : -1;
		} catch (NumberFormatException e) {
			// invalid level
		}
		int a = getInt(vs, "CPCalculator/attack"), d = getInt(vs, "CPCalculator/defense"), s = getInt(vs, "CPCalculator/stamina");
		if (stats == null || half < 0 || half >= 2 * CPM.length - 1 || a < 0 || a > 15 || d < 0 || d > 15 || s < 0 || s > 15) {
			setField(vs, "CPCalculator/cp", 0);
			setField(vs, "CPCalculator/hp", 0);
			return;
		}
		double cpm = getCPM(half);
		setField(vs, "CPCalculator/cp", computeCP(stats, a, d, s, cpm));
		setField(vs, "CPCalculator/hp", computeHP(stats, s, cpm));
	}

	/**
	 * A raid boss is selected: sets the weathers that boost its types and the CPs it can be caught with (IVs 10 to 15, level
	 * 20, or 25 when boosted).
	 */
	@OnVSChange(name = "RaidBoss/pokemon")
	public void onRaidBossChange(VSChangeEvent event) throws ValueConversionException {
		VirtualSpace vs = event.getSource().getVirtualSpace();
		String boss = getString(vs, "RaidBoss/pokemon");
		int dex = 0;
		for (Object o : jsonRaidBoss) {
			JSONObject raidBoss = (JSONObject) o;
			if (boss != null && (boss.equals(raidBoss.get("name")) || boss.equals(raidBoss.get("name_fr"))))
				dex = ((Number) raidBoss.get("id")).intValue();
		}
		_weather1Img = null;
		_weather2Img = null;
		JSONObject pokemon = getPokemon(dex);
		JSONArray types = pokemon != null ? (JSONArray) pokemon.get("types") : null;
		if (types != null) {
			for (int i = 0; i < types.size() && i < 2; i++) {
				String weather = getBoostingWeather((String) ((JSONObject) types.get(i)).get("name"));
				if (i == 0)
					_weather1Img = weather;
				else
					_weather2Img = weather;
			}
		}
		int[] stats = getBaseStats(pokemon);
		double cpm20 = getCPM(38), cpm25 = getCPM(48);
		setField(vs, "RaidBoss/minCP", stats != null ? computeCP(stats, 10, 10, 10, cpm20) : 0);
		setField(vs, "RaidBoss/maxCP", stats != null ? computeCP(stats, 15, 15, 15, cpm20) : 0);
		setField(vs, "RaidBoss/boostedMinCP", stats != null ? computeCP(stats, 10, 10, 10, cpm25) : 0);
		setField(vs, "RaidBoss/boostedMaxCP", stats != null ? computeCP(stats, 15, 15, 15, cpm25) : 0);
	}

	private static String getBoostingWeather(String type) {
		if (type == null)
			return null;
		switch (type.toLowerCase()) {
		case "grass":
		case "ground":
		case "fire":
			return "sunny";
		case "water":
		case "electric":
		case "bug":
			return "rainy";
		case "normal":
		case "rock":
			return "partly_cloudy";
		case "fairy":
		case "fighting":
		case "poison":
			return "cloudy";
		case "dragon":
		case "flying":
		case "psychic":
			return "windy";
		case "ice":
		case "steel":
			return "snow";
		case "dark":
		case "ghost":
			return "fog";
		default:
			return null;
		}
	}

	/**
	 * The CP multiplier of a level given in halves from level 1: the half levels are between the squares of their whole levels.
	 */
	private static double getCPM(int half) {
		if (half % 2 == 0)
			return CPM[half / 2];
		double low = CPM[half / 2], high = CPM[half / 2 + 1];
		return Math.sqrt((low * low + high * high) / 2);
	}

	private static int computeCP(int[] stats, int a, int d, int s, double cpm) {
		double cp = (stats[0] + a) * Math.sqrt(stats[1] + d) * Math.sqrt(stats[2] + s) * cpm * cpm / 10;
		return Math.max(10, (int) Math.floor(cp));
	}

	private static int computeHP(int[] stats, int s, double cpm) {
		return Math.max(10, (int) Math.floor((stats[2] + s) * cpm));
	}

	private static JSONObject getPokemon(int dex) {
		return dex >= 1 && dex <= jsonPokemon.size() ? (JSONObject) jsonPokemon.get(dex - 1) : null;
	}

	/**
	 * The pokémon of a pokédex number or an English name.
	 */
	private static JSONObject findPokemon(String pokemon) {
		if (pokemon == null || pokemon.trim().isEmpty())
			return null;
		pokemon = pokemon.trim();
		if (pokemon.matches("\\d+"))
			return getPokemon(Integer.parseInt(pokemon));
		for (Object o : jsonPokemon) {
			if (pokemon.equalsIgnoreCase((String) ((JSONObject) o).get("name")))
				return (JSONObject) o;
		}
		return null;
	}

	private static int[] getBaseStats(String pokemon) {
		return getBaseStats(findPokemon(pokemon));
	}

	/**
	 * @return the base attack, defense and stamina, null if unknown
	 */
	private static int[] getBaseStats(JSONObject pokemon) {
		JSONObject stats = pokemon != null ? (JSONObject) pokemon.get("stats") : null;
		if (stats == null || !(stats.get("baseAttack") instanceof Number) || !(stats.get("baseDefense") instanceof Number)
				|| !(stats.get("baseStamina") instanceof Number))
			return null;
		return new int[] { ((Number) stats.get("baseAttack")).intValue(), ((Number) stats.get("baseDefense")).intValue(),
				((Number) stats.get("baseStamina")).intValue() };
	}

	private static VSField getField(VirtualSpace vs, String path) {
		GProp<?> prop = vs != null ? vs.getPropFromPath(path) : null;
		return prop instanceof VSField ? (VSField) prop : null;
	}

	private static String getString(VirtualSpace vs, String path) {
		VSField field = getField(vs, path);
		String value = field != null ? field.get_String() : null;
		return value != null && !value.trim().isEmpty() ? value.trim() : null;
	}

	private static int getInt(VirtualSpace vs, String path) {
		VSField field = getField(vs, path);
		Integer value = field != null ? field.get_Integer() : null;
		return value != null ? value : 0;
	}

	private static void setField(VirtualSpace vs, String path, Object value) throws ValueConversionException {
		VSField field = getField(vs, path);
		if (field != null)
			field.setValue(value, true, null);
	}
}
