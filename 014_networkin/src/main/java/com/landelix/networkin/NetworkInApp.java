/*
 * Connects the app's virtual space to one shared Model and sends each UI action and field or table
 * change to a delegate object. When the app is created, onAppCreated builds the delegates around
 * that Model. It then looks up fields, tables, groups and actions by path and stores them in the
 * Model's nested holders, and finally configures the status bar. The handlers annotated with
 * OnVSAction or OnVSChange mostly forward their event to SignIn, Discover, Invitation, Settings,
 * Search or Events, which all receive the same Model. Language selection and the confirmation for
 * clearing history are handled here directly. Every delegating handler relies on onAppCreated
 * having run first, since the delegate fields are null until then.
 */
package com.landelix.networkin;

import com.landelix.networkin.db.DBUtil;
import com.galvedor.LocaleInfo;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSChange;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.api.vs.VSRef;
import com.galvedor.gyro.IToaster;
import com.galvedor.gyro.StatusBarConfig;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.gyro.ClientSessionGyro;
import com.galvedor.text.KStringException;

import java.util.Arrays;

/**
 * NetworkIn application code.
 * The models are bound to the virtual space in the event handler onAppCreated.
 */
@VS(ref="NetworkIn:/vs/NetworkIn")
public class NetworkInApp
{
  /**
   * Get the main {@link NetworkInApp} instance which is an instance from within this virtual space.
   * @see VirtualSpace#getRuntimeClassInstance(Class)
   */
  public static NetworkInApp from(VirtualSpace vs) {
    // Returns the instance the virtual space created for this class, so code outside the event
    // handlers can reach the same Model and delegates the handlers use.
    return vs.getRuntimeClassInstance(NetworkInApp.class);
  }

  /**
   * Holds the one Model passed to every delegate in onAppCreated; being final, it can't be swapped
   * after the delegates keep a reference to it. Its nested holders stay empty until onAppCreated
   * fills them.
   */
  public final Model model = new Model();
  /**
   * All delegate fields stay null until onAppCreated assigns them, so a handler called earlier
   * would fail with a NullPointerException.
   */
  public Helper helper;
  public Settings settings;
  public Discover discover;
  SignIn signin;
  Invitation invitation;
  Search search;
  Events events;
  
  /**
   * Runs once when the class is loaded, which happens before any instance exists or handles an
   * event, so the table check is done before any handler can run.
   */
  static
  {
    // make sure that tables used in application are present on server
    DBUtil.createTablesIfNeeded();
  }

