/*
 * Handles the landscape tablet IV calculator panel. Changing the Pokemon combo swaps the Pokemon
 * icon, changing the team combo swaps the team emblem, and connecting sets the session locale from
 * the IVCalculator runtime instance's language for the virtual space. Both selection handlers
 * build an image reference from the selected index alone and look it up against the event source.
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

@UI(ref = "Pokemon GO IV Calculator:/panel/tablet/landscape/IVCalculatorTablet")
public class IVCalculatorUI
{
	@OnUISelection(name = "$components/calculContainer/$components/pokemonCombo")
	public void pokemonSelectionChange(UISelectionEvent event) {
		/*
		 * when the selected pokemon changes, show its image
		 */
		UIComboBox<String> pokemonCombo = event.getPanelUIComponent("calculContainer/pokemonCombo", UIComboBox.class);
		int index = pokemonCombo.getSelectedIndex();
		// Converts the zero-based combo index to a one-based Pokedex number, so the combo order
		// must follow the Pokedex; index 24 becomes 25 and is padded to "025".
		index++;
		String pokedexStr = String.format("%03d", index);
		
		UIImage image = event.getPanelUIComponent("pokemonImage", UIImage.class);
		String imageStr = "Pokemon GO IV Calculator:/image/pokemons/pokemon_icon_" + pokedexStr + "_00";
		image.setImage(IImageTarget.lookUp(event.getSource(), imageStr));		
	}
	
	@OnUISelection(name = "$components/calculContainer/$components/teamCombo")
	public void onTeamSelection(UISelectionEvent event) {
		UIComboBox<String> teamCombo = event.getPanelUIComponent("calculContainer/teamCombo", UIComboBox.class);
		int index = teamCombo.getSelectedIndex();
		String imageStr = "team_red";
		
		// Index 0 maps to red, 1 to blue and 2 to yellow; any other index, including a negative
		// one, falls back to red.
		switch (index) {
		case 0:
			imageStr = "team_red";
			break;
		case 1:
			imageStr = "team_blue";
			break;
		case 2:
			imageStr = "team_yellow";
			break;
		default:
			imageStr = "team_red";
			break;
		}
		imageStr = "Pokemon GO IV Calculator:/image/others/teams/" + imageStr;
		UIImage image = event.getPanelUIComponent("teamImage", UIImage.class);
		image.setImage(IImageTarget.lookUp(event.getSource(), imageStr));	
	}
	
	/*
	 * This method is invoked when the gyro user connects to the ui panel.
	 */
	@OnUIConnect(name = "")
	public void onUiConnect(UIConnectEvent event) throws PropTypeException
	{
		
		// Reads the language stored for this virtual space and applies the matching LocaleInfo to
		// the client session.
		IVCalculator main = event
			.getVirtualSpace()
			.getRuntimeClassInstance(IVCalculator.class);
		event.getClientSessionGyro().setLocale(
			LocaleInfo.getLocaleInfo(main.getLanguage(event.getVirtualSpace())));
	}
	

}
