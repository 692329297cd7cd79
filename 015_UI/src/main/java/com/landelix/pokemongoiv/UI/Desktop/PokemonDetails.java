/*
 * Builds the detail panel for one Pokémon from two JSON arrays that the static block parses once,
 * when the class loads, and that every instance shares. onUICreate reads the selected id from
 * IVCalculator and fills the id label, the one or two type labels with a background color per
 * type, and the icon. It then fills the quick-move and charged-move grids, adding a type icon for
 * each matching entry in the move list before each move's label. onUIConnect sets the session
 * locale from the language IVCalculator reports.
 */
package com.landelix.pokemongoiv.UI.Desktop;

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
import com.galvedor.prop.Styles;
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

@SuppressWarnings( "unchecked" )
@UI( ref = "Pokemon GO IV Calculator:/panel/desktop/PokemonDetailsDesktop" )
public class PokemonDetails {

	/**
	 * Parallel to LANGUAGES: index i of one array matches index i of the other, so "en" pairs with
	 * "English".
	 */
	public static final String[] LANGUAGE_CODES   = {
			"en", "fr" };
	public static final String[] LANGUAGES        = {
			"English", "French" };


	/**
	 * Pokémon entries read by position id - 1, so the array must be ordered by id starting at 1;
	 * each entry holds "types", "quickMoves" and "cinematicMoves" arrays of objects with a "name".
	 */
	private static JSONArray		jsonPokemon;
	/**
	 * Move entries, each with a "name" and a "pokemonType" object; onUICreate scans the whole
	 * array once for every move of the shown Pokémon.
	 */
	private static JSONArray		jsonPokemonMove;

	static {

		// Both resources load through IVCalculator's class loader, and try-with-resources closes
		// both readers even when parsing fails.
		try( final Reader readerPokemon = new BufferedReader( new InputStreamReader( IVCalculator.class.getClassLoader().getResourceAsStream( "com/landelix/pokemongoiv/json/pokemon.json" ) ) );
			 final Reader readerPokemonMove = new BufferedReader( new InputStreamReader( IVCalculator.class.getClassLoader().getResourceAsStream( "com/landelix/pokemongoiv/json/move.json" ) ) ) ) {
			jsonPokemon = ( JSONArray )new JSONParser().parse( readerPokemon );
			jsonPokemonMove = ( JSONArray )new JSONParser().parse( readerPokemonMove );

		} catch( IOException e ) {
			// A failure is logged rather than rethrown, so the class still loads; a field whose
			// parse did not finish stays null.
			ILog.SEVERE( PokemonDetails.class, "Failed parsing JSON's", e );
		} catch( ParseException e ) {
			ILog.SEVERE( PokemonDetails.class, "Failed parsing JSON's", e );
		}

	}

	public PokemonDetails() {

	}