 /**
  * The empty name ties this handler to creation of the virtual space itself rather than to one of
  * its elements.
  */
 @OnVSCreate(name="")
 public void onAppCreated(VSCreateEvent e)
 {
  VirtualSpace vs = e.getVirtualSpace();

  // Construction order follows the constructor arguments: Helper comes first because four
  // delegates take it. Invitation must exist before SignIn and Events, and Discover before Events.
  // Moving a line earlier would pass a null reference that the receiving object keeps.
  helper = new Helper(model);
  invitation = new Invitation(model, helper);
  signin = new SignIn(model, invitation, helper);
  discover = new Discover(model, helper);
  settings = new Settings(model, helper);
  search = new Search(model);
  events = new Events(model, invitation, discover);
  // These two are assigned after the delegates are constructed, so a delegate constructor reading
  // model.appSessionGyro or model.virtualSpace would see null. Only code that runs later, in event
  // handlers, sees the real values.
  model.appSessionGyro = (AppSessionGyro)e.getAppSessionGyro();
  model.virtualSpace = vs;

  // Each path names nested groups separated by slashes, starting from the virtual space root, and
  // must match the element names defined there.
  Model.Profile p = model.profile;
  p.username = vs.getField("myProfileVsGroup/usernameVsField");
  p.uid = vs.getField("myProfileVsGroup/uidVsField");
  p.formattedname = vs.getField("myProfileVsGroup/formattednameVsField");
  p.firstname = vs.getField("myProfileVsGroup/firstnameVsField");
  p.lastname = vs.getField("myProfileVsGroup/lastnameVsField");
  p.companyname = vs.getField("myProfileVsGroup/companynameVsField");
  p.headline = vs.getField("myProfileVsGroup/headlineVsField");
  p.summary = vs.getField("myProfileVsGroup/summaryVsField");
  p.phone = vs.getField("myProfileVsGroup/phoneVsField");
  p.linkedinurl = vs.getField("myProfileVsGroup/linkedInProfileURLVsField");
  p.language = vs.getField("myProfileVsGroup/languageVsField");
  p.languageTable = vs.getTable("myProfileVsGroup/Languages");

  Model.Settings s = model.settings;
  // Each discover setting has a value field and a matching readOut field in the same group, for
  // example rangeInMetersVsField and readOutRangeInMetersVsField.
  s.searchradius = vs.getField("settingsVsGroup/discoverSettingsVsGroup/distanceSettingsVsGroup/rangeInMetersVsField");
  s.searchtimeout = vs.getField("settingsVsGroup/discoverSettingsVsGroup/maxTimeVsGroup/timeInLongVsField");
  s.interval = vs.getField("settingsVsGroup/discoverSettingsVsGroup/minutesBetweenUpdateVsGroup/timeBetweenUpdatesVsField");
  s.backgroundplugin = vs.getField("settingsVsGroup/discoverSettingsVsGroup/minutesBetweenUpdateVsGroup/geoLocationBackgroundPluginVsField");
  s.responseoption = vs.getField("settingsVsGroup/invitationsSettingsVsGroup/inviteResponseOptionsVsField");
  s.responsetext = vs.getField("settingsVsGroup/invitationsSettingsVsGroup/inviteTextInputVsField");
  s.bypassdays = vs.getField("settingsVsGroup/signInSettingsVsGroup/linkedInDaysBypassVsField");
  s.readOutInterval = vs.getField("settingsVsGroup/discoverSettingsVsGroup/minutesBetweenUpdateVsGroup/readOutTimeBetweenUpdatesVsField");
  s.readOutSearchRadius = vs.getField("settingsVsGroup/discoverSettingsVsGroup/distanceSettingsVsGroup/readOutRangeInMetersVsField");
  s.readOutSearchTimeout = vs.getField("settingsVsGroup/discoverSettingsVsGroup/maxTimeVsGroup/readOutInLongVsField");
  
  // The business card fields describe the invited user rather than the signed-in user, whose
  // values live in the profile fields above.
  Model.BusinessCard b = model.businesscard;
  b.group = vs.getGroup("businessCardVsGroup");
  b.invitedUid = vs.getField("businessCardVsGroup/invitedUidVsField");
  b.formattedname = vs.getField("businessCardVsGroup/invitedFormattedNameVsField");
  b.headline = vs.getField("businessCardVsGroup/invitedHeadlineVsField");
  b.summary = vs.getField("businessCardVsGroup/invitedSummaryVsField");
  b.phone = vs.getField("businessCardVsGroup/invitedPhoneKStringVsField");
  b.linkedinurl = vs.getField("businessCardVsGroup/invitedLinkedInProfileURLVsField");
  b.email = vs.getField("businessCardVsGroup/invitedEmailKStringVsField");
  b.invitedTimestamp = vs.getField("businessCardVsGroup/invitedTimestampVsField");
  b.actionInvite = vs.getAction("businessCardVsGroup/inviteContactVsAction");
  b.actionPending = vs.getAction("businessCardVsGroup/pendingContactVsAction");
  b.actionPostpone = vs.getAction("businessCardVsGroup/postponeContactVsAction");
  b.actionRemove = vs.getAction("businessCardVsGroup/removeContactVsAction");
  
  // The uid and timestamp fields sit in the same group as the three database actions that are
  // looked up next.
  Model.Database d = model.database;
  d.requestingUid = vs.getField("databaseTransactionVsGroup/requestingUidVsField");
  d.requestedUid = vs.getField("databaseTransactionVsGroup/requestedUidVsField");
  d.timestamp = vs.getField("databaseTransactionVsGroup/timestampVsField");
  d.actionDbInsertPending = vs.getAction("databaseTransactionVsGroup/insertPendingInvitationInDatabaseVsAction");
  d.actionDbInsertConfirmed = vs.getAction("databaseTransactionVsGroup/insertConfirmedInvitationInDatabaseVsAction");
  d.actionDbRemove = vs.getAction("databaseTransactionVsGroup/removeInvitationInDatabaseVsAction");
  
  Model.SignIn si = model.signin;
  si.group = vs.getGroup("signInVsGroup");
  si.devmode = vs.getField("signInVsGroup/devVsField");
  si.toggledev = vs.getAction("signInVsGroup/toggleDevModeVsAction");
  si.signinlinkedin = vs.getAction("signInVsGroup/signInToLinkedInVsAction");
  
  Model.Home h = model.home;
  h.group = vs.getGroup("homeVsGroup");
  h.searchpeople = vs.getAction("homeVsGroup/showDiscoverModeVsAction");
  
  // Connections keeps separate confirmed, pending and postponed tables, plus a filter table paired
  // with the confirmed one.
  Model.Connections c = model.connections;
  c.confirmed = vs.getTable("connectionsVsGroup/ConfirmedVsTable");
  c.confirmedfilter = vs.getTable("connectionsVsGroup/ConfirmedFilterVsTable");
  c.pending = vs.getTable("connectionsVsGroup/PendingVsTable");
  c.postponed = vs.getTable("connectionsVsGroup/PostponedVsTable");
  c.load = vs.getAction("connectionsVsGroup/loadContactsFromDatabaseVsAction");
  c.search = vs.getField("connectionsVsGroup/searchVsField");
  c.pendingContactUid = vs.getField("connectionsVsGroup/pendingContactUidVsField");
  c.acceptedContactUid = vs.getField("connectionsVsGroup/acceptedContactUidVsField");
  c.created= vs.getField("connectionsVsGroup/createdVsField");
  c.woops = vs.getField("connectionsVsGroup/woopsMessageKStringVsField");
  
  // History and historyfilter form a source and filter pair, just as confirmed and confirmedfilter
  // do in connections.
  Model.History hi = model.history;
  hi.load = vs.getAction("historyVsGroup/loadHistoryFromDatabaseVsAction");
  hi.history = vs.getTable("historyVsGroup/HistoryVsTable");	//each row stands for a history event
  hi.historyfilter = vs.getTable("historyVsGroup/HistoryFilterVsTable");	//each row stands for a history event
  hi.search = vs.getField("historyVsGroup/searchVsField");
  hi.deleteHistoryInDataBase = vs.getAction("historyVsGroup/deleteHistoryInDatabaseVsAction");
  hi.uid = vs.getField("historyVsGroup/uidVsField");
  hi.contactUid = vs.getField("historyVsGroup/contactUidVsField");
  hi.textId = vs.getField("historyVsGroup/textIdVsField");
  hi.created = vs.getField("historyVsGroup/createdVsField");
  hi.insert = vs.getAction("historyVsGroup/insertHistoryEventInDatabaseVsAction");
  hi.woops = vs.getField("historyVsGroup/woopsMessageKStringVsField");
   
  // Discover has its own neighbors and filter tables, and selectuser is not looked up here, so it
  // stays null in the Model.
  Model.Discover di = model.discover;
  di.group = vs.getGroup("discoverModeVsGroup");
  di.search = vs.getField("discoverModeVsGroup/searchVsField");
  di.neighbors = vs.getTable("discoverModeVsGroup/NeighborsVsTable");
  di.neighborsFilter = vs.getTable("discoverModeVsGroup/NeighborsFilterVsTable");
  di.woops = vs.getField("discoverModeVsGroup/woopsMessageKStringVsField");
  
  // The style and background colour apply to the whole app session environment, not to one client;
  // the colour is passed as a plain int.
  StatusBarConfig statusBarConfig = new StatusBarConfig();
  statusBarConfig.setStyle(StatusBarConfig.Style.BlackOpaque);
  statusBarConfig.setBackgroundColor(601993);
  model.appSessionGyro.getEnvironment().configureStatusBar(statusBarConfig);
 }
 
