package com.galvedor.server.gyro;

import com.galvedor.ILog;
import com.galvedor.Value;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.api.vs.VSDestroyEvent;
import com.galvedor.api.vs.VSFocusEvent;
import com.galvedor.api.vs.VSStateEvent;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.event.PropValueEvent;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.IVSActionListener;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.IVSComponentState;
import com.galvedor.prop.vs.IVSFieldListener;
import com.galvedor.prop.vs.IVSTableListener;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSActionTXProcess;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSRelativeReference;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VirtualSpace;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * The instances of the application classes bound to a VirtualSpace of an application session, and the calls of their
 * handlers: it listens to the fields, tables and actions named by the handlers.
 * <ul>
 * <li><code>@OnVSChange</code>: a field gets a new value (the event has the old and new value), a row is added to or
 * removed from a table or a cell of a table changes; a name of a group or VirtualSpace stands for all its fields and
 * tables.</li>
 * <li><code>@OnVSAction</code>: the action has run without failure.</li>
 * <li><code>@OnVSState</code>: a field, table or action, or a row of a table, gets a state (e.g. a row is selected).</li>
 * <li><code>@OnVSFocus</code>: the focus moves into the component.</li>
 * </ul>
 */
final class VSHandlers implements IVSFieldListener, IVSTableListener, IVSActionListener {

    /** A handler of an instance and the component it names. */
    private static final class Call {
        final Object instance;
        final AppClasses.Handler handler;
        final IVSComponent component;

        Call(Object instance, AppClasses.Handler handler, IVSComponent component) {
            this.instance = instance;
            this.handler = handler;
            this.component = component;
        }
    }

    private final AppSessionGyro appSession;
    private final VirtualSpace vs;
    private final ArrayList<Call> createCalls = new ArrayList<>();
    private final ArrayList<Call> destroyCalls = new ArrayList<>();
    private final ArrayList<Call> focusCalls = new ArrayList<>();
    private final IdentityHashMap<IVSComponent, List<Call>> changeCalls = new IdentityHashMap<>();
    private final IdentityHashMap<IVSComponent, List<Call>> stateCalls = new IdentityHashMap<>();
    private final IdentityHashMap<IVSComponent, List<Call>> actionCalls = new IdentityHashMap<>();

    /**
     * Creates the instances of the classes bound to a VirtualSpace and listens to the components their handlers name.
     *
     * @param vs the VirtualSpace copy of the session
     */
    VSHandlers(AppSessionGyro appSession, VirtualSpace vs, List<AppClasses.HandlerClass> classes) {
        this.appSession = appSession;
        this.vs = vs;
        for (AppClasses.HandlerClass handlerClass : classes) {
            Object instance = handlerClass.newInstance();
            if (instance == null)
                continue;
            // Registered with the VirtualSpace even if none of its handlers binds.
            vs.addRuntimeClassInstance(instance);
            for (AppClasses.Handler handler : handlerClass.handlers) {
                GProp<?> prop = vs.getPropFromPath(handler.name);
                // A name that is not a component is logged and only that handler is dropped.
                if (!(prop instanceof IVSComponent)) {
                    ILog.WARNING(getClass(), "Handler " + handlerClass.clazz.getName() + '.' + handler.method.getName() + ": \"" + handler.name
                            + "\" is not a component of VirtualSpace " + vs.getReferencePropName());
                    continue;
                }
                bind(new Call(instance, handler, (IVSComponent)prop));
            }
        }
    }

