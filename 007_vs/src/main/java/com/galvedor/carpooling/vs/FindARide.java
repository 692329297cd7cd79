/*
 * Controls the find-a-ride view. On creation it looks up three fields and two actions and keeps
 * them in instance fields. Each change to date, arrival or departure then recomputes which actions
 * are enabled. The swap action exchanges the arrival and departure text. The handlers dereference
 * the stored fields, so creation must run first.
 */
package com.galvedor.carpooling.vs;

import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSChange;
import com.galvedor.api.vs.OnVSChanges;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSField;

@VS(ref="CarPooling:/vs/FindARide")
public class FindARide {

	@OnVSCreate(name="")
	public void onCreate(VSCreateEvent evt){
		
		this.departure=evt.getField("FindARide/departure");
		this.arrival=evt.getField("FindARide/arrival"); 
		this.date=evt.getField("FindARide/date");
		this.goNext=evt.getAction("foundARide");
		this.swap=evt.getAction("FindARide/swap");
	}
	
	@OnVSChanges({
		@OnVSChange(name="FindARide/date"),
		@OnVSChange(name="FindARide/arrival"),
		@OnVSChange(name="FindARide/departure")
	})
	public void paramChanged(VSChangeEvent changeEvent){
		// Swap needs only both endpoints, while going on also needs a date. For example, with
		// departure and arrival filled but the date empty, swap is enabled and goNext is disabled.
		boolean setNextEnable= !this.arrival.isNull() && !this.departure.isNull();
		this.swap.setEnabled(setNextEnable); 
		this.goNext.setEnabled(setNextEnable && !this.date.isNull()); 
	}
	
	@OnVSAction(name="FindARide/swap")
	public void swap(VSActionEvent evt) throws ValueConversionException{
		// Arrival is saved before it is overwritten so that departure can receive the old value.
		String v=arrival.get_String();
		this.arrival.set_String(this.departure.get_String());
		this.departure.set_String(v);
	}
	
	/**
	 * These stay null until onCreate assigns them.
	 */
	private VSField departure;
	private VSField arrival;
	private VSField date;
	private VSAction goNext;
	private VSAction swap;
}
