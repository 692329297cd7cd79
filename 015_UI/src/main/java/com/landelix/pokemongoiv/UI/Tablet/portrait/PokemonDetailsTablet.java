/*
 * Fills a tablet portrait panel with details of the Pokemon whose number is held in
 * IVCalculator._selectedPokemon: a zero-padded number label, an icon, one or two type labels
 * tinted by type, and grids of quick and charged moves in which a type icon is added before a
 * move's label when the move is found by name. Two JSON arrays, one of Pokemon and one of moves,
 * are parsed once when the class is loaded and are shared by every instance. onUICreate reads the
 * Pokemon entry by index and looks moves up by name, while onUIConnect separately sets the client
 * session locale from the language held by the IVCalculator runtime instance.
 */
package com.landelix.pokemongoiv.UI.Tablet.portrait;

import com.landelix.pokemongoiv.vs.IVCalculator;
import com.galvedor.ILog;
import com.galvedor.LocaleInfo;
import com.galvedor.api.ui.OnUIConnect;
import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UIConnectEvent;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GColor;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropTypeException;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.prop.ui.GridLayout;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContainer;
import com.galvedor.prop.ui.UIImage;
import com.galvedor.prop.ui.UILabel;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.jose4j.json.internal.json_simple.JSONArray;
import org.jose4j.json.internal.json_simple.JSONObject;
import org.jose4j.json.internal.json_simple.parser.JSONParser;
import org.jose4j.json.internal.json_simple.parser.ParseException;

@UI(ref = "Pokemon GO IV Calculator:/panel/tablet/portrait/PokemonDetailsTablet")
public class PokemonDetailsTablet {

	/**
	 * Pokemon entries, read so that the entry for number n sits at index n-1; each entry is read
	 * for "types", "quickMoves" and "cinematicMoves".
	 */
	private static JSONArray jsonPokemon;
	/**
	 * Move entries, scanned in order by their "name"; each one's "pokemonType" object gives the
	 * move's type name.
	 */
	private static JSONArray jsonPokemonMove;
	/**
	 * Matched to LANGUAGES by index, so "en" pairs with "English" and "fr" with "French".
	 */
	public static final String[] LANGUAGE_CODES = {"en", "fr"};
	/**
	 * LANGUAGES all the languages available
	 */
	public static final String[] LANGUAGES = {"English", "French"};
	
	static{
		// Both resources are opened through IVCalculator's class loader, and try-with-resources
		// closes both readers whether or not parsing succeeds.
		try (Reader readerPokemon = new BufferedReader(new InputStreamReader(IVCalculator.class.getClassLoader().getResourceAsStream("com/landelix/pokemongoiv/json/pokemon.json")));
		 Reader readerPokemonMove = new BufferedReader(new InputStreamReader(IVCalculator.class.getClassLoader().getResourceAsStream("com/landelix/pokemongoiv/json/move.json")));) {
			// The casts require each file's top-level JSON value to be an array.
			jsonPokemon = (JSONArray)new JSONParser().parse(readerPokemon);
			jsonPokemonMove = (JSONArray)new JSONParser().parse(readerPokemonMove);
		}catch (IOException | ParseException e) {
			// On an I/O or parse error the failure is only logged; any array not yet assigned
			// stays null.
			ILog.SEVERE(PokemonDetailsTablet.class, "Failed parsing JSON's", e);
		}
	}
	
	// CREATE uiFacetCreate