 /* SESSION SIGN IN ACTIONS */
 @OnVSAction(name="signInVsGroup/signInToLinkedInVsAction")
 public void signInToLinkedIn(VSActionEvent e) {
   // Writes the event to standard output before delegating, which is the only extra step among
   // these forwarding handlers.
   System.out.println("signInToLinkedIn: " + e);
   signin.signInToLinkedIn(e);
 }
 /**
  * Toggling dev mode may throw ValueConversionException, which propagates to the framework
  * unchanged.
  */
 @OnVSAction(name="signInVsGroup/toggleDevModeVsAction")
 public void toggleDevMode(VSActionEvent e) throws ValueConversionException {
  signin.toggleDevMode(e);
 }  

 /* DISCOVER ACTIONS */
 @OnVSAction(name="homeVsGroup/showDiscoverModeVsAction")
 public void searchNeighborsAroundYou(VSActionEvent e) throws InterruptedException, ValueConversionException {
   // The home screen's discover action starts the neighbor search; the delegate declares
   // InterruptedException, so it may block while searching.
   discover.searchNeighborsAroundYou(e);
 }
 @OnVSAction(name="discoverModeVsGroup/selectNearbyUserVsAction")
 public void onSelectNearbyUser(VSActionEvent e) {
  discover.onSelectNearbyUser(e);
 }
 /**
  * Although this action belongs to the business card group, it is routed to Discover rather than
  * Invitation.
  */
 @OnVSAction(name="businessCardVsGroup/meetNowVsAction")
 public void meetNowAction(VSActionEvent e) { 
   discover.meetNowAction(e);
 }
 
