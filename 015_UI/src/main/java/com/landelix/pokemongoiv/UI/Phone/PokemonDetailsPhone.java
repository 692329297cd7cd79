/*
 * Fills the phone Pokémon details panel for the Pokémon whose number is held in
 * IVCalculator._selectedPokemon. Two JSON lists, Pokémon and moves, are parsed once into static
 * fields. On panel creation the Pokémon's entry supplies its number label, icon, one or two type
 * labels coloured by type, and its quick and charged moves; each move is added to a grid after an
 * icon for the move's type, found by name in the move list. On connect the client's locale is set
 * from the calculator's language.
 */
package com.landelix.pokemongoiv.UI.Phone;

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

@UI(ref="Pokemon GO IV Calculator:/panel/phone/PokemonDetailsPhone")
public class PokemonDetailsPhone
{
	public static final String[] LANGUAGE_CODES = { "en", "fr" };
	public static final String[] LANGUAGES = { "English", "French" };
	
	/**
	 * Filled once by the static block; left null when its resource cannot be read or parsed.
	 */
	private static JSONArray jsonPokemon = null;
	private static JSONArray jsonPokemonMove = null;
	
	
	
	static
	{
		// try-with-resources closes both readers whether parsing succeeds or not; a failure is
		// logged and the class still initializes.
		try(Reader readerPokemon 		= new BufferedReader(new InputStreamReader(IVCalculator.class.getClassLoader().getResourceAsStream("com/landelix/pokemongoiv/json/pokemon.json")));
			Reader readerPokemonMove 	= new BufferedReader(new InputStreamReader(IVCalculator.class.getClassLoader().getResourceAsStream("com/landelix/pokemongoiv/json/move.json"))))
		{	
			jsonPokemon = (JSONArray) new JSONParser().parse(readerPokemon);
			jsonPokemonMove = (JSONArray) new JSONParser().parse(readerPokemonMove);
		}
		catch (IOException | ParseException ioe)
		{
			ILog.SEVERE(PokemonDetailsPhone.class, "Failed parsing JSON's", ioe);
		}
	}
	
