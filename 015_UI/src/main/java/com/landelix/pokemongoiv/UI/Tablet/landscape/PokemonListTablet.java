/*
 * Builds a list of Pokémon entries when the tablet landscape panel is created, and sets the client
 * session locale when a client connects. On creation it adds one flex container per Pokémon
 * number, from 1 to _nbPokemon, into the panel's "Flex" container. Each container holds an icon
 * and a label whose text links to the details view. On connection the locale comes from the
 * language held by the virtual space's IVCalculator runtime instance.
 */
package com.landelix.pokemongoiv.UI.Tablet.landscape;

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

@UI(ref="Pokemon GO IV Calculator:/panel/tablet/landscape/PokemonListTablet")
public class PokemonListTablet
{
	/**
	 * Number of entries built. It is read on each create event, so a change affects only panels
	 * created afterwards. Values above 999 would format to four-digit keys instead of the
	 * three-digit pattern.
	 */
	public static int _nbPokemon = 12;
	
	@OnUICreate(name="")
    public void pokemonCreate(UICreateEvent event) throws PropException, KStringException
    {
	    
	    UIContainer flexContainer = event.getSource().getUIPanel().getFirstUIComponentNull("Flex",UIContainer.class);
        // The cast requires the "Flex" container to use a FlexLayout; any other layout manager
        // throws ClassCastException here.
        FlexLayout flexLayout = (FlexLayout)flexContainer.getLayoutMgr();
        
	    for(int ii=1;ii<=_nbPokemon;ii++)
	    {  
	        // Zero-padded to three digits so one key selects the icon, the English name text and
	        // the title, e.g. ii = 7 gives "007" and the icon pokemon_icon_007_00.
	        String iiStr = String.format("%03d", ii);
	        String imageStr = "Pokemon GO IV Calculator:/image/pokemons/pokemon_icon_"+iiStr+"_00";
	        String pokemonStr = "<IZ type=\"tt\" ref=\"Pokemon GO IV Calculator:/text/pokemon-en/"+iiStr+"\">";
	        String pokemonName = "{tt=\"Pokemon GO IV Calculator:/text/pokemon-en/"+iiStr+"\"}";
	        // The label content is HTML: an A element targeting the PokemonDetails virtual-space
	        // resource wraps the IZ text reference, so the displayed name acts as a link to the
	        // details view.
	        pokemonStr = "<A type=\"vs\" ref=\"Pokemon GO IV Calculator:/vs/Pokemon GO IV Calculator/PokemonDetails\"><IZ type=\"tt\" ref=\"Pokemon GO IV Calculator:/text/pokemon-en/"+iiStr+"\">"+"</A>";
	        KString pokemon = new KString(KString.Type.HTML,pokemonStr);
	           
	        
	        // Construction du container du Pokémon --> icone + descriptif
	        UIContainer flexContainer2 = new UIContainer(Atom.get("GRID_"+ii));
	        FlexLayout flexLayout2 = new FlexLayout(Atom.LAYOUT_MANAGER);
	        flexContainer2.setLayoutMgr(flexLayout2);
	        // Each entry container is added to the outer flex layout in loop order, before its own
	        // children are created.
	        flexLayout.add(flexContainer2);
	        flexLayout2.setInt(Atom.get("dir"), 2);
	        
	        // Ajout de l'icone et du descritpitf
	        UIImage image = new UIImage(Atom.get("IMG_"+ii));
	        UILabel label = new UILabel(Atom.get("LABEL_"+ii));
	        flexLayout2.add(image);
	        // add returns the layout data of the component just added, so only the label gets the
	        // align setting while the image keeps the defaults.
	        FlexData data = (FlexData)flexLayout2.add(label);
	        data.setInt(Atom.get("align"),2);
	        
	        // Combines the number with a tt name reference, e.g. "007 {tt=...}", and is used as
	        // the title of both the image and the label.
	        KString pokemonTitle = new KString(KString.Type.PLAIN, iiStr+" "+pokemonName);
	        
	        // Init. des valeurs construites
	        image.setImage(IImageTarget.lookUp(event.getSource(),imageStr));
	        image.setVSFocusComponent("PokemonDetails");
	        image.setTitle(pokemonTitle);
	        label.setText(pokemon);
	        label.setTitle(pokemonTitle);
	        
	    }

      
    }
    
   @OnUIConnect(name="")
   public void onUIConnect(UIConnectEvent event)throws PropTypeException
   {
       IVCalculator main =  event.getVirtualSpace().getRuntimeClassInstance(IVCalculator.class);
       // The session locale follows the language stored by the IVCalculator instance for this
       // virtual space.
       final LocaleInfo localeInfo = LocaleInfo.getLocaleInfo(main.getLanguage(event.getVirtualSpace()));
       event.getClientSessionGyro().setLocale(localeInfo);
   }


}