 /* CARD INVITE ACTION */
 @OnVSAction(name="businessCardVsGroup/inviteContactVsAction")
 public void inviteContactVsAction(VSActionEvent e) throws ValueConversionException  {
   // The invite, postpone and remove card actions all go to the same Invitation object, so any
   // state it keeps between them is shared.
   invitation.inviteContactVsAction(e);
 }
 
 /* CARD POSTPONE ACTION */
 @OnVSAction(name="businessCardVsGroup/postponeContactVsAction")
 public void postponeContactVsAction(VSActionEvent e) {
  invitation.postponeContactVsAction(e);
 }

 /* CARD REMOVE ACTION */
 @OnVSAction(name="businessCardVsGroup/removeContactVsAction")  
 public void removeContactVsAction(VSActionEvent e) throws ValueConversionException {
  invitation.removeContactVsAction(e);
 }

 /* CARD PENDING ACTION */
 @OnVSAction(name="businessCardVsGroup/pendingContactVsAction") 
 public void pendingContactVsAction(VSActionEvent e) throws ValueConversionException {
   // intentionally does nothing
 }

 /* SETTINGS SESSION ACTIONS */
 @OnVSAction(name="settingsVsGroup/signInSettingsVsGroup/openSessionWindowVsAction")
 public void openSessionWindowVsAction(VSActionEvent e) { 
   // The three sign-in settings actions below all go to the SignIn delegate, like the sign-in
   // screen actions above.
   signin.openSessionWindowVsAction(e);
 }
 
 @OnVSAction(name="settingsVsGroup/signInSettingsVsGroup/openSignOutWindowVsAction")
 public void openSignOutWindowVsAction(VSActionEvent e) { 
  signin.openSignOutWindowVsAction(e); 
 }
 
 @OnVSAction(name="settingsVsGroup/signInSettingsVsGroup/syncInformationVsAction") 
 public void syncInformationVsAction(VSActionEvent e) { 
  signin.syncInformationVsAction(e);
 }
 
