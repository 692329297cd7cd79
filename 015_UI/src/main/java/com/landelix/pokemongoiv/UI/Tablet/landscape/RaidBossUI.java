/*
 * Drives the tablet landscape raid boss capture panel by swapping images when combo box selections
 * change. A raid boss list is loaded once, at class initialization, from a JSON resource on the
 * classpath. Picking a Pokémon finds its id by French or English name to choose the icon, then
 * refreshes the two weather images from static values on IVCalculator. Picking a badge shows the
 * matching badge image. On connection the session locale is set from the IVCalculator language.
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

@UI(ref="Pokemon GO IV Calculator:/panel/tablet/landscape/RaidBossCaptureTablet")
public class RaidBossUI {
	
	// Raid boss JSON array
	private static JSONArray jsonBossRaid = null;
	
	static {
		try {
			// The resource is resolved through IVCalculator's class loader, so raidBoss.json must
			// be packaged at this path on that classpath.
			Reader readerBossRaid = new BufferedReader(new InputStreamReader(IVCalculator.class.getClassLoader().getResourceAsStream("com/landelix/pokemongoiv/json/raidBoss.json")));
			JSONParser jsonParserBossRaid = new JSONParser();
			// The JSON root must be an array; any other root type makes this cast throw
			// ClassCastException.
			JSONArray objectBossRaid = (JSONArray) jsonParserBossRaid.parse(readerBossRaid);
			jsonBossRaid = objectBossRaid;
		} catch (IOException | ParseException ioe) {
			// The failure is only printed, and the class still loads with jsonBossRaid left null.
			System.out.println("Error when loading Json files");
		}
	}
	
	@OnUISelection(name = "$components/badgeCombo")
	public void onBadgeSelection(UISelectionEvent event) {
		
		int index = event.getPanelUIComponent("badgeCombo", UIComboBox.class).getSelectedIndex();
		String imageStr = "badge_lv3";
		// Combo index maps inversely to badge level: 0 gives badge_lv3 and 3 gives badge_lv0. Any
		// index outside 0 to 3 falls back to badge_lv3.
		switch (index) {
		  case 0:
			  imageStr = "badge_lv3";
		    break;
		  case 1:
			  imageStr = "badge_lv2";
			break;
		  case 2:
			  imageStr = "badge_lv1";
			break;
		  case 3:
			  imageStr = "badge_lv0";
			break;
			default:
				 imageStr = "badge_lv3";
			    break;
		}
		
		imageStr = "Pokemon GO IV Calculator:/image/others/badges/"+imageStr;
		UIImage image = event.getPanelUIComponent("badgeImage", UIImage.class);
		image.setImage(IImageTarget.lookUp(event.getSource(), imageStr));
		
	}
	
	@OnUISelection(name = "$components/pokemonCombo")
	public void onPokemonSelection(UISelectionEvent event) {
		
		String pokemon = event.getPanelUIComponent("pokemonCombo", UIComboBox.class).getText();
		// Empty combo text falls back to Mewtwo so an icon is still looked up.
		if(pokemon.equals("")) {
			pokemon = "Mewtwo";
		}
		
		int index = 0;
		// The scan has no break, so if several entries match the name, the last match's id is
		// used. If none matches, index stays 0 and the icon key becomes "000".
		for(int cpt = 0; cpt < jsonBossRaid.size(); cpt++) {
			// Get the Pokemon object
			JSONObject jsonCptBossRaid = (JSONObject) jsonBossRaid.get(cpt);
			// Get the Pokemon names (French and English)
			String pokemonName = (String) jsonCptBossRaid.get("name_fr");
			String pokemonName2 = (String) jsonCptBossRaid.get("name");
			if(pokemon.equals(pokemonName) || pokemon.equals(pokemonName2)) {
				// json_simple parses integers as Long, so the value is unboxed to long before
				// narrowing to int.
				index = (int) (long) jsonCptBossRaid.get("id");
			}
		}
		
		// For example, id 150 formats to "150" and id 25 to "025", matching the icon naming used
		// by the list panel.
		String pokedexStr = String.format("%03d", index);
		UIImage image = event.getPanelUIComponent("pokemonImage", UIImage.class);
		String imageStr = "Pokemon GO IV Calculator:/image/pokemons/pokemon_icon_"+pokedexStr+"_00";
		
		image.setImage(IImageTarget.lookUp(event.getSource(), imageStr));
		
		// Weather icons init
		UIImage imgWeather1 = event.getPanelUIComponent("weatherImage", UIImage.class);
		System.out.println("WEATHER1 : "+IVCalculator._weather1Img);
		// A null first weather falls back to the windy image.
		String weather1Img = (IVCalculator._weather1Img == null) ? "Pokemon GO IV Calculator:/image/others/weathers/windy" : "Pokemon GO IV Calculator:/image/others/weathers/" + IVCalculator._weather1Img;
		imgWeather1.setImage(IImageTarget.lookUp(event.getSource(), weather1Img));
		
		UIImage imgWeather2 = event.getPanelUIComponent("weather2Image", UIImage.class);
		System.out.println("WEATHER2 : "+IVCalculator._weather2Img);
		if(IVCalculator._weather2Img != null) {
			String weather2Img = "Pokemon GO IV Calculator:/image/others/weathers/" + IVCalculator._weather2Img;
			imgWeather2.setImage(IImageTarget.lookUp(event.getSource(), weather2Img));
			// Full paths are compared, so the second image is hidden when it duplicates the first.
			// This includes the case where weather1 fell back to windy and weather2 is windy too.
			imgWeather2.setVisible(!weather2Img.equals(weather1Img));
		}
		else {
			imgWeather2.setVisible(false);
		}
	}
    
   @OnUIConnect(name="")
   public void onUIConnect(UIConnectEvent event)throws PropTypeException
   {
       IVCalculator main =  event.getVirtualSpace().getRuntimeClassInstance(IVCalculator.class);
       // Overloading local settings
       final LocaleInfo localeInfo = LocaleInfo.getLocaleInfo(main.getLanguage(event.getVirtualSpace()));
       event.getClientSessionGyro().setLocale(localeInfo);
   }
}