	@SuppressWarnings( "rawtypes" )
	@OnUICreate( name = "" )
	public void onUICreate( final UICreateEvent e ) throws KStringException, PropException {

		GColor color1 = null;
		GColor color2 = null;

		UIImage image = e.getPanelUIComponent( "Center/gridContainer/pokemonImage" , UIImage.class );
		UIComp pokemonId = e.getPanelUIComponent( "Center/gridContainer/gridContainer/pokemonIdLabel", UILabel.class );

		// Shared static selection; it must hold an id from 1 upward before this panel is created,
		// because it indexes jsonPokemon at id - 1.
		final int idPokemon = IVCalculator._selectedPokemon;
		// Zero-padded to three digits, e.g. 25 becomes "025"; the same string is the label text
		// and part of the icon reference.
		final String strIdPokemon = String.format( "%03d", idPokemon );

		pokemonId.setText( strIdPokemon );

		UIComp type1 = e.getPanelUIComponent( "Center/gridContainer/gridType/type1Label", UILabel.class );
		UIComp type2 = e.getPanelUIComponent( "Center/gridContainer/gridType/type2Label", UILabel.class );

		// Id 25 reads the entry at index 24.
		final JSONObject jsonCpt = ( JSONObject )jsonPokemon.get( idPokemon - 1 );
		final JSONArray jsonType = ( JSONArray )jsonCpt.get( "types" );
		final int nbType = jsonType.size();

		String nameType1 = null;
		String nameType2 = null;

		// The first type is read without a size check; a second is read only when there are two or
		// more, and any further types are ignored.
		final JSONObject jsonType1 = ( JSONObject )jsonType.get( 0 );
		nameType1 = ( String )jsonType1.get( "name" );


		if( nbType > 1 ) {

			final JSONObject jsonType2 = ( JSONObject )jsonType.get( 1 );
			nameType2 = ( String )jsonType2.get( "name" );
		}


		// Lower-cased so it matches the case labels below and the types-en text path.
		nameType1 = nameType1.toLowerCase();

		KString ktype1 = new KString( KString.Type.HTML, "<IZ type=\"tt\" ref=\"Pokemon GO IV Calculator:/text/types-en/" + nameType1 + "\">" );
		type1.setText( ktype1 );

		if( nameType2 != null ) {
			nameType2 = nameType2.toLowerCase();

			KString ktype2 = new KString( KString.Type.HTML, "<IZ type=\"tt\" ref=\"Pokemon GO IV Calculator:/text/types-en/" + nameType2 + "\">" );
			type2.setText( ktype2 );

		} else {

			// Setting nameType2 to "" as well as clearing the label keeps the switch below from
			// getting null, which throws NullPointerException on a String switch; "" falls to the
			// default white.
			type2.setText( "" );
			nameType2 = "";
		}


		// For id 25 this gives "…/pokemon_icon_025_00".
		final String imageRef = "Pokemon GO IV Calculator:/image/pokemons/pokemon_icon_" + strIdPokemon + "_00";
		image.setImage( IImageTarget.lookUp( e.getSource(), imageRef ) );


		// An unknown or misspelled type name falls to the default and gets white.
		switch( nameType1 ) {

			case "normal":
				color1 = new GColor( 0xB9,0xB9,0x93 );
				break;

			case "fire":
				color1 = new GColor( 0xF3,0x99,0x59 );
				break;

			case "water":
				color1 = new GColor( 0x86,0xA6,0xF3 );
				break;

			case "grass":
				color1 = new GColor( 0x93,0xD3,0x73 );
				break;

			case "electric":
				color1 = new GColor( 0xF9,0xD9,0x59);
				break;

			case "ice":
				color1 = new GColor( 0xAD,0xE0,0xE0);
				break;

			case "fighting":
				color1 = new GColor( 0xCD,0x4D,0x60 );
				break;

			case "poison":
				color1 = new GColor(  0xB3,0x66,0xB3 );
				break;

			case "ground":
				color1 = new GColor( 0xE6,0xCD,0x86 );
				break;

			case "flying":
				color1 = new GColor(  0xB9,0xA6,0xF3 );
				break;

			case "psychic":
				color1 = new GColor( 0xF9,0x79,0xA0);
				break;

			case "bug":
				color1 = new GColor( 0xB9,0xC6,0x4D );
				break;

			case "rock":
				color1 = new GColor(  0xC6,0xB3,0x60 );
				break;

			case "ghost":
				color1 = new GColor( 0x8D,0x79,0xAD );
				break;

			case "dragon":
				color1 = new GColor(  0x8D,0x60,0xF9 );
				break;

			case "dark":
				color1 = new GColor(  0x8D,0x79,0x6D );
				break;

			case "steel":
				color1 = new GColor(  0xC6,0xC6,0xD9 );
				break;

			case "fairy":
				color1 = new GColor(  0xF1,0xAD,0xBD );
				break;


			default:
				color1 = new GColor( 0xFF,0xFF,0xFF );

		}


		// Same color table as the switch above; change both together so a type gets the same color
		// in either slot.
		switch( nameType2 ) {

			case "normal":
				color2 = new GColor( 0xB9,0xB9,0x93 );
				break;

			case "fire":
				color2 = new GColor( 0xF3,0x99,0x59 );
				break;

			case "water":
				color2 = new GColor( 0x86,0xA6,0xF3 );
				break;

			case "grass":
				color2 = new GColor( 0x93,0xD3,0x73 );
				break;

			case "electric":
				color2 = new GColor( 0xF9,0xD9,0x59);
				break;

			case "ice":
				color2 = new GColor( 0xAD,0xE0,0xE0);
				break;

			case "fighting":
				color2 = new GColor( 0xCD,0x4D,0x60 );
				break;

			case "poison":
				color2 = new GColor(  0xB3,0x66,0xB3 );
				break;

			case "ground":
				color2 = new GColor( 0xE6,0xCD,0x86 );
				break;

			case "flying":
				color2 = new GColor(  0xB9,0xA6,0xF3 );
				break;

			case "psychic":
				color2 = new GColor( 0xF9,0x79,0xA0);
				break;

			case "bug":
				color2 = new GColor( 0xB9,0xC6,0x4D );
				break;

			case "rock":
				color2 = new GColor(  0xC6,0xB3,0x60 );
				break;

			case "ghost":
				color2 = new GColor( 0x8D,0x79,0xAD );
				break;

			case "dragon":
				color2 = new GColor(  0x8D,0x60,0xF9 );
				break;

			case "dark":
				color2 = new GColor(  0x8D,0x79,0x6D );
				break;

			case "steel":
				color2 = new GColor(  0xC6,0xC6,0xD9 );
				break;

			case "fairy":
				color2 = new GColor(  0xF1,0xAD,0xBD );
				break;

			default:
				color2 = new GColor( 0xFF,0xFF,0xFF );

		}


		Styles style1 = type1.getStyles();
		style1.setBackgroundColor( color1 );


		Styles style2 = type2.getStyles();
		style2.setBackgroundColor( color2 );

		System.out.println( "UI Create OK" );



		// The quick-move grid is found by name anywhere in the panel, and its layout manager must
		// be a GridLayout for the cast to succeed.
		final UIContainer gridContainer = e.getSource().getUIPanel().getFirstUIComponentNull( "gridQuickMove", UIContainer.class );
		final GridLayout gridLayout = ( GridLayout )gridContainer.getLayoutMgr();


		UILabel labelQuickMove = null;

		final JSONArray jsonQuickMoves = ( JSONArray )jsonCpt.get( "quickMoves" );
		String quickMove = null;
		String quickMoveFinal = null;
		String move = null;
		String moveType = null;
		JSONObject jsonMoveType = null;

		KString KquickMove = null;

		final int nbQuickMoves = jsonQuickMoves.size();
		// The move count is read once and reused by both the quick-move and charged-move scans.
		final int nbMoves = jsonPokemonMove.size();


		for( int i = 0; i < nbQuickMoves; i++ ) {

			final JSONObject jsonQuickMove = ( JSONObject )jsonQuickMoves.get( i );

			quickMove = ( String )jsonQuickMove.get( "name" );

			// Strip the 5-character suffix of the quick move name
			quickMoveFinal = quickMove.substring( 0, quickMove.length() - 5 );


			// The text key uses the trimmed name, but the match below compares the untrimmed name
			// against move.json.
			KquickMove =  new KString( KString.Type.PLAIN, "{tt=\"Pokemon GO IV Calculator:/text/moves-en/" + quickMoveFinal + "\"}" );

			// Atoms LABEL_0, LABEL_1 and so on are numbered by the move's position in this
			// Pokémon's list.
			labelQuickMove =  new UILabel( Atom.get( "LABEL_" + i ) );
			labelQuickMove.setText( KquickMove );



			for( int ii = 0; ii < nbMoves; ii++ ) {

				JSONObject jsonCptMove = ( JSONObject )jsonPokemonMove.get( ii );

				move = ( String )jsonCptMove.get( "name" );

				// An image is created on every pass, but only one whose move matches is added to
				// the grid.
				final UIImage typeImage = new UIImage( Atom.get( "QuickMove_" +  ii ) );


				// Case-insensitive match; each matching move entry adds one type icon, so a name
				// listed twice gives two icons.
				if( move.equalsIgnoreCase( quickMove )) {


					jsonMoveType = ( JSONObject )jsonCptMove.get( "pokemonType" );

					moveType = ( String )jsonMoveType.get( "name" );

					moveType = moveType.toLowerCase();
					System.out.println( "!!!!!!!" + moveType );

					// The type icon path uses the lower-cased type name, e.g. ".../types/fire".
					String s = "Pokemon GO IV Calculator:/image/others/types/" + moveType;

					typeImage.setImage( IImageTarget.lookUp( e.getSource(), s) );

					gridLayout.add( typeImage );

				}

			}

			// Added after the scan, so in the grid each move's icon comes before its label.
			gridLayout.add( labelQuickMove );

		}


		// Same pattern as the quick moves, applied to the "cinematicMoves" array and the
		// gridChargedMove container.
		final UIContainer gridChargedMove = e.getSource().getUIPanel().getFirstUIComponentNull( "gridChargedMove", UIContainer.class );
		final GridLayout gridLayoutChargedMove = ( GridLayout )gridChargedMove.getLayoutMgr();

		UILabel labelChargedMove = null;


		final JSONArray jsonChargedMoves = ( JSONArray )jsonCpt.get( "cinematicMoves" );
		String chargedMove = null;

		KString KchargedMove = null;

		final int nbChargedMoves = jsonChargedMoves.size();


		for( int i = 0; i < nbChargedMoves; i++ ) {

			final JSONObject jsonChargedMove = ( JSONObject )jsonChargedMoves.get( i );

			chargedMove = ( String )jsonChargedMove.get( "name" );


			// The charged move name is used whole in the text key; no suffix is removed here.
			KchargedMove =  new KString( KString.Type.PLAIN, "{tt=\"Pokemon GO IV Calculator:/text/moves-en/" + chargedMove + "\"}" );

			// The double underscore keeps these atoms apart from the quick-move LABEL_ atoms.
			labelChargedMove =  new UILabel( Atom.get( "LABEL__" + i ) );
			labelChargedMove.setText( KchargedMove );



			for( int ii = 0; ii < nbMoves; ii++ ) {

				JSONObject jsonCptMove = ( JSONObject )jsonPokemonMove.get( ii );

				move = ( String )jsonCptMove.get( "name" );

				final UIImage typeImage = new UIImage( Atom.get( "QuickMove_" +  ii ) );


				if( move.equalsIgnoreCase( chargedMove )) {


					jsonMoveType = ( JSONObject )jsonCptMove.get( "pokemonType" );

					moveType = ( String )jsonMoveType.get( "name" );

					moveType = moveType.toLowerCase();
					System.out.println( "!!!!!!!" + moveType );

					String s = "Pokemon GO IV Calculator:/image/others/types/" + moveType;

					typeImage.setImage( IImageTarget.lookUp( e.getSource(), s) );

					gridLayoutChargedMove.add( typeImage );

				}

			}

			gridLayoutChargedMove.add( labelChargedMove );

		}

	}


	@OnUIConnect( name = "" )
	public void onUIConnect( final UIConnectEvent e ) throws PropTypeException {

		// Reads the language from the IVCalculator runtime instance of this virtual space and
		// applies the matching LocaleInfo to the client session.
		final IVCalculator main = e.getVirtualSpace().getRuntimeClassInstance( IVCalculator.class );

		final String lang = main.getLanguage( e.getVirtualSpace() );
		final LocaleInfo locale = LocaleInfo.getLocaleInfo( lang );
		e.getClientSessionGyro().setLocale( locale );

	}

}