 /* DISCOVER SETTING ACTIONS */ 
 @OnVSChange(name = "settingsVsGroup/discoverSettingsVsGroup/minutesBetweenUpdateVsGroup/timeBetweenUpdatesVsField")
 public void settingsUpdateIntervalChange(VSChangeEvent e) throws ValueConversionException {
  // The OnVSChange handlers fire when the named setting field's value changes; each one forwards
  // to the matching Settings method.
  settings.settingsUpdateIntervalChange(e);
 }
 @OnVSChange(name = "settingsVsGroup/discoverSettingsVsGroup/distanceSettingsVsGroup/rangeInMetersVsField")
 public void settingsChangeRangeInMeters(VSChangeEvent e) throws ValueConversionException {
  settings.settingsChangeRangeInMeters(e);
}
 
 /* INVITATION SETTING ACTIONS */ 
 @OnVSChange(name = "settingsVsGroup/invitationsSettingsVsGroup/inviteResponseOptionsVsField")
 public void inviteResponseOptionChange(VSChangeEvent e) throws ValueConversionException {
   settings.inviteResponseOptionChange(e);
 }
 
 /* DISCOVER MAX SEARCH TIME SETTING ACTION */
 @OnVSChange(name = "settingsVsGroup/discoverSettingsVsGroup/maxTimeVsGroup/timeInLongVsField")
 public void settingsChangeMaxSearchTime(VSChangeEvent e) throws ValueConversionException {
   settings.settingsChangeMaxSearchTime(e);
  }
 
 /* SEARCH fields change listeners */
 @OnVSChange(name = "historyVsGroup/searchVsField")
 public void onHistorySearchVsFieldChange(VSChangeEvent e) {
  // The search-field listeners and the source and filter table listeners below all forward to the
  // single Search object.
  search.onHistorySearchVsFieldChange(e);
 }
 @OnVSChange(name = "connectionsVsGroup/searchVsField")
 public void onConfirmedContactSearchVsFieldChange(VSChangeEvent e) {
  search.onConfirmedContactSearchVsFieldChange(e);
 }
 @OnVSChange(name = "discoverModeVsGroup/searchVsField")
 public void onNeighborsSearchVsFieldChange(VSChangeEvent e) {
   search.onNeighborsSearchVsFieldChange(e);
 }
 /* SEARCH table change listeners */
 @OnVSChange(name = "connectionsVsGroup/ConfirmedVsTable")
 public void onConfirmedVsTableChange(VSChangeEvent e) throws KStringException, ValueConversionException {
  // Changes to a source table and to its filter table each get their own listener, so Search can
  // respond to both sides of the pair.
  search.onConfirmedVsTableChange(e);
 }
 @OnVSChange(name = "connectionsVsGroup/ConfirmedFilterVsTable")
 public void onConfirmedFilterVsTableChange(VSChangeEvent e) throws KStringException, ValueConversionException {
   search.onConfirmedFilterVsTableChange(e);
 }
 @OnVSChange(name = "historyVsGroup/HistoryVsTable")
 public void onHistoryVsTableChange(VSChangeEvent e) throws KStringException, ValueConversionException {
  search.onHistoryVsTableChange(e);
 }
 @OnVSChange(name = "historyVsGroup/HistoryFilterVsTable")
 public void onHistoryFilterVsTableChange(VSChangeEvent e) throws KStringException, ValueConversionException {
   search.onHistoryFilterVsTableChange(e);
 }
 @OnVSChange(name = "discoverModeVsGroup/NeighborsVsTable")
 public void onNeighborsVsTableChange(VSChangeEvent e) throws KStringException, ValueConversionException {
  search.onNeighborsVsTableChange(e);
 }
 @OnVSChange(name = "discoverModeVsGroup/NeighborsFilterVsTable")
 public void onNeighborsFilterVsTableChange(VSChangeEvent e) throws KStringException, ValueConversionException {
   search.onNeighborsFilterVsTableChange(e);
 }
 