    private void bind(Call call) {
        IVSComponent component = call.component;
        switch (call.handler.kind) {
        case VS_CREATE:
            createCalls.add(call);
            break;
        case VS_DESTROY:
            destroyCalls.add(call);
            break;
        case VS_FOCUS:
            focusCalls.add(call);
            break;
        case VS_ACTION:
            // An action handler on anything but an action is logged and not bound.
            if (component instanceof VSAction) {
                ((VSAction)component).addActionListener(this);
                add(actionCalls, component, call);
            } else
                ILog.WARNING(getClass(), "OnVSAction handler " + call.handler.method.getName() + ": " + component.getReferencePropName() + " is not an action");
            break;
        case VS_STATE:
            if (listen(component))
                add(stateCalls, component, call);
            else
                ILog.WARNING(getClass(), "OnVSState handler " + call.handler.method.getName() + ": " + component.getReferencePropName()
                        + " is not a field, table or action");
            break;
        case VS_CHANGE:
            // A field or table is listened to directly. A group or the VirtualSpace is expanded
            // into all its fields and tables, each bound to the same call.
            if (component instanceof VSField || component instanceof VSTable) {
                listen(component);
                add(changeCalls, component, call);
            } else if (component instanceof PropCnr) {
                for (VSField field : ((PropCnr)component).getAllProps(VSField.class))
                    if (!(field.getParent() instanceof VSRow)) {
                        listen(field);
                        add(changeCalls, field, call);
                    }
                for (VSTable table : ((PropCnr)component).getAllProps(VSTable.class)) {
                    listen(table);
                    add(changeCalls, table, call);
                }
            }
            break;
        default:
            ILog.WARNING(getClass(), "Handler " + call.handler.method.getName() + " of kind " + call.handler.kind + " is not a VirtualSpace handler");
            break;
        }
    }

    private static void add(IdentityHashMap<IVSComponent, List<Call>> map, IVSComponent component, Call call) {
        map.computeIfAbsent(component, c -> new ArrayList<>()).add(call);
    }

    private boolean listen(IVSComponent component) {
        if (component instanceof VSField) {
            ((VSField)component).addFieldListener(this);
            return true;
        }
        if (component instanceof VSTable) {
            ((VSTable)component).addTableListener(this);
            return true;
        }
        if (component instanceof VSAction) {
            ((VSAction)component).addActionListener(this);
            return true;
        }
        return false;
    }

    private static List<Call> get(IdentityHashMap<IVSComponent, List<Call>> map, IVSComponent component) {
        List<Call> calls = map.get(component);
        // An empty list spares callers a null check.
        return calls != null ? calls : List.of();
    }

    private static VSTable getTable(GProp<?> prop) {
        // Walks up to the nearest enclosing table, or null if there is none.
        for (PropCnr parent = prop.getParent(); parent != null; parent = parent.getParent())
            if (parent instanceof VSTable)
                return (VSTable)parent;
        return null;
    }

    private static boolean contains(IVSComponent container, IVSComponent component) {
        if (component == null)
            return false;
        if (component == container)
            return true;
        // A component is in a container when it is the container itself or one of its descendants;
        // null is in none.
        return component instanceof GProp && container instanceof PropCnr && ((GProp<?>)component).isPropChildOf((PropCnr)container);
    }

    /*
     * Life cycle and focus, called by the application session
     */

    void fireCreate() {
        // the VirtualSpace's handlers first, whichever order their class lists them in: a component's handler may use what they set
        for (Call call : createCalls.stream().sorted(Comparator.comparing(c -> c.component != vs)).toList())
            call.handler.invoke(call.instance, new VSCreateEvent(call.component, appSession));
    }

    void fireDestroy() {
        // Runs in the order of the class list, then of each class's handlers.
        for (Call call : destroyCalls)
            call.handler.invoke(call.instance, new VSDestroyEvent(call.component));
    }

    /**
     * Calls the focus handlers of the components that the focus moved into.
     */
    void fireFocus(IVSComponent focus, IVSComponent previous) {
        // Fires only on entry: the focus is now inside the component and was not before. For
        // example, when the focus moves from field A to field B of the same group, B's handler
        // runs but the group's does not.
        for (Call call : focusCalls)
            if (contains(call.component, focus) && !contains(call.component, previous))
                call.handler.invoke(call.instance, new VSFocusEvent(call.component));
    }

    /*
     * Fields
     */

    @Override
    public void onValueChanged(VSField field, Value value, GProp<?> cause, IPostEventProcessing postEventProcessing) {
        // The old value is known only when the change came with a PropValueEvent; otherwise
        // handlers get null.
        Value oldValue = postEventProcessing instanceof PropValueEvent ? (Value)((PropValueEvent)postEventProcessing).getOldValue() : null;
        for (Call call : get(changeCalls, field))
            call.handler.invoke(call.instance, new VSChangeEvent(field, appSession, oldValue, value));
    }

    @Override
    public void onStateChanged(VSField field, IVSComponentState.State state, boolean added) {
        fireState(field, field, state, added);
    }

