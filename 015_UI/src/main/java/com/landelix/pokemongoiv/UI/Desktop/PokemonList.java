/*
 * Builds the list panel: for each id from 1 to _nbPokemon it adds a sub-container to the "Flex"
 * container holding the Pokémon icon and a name label. The label links to the PokemonDetails
 * virtual space, and icon and label share a tooltip. onUIConnect applies the session locale the
 * same way PokemonDetails does.
 */
package com.landelix.pokemongoiv.UI.Desktop;

import com.landelix.pokemongoiv.vs.IVCalculator;
import com.galvedor.LocaleInfo;
import com.galvedor.api.ui.OnUIConnect;
import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UIConnectEvent;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropTypeException;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.prop.ui.FlexData;
import com.galvedor.prop.ui.FlexLayout;
import com.galvedor.prop.ui.UIContainer;
import com.galvedor.prop.ui.UIImage;
import com.galvedor.prop.ui.UILabel;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;

@UI( ref = "Pokemon GO IV Calculator:/panel/desktop/PokemonListDesktop" )

public class PokemonList {

	/**
	 * Inclusive upper bound of the ids listed; each id is also formatted into the icon and text
	 * resource names.
	 */
	public static int _nbPokemon = 150;


	@OnUICreate( name = "" )
	public void pokemonCreate( final UICreateEvent e ) throws PropException, KStringException {

		final UIContainer flexContainer = e.getSource().getUIPanel().getFirstUIComponentNull( "Flex", UIContainer.class );
		final FlexLayout flexLayout = ( FlexLayout )flexContainer.getLayoutMgr();


		String imageRef = null;
		String pName = null;
		String pAtom = null;
		KString pokemon = null;
		FlexData labelData = null;

		for( int ii = 1; ii <= _nbPokemon; ii++ ) {

			// Three-digit padding, e.g. 7 becomes "007", the same form PokemonDetails uses for the
			// icon and id label.
			String iiStr = String.format( "%03d", ii );

			imageRef = "Pokemon GO IV Calculator:/image/pokemons/pokemon_icon_" + iiStr + "_00";

			// Two references to the same translated name: the HTML form is the label text and the
			// plain form is used in the tooltip.
			pName = "<IZ type=\"tt\" ref=\"Pokemon GO IV Calculator:/text/pokemon-en/" + iiStr + "\">";
			String pName2 = "{tt=\"Pokemon GO IV Calculator:/text/pokemon-en/" + iiStr + "\"}";
			pAtom = "<A type=\"vs\" ref=\"Pokemon GO IV Calculator:/vs/Pokemon GO IV Calculator/PokemonDetails\">";

			// Wrapping the name in the anchor makes the label a link to PokemonDetails.
			pName = pAtom + pName + "</A>";
			pokemon = new KString( KString.Type.HTML, pName );


			// Atom names include the id, so each entry's container, image and label get distinct
			// atoms.
			final UIContainer gridContainer = new UIContainer( Atom.get( "GRID_" + ii ) );
			final FlexLayout gridLayout = new FlexLayout( Atom.LAYOUT_MANAGER );

			gridContainer.setLayoutMgr( gridLayout );
			flexLayout.add( gridContainer );

			gridLayout.setInt( Atom.get( "dir" ), 2 );




			final UIImage image = new UIImage( Atom.get( "IMG_" + ii ) );
			final UILabel label = new UILabel( Atom.get( "LABEL_" + ii ) );

			gridLayout.add( image );
			// add returns the layout data for the label, cast to FlexData so the label's alignment
			// can be set.
			labelData = ( FlexData )gridLayout.add( label );

			labelData.setInt( Atom.get( "align" ), 2 );

			// Tooltip is the padded id followed by the name, e.g. "007 " plus the name reference.
			KString pokemonToolTip = new KString( KString.Type.PLAIN, iiStr + " " + pName2 );


			image.setImage( IImageTarget.lookUp( e.getSource(), imageRef ) );
			// The icon names the same PokemonDetails target that the label's link points to.
			image.setVSFocusComponent( "PokemonDetails" );
			image.setTitle( pokemonToolTip );

			label.setText( pokemon );
			label.setTitle( pokemonToolTip );

		}

	}


	@OnUIConnect( name = "" )
	public void onUIConnect( final UIConnectEvent e ) throws PropTypeException {

		// Reads the language from the IVCalculator runtime instance and applies the matching
		// LocaleInfo to the client session.
		final IVCalculator main = e.getVirtualSpace().getRuntimeClassInstance( IVCalculator.class );

		final String lang = main.getLanguage( e.getVirtualSpace() );
		final LocaleInfo locale = LocaleInfo.getLocaleInfo( lang );
		e.getClientSessionGyro().setLocale( locale );


	}

}
