/*
 * Runs the virtual-space screen that lists the Let's Encrypt domains from the server settings,
 * shows each domain's certificate state, and lets the user accept terms of service, request
 * certificates, and add or edit a domain. onDomainCreate binds the table, fields and actions, then
 * fills the table. refreshLetsEncryptDomains rebuilds the rows from the settings and stores the
 * same array in domains, so the selected row index can index that array in the action handlers.
 * loadDomain fills the detail fields and sets editedDomain, which onDomainSave writes back to.
 */
package com.galvedor.serveradmin.vs;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.Value;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSChange;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.OnVSState;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.api.vs.VSStateEvent;
import com.galvedor.gyro.FocusException;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PKCS12IdentityProp;
import com.galvedor.prop.PasswordProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.IVSComponentState;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.ServerShell;
import com.galvedor.server.acme.LetsEncryptDomain;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Let's Encrypt domains desktop controller class.
 * 
 */
@VS(ref = "ServerAdmin:/vs/domains")
public class DomainsDesktop {
	
	/**
	 * Used to look up the accept and request actions by path when their enabled state changes.
	 */
	private VirtualSpace nsDomains;
	private ServerSettings serverSettings;

	// Domains table
	private VSTable vsDomains;
	private VSField lastRenew;
	/**
	 * Snapshot taken by the last refresh; row i of vsDomains shows domains[i], so it must be
	 * replaced whenever the table is rebuilt.
	 */
	private LetsEncryptDomain[] domains;
	
	/**
	 * Domain bound to the detail form; null makes the next save create a domain. After a new
	 * domain is saved it stays set, so a second save edits that domain instead of adding another.
	 */
	private LetsEncryptDomain editedDomain;

	private VSAction editDomain;
	
	
	// Domain detail
	private VSAction saveDomain;
	private VSField domainName;
	private VSField domainDescription;
	private VSField expire;
	private VSField tos; 
	private VSField acceptTOS;
	private VSField autoAccept;
	private VSField identity;
	private VSField password;
	
	/**
	 * Called when the virtual space is created.
	 * <br>
	 * Fill the {@link #vsDomains} with the configured domains.
	 * 
	 * @throws InternalError
	 * 
	 * @param evt {@link VSCreateEvent}
	 */
	@OnVSCreate(name = "")
	public void onDomainCreate(VSCreateEvent evt)  {
		nsDomains = evt.getVirtualSpace();
		serverSettings = ServerShell.getInstance().getServerSettings();
	
		vsDomains = evt.getTable("domains/domains");
		lastRenew = evt.getField("domains/lastRenew");
		
		editDomain = evt.getAction("domains/edit");
		
		saveDomain = evt.getAction("domainsDetails/save");
		domainName = evt.getField("domainsDetails/domainName");
		domainDescription = evt.getField("domainsDetails/description");
		expire = evt.getField("domainsDetails/daysExpiry");
		tos = evt.getField("domainsDetails/termsOfService");
		acceptTOS = evt.getField("domainsDetails/acceptToS");
		autoAccept = evt.getField("domainsDetails/autoAccept");
		
		identity = evt.getField("domainsDetails/currentIdentity");
		password = evt.getField("domainsDetails/identityPassword");

		// Edit is enabled only while at least one row is selected.
		vsDomains.addListener(
			e-> {
				boolean on=  vsDomains.getSelectedIndicies().length !=0;
				editDomain.setEnabled(on);
			}
		);
		
		// Starts disabled because no row is selected when the space is created.
		editDomain.setEnabled(false);
		refreshLetsEncryptDomains();
	}
	