    @Override
    public void onResolved(VSRelativeReference<?> reference, VSField field) {
        // Listens to the fields directly, not through references
    }

    @Override
    public void onBroken(VSRelativeReference<?> reference, VSField field) {
        // Listens to the fields directly, not through references
    }

    @Override
    public void onParentStateChanged(IVSComponent component, IVSComponentState.State state, boolean added) {
        // The states of the components themselves are handled
    }

    private void fireState(IVSComponent named, GProp<?> source, IVSComponentState.State state, boolean added) {
        // Only gained states call the handlers; a removed state is ignored.
        if (!added)
            return;
        for (Call call : get(stateCalls, named))
            call.handler.invoke(call.instance, new VSStateEvent(source, state));
    }

    /*
     * Tables
     */

    @Override
    public void onResolved(VSRelativeReference<?> reference, VSTable table) {
        // Listens to the tables directly, not through references
    }

    @Override
    public void onBroken(VSRelativeReference<?> reference, VSTable table) {
        // Listens to the tables directly, not through references
    }

    @Override
    public void onStateChanged(VSTable table, IVSComponentState.State state, boolean added) {
        fireState(table, table, state, added);
    }

    @Override
    public void onSingleSelectionChanged(VSTable table, int rowIndex) {
        // The selection is handled as a state of the row
    }

    @Override
    public void onRowAdded(VSRow row, int rowIndex) {
        // An added or removed row reports a change of its table with a null value.
        fireTableChange(getTable(row), null);
    }

    @Override
    public void onRowRemoved(VSRow row, int rowIndex) {
        fireTableChange(getTable(row), null);
    }

    @Override
    public void onRowStateChanged(VSRow row, IVSComponentState.State state, boolean added) {
        // A row's state goes to the handlers of its table, with the row as the event source.
        VSTable table = getTable(row);
        if (table != null)
            fireState(table, row, state, added);
    }

    @Override
    public void onCellStateChanged(VSField cell, IVSComponentState.State state, boolean added) {
        // The states of the table and its rows are handled
    }

    @Override
    public void onCellValueChanged(VSField cell, Value value, GProp<?> cause, IPostEventProcessing postEventProcessing) {
        // A cell change reaches the table's handlers with the new value and a null old value.
        fireTableChange(getTable(cell), value);
    }

    private void fireTableChange(VSTable table, Value value) {
        if (table == null)
            return;
        for (Call call : get(changeCalls, table))
            call.handler.invoke(call.instance, new VSChangeEvent(table, appSession, null, value));
    }

    /*
     * Actions
     */

    @Override
    public void onResolved(VSRelativeReference<?> reference, VSAction action) {
        // Listens to the actions directly, not through references
    }

    @Override
    public void onBroken(VSRelativeReference<?> reference, VSAction action) {
        // Listens to the actions directly, not through references
    }

    @Override
    public void onStateChanged(VSAction action, IVSComponentState.State state, boolean added) {
        fireState(action, action, state, added);
    }

    @Override
    public void onActionInvoked(VSAction action, VSActionTXProcess txProcess) {
        // The handlers run once the action actors have completed
    }

    /**
     * Calls the action handlers once the action actors have run without failure. The trigger is the one the action
     * was executed with, else the focus of the client session that runs the action, if any.
     */
    @Override
    public void onActionCompleted(VSAction action, VSActionTXProcess txProcess, Throwable exception) {
        // A failed action calls no handlers.
        if (exception != null)
            return;
        ClientSessionGyro clientSession = ClientSessionGyro.getSessionInstance();
        // The current client session counts only if it belongs to this application session;
        // otherwise neither its focus nor the session is passed.
        if (clientSession != null && clientSession.getAppSessionGyro() != appSession)
            clientSession = null;
        GProp<?> trigger = txProcess.getTrigger();
        // The client's focus is used only when the action was executed without a trigger.
        if (trigger == null && clientSession != null)
            trigger = clientSession.getCurrentFocus();
        for (Call call : get(actionCalls, action))
            call.handler.invoke(call.instance, new VSActionEvent(action, appSession, trigger, clientSession));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '[' + vs.getReferencePropName() + ']';
    }
}
