package com.galvedor.prop.ui;

import com.galvedor.ILog;
import com.galvedor.Size;
import com.galvedor.Value;
import com.galvedor.api.ui.UIActionEvent;
import com.galvedor.api.ui.UIConnectEvent;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.api.ui.UIDestroyEvent;
import com.galvedor.api.ui.UISelectionEvent;
import com.galvedor.event.GEvent;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.event.PropCnrEvent;
import com.galvedor.event.PropValueEvent;
import com.galvedor.event.RemoteEvent;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IAppOwner;
import com.galvedor.prop.IModuleOwner;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.MethodReference;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.IVSActionListener;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.IVSComponentState;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSActionTXProcess;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.prop.vs.VSComponentReference;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSFieldReference;
import com.galvedor.prop.vs.VSRelativeReference;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.text.ILocaleString;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;
import com.galvedor.text.KStringTag;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the UI components: a property container of a panel, virtualized per client session. The component may be
 * bound to a VirtualSpace field by a {@link VSFieldReference} named {@link Atom#VSFIELD}; its text then shows the value
 * of the field, and text entered on the client is set to the field. It may name a VirtualSpace action by a
 * {@link VSComponentReference} named {@link Atom#ACTION}: the client's action on the component executes it.
 */
public class UIComp extends PropCnr implements IUIComp, IUICompRelativeTarget, IVSActionListener {
  /** Remote event of the client: the component was actioned (clicked, tapped). */
  public static final int REMOTE_ACTION_EVENT = 11;
  /** Remote event of the client: the selection of the component changed. */
  public static final int REMOTE_SELECTION_EVENT = 12;
  /** Remote event of the client: a link of the component's text was followed (its reference under {@link Atom#REFERENCE}). */
  public static final int REMOTE_LINK_EVENT = 13;

  /**
   * One counter is shared by all components. Ids start at 1, and 0 marks a component with no id
   * yet.
   */
  private static final AtomicInteger lastComponentID = new AtomicInteger();

  /** The UI handler methods and the event class each takes. */
  private static final Object[] UI_METHODS = {
      Atom.ON_UI_ACTION, UIActionEvent.class,
      Atom.ON_UI_SELECTION, UISelectionEvent.class,
      Atom.ON_UI_CREATE, UICreateEvent.class,
      Atom.ON_UI_CONNECT, UIConnectEvent.class,
      Atom.ON_UI_DESTROY, UIDestroyEvent.class
  };

  private Map<String, Method> uiMethods;
  private volatile int componentID;
  private volatile VSField vsField;
  private volatile boolean vsFieldDisconnected;
  private volatile ConcurrentHashMap<String, Object> customData;

  public UIComp() {
    super();
  }

  public UIComp(Atom id) {
    super(id);
  }

  public UIComp(Atom id, GProp<?>[] props) throws PropException {
    super(id, props);
  }

  @Override
  public UIComp clone() {
    final UIComp clone;
    try {
      clone = (UIComp) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError("Failed cloning " + this, e);
    }
    // A clone must not share the id, field binding or custom data map of its source;
    // getComponentID gives it a new id on first use.
    clone.componentID = 0;
    clone.vsField = null;
    clone.vsFieldDisconnected = false;
    clone.customData = null;
    return clone;
  }

  // ----- Preparation and UI handler methods ----------------------

  @Override
  protected void onPrepare(IAppOwner appOwner, IModuleOwner moduleOwner, boolean secondPass, List<Throwable> errors) throws PropException {
    super.onPrepare(appOwner, moduleOwner, secondPass, errors);
    // The class references are loaded by the first pass
    if (secondPass) {
      final UIPanelBase panel = getUIPanel();
      onPrepare(panel != null ? panel.getClassReference() : null, errors);
    }
  }

  /**
   * Looks up the UI handler methods named by the method references of this component in the class of the panel.
   *
   * @param referenceRoot the class reference of the panel, or null
   * @param errors receives the lookup failures
   */
  protected void onPrepare(ClassReference referenceRoot, List<Throwable> errors) {
    // The map is built apart and assigned at the end, so invokeUIMethod sees either the old map or
    // the complete new one.
    final Map<String, Method> methods = new HashMap<>();
    for (int i = 0; i < UI_METHODS.length; i += 2) {
      final Method method = lookupUIMethod(referenceRoot, (String) UI_METHODS[i], (Class<?>) UI_METHODS[i + 1], errors);
      if (method != null)
        methods.put((String) UI_METHODS[i], method);
    }
    uiMethods = methods;
  }

  private Method lookupUIMethod(ClassReference referenceRoot, String handler, Class<?> eventClass, List<Throwable> errors) {
    final MethodReference methodRef = getProp(handler, MethodReference.class);
    return methodRef != null ? methodRef.lookupMethod(referenceRoot, errors, eventClass) : null;
  }

  /**
   * Calls the UI handler method of this component that the panel's class declares for an event: the method named by the
   * method reference of the handler name, in the class of the panel's class reference.
   *
   * @param handler the handler name, one of the Atom.ON_UI_ names (e.g. {@link Atom#ON_UI_ACTION})
   * @param event the event passed to the method
   * @return true if the method was called and returned normally, false if there is none or it failed
   */
  public boolean invokeUIMethod(String handler, Object event) {
    final UIPanelBase panel = getUIPanel();
    final ClassReference classReference = panel != null ? panel.getClassReference() : null;
    final Map<String, Method> methods = uiMethods;
    Method method = methods != null ? methods.get(handler) : null;
    // A method reference added after preparation is looked up on each call, by the event's runtime
    // class, and the result is not cached.
    if (method == null && getProp(handler) instanceof MethodReference) {
      // Bound after the preparation
      final List<Throwable> errors = new ArrayList<>();
      method = lookupUIMethod(classReference, handler, event.getClass(), errors);
      for (Throwable error : errors)
        ILog.WARNING(getClass(), "Failed looking up the " + handler + " method of " + getReferencePropNameNoAssert(), error);
    }
    if (method == null)
      return false;
    // Handlers are called on the runtime instance of the panel's class; without it, nothing is
    // called.
    final Object instance = classReference != null ? classReference.getRuntimeInstance() : null;
    if (instance == null) {
      ILog.WARNING(getClass(), "No instance of the panel class to call " + handler + " of " + getReferencePropNameNoAssert());
      return false;
    }
    try {
      method.invoke(instance, event);
      return true;
    } catch (InvocationTargetException ex) {
      // The handler's own exception is logged, not its reflective wrapper.
      ILog.SEVERE(getClass(), "Failed executing component " + handler + " method", "Event = " + event, ex.getCause());
      return false;
    } catch (Throwable ex) {
      // Access and argument failures of the reflective call end up here; all failures return
      // false.
      ILog.SEVERE(getClass(), "Failed calling component " + handler + " method", "Event = " + event, ex);
      return false;
    }
  }

  @Override
  public void onRemoteEvent(RemoteEvent event) {
    switch (event.getLocalID()) {
    case REMOTE_FOCUS_EVENT:
      // The client moved its focus to this component
      final String reason = requestFocus(null, true);
      if (reason != null)
        fine("Focus of the client not taken: " + reason);
      break;

    case REMOTE_ACTION_EVENT:
      onUIAction();
      break;

    case REMOTE_SELECTION_EVENT:
      onUISelection(event.getParameters());
      break;

    case REMOTE_LINK_EVENT:
      // Missing parameters give a null reference, which onUILink reports as a warning.
      onUILink(event.getParameters() != null ? event.getParameters().getString(Atom.REFERENCE) : null);
      break;

    default:
      super.onRemoteEvent(event);
      break;
    }
  }

  /**
   * Called when the client actions this component: calls its OnUIAction method and executes the VS action it names.
   */
  protected void onUIAction() {
    // The handler runs first; the VS action runs even if the handler is missing or fails.
    invokeUIMethod(Atom.ON_UI_ACTION, new UIActionEvent(this));
    executeVSAction(this);
  }

  /**
   * Executes the VS action this component names (under {@link Atom#ACTION}, relative to its VirtualSpace) in a
   * transaction, unless the action is disabled.
   *
   * @param trigger the trigger of the action: this component, or the part of it the client actioned
   */
  protected void executeVSAction(GProp<?> trigger) {
    final VSComponentReference ref = getProp(Atom.ACTION, VSComponentReference.class);
    if (ref == null)
      return;
    final VSComponent target = ref.getVSTarget();
    // A reference whose target is not an action only logs a warning.
    if (target instanceof VSAction)
      ((VSAction) target).invokeExecute(trigger);
    else
      warning("Component " + getPropName() + " actioned, but its reference " + ref.getPropValue() + " is no VS action");
  }

  /**
   * Called when the selection of this component changed on the client: calls its OnUISelection method.
   *
   * @param parameters the parameters of the client, or null
   */
  protected void onUISelection(PropCnr parameters) {
    invokeUIMethod(Atom.ON_UI_SELECTION, new UISelectionEvent(this));
  }

  /**
   * Called when the client follows a link of the component's text (<code>&lt;A type="vs" ref="..."&gt;</code>): the VS
   * action it names is executed, the component as trigger; another VirtualSpace component gets the focus, on behalf
   * of the component.
   *
   * @param reference the reference of the link, one of the VirtualSpace links of the text
   */
  protected void onUILink(String reference) {
    final Object text = getPropValue(Atom.TEXT);
    boolean linked = false;
    // A reference is resolved only if it is one of the VirtualSpace links of the component's own
    // text; any other reference is never looked up.
    if (text instanceof KString && reference != null)
      for (KStringTag<?> tag : ((KString) text).getTags())
        linked |= tag.getType() == KStringTag.Type.VIRTUAL_SPACE && reference.equals(tag.getReference());
    final IAppSessionGyro appGyro = linked ? getAppSessionGyro() : null;
    final GProp<?> target = appGyro != null ? appGyro.getRuntimePropFromReference(reference) : null;
    if (target instanceof VSAction)
      ((VSAction) target).invokeExecute(this);
    else if (target instanceof IVSComponent && target instanceof PropCnr) {
      final String reason = ((PropCnr) target).requestFocus(this, false);
      if (reason != null)
        warning("Focus not moved to " + reference + ": " + reason);
    } else
      warning("Link " + reference + " of component " + getPropName() + " names no VirtualSpace component of its text");
  }

  @Override
  public void onEventSelf(GEvent event) {
    super.onEventSelf(event);
    // Text entered on the client goes to the VS field, also when the client adds or removes the text
    if (event instanceof PropValueEvent && event.isRemoteInduced()) {
      final GProp<?> source = event.getSource();
      // Only this component's own TEXT counts, not a TEXT of a child.
      if (source.getParent() == this && source.getPropAtom() == Atom.TEXT)
        setComponentToVSField();
    } else if (event instanceof PropCnrEvent && event.isRemoteInduced() && (event.getEventID() == 2 || event.getEventID() == 3)) {
      final PropCnrEvent cnrEvent = (PropCnrEvent) event;
      if (cnrEvent.getContainer() == this && cnrEvent.getProperty().getPropAtom() == Atom.TEXT)
        setComponentToVSField();
    }
  }

  @Override
  protected void onVirtualizationCompleted(IAppSessionGyro appGyro, IClientSessionGyro cliGyro, VirtualSpace vSpace,
      boolean completed) {
    // The id is set in the call where completed is false, before the base class runs.
    if (!completed)
      setInt(Atom.CID, getComponentID());
    super.onVirtualizationCompleted(appGyro, cliGyro, vSpace, completed);
  }

  // ----- Component tree ------------------------------------------

  @Override
  public UIPanelBase getUIPanel() {
    for (PropCnr p = this; p != null; p = p.getParent())
      if (p instanceof UIPanelBase)
        return (UIPanelBase) p;
    return null;
  }

  @Override
  public int getComponentID() {
    // The id is assigned lazily with a double check, so concurrent first calls agree on one id.
    int id = componentID;
    if (id == 0)
      synchronized (this) {
        id = componentID;
        if (id == 0)
          id = componentID = lastComponentID.incrementAndGet();
      }
    return id;
  }

  @Override
  public int getDeviceType() {
    // A type of 0 means the type is taken from the parent; isMobile treats a negative type as
    // mobile and a positive type as not.
    return 0;
  }

  @Override
  public boolean isMobile() {
    final int type = getDeviceType();
    if (type != 0)
      return type < 0;
    final UIComp parent = getParentComp();
    // With no component ancestor that sets a type, the result is false.
    return parent != null && parent.isMobile();
  }

  @Override
  public boolean isRTL() {
    // Only an explicit BoolProp counts; otherwise the setting is inherited, and the root defaults
    // to false.
    if (getProp(Atom.RTL) instanceof BoolProp)
      return getBool(Atom.RTL);
    final UIComp parent = getParentComp();
    return parent != null && parent.isRTL();
  }

  private UIComp getParentComp() {
    for (PropCnr p = getParent(); p != null; p = p.getParent())
      if (p instanceof UIComp)
        return (UIComp) p;
    return null;
  }

  // ----- Layout --------------------------------------------------

  @Override
  public LayoutProp getLayout() {
    return getProp(Atom.LAYOUT, LayoutProp.class);
  }

  /**
   * Returns the layout manager of the container holding this component.
   */
  @Override
  public <LAYOUT_MGR extends LayoutMgr<?>> LAYOUT_MGR getLayoutMgr(Class<LAYOUT_MGR> mgrClass) {
    final UIComp parent = getParentComp();
    final LayoutMgr<?> mgr = parent instanceof UIContainer ? ((UIContainer) parent).getLayoutMgr() : null;
    // This returns null if the parent is not a container, has no layout manager, or has one of
    // another class.
    return mgrClass.isInstance(mgr) ? mgrClass.cast(mgr) : null;
  }

  @Override
  public int getFixWidth() {
    final LayoutProp layout = getLayout();
    return layout != null ? layout.getInt(Atom.WIDTH, -1) : -1;
  }

  @Override
  public int getFixHeight() {
    final LayoutProp layout = getLayout();
    return layout != null ? layout.getInt(Atom.HEIGHT, -1) : -1;
  }

  /** @return true if the component needs a width (its content gives none) */
  public boolean mustHaveWidth() {
    return false;
  }

  /** @return true if the component needs a height (its content gives none) */
  public boolean mustHaveHeight() {
    return false;
  }

  /** @return true if the width must be set in pixels */
  public boolean mustHaveExplicitWidth() {
    return false;
  }

  /** @return true if the height must be set in pixels */
  public boolean mustHaveExplicitHeight() {
    return false;
  }

  /** @return true if the component fills the width of its cell unless aligned otherwise */
  public boolean hasImplicitAlignFillX() {
    return false;
  }

  /** @return true if the component fills the height of its cell unless aligned otherwise */
  public boolean hasImplicitAlignFillY() {
    return false;
  }

  /** @return true if the component has a height of its own (e.g. a bar) */
  public boolean hasImplicitHeight() {
    return false;
  }

  /** @return true if the component can be aligned horizontally in its cell */
  public boolean canAlignX() {
    return true;
  }

  /** @return true if the component can be aligned vertically in its cell */
  public boolean canAlignY() {
    return true;
  }

  /** @return true if a context menu of the component is shown on mobile devices */
  public boolean isMobileContextMenuSupported() {
    return false;
  }

  /**
   * @return the size the component takes about, for layouts that have no size of it
   */
  public Size getApproximateSize() {
    final int width = getFixWidth();
    final int height = getFixHeight();
    // Non-positive fixed sizes count as unset. With no layout this gives 100x24, or 100x44 when
    // hasImplicitHeight is true.
    return new Size(width > 0 ? width : 100, height > 0 ? height : hasImplicitHeight() ? 44 : 24);
  }

  // ----- Properties ----------------------------------------------

  public boolean isVisible() {
    return getBool(Atom.VISIBLE, true);
  }

  public boolean setVisible(boolean visible) {
    // Visibility is stored only as a false value; showing the component removes the property.
    return visible ? removeProp2(Atom.VISIBLE) : setBool(Atom.VISIBLE, false);
  }

  public boolean setText(String text) {
    return setText(text != null ? KString.newPlainKString(text) : null);
  }

  public boolean setText(KString text) {
    // Null removes the text.
    return text != null ? setPropValue(Atom.TEXT, text, KStringProp.class) : removeProp2(Atom.TEXT);
  }

  /**
   * @return the text of the component as plain text, "" if none
   */
  public String getText() {
    final Object text = getPropValue(Atom.TEXT);
    if (text instanceof KString)
      return ((KString) text).getRawPLAINString();
    // A KString gives its raw plain string; any other value gives its toString.
    return text != null ? text.toString() : "";
  }

  public boolean setTitle(KString title) {
    return title != null ? setPropValue(Atom.TITLE, title, KStringProp.class) : removeProp2(Atom.TITLE);
  }

  /**
   * @return the inline styles of the component, created if there are none
   */
  public Styles getStyles() {
    Styles styles = getProp(Atom.STYLES, Styles.class);
    // This getter adds an empty Styles on first call.
    if (styles == null) {
      styles = new Styles(Atom.STYLES);
      addProp2(styles);
    }
    return styles;
  }

  @Override
  public Value getValue(String name) {
    return getValue(Atom.get(name));
  }

  @Override
  public Value getValue(Atom name) {
    final GProp<?> prop = getProp(name);
    // Containers, and values of a type that Value does not take, give null.
    final Object value = prop != null && !(prop instanceof PropCnr) ? prop.getPropValue() : null;
    return value != null && Value.getValueType(value) != null ? new Value(value) : null;
  }

  @Override
  public void putCustomData(String key, Object data) {
    ConcurrentHashMap<String, Object> map = customData;
    if (map == null) {
      // Removing from an absent map creates nothing.
      if (data == null)
        return;
      // The map is created under the lock with a double check, so concurrent first puts share one
      // map.
      synchronized (this) {
        map = customData;
        if (map == null)
          map = customData = new ConcurrentHashMap<>();
      }
    }
    // ConcurrentHashMap takes no null values, so null means removal.
    if (data != null)
      map.put(key, data);
    else
      map.remove(key);
  }

  @Override
  public <T> T getCustomData(String key, Class<T> type) {
    final ConcurrentHashMap<String, Object> map = customData;
    final Object data = map != null ? map.get(key) : null;
    // Data of another type gives null rather than a ClassCastException.
    return type.isInstance(data) ? type.cast(data) : null;
  }

  // ----- Focus ---------------------------------------------------

  /**
   * Requests the focus of the client session for this component.
   *
   * @return null if done, else the reason why not
   */
  public String requestFocus() {
    return requestFocus(null, false);
  }

  @Override
  public String canAcceptUIContainerFocus() {
    // Only IUIFocusComp components take a container's focus.
    if (!(this instanceof IUIFocusComp))
      return "Component " + getPropName() + " is not focusable";
    if (!isVisible())
      return "Component " + getPropName() + " is not visible";
    return canRequestFocus();
  }

  /**
   * Takes the focus given to a container holding this component.
   *
   * @param after not used by a component, see {@link UIContainer}
   * @param onFieldFocus true if the focus follows the focus of a VS field: it is then forced
   * @return null if the focus was taken, else the reason why not
   */
  @Override
  public String setUIContainerFocus(UIComp after, boolean onFieldFocus) {
    final String reason = canAcceptUIContainerFocus();
    return reason != null ? reason : requestFocus(null, onFieldFocus);
  }

  // ----- VirtualSpace field binding -------------------------------

  @Override
  public VirtualSpace getVirtualSpace() {
    final VSField field = getVSField();
    if (field != null)
      return field.getVirtualSpace();
    final UIPanelBase panel = getUIPanel();
    // For a panel, getUIPanel returns the panel itself, so this check keeps it from asking itself
    // again.
    return panel != null && panel != this ? panel.getVirtualSpace() : null;
  }

  @Override
  public VSField getVSField() {
    // The resolved field comes first; before resolution, the reference's target is used.
    final VSField field = vsField;
    if (field != null)
      return field;
    final VSFieldReference ref = getProp(Atom.VSFIELD, VSFieldReference.class);
    return ref != null ? ref.getVSTarget() : null;
  }

  @Override
  public List<VSComponent> getComponentMappings() {
    final VSField field = getVSField();
    return field != null ? List.of(field) : List.of();
  }

  @Override
  public boolean isVSFieldDisconnected() {
    return vsFieldDisconnected;
  }

  @Override
  public boolean disconnectVSField() {
    // This returns false if nothing changed.
    if (vsFieldDisconnected)
      return false;
    vsFieldDisconnected = true;
    return true;
  }

  @Override
  public boolean reconnectVSField(boolean doUpdate) {
    if (!vsFieldDisconnected)
      return false;
    vsFieldDisconnected = false;
    final VSField field = getVSField();
    // The component is refreshed only if doUpdate is true.
    if (doUpdate && field != null)
      setVSFieldToComponent(field);
    return true;
  }

  /**
   * Shows the value of the field as the text of the component (a KString value as it is, with its links), and the
   * message of the field.
   */
  @Override
  public void setVSFieldToComponent(VSField field) {
    // A null field removes the text. A KString value is cloned so the component does not share the
    // field's instance, and its links are kept.
    if (field.isNull())
      removeProp2(Atom.TEXT);
    else if (field.getRawValue().type == Value.Type.KString)
      setText(field.getRawValue().clone().toKString());
    else
      setText(field.get_String());
    setVSFieldMessageToComponent(field, true);
  }

  /**
   * Shows the message of the field on the component.
   *
   * @param setIfEmpty if the field has no message, true clears the message of the component, false leaves it
   * @return true if the message of the component changed
   */
  @Override
  public boolean setVSFieldMessageToComponent(VSField field, boolean setIfEmpty) {
    final KString message = field.getMessage();
    if (message == null || message.isEmpty())
      return setIfEmpty && setMessage(null, NONE);
    return setMessage(message, field.getMessageType());
  }

  /**
   * Sets the text of the component to its VS field.
   *
   * @return the severity of the message the component shows then: {@link #NONE} if the value was taken, {@link #ERROR}
   *         if it could not be converted
   */
  @Override
  public int setComponentToVSField() {
    final VSField field = getVSField();
    // A disconnected field is never written from the component.
    if (field == null || vsFieldDisconnected)
      return NONE;
    final String text = getText();
    try {
      // Empty text is stored as null. Passing this as the requestor makes onValueChanged skip the
      // echo.
      field.setValue(text.isEmpty() ? null : text, true, this);
    } catch (ValueConversionException e) {
      // The field message is not applied here; the component shows the conversion error instead.
      setErrorMessage(e);
      return ERROR;
    }
    // The message of the field, which the handlers of the change may have set
    setVSFieldMessageToComponent(field, true);
    return NONE;
  }

  @Override
  public Value.Type getBestVSFieldValueType(VSRelativeReference<?> ref) {
    return Value.Type.String;
  }

  @Override
  public void onResolved(VSRelativeReference<?> ref, VSField field) {
    // only the field named under $vsField is the component's (a panel's $focus may name one too)
    if (ref.getPropAtom() != Atom.VSFIELD)
      return;
    // The field stays bound until onBroken for this same field.
    vsField = field;
    // A hidden field hides the component; a visible field does not show it again.
    if (!field.isVisible())
      setVisible(false);
    if (!vsFieldDisconnected)
      setVSFieldToComponent(field);
  }

  @Override
  public void onBroken(VSRelativeReference<?> ref, VSField field) {
    // A broken reference to another field leaves the current binding.
    if (vsField == field)
      vsField = null;
  }

  @Override
  public void onStateChanged(VSField field, IVSComponentState.State state, boolean added) {
    if (state == IVSComponentState.State.MESSAGE && !vsFieldDisconnected)
      setVSFieldMessageToComponent(field, true);
    else if (state == IVSComponentState.State.HIDDEN)
      setVisible(!added);
  }

  @Override
  public void onParentStateChanged(IVSComponent component, IVSComponentState.State state, boolean added) {
    // The client shows the states of the VirtualSpace
  }

  @Override
  public void onValueChanged(VSField field, Value value, GProp<?> requestor, IPostEventProcessing postEventProcessing) {
    // A value set from this component is shown already
    if (requestor != this && !vsFieldDisconnected)
      setVSFieldToComponent(field);
  }

  // ----- VirtualSpace action binding ------------------------------

  @Override
  public void onResolved(VSRelativeReference<?> ref, VSAction action) {
    if (!action.isVisible())
      setVisible(false);
  }

  @Override
  public void onBroken(VSRelativeReference<?> ref, VSAction action) {
  }

  @Override
  public void onStateChanged(VSAction action, IVSComponentState.State state, boolean added) {
    if (state == IVSComponentState.State.HIDDEN)
      setVisible(!added);
  }

  @Override
  public void onActionInvoked(VSAction action, VSActionTXProcess txProcess) {
  }

  @Override
  public void onActionCompleted(VSAction action, VSActionTXProcess txProcess, Throwable exception) {
  }

  // ----- Messages ------------------------------------------------

  private boolean setMessage(KString message, int severity) {
    if (message == null || severity == NONE) {
      final boolean removed = removeProp2(Atom.MSG);
      // A non-short-circuit | so MCAT is removed even when MSG was removed.
      return removeProp2(Atom.MCAT) | removed;
    }
    final boolean set = setPropValue(Atom.MSG, message, KStringProp.class);
    // Both properties are always set, even if the first reports a change.
    return setInt(Atom.MCAT, severity) | set;
  }

  @Override
  public KString getErrorMessage(ValueConversionException e) throws KStringException {
    return getErrorMessage(getClientSessionGyro(), e);
  }

  /**
   * Returns the message of a conversion error, preceded by the title of the component in the language of the locale.
   */
  @Override
  public KString getErrorMessage(ILocaleString locale, ValueConversionException e) throws KStringException {
    String message = e.getMessage();
    if (message == null || message.isEmpty())
      message = "Invalid value";
    final KString title = getPropValue(Atom.TITLE, KString.class, false);
    // The title is put before the message, e.g. "Amount: Invalid value".
    if (title != null && locale != null) {
      final String label = title.getPLAINString(locale.getKStringInfoProvider());
      if (label != null && !label.isEmpty())
        message = label + ": " + message;
    }
    return KString.newPlainKString(message);
  }

  @Override
  public void setErrorMessage(ValueConversionException e) {
    setErrorMessage(getClientSessionGyro(), e);
  }

  @Override
  public void setErrorMessage(ILocaleString locale, ValueConversionException e) {
    if (e == null) {
      setMessage(null, NONE);
      return;
    }
    try {
      setMessage(getErrorMessage(locale, e), ERROR);
    } catch (KStringException ex) {
      // If the localized message fails, the raw exception message is used; a null message shows as
      // "null".
      setMessage(KString.newPlainKString(String.valueOf(e.getMessage())), ERROR);
    }
  }

  // ----- Verification --------------------------------------------

  @Override
  public boolean verify(PropVerification verification) {
    // Only a failing base verification fails; the layout and menu checks add warnings and still
    // return true.
    if (!super.verify(verification))
      return false;
    if (mustHaveExplicitWidth() && getFixWidth() <= 0)
      verification.add(new PropVerificationError("width", PropVerificationError.Severity.WARNING, "Layout", this,
          "Component " + getPropName() + " needs a width in pixels"));
    if (mustHaveExplicitHeight() && getFixHeight() <= 0)
      verification.add(new PropVerificationError("height", PropVerificationError.Severity.WARNING, "Layout", this,
          "Component " + getPropName() + " needs a height in pixels"));
    final LayoutProp layout = getLayout();
    // The warning is given only if neither axis can be aligned.
    if (layout != null && layout.getProp(Atom.ALIGN) != null && !canAlignX() && !canAlignY())
      verification.add(new PropVerificationError("align", PropVerificationError.Severity.WARNING, "Layout", layout,
          "Component " + getPropName() + " cannot be aligned: the alignment has no effect", "DeleteProperty"));
    if (getProp(Atom.CONTEXT_MENU_REF) != null && isMobile() && !isMobileContextMenuSupported())
      verification.add(new PropVerificationError("contextMenu", PropVerificationError.Severity.WARNING, "Context menu", this,
          "Component " + getPropName() + " shows no context menu on mobile devices"));
    return true;
  }
}
