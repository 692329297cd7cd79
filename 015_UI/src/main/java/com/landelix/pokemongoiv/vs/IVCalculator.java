package com.landelix.pokemongoiv.vs;

import com.galvedor.ILog;
import com.galvedor.api.vs.OnVSChange;
import com.galvedor.api.vs.OnVSFocus;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.api.vs.VSFocusEvent;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.GProp;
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
 * The VirtualSpace of the Pokemon GO IV Calculator. It holds the pokémon shown by the details panels and the weathers boosting
 * the selected raid boss.
 * <ul>
 * <li>language: the language of the app, a code ("en", "fr") or its name ("English", "French")</li>
 * <li>PokemonDetails: gets the focus when a pokémon of the list is clicked</li>
 * <li>RaidBoss/pokemon: the boss (name)</li>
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

	/**
	 * The whole name must match, so "IMG_25" gives 25 while "IMG_25a" gives nothing.
	 */
	private static final Pattern LIST_ITEM = Pattern.compile("(?:IMG|LABEL|GRID)_(\\d+)");

	/**
	 * Loaded once, at class initialization; a missing or unreadable resource gives an empty array,
	 * so lookups return null instead of failing the class.
	 */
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
			// Other language tags such as "de", "pt-BR" or "zh_Hant" are passed through; a name
			// such as "German" is not, and falls back to the session.
			if (language.matches("[A-Za-z]{2,3}([-_][A-Za-z0-9]+)*"))
				return language;
		}
		IAppSessionGyro appGyro = vs != null ? vs.getAppSessionGyro() : null;
		String code = appGyro != null ? appGyro.getLanguageCode() : null;
		// "en" when neither the field nor the session gives a language.
		return code != null && !code.isEmpty() ? code : LANGUAGE_CODES[0];
	}

	/**
	 * A pokémon of the list was clicked: its details are shown.
	 */
	@OnVSFocus(name = "PokemonDetails")
	public void onPokemonDetailsFocus(VSFocusEvent event) {
		IClientSessionGyro clientGyro = IClientSessionGyro.getSessionInstance();
		UIComp focus = clientGyro != null ? clientGyro.getCurrentFocus() : null;
		// Walks from the focused component up through its parents, so a click on a child of a list
		// item still finds the item's number; with no match the selection is unchanged.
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
	 * A raid boss is selected: sets the weathers that boost its types.
	 */
	@OnVSChange(name = "RaidBoss/pokemon")
	public void onRaidBossChange(VSChangeEvent event) {
		VirtualSpace vs = event.getSource().getVirtualSpace();
		String boss = getString(vs, "RaidBoss/pokemon");
		int dex = 0;
		// There is no break, so the last boss matching the English or French name wins; no match
		// leaves dex 0, and both weathers null.
		for (Object o : jsonRaidBoss) {
			JSONObject raidBoss = (JSONObject) o;
			if (boss != null && (boss.equals(raidBoss.get("name")) || boss.equals(raidBoss.get("name_fr"))))
				dex = ((Number) raidBoss.get("id")).intValue();
		}
		// Reset before the lookup, so the weathers of the previous boss never remain.
		_weather1Img = null;
		_weather2Img = null;
		JSONObject pokemon = getPokemon(dex);
		JSONArray types = pokemon != null ? (JSONArray) pokemon.get("types") : null;
		if (types != null) {
			// At most two types; a single-type boss leaves the second weather null.
			for (int i = 0; i < types.size() && i < 2; i++) {
				String weather = getBoostingWeather((String) ((JSONObject) types.get(i)).get("name"));
				if (i == 0)
					_weather1Img = weather;
				else
					_weather2Img = weather;
			}
		}
	}

	private static String getBoostingWeather(String type) {
		if (type == null)
			return null;
		// Lower-cased, so "Fire" and "fire" both match; an unknown type gives null.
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

	private static JSONObject getPokemon(int dex) {
		// Entry dex - 1 of pokemon.json: the array is expected in number order from 1, so dex 1 is
		// index 0; out of range gives null.
		return dex >= 1 && dex <= jsonPokemon.size() ? (JSONObject) jsonPokemon.get(dex - 1) : null;
	}

	private static VSField getField(VirtualSpace vs, String path) {
		GProp<?> prop = vs != null ? vs.getPropFromPath(path) : null;
		return prop instanceof VSField ? (VSField) prop : null;
	}

	private static String getString(VirtualSpace vs, String path) {
		VSField field = getField(vs, path);
		String value = field != null ? field.get_String() : null;
		// A blank or whitespace-only value is null, anything else is trimmed.
		return value != null && !value.trim().isEmpty() ? value.trim() : null;
	}
}