	private void refreshLetsEncryptDomains() {
		ArrayList<Value[]> rows = new ArrayList<Value[]>();
		
		domains = serverSettings.getLetsEncryptDomains();
		for (LetsEncryptDomain domain : domains) {
			long now = System.currentTimeMillis();
			int renewDays = domain.getExpirationDayCount();
			
			Date date = domain.getExpirationDate();
			// Renewal date is the expiry date minus renewDays days of 86400000 ms each, e.g.
			// expiry on day 100 with 30 renew days gives day 70; it is null exactly when the
			// expiry date is null.
			Date renewDate = date != null ? new Date(date.getTime() - 86400000L * renewDays) : null;
			
			String tosToAccept = domain.getNeedToAcceptTermsOfServiceURI();
			String tos = domain.getTermsOfServiceURI();
			
			// Order sets precedence: a pending ToS wins over every certificate state, then a
			// missing certificate, then expiry, then the renewal window.
			String state;
			if(tosToAccept != null) {
				// Accept Terms Of Services
				state = "accept agreement";
			} else if(date == null) {
				// No valid certificate fond
				state = "request certificate";
			} else if(date.getTime() < now) {
				// Certificate expired
				state = "expired";
			} else if(renewDate != null && renewDate.getTime() < now) {
				// Certificate must be renewed now.
				state = "valid, renew";
			} else {
				// Certificate is valid and does not require renewal. 
				state = "valid";
			}
		
			// Stays null when the domain has neither a pending nor an accepted ToS URI, giving an
			// empty link cell.
			KString ks = null;
			try {
				// Creating link to ToS
				if(tosToAccept != null) {
					ks = new KString(KString.Type.HTML, "<a href='" + tosToAccept + "' title='Terms of Service to accept' _target='_blank'>" + tosToAccept + "</a>");
				} else if(tos != null) {
					ks = new KString(KString.Type.HTML, "<a href='" + tos + "' title='Accepted Terms of Service' _target='_blank'>" + tos + "</a>");
				}
			} catch (KStringException e) {
				// A KStringException here is treated as impossible and rethrown as InternalError,
				// aborting the refresh.
				throw new InternalError("Shouldn't be", e);
			}
			
			// Column order is name, description, state, renew days, expiry date, renew date, ToS
			// link; the date != null test also guards renewDate because both are null together.
			rows.add(new Value[] {
					new Value(domain.getDomain()),
					new Value(domain.getDescription()),
					new Value(state),
					new Value(renewDays),
					date != null ? Value.fromLocalDateTime(date) : Value.Type.LocalDateTime.nullValue,
					date != null ? Value.fromLocalDateTime(renewDate) : Value.Type.LocalDateTime.nullValue,
					new Value(ks),
			});
		}
		
		// Rebuilding table
		int selectedRow = vsDomains.getSelectedIndex();
		// The selected index is read before clearing and restored only if the rebuilt table still
		// has that row.
		vsDomains.clear();
		for (Value[] row : rows) {
			vsDomains.addRow(row);
		}
		if(selectedRow >= 0 && selectedRow < vsDomains.getRowCount()) {
			vsDomains.setSelection(selectedRow);
		}
		// Re-evaluates the accept and request buttons, because the selection or a domain's ToS
		// state may have changed.
		updateSelectedDomainState();
	}
	
	/**
	 * With a row selected, exactly one of accept or request is enabled: accept while a ToS is
	 * pending, otherwise request. With no selection, both are disabled.
	 */
	private void updateSelectedDomainState() {
		boolean canAccept = false;
		boolean canRequest = false;
		
		int index = vsDomains.getSelectedIndex();
		if(index >= 0) {
			LetsEncryptDomain domain = domains[index];
			
			String tosToAccept = domain.getNeedToAcceptTermsOfServiceURI();
			if(tosToAccept != null) {
				canAccept = true;
			} else {
				canRequest = true;
			}
		}
		
		// Update state
		nsDomains.getAction("domains/accept").setEnabled(canAccept);
		nsDomains.getAction("domains/request").setEnabled(canRequest);
	}
	
	@OnVSState(name="domains/domains")
	public void onStateDomains(VSStateEvent event) {
		// Only a SELECTED state change re-evaluates the buttons.
		if(event.getState() == IVSComponentState.State.SELECTED) {
			updateSelectedDomainState();
		}
	}
	
