/*
 * Drives the landscape tablet CP calculator panel. A static initializer parses an evolution CP
 * multiplier JSON array once, when the class loads. The selection handler uses that array to turn
 * the chosen combo entry into a Pokedex number and show the matching icon, so it depends on the
 * array having loaded. The connect handler sets the client session locale from the language that
 * the IVCalculator runtime instance reports for the virtual space.
 */
package com.landelix.pokemongoiv.UI.Tablet.landscape;

import com.landelix.pokemongoiv.vs.IVCalculator;
import com.galvedor.LocaleInfo;
import com.galvedor.api.ui.OnUIConnect;
import com.galvedor.api.ui.OnUISelection;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UIConnectEvent;
import com.galvedor.api.ui.UISelectionEvent;
import com.galvedor.prop.PropTypeException;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.prop.ui.UIComboBox;
import com.galvedor.prop.ui.UIImage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.jose4j.json.internal.json_simple.JSONArray;
import org.jose4j.json.internal.json_simple.JSONObject;
import org.jose4j.json.internal.json_simple.parser.JSONParser;
import org.jose4j.json.internal.json_simple.parser.ParseException;

@UI(ref = "Pokemon GO IV Calculator:/panel/tablet/landscape/CPCalculatorTablet")
public class CPCalculatorTabletLandscape
{
	
	
	/**
	 * Shared by all panel instances; stays null if reading or parsing the resource fails, since
	 * the catch block only prints a message.
	 */
	private static JSONArray jsonPokeEvol = null;
	
	static {
		try {
			Reader readerPokeEvol = new BufferedReader(new InputStreamReader(
		    		IVCalculator.class.getClassLoader()
		    		.getResourceAsStream("com/landelix/pokemongoiv/json/evolutionCPMultiplier.json")));
	    JSONParser jsonParserPokeEvol = new JSONParser();

	    Object objectPokeEvol = jsonParserPokeEvol.parse(readerPokeEvol);

	    jsonPokeEvol = (JSONArray) objectPokeEvol;
	    

	    
		} catch (IOException | ParseException ioe) {
		System.out.println("Error when loading Json files");
		}
	}
	
	@OnUIConnect(name = "")
	public void onUIConnect(UIConnectEvent event) throws PropTypeException
	{
		IVCalculator main = event
			.getVirtualSpace()
			.getRuntimeClassInstance(IVCalculator.class);
		event.getClientSessionGyro().setLocale(
			LocaleInfo.getLocaleInfo(main.getLanguage(event.getVirtualSpace())));		
	}
	
	@OnUISelection(name = "$components/gridContainer/$components/pokemonCombo")
	public void setImage(UISelectionEvent event) {
		/*
		 * when the selected pokemon changes, show its image
		 */
		UIComboBox<String> pokemonCombo = event.getPanelUIComponent("gridContainer/pokemonCombo", UIComboBox.class);
		// A negative selected index is clamped to 0, so the first JSON entry is read.
		int index = Math.max(pokemonCombo.getSelectedIndex(), 0);
		// Indices above 65 skip two entries of the JSON array: selecting index 66 reads entry 68,
		// and index 70 reads entry 72.
		if(index > 65) index += 2;
		
		JSONObject jsonCP = (JSONObject) jsonPokeEvol.get(index);
		// The Pokedex string goes into the image name unchanged, so its format in the JSON must
		// match the icon file names.
		String pokedexStr = (String) jsonCP.get("Pokedex #");
		
		UIImage image = event.getPanelUIComponent("pokemonImage", UIImage.class);
		String imageStr = "Pokemon GO IV Calculator:/image/pokemons/pokemon_icon_" + pokedexStr + "_00";
		image.setImage(IImageTarget.lookUp(event.getSource(), imageStr));		
	}
}
