/*
 * Controls the offer-a-ride view. On creation it looks up the departure and arrival fields and the
 * next action. Whenever either field changes, the next action is enabled only while both fields
 * hold a value.
 */
package com.galvedor.carpooling.vs;

import com.galvedor.api.vs.OnVSChange;
import com.galvedor.api.vs.OnVSChanges;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSField;

@VS(ref="CarPooling:/vs/OfferARide")
public class OfferARide {

	@OnVSCreate(name="OfferARide")
	public void onCreate(VSCreateEvent evt){
		this.departure=evt.getField("OfferARide/departure");
		this.arrival=evt.getField("OfferARide/arrival"); 
		this.goNext=evt.getAction("offerARide2");
	}
	
	@OnVSChanges({
		@OnVSChange(name="OfferARide/arrival"),
		@OnVSChange(name="OfferARide/departure")
	})
	public void coordChange(VSChangeEvent evt){
		// With only departure set, this gives false and the action is disabled. Once arrival is
		// also set, the action is enabled.
		this.goNext.setEnabled(!arrival.isNull() && !departure.isNull());
	}
	
	private VSField departure;
	private VSField arrival;
	private VSAction goNext;
}
