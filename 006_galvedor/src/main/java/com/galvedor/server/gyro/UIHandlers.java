package com.galvedor.server.gyro;

import com.galvedor.ILog;
import com.galvedor.api.ui.UIActionEvent;
import com.galvedor.api.ui.UIConnectEvent;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.api.ui.UIDestroyEvent;
import com.galvedor.api.ui.UISelectionEvent;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.event.RemoteEvent;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * The instances of the application classes bound to a panel of a client session, and the calls of their handlers:
 * <code>@OnUIAction</code> and <code>@OnUISelection</code> are called for the action and selection events that the
 * client sends for the named components (they reach the panel, to which this listener is added); the session calls
 * <code>@OnUICreate</code>, <code>@OnUIConnect</code> and <code>@OnUIDestroy</code>.
 */
final class UIHandlers implements EventListener {

    /** A handler of an instance and the component it names. */
    private static final class Call {
        final Object instance;
        final AppClasses.Handler handler;
        final UIComp component;

        Call(Object instance, AppClasses.Handler handler, UIComp component) {
            this.instance = instance;
            this.handler = handler;
            this.component = component;
        }
    }

    private final UIPanelBase panel;
    private final ArrayList<Call> createCalls = new ArrayList<>();
    private final ArrayList<Call> connectCalls = new ArrayList<>();
    private final ArrayList<Call> destroyCalls = new ArrayList<>();
    private final IdentityHashMap<GProp<?>, List<Call>> actionCalls = new IdentityHashMap<>();
    private final IdentityHashMap<GProp<?>, List<Call>> selectionCalls = new IdentityHashMap<>();

    /**
     * Creates the instances of the classes bound to a panel and listens to the events of the panel.
     *
     * @param panel the panel copy of the client session
     */
    UIHandlers(UIPanelBase panel, List<AppClasses.HandlerClass> classes) {
        this.panel = panel;
        for (AppClasses.HandlerClass handlerClass : classes) {
            // A class whose instance comes back null is skipped with all its handlers.
            Object instance = handlerClass.newInstance();
            if (instance == null)
                continue;
            for (AppClasses.Handler handler : handlerClass.handlers) {
                GProp<?> prop = panel.getPropFromPath(handler.name);
                // A name that is not a component of this panel is logged and only that handler is
                // dropped; the class's other handlers still bind.
                if (!(prop instanceof UIComp)) {
                    ILog.WARNING(getClass(), "Handler " + handlerClass.clazz.getName() + '.' + handler.method.getName() + ": \"" + handler.name
                            + "\" is not a component of panel " + panel.getReferencePropName());
                    continue;
                }
                Call call = new Call(instance, handler, (UIComp)prop);
                switch (handler.kind) {
                case UI_CREATE:
                    createCalls.add(call);
                    break;
                case UI_CONNECT:
                    connectCalls.add(call);
                    break;
                case UI_DESTROY:
                    destroyCalls.add(call);
                    break;
                case UI_ACTION:
                    // Keyed by the identity of the component property, so onEvent finds the calls
                    // from the event source itself. Several handlers on one component run in the
                    // order they were bound.
                    actionCalls.computeIfAbsent(prop, p -> new ArrayList<>()).add(call);
                    break;
                case UI_SELECTION:
                    selectionCalls.computeIfAbsent(prop, p -> new ArrayList<>()).add(call);
                    break;
                default:
                    ILog.WARNING(getClass(), "Handler " + handler.method.getName() + " of kind " + handler.kind + " is not a UI handler");
                    break;
                }
            }
        }
        // Added only after every list and map is filled, so no event reaches a half-built
        // listener.
        panel.addPropListener(this);
    }

    /**
     * @return <code>true</code> if the panel of these handlers is the panel or inside it
     */
    boolean isOf(UIPanelBase outer) {
        // Also true for a panel nested at any depth inside outer.
        return panel == outer || panel.isPropChildOf(outer);
    }

    void fireCreate() {
        // Runs in the order of the class list, then of each class's handlers.
        for (Call call : createCalls)
            call.handler.invoke(call.instance, new UICreateEvent(call.component));
    }

    void fireConnect() {
        for (Call call : connectCalls)
            call.handler.invoke(call.instance, new UIConnectEvent(call.component));
    }

    void fireDestroy() {
        for (Call call : destroyCalls)
            call.handler.invoke(call.instance, new UIDestroyEvent(call.component));
    }

    /**
     * Calls the action and selection handlers of the component that the client sent an event for.
     */
    @Override
    public void onEvent(GEvent event) {
        // Only events the client caused call the handlers; the same events raised on the server do
        // not.
        if (!(event instanceof RemoteEvent) || !event.isRemoteInduced())
            return;
        int id = ((RemoteEvent)event).getLocalID();
        GProp<?> source = event.getSource();
        // Events with any other local ID are ignored.
        if (id == UIComp.REMOTE_ACTION_EVENT) {
            List<Call> calls = actionCalls.get(source);
            if (calls != null)
                for (Call call : calls)
                    call.handler.invoke(call.instance, new UIActionEvent(call.component));
        } else if (id == UIComp.REMOTE_SELECTION_EVENT) {
            List<Call> calls = selectionCalls.get(source);
            if (calls != null)
                for (Call call : calls)
                    call.handler.invoke(call.instance, new UISelectionEvent(call.component));
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '[' + panel.getReferencePropName() + ']';
    }
}
