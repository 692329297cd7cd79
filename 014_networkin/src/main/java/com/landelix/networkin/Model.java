package com.landelix.networkin;

import com.galvedor.gyro.ILockState;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSGroup;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.user.AuthenticatedUser;

/**
 * Model of the app. Please note that most fields are set in app creation event.
 */
public class Model
{
  /**
   * Set in onAppCreated together with virtualSpace, but only after the helper objects are built,
   * so it is null while their constructors run.
   */
  public AppSessionGyro appSessionGyro;
  public VirtualSpace virtualSpace;
  /** The signed in unique id. */
  public long uid;
  public String username;
  
  /**
   * The section holders are final and exist from construction, so their references can be handed
   * out early. Their members stay null until onAppCreated looks them up in the virtual space.
   */
  public final Model.Settings settings = new Settings();
  public final Model.Profile profile = new Profile();
  public final Model.Discover discover = new Discover();
  public final Model.BusinessCard businesscard = new BusinessCard();
  public final Model.SignIn signin = new SignIn();
  public final Model.Home home = new Home();
  public final Model.Connections connections = new Connections();
  public final Model.History history = new History();
  public final Model.Database database = new Database();
  /** Logged in user as an instance of {@link AuthenticatedUser}. */
  public AuthenticatedUser authenticatedUser;
  /** User connected to at business card as an instance of {@link AuthenticatedUser}. */
  public AuthenticatedUser businessCardUser;
  public ILockState iLockState;

  /** Instances are only created within this package. */
  Model()
  {
    // Package-private. NetworkInApp builds one per app instance and passes this same object to
    // every helper it creates, so all of them share one state.
    super();
  }
  /**
   * Db transaction fields.
   */
  public static class Database
  {
    public VSField requestingUid;
    public VSField requestedUid;
    public VSField timestamp;
    public VSAction actionDbInsertPending;
    public VSAction actionDbInsertConfirmed;
    public VSAction actionDbRemove;
  }
  /**
   * Settings fields or tables.
   */
  public static class Settings
  {
    public VSField searchradius;
    public VSField searchtimeout;
    public VSField interval;
    public VSField backgroundplugin;
    public VSField responseoption;
    public VSField responsetext;
    public VSField bypassdays;
    /**
     * Each readOut field sits in the same virtual space group as the setting it pairs with. For
     * example, readOutSearchRadius is beside searchradius under distanceSettingsVsGroup.
     */
    public VSField readOutInterval;
    public VSField readOutSearchRadius;
    public VSField readOutSearchTimeout;
  }
  /** Profile related fields and tables */
  public static class Profile
  {
    public VSField uid;
    public VSField username;
    /** LinkedIn valueset - Formatted name representation. */
    public VSField formattedname;
    /** LinkedIn valueset - The first name. */
    public VSField firstname;
    /** LinkedIn valueset - The last name. */
    public VSField lastname;
    public VSField companyname;
    public VSField headline;
    public VSField summary;
    public VSField phone;
    public VSField linkedinurl;
    public VSField language;
    /**
     * Its rows must follow the order of NetworkInApp.LANGUAGE_CODES and LANGUAGES, because both
     * row lookups there use an index into those arrays.
     */
    public VSTable languageTable;
  }
  /** Business card related fields and actions */
  public static class BusinessCard
  {
    public VSGroup group;
    public VSField invitedUid;
    /** LinkedIn valueset - Formatted name representation. */
    public VSField formattedname;
    public VSField headline;
    public VSField summary;
    public VSField phone;
    public VSField linkedinurl;
    public VSField email;
    public VSField invitedTimestamp;
    public VSAction actionInvite;
    public VSAction actionPending;
    public VSAction actionPostpone;
    public VSAction actionRemove;
  }
  public static class Discover
  {
    public VSGroup group;
    public VSAction selectuser;
    public VSField search;
    public VSTable neighbors;
    public VSTable neighborsFilter;
    public VSField woops;    
  }
  public static class SignIn
  {
    public VSGroup group;
    public VSField devmode;
    public VSAction signinlinkedin;
    public VSAction toggledev;
  }
  public static class Home
  {
    public VSGroup group;
    public VSAction searchpeople;
  }
  public static class Connections
  {
    public VSTable confirmed;
    public VSTable confirmedfilter;
    public VSTable pending;
    public VSTable postponed;
    public VSAction load;
    public VSField acceptedContactUid;
    public VSField pendingContactUid;
    public VSField created;
    public VSField search;
    public VSField woops;
  }
  public static class History
  {
    /**
     * The plain and filter tables are separate, and each has its own change listener routed to
     * Search.
     */
    public VSTable history;
    public VSTable historyfilter;
    public VSAction load;
    public VSField search;
    public VSAction deleteHistoryInDataBase;
    public VSField uid;
    public VSField contactUid;
    public VSField textId;
    public VSField created;
    public VSAction insert;
    public VSField woops;
  }
}