	/**
	 * This method is called when the ui is created to set up your connection to other Views.
	 * Should load/set data to be displayed.
	 * 
	 * @param event This is the UICreateEvent object.
	 * @throws KStringException KStringException
	 * @throws PropException PropException 
	 */
	@OnUICreate(name="")
	public void onUICreate(UICreateEvent event) throws KStringException, PropException {
		//Setting the picture of the Pokemon
		UIImage image = event.getPanelUIComponent("gridContainer/pokemonImage", UIImage.class);
		// Fetched as a UILabel but held as UIComp, which is enough for setText and getStyles.
		UIComp pokeID = event.getPanelUIComponent("gridContainer/gridContainer/pokemonIdLabel", UILabel.class);
		// The selected number is 1-based, as the pokeid-1 index below shows.
		int pokeid = IVCalculator._selectedPokemon;
		// Pads to at least three digits: 7 becomes "007" and 25 becomes "025", while 1000 keeps
		// all four digits.
		String pokeid2 = String.format("%03d", pokeid);
		pokeID.setText(pokeid2);
		// The padded number names the icon, so number 25 gives ".../pokemon_icon_025_00".
		String imagePath = "Pokemon GO IV Calculator:/image/pokemons/pokemon_icon_" + pokeid2 + "_00";
		image.setImage(IImageTarget.lookUp(event.getSource(), imagePath));
		
		//Setting the types of the Pokemon
		UIComp type1 = event.getPanelUIComponent("gridContainer/gridType/type1Label", UILabel.class);
		UIComp type2 = event.getPanelUIComponent("gridContainer/gridType/type2Label", UILabel.class);
		
		// Number 25 reads the entry at index 24.
		JSONObject jsonCpt = (JSONObject) jsonPokemon.get(pokeid-1);
		final JSONArray jsonType = (JSONArray) jsonCpt.get("types");
		// The Pokemon entry must list at least one type.
		final JSONObject jsonType1 = (JSONObject)jsonType.get(0); //picking the first type
		String stringType1 = (String) jsonType1.get("name");
		
		// Lowercasing makes the name match both the switch cases and the translated text resource
		// name.
		stringType1 = stringType1.toLowerCase();
		// An HTML KString that points at the translated text entry for the type instead of showing
		// the raw JSON name.
		KString stringType1KString = new KString(KString.Type.HTML, "<IZ type=\"tt\" ref=\"Pokemon GO IV Calculator:/text/types-en/"+stringType1+"\">"); //picking KString
		type1.setText(stringType1KString);
		String stringType2 = null;
		
		// Only the second entry is read; a third or later type would be ignored.
		if(jsonType.size() > 1){  //picking the second type in case there are two
			final JSONObject jsonType2 = (JSONObject)jsonType.get(1);
			stringType2 = (String) jsonType2.get("name");
		}
		if(stringType2 != null){
			stringType2 = stringType2.toLowerCase();
			KString stringType2KString = new KString(KString.Type.HTML, "<IZ type=\"tt\" ref=\"Pokemon GO IV Calculator:/text/types-en/"+stringType2+"\">"); //picking KString
			type2.setText(stringType2KString);
		}
		else{
			// With a single type the second label is cleared.
			type2.setText("");
			// An empty string instead of null, because a switch on a null String throws
			// NullPointerException; "" falls to the default case below.
			stringType2 = "";
		}
		
		// Colours are built from red, green and blue components in 0 to 255.
		final GColor customGreen_chlorophyll = new GColor(147, 211, 115);
		final GColor customRed_cherries = new GColor (205, 77, 96); 
		final GColor customWhite_cloud = new GColor(255, 255, 255);
		final GColor customBlack_coal = new GColor (141, 121, 109);
		final GColor customGrey_rock = new GColor (198, 179, 96);
		final GColor customYellow_banana = new GColor (249, 217, 89);
		final GColor customOrange_diglett = new GColor (230, 205, 134);
		final GColor customDeepBlue_marine = new GColor (134, 166, 243);
		final GColor customBlue_Sky = new GColor (173, 224, 224);
		final GColor customPink_watermelon = new GColor (241, 173, 189);
		final GColor customIndigo_grimer = new GColor (179, 102, 179);
		final GColor customOcre_bee = new GColor (185, 198, 77);
		final GColor customVioletClear_Haunter = new GColor (141, 121, 173);
		final GColor customPurple_dragon = new GColor (141, 96, 249);
		final GColor customGreyWhite_Machop = new GColor (198, 198, 217);
		final GColor customKaki_pidgey = new GColor (185, 185, 147);
		final GColor customOrange_butterfree = new GColor (243, 153, 89);
		final GColor customOrangeClear_butterfree = new GColor (185, 166, 243);
		final GColor customPinkSakura_mesprit = new GColor (249, 121, 160);
		
		GColor backgroundType1;
		// Any type name not listed falls to white; for example "water" selects (134, 166, 243).
		switch (stringType1) {
		case "grass" : backgroundType1 = customGreen_chlorophyll; break;
		case "fighting" : backgroundType1 = customRed_cherries; break;
		case "electric" : backgroundType1 = customYellow_banana; break;
		case "poison" : backgroundType1 = customIndigo_grimer; break;
		case "ground" : backgroundType1 = customOrange_diglett; break;
		case "water" : backgroundType1 = customDeepBlue_marine; break;
		case "rock" : backgroundType1 = customGrey_rock; break;
		case "ice" : backgroundType1 = customBlue_Sky; break;
		case "fairy" : backgroundType1 = customPink_watermelon; break;
		case "bug" : backgroundType1 = customOcre_bee; break;
		case "ghost" : backgroundType1 = customVioletClear_Haunter; break;
		case "dragon" : backgroundType1 = customPurple_dragon; break;
		case "steel" : backgroundType1 = customGreyWhite_Machop; break;
		case "normal" : backgroundType1 = customKaki_pidgey; break;
		case "fire" : backgroundType1 = customOrange_butterfree; break;
		case "flying" : backgroundType1 = customOrangeClear_butterfree; break;
		case "psychic" : backgroundType1 = customPinkSakura_mesprit; break;
		case "dark" : backgroundType1 = customBlack_coal; break;
		
		default: backgroundType1 = customWhite_cloud; break;
		}
		
		GColor backgroundType2;
	// For a single-type Pokemon the empty string reaches the default case, so the cleared second
	// label gets a white background.
	switch (stringType2) {
	case "grass" : backgroundType2 = customGreen_chlorophyll; break;
	case "fighting" : backgroundType2 = customRed_cherries; break;
	case "electric" : backgroundType2 = customYellow_banana; break;
	case "poison" : backgroundType2 = customIndigo_grimer; break;
	case "ground" : backgroundType2 = customOrange_diglett; break;
	case "water" : backgroundType2 = customDeepBlue_marine; break;
	case "rock" : backgroundType2 = customGrey_rock; break;
	case "ice" : backgroundType2 = customBlue_Sky; break;
	case "fairy" : backgroundType2 = customPink_watermelon; break;
	case "bug" : backgroundType2 = customOcre_bee; break;
	case "ghost" : backgroundType2 = customVioletClear_Haunter; break;
	case "dragon" : backgroundType2 = customPurple_dragon; break;
	case "steel" : backgroundType2 = customGreyWhite_Machop; break;
	case "normal" : backgroundType2 = customKaki_pidgey; break;
	case "fire" : backgroundType2 = customOrange_butterfree; break;
	case "flying" : backgroundType2 = customOrangeClear_butterfree; break;
	case "psychic" : backgroundType2 = customPinkSakura_mesprit; break;
	case "dark" : backgroundType2 = customBlack_coal; break;
	
	default: backgroundType2 = customWhite_cloud; break;
	}
	
	// Both backgrounds are applied only after both switches have picked a colour.
	type1.getStyles().setBackgroundColor(backgroundType1);
	type2.getStyles().setBackgroundColor(backgroundType2);
	
	//Quick Moves
	UIContainer gridQuickMove = event.getSource().getUIPanel().getFirstUIComponentNull("gridQuickMove", UIContainer.class);
	// The cast requires this container to use a GridLayout.
	GridLayout layoutgridQuickMove = (GridLayout) gridQuickMove.getLayoutMgr();
	UILabel labelQuickMove = null;
	// Each quick-move entry must carry a "name" string.
	final JSONArray jsonQuickMoves = (JSONArray)jsonCpt.get("quickMoves");
	for (int i = 0; i < jsonQuickMoves.size(); i++){
		final JSONObject jsonQuickMove = (JSONObject)jsonQuickMoves.get(i);
		String quickMove = (String)jsonQuickMove.get("name");
		// The last five characters are dropped only for the text reference; the full name is still
		// used to find the move below, so a twelve-character name keeps its first seven here.
		String quickMoveFinal =  quickMove.substring(0, quickMove.length()-5);
		KString KquickMove = new KString(KString.Type.PLAIN, "{tt=\"Pokemon GO IV Calculator:/text/moves-en/"+quickMoveFinal+"\"}");
		// Atoms LABEL_0, LABEL_1 and so on give each quick-move label its own name within this
		// grid.
		labelQuickMove = new UILabel(Atom.get("LABEL_"+i));
		labelQuickMove.setText(KquickMove);
		UIImage quickMoveImage;
		// Every move entry whose name equals the quick move ignoring case gets a type icon; an
		// image is created for each entry scanned but only added on a match.
		for (int ii = 0; ii < jsonPokemonMove.size(); ii++){
			JSONObject jsonCptMove = (JSONObject)jsonPokemonMove.get(ii);
			String move = (String)jsonCptMove.get("name");
			quickMoveImage = new UIImage(Atom.get("QuickMove_"+ii));
			if(move.equalsIgnoreCase(quickMove)){
				final JSONObject jsonMoveType = (JSONObject)jsonCptMove.get("pokemonType");
				String moveType = (String)jsonMoveType.get("name"); //we get the type of the move in the json
				moveType = moveType.toLowerCase(); // we translate it to lowercase
				System.out.println("!!!!!!!"+moveType);
				// The icon path ends in the lowercased move type, such as ".../types/fire".
				String QuickMoveImagePath = "Pokemon GO IV Calculator:/image/others/types/"+moveType;   //we generate the path
				quickMoveImage.setImage(IImageTarget.lookUp(event.getSource(), QuickMoveImagePath)); //we put the image to the move
				layoutgridQuickMove.add(quickMoveImage); //we add image to the gridMove
			}
		}
		// The label is added after any icons, so in grid order each move's icon comes just before
		// its name.
		layoutgridQuickMove.add(labelQuickMove);
	}
	
	//Charged Moves
	UIContainer gridChargedMove = event.getSource().getUIPanel().getFirstUIComponentNull("gridChargedMove", UIContainer.class);
	GridLayout layoutgridChargedMove = (GridLayout) gridChargedMove.getLayoutMgr();
	UILabel labelChargedMove = null;
	// Charged moves come from "cinematicMoves", and unlike quick moves their full name is used in
	// the text reference.
	final JSONArray jsonChargedMoves = (JSONArray)jsonCpt.get("cinematicMoves");
	int nbChargedMoves = jsonChargedMoves.size();
	for (int i = 0; i < nbChargedMoves; i++){
		final JSONObject jsonChargedMove = (JSONObject)jsonChargedMoves.get(i);
		String chargedMove = (String)jsonChargedMove.get("name");
		KString KchargedMove = new KString(KString.Type.PLAIN, "{tt=\"Pokemon GO IV Calculator:/text/moves-en/"+chargedMove+"\"}");
		// The double underscore keeps these atoms apart from the quick-move labels, so with two
		// charged moves they are LABEL__0 and LABEL__1.
		labelChargedMove = new UILabel(Atom.get("LABEL__"+i));
		labelChargedMove.setText(KchargedMove);
		UIImage chargedMoveImage;
		for (int ii = 0; ii < jsonPokemonMove.size(); ii++){
			JSONObject jsonCptMove = (JSONObject)jsonPokemonMove.get(ii);
			String move = (String)jsonCptMove.get("name");
			chargedMoveImage = new UIImage(Atom.get("QuickMove_"+ii));
			// Matching ignores case, as for quick moves, so each move entry with the same name
			// adds an icon.
			if(move.equalsIgnoreCase(chargedMove)){
				final JSONObject jsonMoveType = (JSONObject)jsonCptMove.get("pokemonType");
				String moveType = (String)jsonMoveType.get("name");
				moveType = moveType.toLowerCase();
				// The icon path is built the same way as for quick moves, ending in the lowercased
				// move type.
				String ChargedMoveImagePath = "Pokemon GO IV Calculator:/image/others/types/"+moveType;
				chargedMoveImage.setImage(IImageTarget.lookUp(event.getSource(), ChargedMoveImagePath));
				layoutgridChargedMove.add(chargedMoveImage);
			}
		}
		// As with quick moves, the label follows its icons in the grid.
		layoutgridChargedMove.add(labelChargedMove);
	}
	}
	//END##GEN#uiCreate#uiCreate

	// CONNECT uiFacetConnect
	@OnUIConnect(name="")
	public void onUIConnect(UIConnectEvent event) throws PropTypeException {
		//We get the IVCalc Class Object
		IVCalculator calc = event.getVirtualSpace().getRuntimeClassInstance(IVCalculator.class);
		
		//We set the session locale from the selected language
		event.getClientSessionGyro().setLocale(LocaleInfo.getLocaleInfo(calc.getLanguage(event.getVirtualSpace())));
	}
	//END##GEN#uiConnect#uiConnect

	
	
}