	@OnUICreate(name="")
	public void onUICreate(UICreateEvent event) throws KStringException, PropException
	{	
		UIImage image = event.getPanelUIComponent("gridContainer/pokemonImage", UIImage.class);
		
		UIComp pokedexLabel = event.getPanelUIComponent("gridContainer/gridContainer/pokemonIdLabel", UILabel.class);
		int pokedex = IVCalculator._selectedPokemon;
		String pokedexStr = String.format("%03d", pokedex);
		pokedexLabel.setText(pokedexStr);
		
		UIComp type1 = event.getPanelUIComponent("gridContainer/gridType/type1Label", UILabel.class);
		UIComp type2 = event.getPanelUIComponent("gridContainer/gridType/type2Label", UILabel.class);
		
		// Needs a number of 1 or more, since it reads entry pokedex - 1 and so takes the list to
		// be ordered by number, e.g. 25 reads entry 24 and the label shows "025".
		JSONObject jsonCpt = (JSONObject) jsonPokemon.get(pokedex - 1);
		final JSONArray jsonType = (JSONArray) jsonCpt.get("types");
		// The first type is always read, so each entry needs at least one type; a second is read
		// only when the array holds more than one.
		final JSONObject jsonType1 = (JSONObject) jsonType.get(0);
		String type1Str = (String) jsonType1.get("name");
		
		String type2Str = null;
		
		if(jsonType.size() > 1)
		{
			final JSONObject jsonType2 = (JSONObject) jsonType.get(1);
			type2Str = (String) jsonType2.get("name");
		}
		
		// Type names are lower-cased to build the text reference and to match the colour switch
		// cases.
		type1Str = type1Str.toLowerCase();
		// The HTML KString embeds a text reference under types-en, e.g. type Fire becomes
		// .../types-en/fire.
		KString type1KStr = new KString(KString.Type.HTML, "<IZ type=\"tt\" ref=\"Pokemon GO IV Calculator:/text/types-en/" + type1Str + "\">");
		type1.setText(type1KStr);
		
		if(type2Str != null)
		{
			type2Str = type2Str.toLowerCase();
			KString type2KStr = new KString(KString.Type.HTML, "<IZ type=\"tt\" ref=\"Pokemon GO IV Calculator:/text/types-en/" + type2Str + "\">");
			type2.setText(type2KStr);
		}
		else
		{
			type2.setText(""); // Only one type
			// Setting an empty string rather than leaving null keeps the switch on type2Str from
			// throwing, and lands it on the white default.
			type2Str = "";
		}
		
		image.setImage(IImageTarget.lookUp(event.getSource(), "Pokemon GO IV Calculator:/image/pokemons/pokemon_icon_" + pokedexStr + "_00"));
		
		GColor color1;
		
		// Each known type gets a fixed background colour; an unknown name gets white.
		switch (type1Str)
		{
			case "normal":
				color1 = new GColor(185, 185, 147);
			break;
			case "dark":
				color1 = new GColor(141, 121, 109);
			break;
			case "dragon":
				color1 = new GColor(141, 96, 249);
			break;
			case "electric":
				color1 = new GColor(249, 217, 89);
			break;
			case "fairy":
				color1 = new GColor(241, 173, 189);
			break;
			case "fighting":
				color1 = new GColor(205, 77, 96);
			break;
			case "fire":
				color1 = new GColor(243, 153, 89);
			break;
			case "flying":
				color1 = new GColor(185, 166, 243);
			break;
			case "ghost":
				color1 = new GColor(141, 121, 173);
			break;
			case "grass":
				color1 = new GColor(147, 211, 115);
			break;
			case "ground":
				color1 = new GColor(230, 205, 134);
			break;
			case "ice":
				color1 = new GColor(173, 224, 224);
			break;
			case "poison":
				color1 = new GColor(179, 102, 179);
			break;
			case "psychic":
				color1 = new GColor(249, 121, 160);
			break;
			case "rock":
				color1 = new GColor(198, 179, 96);
			break;
			case "steel":
				color1 = new GColor(198, 198, 217);
			break;
			case "water":
				color1 = new GColor(134, 166, 243);
			break;
			case "bug":
				color1 = new GColor(185, 198, 77);
			break;
			default:
				color1 = new GColor(255, 255, 255);
			break;
		}
		
		GColor color2;
		
		// Same table as for the first type; the empty string of a single-type Pokémon yields
		// white.
		switch (type2Str)
		{
			case "normal":
				color2 = new GColor(185, 185, 147);
			break;
			case "dark":
				color2 = new GColor(141, 121, 109);
			break;
			case "dragon":
				color2 = new GColor(141, 96, 249);
			break;
			case "electric":
				color2 = new GColor(249, 217, 89);
			break;
			case "fairy":
				color2 = new GColor(241, 173, 189);
			break;
			case "fighting":
				color2 = new GColor(205, 77, 96);
			break;
			case "fire":
				color2 = new GColor(243, 153, 89);
			break;
			case "flying":
				color2 = new GColor(185, 166, 243);
			break;
			case "ghost":
				color2 = new GColor(141, 121, 173);
			break;
			case "grass":
				color2 = new GColor(147, 211, 115);
			break;
			case "ground":
				color2 = new GColor(230, 205, 134);
			break;
			case "ice":
				color2 = new GColor(173, 224, 224);
			break;
			case "poison":
				color2 = new GColor(179, 102, 179);
			break;
			case "psychic":
				color2 = new GColor(249, 121, 160);
			break;
			case "rock":
				color2 = new GColor(198, 179, 96);
			break;
			case "steel":
				color2 = new GColor(198, 198, 217);
			break;
			case "water":
				color2 = new GColor(134, 166, 243);
			break;
			case "bug":
				color2 = new GColor(185, 198, 77);
			break;
			default:
				color2 = new GColor(255, 255, 255);
			break;
		}
		
		type1.getStyles().setBackgroundColor(color1);
		type2.getStyles().setBackgroundColor(color2);
		
		// Looked up by name from the panel root rather than by path; the cast below assumes the
		// container uses a GridLayout.
		UIContainer gridContainer = event.getSource()
											.getUIPanel()
											.getFirstUIComponentNull("gridQuickMove", UIContainer.class);
		GridLayout gridLayout = (GridLayout) gridContainer.getLayoutMgr();
		
		UILabel labelQuickMove = null;
		
		final JSONArray jsonQuickMoves = (JSONArray) jsonCpt.get("quickMoves");
		
		// For each quick move, the grid receives in order one type icon per matching move.json
		// entry and then the move's label.
		for(int i = 0; i < jsonQuickMoves.size(); i++)
		{
			final JSONObject jsonQuickMove = (JSONObject) jsonQuickMoves.get(i);
			String quickMove = (String) jsonQuickMove.get("name");
			// Drops the last five characters for the text reference only; the full name is still
			// used to match move.json, e.g. a 12-character name keeps its first 7.
			String quickMoveFinal = quickMove.substring(0, quickMove.length() - 5);
				
			KString KquickMove = new KString(KString.Type.PLAIN, "{tt=\"Pokemon GO IV Calculator:/text/moves-en/" + quickMoveFinal + "\"}");
				
			// Label atoms are numbered by the move's position in this Pokémon's list.
			labelQuickMove = new UILabel(Atom.get("LABEL_" + i));
			labelQuickMove.setText(KquickMove);
			
			for(int j = 0; j < jsonPokemonMove.size(); j++)
			{
				JSONObject jsonCptMove = (JSONObject) jsonPokemonMove.get(j);
				String move = (String) jsonCptMove.get("name");
				
				// An image is built for each move.json entry, but only one whose name matches
				// ignoring case is given a type icon and added.
				UIImage typeImage = new UIImage(Atom.get("QuickMove_" + j));
				
				if(move.equalsIgnoreCase(quickMove))
				{
					final JSONObject jsonMoveType = (JSONObject) jsonCptMove.get("pokemonType");
					String moveType = (String) jsonMoveType.get("name");
					
					moveType = moveType.toLowerCase();
					String typeImageStr = "Pokemon GO IV Calculator:/image/others/types/" + moveType;
					
					typeImage.setImage(IImageTarget.lookUp(event.getSource(), typeImageStr));
					
					gridLayout.add(typeImage);
				}
			}
			gridLayout.add(labelQuickMove);
		}
		
		UIContainer gridChargedMove = event.getSource()
				.getUIPanel()
				.getFirstUIComponentNull("gridChargedMove", UIContainer.class);
		GridLayout gridLayoutChargedMove = (GridLayout) gridChargedMove.getLayoutMgr();
		
		UILabel labelChargedMove = null;
		
		// Charged moves sit under the cinematicMoves key and go into a separate grid.
		final JSONArray jsonChargedMoves = (JSONArray) jsonCpt.get("cinematicMoves");
		
		for(int i = 0; i < jsonChargedMoves.size(); i++)
		{
			final JSONObject jsonChargedMove = (JSONObject) jsonChargedMoves.get(i);
			String chargedMove = (String) jsonChargedMove.get("name");
				
			// Unlike quick moves, the full name is used in the text reference.
			KString KchargedMove = new KString(KString.Type.PLAIN, "{tt=\"Pokemon GO IV Calculator:/text/moves-en/" + chargedMove + "\"}");
				
			// The LABEL__ names differ from the quick-move LABEL_ names.
			labelChargedMove = new UILabel(Atom.get("LABEL__" + i));
			labelChargedMove.setText(KchargedMove);
			
			for(int j = 0; j < jsonPokemonMove.size(); j++)
			{
				JSONObject jsonCptMove = (JSONObject) jsonPokemonMove.get(j);
				String move = (String) jsonCptMove.get("name");
				
				UIImage typeImage = new UIImage(Atom.get("QuickMove_" + j));
				
				if(move.equalsIgnoreCase(chargedMove))
				{
					final JSONObject jsonMoveType = (JSONObject) jsonCptMove.get("pokemonType");
					String moveType = (String) jsonMoveType.get("name");
					
					moveType = moveType.toLowerCase();
					String typeImageStr = "Pokemon GO IV Calculator:/image/others/types/" + moveType;
					
					typeImage.setImage(IImageTarget.lookUp(event.getSource(), typeImageStr));
					
					gridLayoutChargedMove.add(typeImage);
				}
			}
			gridLayoutChargedMove.add(labelChargedMove);
		}
	}
	
	@OnUIConnect(name="")
	public void onUIConnect(UIConnectEvent event) throws PropTypeException
	{
		// Sets the client session's locale from the language the calculator instance reports for
		// this virtual space.
		IVCalculator main = event.getVirtualSpace().getRuntimeClassInstance(IVCalculator.class);
		event.getClientSessionGyro().setLocale(LocaleInfo.getLocaleInfo(main.getLanguage(event.getVirtualSpace())));
	}
}