	@OnVSAction(name="domains/accept")
	public void onAcceptTOS(VSActionEvent event) throws ValueConversionException, NotFoundException {
		int index = vsDomains.getSelectedIndex();
		if(index >= 0) {
			LetsEncryptDomain domain = domains[index];
			
			String tosToAccept = domain.getNeedToAcceptTermsOfServiceURI();
			if(tosToAccept != null) {
				// The ToS is accepted before processSettingsChanges runs, so the renewal sees the
				// accepted terms.
				domain.acceptTermsOfService(tosToAccept);
				
				processSettingsChanges(domain);
		
				nsDomains.getField("domains/lastRenew").set_String("Terms of Service \"" + tosToAccept + "\" accepted");
			}
		}
	}
	
	@OnVSAction(name="domains/request")
	public void onRequestCertificate(VSActionEvent event) throws ValueConversionException, NotFoundException {
		int index = vsDomains.getSelectedIndex();
		if(index >= 0) {
			LetsEncryptDomain domain = domains[index];
			
			// True means a renewal was started or processSettingsChanges reported a request or
			// renewal.
			boolean requestStarted = processSettingsChanges(domain);
			
			String msg = requestStarted ? "Request or renewal started, see the server log for more information" : "No request or renewal is needed";
			
			lastRenew.set_String(msg);
		}
	}
	
	/**
	 * Applies the settings of a domain to its renewal; a domain added since the server start gets its renewal as the start gives
	 * it to the configured domains.
	 * 
	 * @return true if a request or renewal started
	 */
	private static boolean processSettingsChanges(LetsEncryptDomain domain) {
		// A domain added after the server start has no renewal instance yet, so one is started
		// here and a start is always reported as true.
		if(domain.getRenewalInstance() == null) {
			domain.startRenewal(ServerShell.getInstance());
			return true;
		}
		return domain.getRenewalInstance().processSettingsChanges();
	}
	
	/**
	 * Delegates to the dashboard's saveSettings action.
	 */
	@OnVSAction(name="serverAction")
	public void onSave(VSActionEvent evt) {
		((VSAction )evt.getAppSessionGyro().getRuntimePropFromReference("ServerAdmin:/vs/dashboard/saveSettings", true)).invokeExecute();
	}
	
	@OnVSAction(name="domainsDetails/save")
	public void onDomainSave(VSActionEvent evt) throws PropException {
		// tmp is reused below for each string field.
		String tmp = domainName.get_String();
		
		boolean isNew = editedDomain == null;
		
		if(isNew) {
			// The new domain's atom comes from serverSettings.createUniqueAtom using the entered
			// name.
			editedDomain  = new LetsEncryptDomain(serverSettings.createUniqueAtom(tmp));
		}
		
		// Renames only when an existing domain's name changed.
		if(!isNew && !tmp.equals(editedDomain.getDomain())) {
			editedDomain.renameProp(Atom.get(tmp));
		}
		
		// Setting description
		if((tmp = domainDescription.get_String()) != null) {
			editedDomain.setString(Atom.DESCR, tmp);
		} else {
			editedDomain.removeProp(Atom.DESCR);
		}
		
		// Setting expire timeout
		if(expire.get_Integer() != null) {
			editedDomain.setInt(LetsEncryptDomain.EXPIRE_DAYS, expire.get_Integer());
		} else {
			editedDomain.removeProp(LetsEncryptDomain.EXPIRE_DAYS);
		}
		
		// Setting is accepted Terms of Services
		if((tmp = tos.get_String()) != null) {
			editedDomain.setString(LetsEncryptDomain.TOS_URI, tmp);
		} else {
			editedDomain.removeProp(LetsEncryptDomain.TOS_URI);
		}
		
		// Setting must accept Terms of Services
		if((tmp = acceptTOS.get_String()) != null) {
			editedDomain.setString(LetsEncryptDomain.TOS_ACCEPT_URI, tmp);
		} else {
			editedDomain.removeProp(LetsEncryptDomain.TOS_ACCEPT_URI);
		}
		
		// Setting auto-accept boolean
		if(autoAccept.get_Boolean() != null) {
			editedDomain.setBool(LetsEncryptDomain.AUTO_ACCEPT, autoAccept.get_Boolean());
		} else {
			editedDomain.removeProp(LetsEncryptDomain.AUTO_ACCEPT);
		}
		
		// Setting identity
		if((tmp = identity.get_String()) != null) {
			// The identity string is wrapped in a PKCS12IdentityProp under the ID_PKCS12 atom
			// before it is stored.
			PKCS12IdentityProp id = new PKCS12IdentityProp(Atom.get(LetsEncryptDomain.ID_PKCS12));
			id.setPropValue(tmp);
			editedDomain.setProp(id);
		} else {
			editedDomain.removeProp(LetsEncryptDomain.ID_PKCS12);
		}
		
		// Setting password
		if((tmp = password.get_String()) != null) {
			editedDomain.setProp(new PasswordProp(Atom.get(LetsEncryptDomain.ID_PASSWORD), tmp));
		} else {
			editedDomain.removeProp(LetsEncryptDomain.ID_PASSWORD);
		}
		
		if(isNew) {
			// A new domain joins the settings only after all of its properties are set.
			serverSettings.addProp(editedDomain);
		}
		
		((VSField )evt.getAppSessionGyro().getRuntimePropFromReference("ServerAdmin:/vs/dashboard/save", true)).set_Boolean(true);
		
		// Still focus to domain table.
		domainName.getGroup("domains").requestFocusEx();
		
		// Refreshes so the table and the domains array show the saved values.
		refreshLetsEncryptDomains();
	}
	