 /* ACTIONS on event */
 @OnVSAction(name="eventVsGroup/hostVsGroup/hostProfileVsAction")
 public void showChristopherNormelinProfileVsAction(VSActionEvent e) { 
   // The event host and banquet speaker actions each show a profile or send an invite through the
   // Events delegate.
   events.showChristopherNormelinProfileVsAction(e);
 }
 @OnVSAction(name="eventVsGroup/hostVsGroup/inviteVsAction")
 public void inviteChristopherNormelinVsAction(VSActionEvent e) throws ValueConversionException {
   events.inviteChristopherNormelinVsAction(e);
 }
 
 @OnVSAction(name="eventVsGroup/digitalBanquetVsGroup/speakerProfileVsAction")
 public void showFredericMartinsProfileVsAction(VSActionEvent e) { 
   events.showFredericMartinsProfileVsAction(e);
 }
 @OnVSAction(name="eventVsGroup/digitalBanquetVsGroup/inviteVsAction")
 public void inviteFredericMartinsVsAction(VSActionEvent e) throws ValueConversionException {
   events.inviteFredericMartinsVsAction(e);
 }
 
 /**
  * LANGUAGE_CODES and LANGUAGES are parallel by index: "fr" at index 2 goes with "French" at index
  * 2, so both arrays must keep the same order.
  */
 static final String[] LANGUAGE_CODES =
 { "zh", "en", "fr", "de", "ja", "ru", "es", "sv" };
 /**
  * Display names are matched exactly against the language field's string, so changing a name here
  * changes which values onLanguageChange recognises.
  */
 static final String[] LANGUAGES =
 { "Chinese", "English", "French", "German", "Japanese", "Russian", "Spanish", "Swedish" };

 @OnVSCreate(name = "myProfileVsGroup/Languages")
 public void onLanguageCreate(VSCreateEvent event) {
  VSTable table = (VSTable) event.getSource();
  // Selects the table row at the position of the current locale's code in LANGUAGE_CODES; "de"
  // gives index 3, the fourth row. A code not in the list gives -1, which is passed to
  // setSelection as it is. This relies on the table rows being in the same order as the array.
  table.setSelection(Arrays.asList(LANGUAGE_CODES).indexOf(LocaleInfo.getCurrent(true).getLanguageCode()));
 }
 
 @OnVSChange(name = "myProfileVsGroup/languageVsField")
 public void onLanguageChange(VSChangeEvent event) {
   // Maps the chosen display name to a row index through LANGUAGES; "Swedish" gives index 7. A
   // name not in the list gives -1, and nothing happens.
   VSTable table = this.model.profile.languageTable;
   String lang = this.model.profile.language.get_String();
   int index = Arrays.asList(LANGUAGES).indexOf(lang);
   if (index >= 0) {
     // Column 1 of that row holds the string handed to LocaleInfo.getLocaleInfo; a null value
     // stops the update before any session is touched.
     String language = table.getRow(index).getField(1).get_String();
     if (language != null) {
      System.out.println("LANGUAGE_SELECT:" + language);
      LocaleInfo locale = LocaleInfo.getLocaleInfo(language);
      AppSessionGyro appGyro = (AppSessionGyro) event.getAppSessionGyro();
       // The locale is set on every client session of this app session, not only on the client
       // whose field changed.
       for (ClientSessionGyro clientGyro : appGyro.getClientSessionGyros()) {
         clientGyro.setLocale(locale);
       }
     }
   }
 }
 
  @OnVSAction(name="historyVsGroup/askToDeleteHistoryVsAction")
  public void askToDeleteHistoryVsAction(VSActionEvent e) {
    // The callback receives the index of the pressed button; only index 0 counts as confirmation,
    // and any other index leaves the history untouched.
    model.appSessionGyro.messageBox(index -> {
	    if (index == 0) {
	      // The database records are deleted first through the action, then the local table is
	      // cleared so the visible list matches, and finally a toast confirms it at the top of the
	      // screen.
	      model.history.deleteHistoryInDataBase.invokeExecute();
	      model.history.history.clear();
	      model.appSessionGyro.toast("Your history has been cleared", IToaster.Position.TOP_CENTER, IToaster.Direction.DOWN, IToaster.Type.MESSAGE);
	    }
    }, 2, "Delete your history", "Are you sure?");
  }
}