	@OnVSAction(name="domains/add")
	public void onAddDomain(VSActionEvent evt) throws ValueConversionException, FocusException, SQLException, NotFoundException {
		// -1 tells loadDomain to clear the form for a new domain.
		loadDomain(-1);
	}

	@OnVSAction(name="domains/edit")
	public void onEditDomain(VSActionEvent evt) throws ValueConversionException, FocusException, SQLException, NotFoundException {
		loadDomain(vsDomains.getSelectedIndex());
	}
	
	@OnVSChange(name="domainsDetails/domainName")
	public void onDomainChange(VSChangeEvent event) {
		String msg = null;

		String tmp;
		// An empty or null name gets an error message; a valid name clears it with null.
		if((tmp = domainName.get_String()) == null || tmp.length() == 0) {
			msg = "Domain name cannot be empty";
		}
		
		domainName.setErrorMessage(msg);
		// Save is enabled only for a non-null, non-empty name.
		saveDomain.setEnabled(!(domainName.isNull() || domainName.get_String().equals("")));
	}
	
	
	private void loadDomain(int index) throws SQLException, NotFoundException, ValueConversionException, FocusException {
		boolean isNew = index == -1;
		
		if(!isNew) {
			// Reads the current list from the settings rather than the cached domains array. If
			// the index is out of range, a warning box is shown and the method returns with the
			// form and editedDomain unchanged.
			LetsEncryptDomain[] allDomains = ServerShell.getInstance().getServerSettings().getLetsEncryptDomains();
			if(index < allDomains.length) {
				editedDomain = allDomains[index];
			} else {
				vsDomains.getAppSessionGyro().messageBox(e-> ILog.WARNING(getClass(), "Cannot find domain: " + index + '.'), 2, "Load domain", "Cannot find domain: " + index + '.', new String[] {"OK"});
				return;
			}
		} else{
			editedDomain = null;
		}
		
		// For a new domain every field is cleared to null, so a save without input removes the
		// optional properties.
		domainName.set_String(isNew ? null : editedDomain.getDomain());
		domainDescription.set_String(isNew ? null : editedDomain.getDescription());
		expire.set_Integer(isNew ? null : editedDomain.getExpirationDayCount());
		tos.set_String(isNew ? null : editedDomain.getTermsOfServiceURI());
		acceptTOS.set_String(isNew ? null : editedDomain.getNeedToAcceptTermsOfServiceURI());
		autoAccept.set_Boolean(isNew ? null : editedDomain.isAutoAcceptTermsOfServiceEnabled());
		
		identity.set_String(isNew ? null : editedDomain.getString(LetsEncryptDomain.ID_PKCS12));
		password.set_String(isNew ? null : editedDomain.getKeyStorePassword());
		
		// Moves focus to the domain name field so editing starts there.
		domainName.getField("domainsDetails/domainName").requestFocus();
	}
}
