/*
 * Manages the server's web ports on a virtual-space desktop: a port table, actions to start, open,
 * close or stop each port, and a detail form to create or edit a port configuration. onPortsCreate
 * must run first, because it looks up every component and the server settings that the other
 * handlers use. refreshPortList rebuilds the table from serverSettings and stores the same
 * configurations in the ports array, so a table row index is also an index into ports. Editing
 * goes through loadPort, which fills the form and sets editedPort, then onPortChange, which
 * validates the form, then onSavePort, which writes the form back. Saving and deleting set flags
 * on the dashboard to ask for a save and, after a save, a restart.
 */
package com.galvedor.serveradmin.vs;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.Value;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSChange;
import com.galvedor.api.vs.OnVSChanges;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.OnVSState;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.api.vs.VSStateEvent;
import com.galvedor.comm.IPortController;
import com.galvedor.gyro.FocusException;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.IVSComponentState;
import com.galvedor.prop.vs.IVSTableRowSelectionListener;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSGroup;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VSTableRowSelection;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.ServerShell;
import com.galvedor.server.acme.LetsEncryptDomain;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.server.prop.WebServerPortConfig;
import com.galvedor.text.KStringException;

import java.sql.SQLException;
import java.util.Set;

/**
 * Handler names below are paths relative to this space. All component fields stay null until
 * onPortsCreate has run.
 */
@VS(ref = "ServerAdmin:/vs/ports")
public class PortsDesktop {

    /**
     * Rows are added in the same order as the ports array. Handlers use a selected row index
     * directly as an index into ports.
     */
    private VSTable portList;

    private VSGroup portDetails;
    private VSGroup portGroup;

    private VSField port;
    private VSField portMin;

    private VSField portMax;

    private VSField portDescription;
    private VSField portBind;
    private VSField portProtocol;

    private VSTable portProtocols;
    private VSTable availableDomains;

    private VSTable selectedDomains;

    /**
     * Copy of the configurations taken at the last refreshPortList. It must be refreshed whenever
     * the table is rebuilt, or row indices and array entries drift apart.
     */
    private WebServerPortConfig[] ports;

    /**
     * Configuration loaded into the detail form. Null puts onSavePort into create mode.
     */
    private WebServerPortConfig editedPort;
    private VSAction portSave;

    private VSAction startPort;
    private VSAction openPort;
    private VSAction stopPort;
    private VSAction closePort;
    private VSAction addPortDomain;
    private VSAction deletePortDomain;
    private VSAction deletePort;
    private VSAction editPort;

    VirtualSpace nsMain;
    private ServerSettings serverSettings;

    /**
     * Components are found by path, some through the event and some through nsMain, using the same
     * relative names.
     */
    @OnVSCreate(name = "")
    public void onPortsCreate(VSCreateEvent e) throws KStringException {
        nsMain = e.getVirtualSpace();

        portList = e.getTable("ports/portList");

        portDetails = nsMain.getGroup("portDetails");
        portGroup = nsMain.getGroup("ports");

        port = nsMain.getField("portDetails/port");
        portMin = nsMain.getField("portDetails/min");
        portMax = nsMain.getField("portDetails/max");
        portDescription = nsMain.getField("portDetails/description");
        portBind = nsMain.getField("portDetails/bind");
        portProtocol = nsMain.getField("portDetails/protocol");
        portProtocols = nsMain.getTable("portDetails/protocols");

        portSave = nsMain.getAction("portDetails/save");
        startPort = e.getAction("ports/start");
        openPort = e.getAction("ports/open");
        stopPort = e.getAction("ports/stop");
        closePort = e.getAction("ports/close");
        editPort = e.getAction("ports/edit");
        deletePort = e.getAction("ports/delete");

        availableDomains = nsMain.getTable("portDetails/domains");
        selectedDomains = nsMain.getTable("portDetails/selectedDomains");

        addPortDomain = nsMain.getAction("portDetails/addDomain");
        deletePortDomain = nsMain.getAction("portDetails/deleteDomain");

        addPortDomain.setEnabled(true);
        deletePortDomain.setEnabled(true);

        // Must be set before refreshPortList, which reads the port configurations from it.
        serverSettings = ServerShell.getInstance().getServerProperties().getServerSettings();

        refreshPortList();
        portList.addListener(new PortListener());

        // These two calls override what updatePortActionStates set during the refresh above. Edit
        // and delete stay off until a selection event or a later refresh recomputes them.
        editPort.setEnabled(false);
        deletePort.setEnabled(false);

        availableDomains.addListener(new DomainListener());
        selectedDomains.addListener(new DomainListener());
    }

    @OnVSAction(name = "ports/refresh")
    public void onRefreshPorts(VSActionEvent e) {
        refreshPortList();
    }

    /**
     * Rebuilds the port table from the current settings and keeps the selection near where it was.
     * Ends by recomputing which actions are enabled.
     */
    private void refreshPortList() {
        String protocol;
        String domain;
        if (portList == null) {
            ILog.SEVERE(getClass(), "portList variable is null");
            return;
        }
        // Read before clear(), because clearing drops the selection.
        int index = portList.getSelectedIndex();
        portList.clear();

        // Column order: 0 protocol, 1 the controller's configured port, 2 controller state, 3
        // range start, 4 range end, 5 bind address, 6 domains, 7 description.
        Value values[] = new Value[8];
        ports = serverSettings.getPortConfigurations();

        for (WebServerPortConfig cfg : ports) {
            // Protocol code 0 is shown as HTTP and 1 as HTTPS. onSavePort stores the protocols
            // table's row index as this code, so that table's row order must match.
            switch (cfg.getProtocol()) {
                case 0:
                    protocol = "HTTP";
                    break;
                case 1:
                    protocol = "HTTPS";
                    break;
                default:
                    protocol = "-";
            }

            values[0] = new Value(protocol);

            IPortController controller = cfg.getController();

            // A configuration without a controller shows a null port and "-" as its state.
            values[1] = new Value(controller != null ? controller.getConfiguration().port : null);
            values[2] = new Value(controller != null ? controller.getState().toString().toLowerCase() : "-");

            values[3] = new Value(cfg.getPortStart());
            values[4] = new Value(cfg.getPortEnd());

            String bindAddr = cfg.getBindAddress();
            // A null or empty bind address is shown as "*".
            values[5] = new Value(bindAddr != null && !bindAddr.isEmpty() ? bindAddr : "*");

            domain = cfg.getDomainNames();
            values[6] = new Value(domain != null && !domain.isEmpty() ? domain : "-");
            values[7] = new Value(cfg.getDescription());

            portList.addRow(values);
        }

        // Restores the old selection, or selects the last row if the list shrank. Example: row 4
        // was selected and 3 rows remain, so row 2 is selected. With no rows this passes -1.
        if (index < portList.getRowCount()) {
            portList.setSelection(index);
        } else {
            portList.setSelection(portList.getRowCount() - 1);
        }

        updatePortActionStates();
    }

    /**
     * Enables the controller actions that fit the selected port's state. STARTING enables stop.
     * STARTED enables open and stop. OPEN enables close and stop. STOPPED enables start. CLOSED
     * enables open. Any other state, or no controller, leaves all four off.
     */
    private void updatePortActionStates() {
        boolean start = false;
        boolean open = false;
        boolean close = false;
        boolean stop = false;

        int index = portList.getSelectedIndex();
        if (index >= 0) {
            // Relies on ports still matching the table rows from the last refresh.
            IPortController controller = ports[index].getController();
            if (controller != null) {
                switch (controller.getState()) {
                    case STARTING:
                        stop = true;
                        break;
                    case STARTED:
                        open = stop = true;
                        break;
                    case OPEN:
                        close = stop = true;
                        break;
                    case STOPPED:
                        start = true;
                        break;
                    case CLOSED:
                        open = true;
                        break;
                    default:
                        break;
                }
            }
        }

        startPort.setEnabled(start);
        openPort.setEnabled(open);
        closePort.setEnabled(close);
        stopPort.setEnabled(stop);

        // Edit and delete depend only on whether a row is selected. The running-state check
        // happens later, in checkClosedPort.
        editPort.setEnabled(index >= 0);
        deletePort.setEnabled(index >= 0);
    }

    /**
     * Recomputes action states on every row selection in the port table.
     */
    private class PortListener implements IVSTableRowSelectionListener {

        @Override
        public void onRowSelection(VSTableRowSelection sel) {
            updatePortActionStates();
        }
    }

    /**
     * Also recomputes when the port list reports a SELECTED state, which covers selection changes
     * that arrive as state events.
     */
    @OnVSState(name = "ports/portList")
    public void onPortStateChanged(VSStateEvent e) {
        if (e.getState() == IVSComponentState.State.SELECTED) {
            updatePortActionStates();
        }
    }

    /**
     * Copies the form into editedPort. In create mode it first builds a configuration with a
     * unique atom and adds it to the settings. In edit mode it updates the selected table row in
     * place before the full refresh.
     */
    @OnVSAction(name = "portDetails/save")
    public void onSavePort(VSActionEvent e) throws NotFoundException, PropException {
        VSField vf;

        boolean create = editedPort == null;
        if (create) {
            editedPort = new WebServerPortConfig(serverSettings.createUniqueAtom("port"));
        }
        String descr = "";
        String bind = "";
        // Null form strings are stored as empty strings.
        if (portDescription.get_String() != null) {
            descr = portDescription.get_String();
        }
        if (portBind.get_String() != null) {
            bind = portBind.get_String();
        }
        // No range check is done here. onPortChange is where min and max are validated.
        editedPort.setInt(WebServerPortConfig.PORT_START, portMin.get_Integer());
        editedPort.setInt(WebServerPortConfig.PORT_END, portMax.get_Integer());
        // The protocol is stored as the selected row index of the protocols table, which gives the
        // 0 = HTTP, 1 = HTTPS codes.
        editedPort.setInt(WebServerPortConfig.PROTOCOL, portProtocols.getSelectedIndex());
        editedPort.setString(Atom.DESCR, descr);
        editedPort.setString(WebServerPortConfig.BIND_ADDRESS, bind);

        // Joins the first column of every selected-domain row with commas and no trailing comma.
        // Example: a.com and b.com give "a.com,b.com". An empty table gives "".
        String domainList = "";
        VSRow[] rowSel = selectedDomains.getRows();
        for (int i = 0; i < rowSel.length; i++) {
            domainList += rowSel[i].getValue(0).toString();
            if (i != rowSel.length - 1) {
                domainList += ',';
            }
        }
        editedPort.setString(WebServerPortConfig.DOMAIN_NAMES, domainList);

        if (create) {
            serverSettings.addProp(editedPort);
        } else {
            // Assumes the port list selection is still the row that was loaded into the form.
            VSRow row = portList.getFirstSelectedRow();

            int protoColInt = editedPort.getProtocol();
            // The protocol label is read back from column 0 of the protocols table row at the
            // stored code.
            Value[] values = portProtocols.getRowValues(protoColInt);
            String protoColString = values[0].value.toString();

            row.getField(0).set_String(protoColString);
            row.getField(3).set_Integer(editedPort.getPortStart());
            row.getField(4).set_Integer(editedPort.getPortEnd());
            row.getField(5).set_String(editedPort.getBindAddress());
            row.getField(6).set_String(editedPort.getDomainNames());
            row.getField(7).set_String(editedPort.getDescription());
        }
        // Sets the dashboard's save and restart flags in the same app session, so the change is
        // marked for saving and for a restart.
        vf = (VSField) e.getAppSessionGyro().getRuntimePropFromReference("ServerAdmin:/vs/dashboard/save", true);
        vf.set_Boolean(true);
        vf = (VSField) e.getAppSessionGyro().getRuntimePropFromReference("ServerAdmin:/vs/dashboard/restart", true);
        vf.set_Boolean(true);

        // The event is not used by onRefreshPorts. The refresh reloads ports from the settings, so
        // a newly added configuration gets a row.
        onRefreshPorts(null);
        portGroup.requestFocusEx();
    }

    /**
     * Moves the selected available domain into the selected list. Does nothing when no row is
     * selected (-1). The row values are read before the row is removed.
     */
    @OnVSAction(name = "portDetails/addDomain")
    public void onAddDomain(VSActionEvent e) {
        int index = availableDomains.getSelectedIndex();
        if (index == -1) {
            return;
        }
        selectedDomains.addRow(availableDomains.getRowValues(index));
        availableDomains.removeRow(index);
        selectedDomains.clearSelection();
        availableDomains.clearSelection();
        // Changing the domains counts as an edit, so save becomes available without passing
        // through onPortChange.
        portSave.setEnabled(true);
    }

    /**
     * Moves a domain back to the available list, but only when exactly one row is selected.
     * Afterwards it selects the first row of each table that still has rows.
     */
    @OnVSAction(name = "portDetails/deleteDomain")
    public void onDeleteDomain(VSActionEvent e) {
        int[] index = selectedDomains.getSelectedIndicies();
        if (index.length != 1) {
            return;
        }
        int current = index[0];
        availableDomains.addRow(selectedDomains.getRowValues(current));
        selectedDomains.removeRow(current);
        availableDomains.setSelection(0);
        if (selectedDomains.getRowCount() != 0) {
            selectedDomains.setSelection(0);
        }
        portSave.setEnabled(true);
    }

    @OnVSChanges({
        @OnVSChange(name = "portDetails/port"),
        @OnVSChange(name = "portDetails/min"),
        @OnVSChange(name = "portDetails/max"),
        @OnVSChange(name = "portDetails/description"),
        @OnVSChange(name = "portDetails/protocol"),
        @OnVSChange(name = "portDetails/bind")
    })
    public void onPortChange(VSChangeEvent e) throws ValueConversionException {
        Integer min = portMin.get_Integer();
        Integer max = portMax.get_Integer();

        // A null message clears any earlier error on the field.
        portMin.setErrorMessage(min == null ? "Port Min must have value"
                : (min < 1 || min > 65535) ? "Port range is 1-65535" : null);

        portMax.setErrorMessage(max == null ? "Port Max must have value"
                : (max < 1 || max > 65535) ? "Port range is 1-65535" : null);

        boolean enablePort = true;
        if (min == null || max == null || min < 1 || min > 65535 || max < 1 || max > 65535) {
            enablePort = false;
        } else if (min != null && max != null) {
            if (min > max) {
                portMin.setErrorMessage("Port Min must be lower than port Max");
                portMax.setErrorMessage("Port Min must be lower than port Max");
                enablePort = false;
            }
        }

        // The error is shown on the protocol field, but the check uses the protocols table's
        // selection.
        boolean enableProtocol = portProtocols.getSelectedIndex() >= 0;
        portProtocol.setErrorMessage(enableProtocol ? null : "The protocol must be set");
        portSave.setEnabled(enablePort && enableProtocol);
    }

    /**
     * Starts the controller of each selected row that has one and skips rows without one. Any
     * non-null return is error text, appended with a space after it. Example: rows 0 and 2 where
     * row 2 returns "bind failed" gives "Ports started: 0 2 , Errors: bind failed ". The listed
     * numbers are zero-based row indices.
     */
    @OnVSAction(name = "ports/start")
    public void onPortStart(VSActionEvent e) throws ValueConversionException, NotFoundException {
        String msg = null;
        String res = "Ports started: ";
        for (int index : portList.getSelectedIndicies()) {
            IPortController controller = ports[index].getController();
            if (controller != null) {
                String result = controller.start(true);
                if (result != null) {
                    msg = (msg != null ? (msg + result) : result) + " ";
                }
                res += index + " ";
            }
        }
        String errMsg = (msg != null ? (", Errors: " + msg) : "");
        nsMain.getField("ports/lastPortOp").set_String(res + errMsg);
        // The refresh updates the state column and the action enablement to match the new
        // controller states.
        refreshPortList();
    }

    /**
     * Same pattern as onPortStart, using open on each controller.
     */
    @OnVSAction(name = "ports/open")
    public void onPortOpen(VSActionEvent e) throws ValueConversionException, NotFoundException, FocusException {
        String msg = null;
        String res = "Ports opened: ";
        for (int index : portList.getSelectedIndicies()) {
            IPortController controller = ports[index].getController();
            if (controller != null) {
                String result = controller.open(true);
                if (result != null) {
                    msg = (msg != null ? (msg + result) : result) + " ";
                }
                res += index + " ";
            }
        }
        String errMsg = (msg != null ? (", Errors: " + msg) : "");
        nsMain.getField("ports/lastPortOp").set_String(res + errMsg);
        refreshPortList();
    }

    /**
     * Same pattern as onPortStart, using close on each controller.
     */
    @OnVSAction(name = "ports/close")
    public void onPortClose(VSActionEvent e) throws ValueConversionException, NotFoundException {
        String msg = null;
        String res = "Ports closed: ";
        for (int index : portList.getSelectedIndicies()) {
            IPortController controller = ports[index].getController();
            if (controller != null) {
                String result = controller.close(true);
                if (result != null) {
                    msg = (msg != null ? (msg + result) : result) + " ";
                }
                res += index + " ";
            }
        }
        String errMsg = (msg != null ? (", Errors: " + msg) : "");
        nsMain.getField("ports/lastPortOp").set_String(res + errMsg);
        refreshPortList();
    }

    /**
     * Same pattern as onPortStart, using stop on each controller.
     */
    @OnVSAction(name = "ports/stop")
    public void onPortStop(VSActionEvent e) throws ValueConversionException, NotFoundException {
        String msg = null;
        String res = "Ports stopped: ";
        for (int index : portList.getSelectedIndicies()) {
            IPortController controller = ports[index].getController();
            if (controller != null) {
                String result = controller.stop(true);
                if (result != null) {
                    msg = (msg != null ? (msg + result) : result) + " ";
                }
                res += index + " ";
            }
        }
        String errMsg = (msg != null ? (", Errors: " + msg) : "");
        nsMain.getField("ports/lastPortOp").set_String(res + errMsg);
        refreshPortList();
    }

    /**
     * Fills the detail form for the port at index, or empties it for a new port when index is -1.
     * It reads a fresh configuration array, not the cached ports.
     */
    private void loadPort(int index) throws SQLException, NotFoundException, ValueConversionException, FocusException {
        boolean create = index == -1;
        if (!create) {
            WebServerPortConfig ports[] = serverSettings.getPortConfigurations();
            if (index < ports.length) {
                editedPort = ports[index];
            } else { // error
                // The warning is logged from the message box callback, not right away.
                nsMain.getAppSessionGyro().messageBox((result) -> {
                    ILog.WARNING(PortsDesktop.this.getClass(),
                            "Cannot find port: " + index + '.');
                }, 2, "Load application", "Cannot find port: " + index + '.',
                        new String[]{"OK"});
            }
        } else {
            editedPort = null;
        }
        // The port field shows the controller's configured port. onSavePort never reads this field
        // back.
        IPortController controller = create ? null : editedPort.getController();
        port.set_Integer(controller != null ? controller.getConfiguration().port : null);
        portMin.set_Integer(create ? null : editedPort.getPortStart());
        portMax.set_Integer(create ? null : editedPort.getPortEnd());
        portDescription.set_String(create ? null : editedPort.getDescription());
        portBind.set_String(create ? null : editedPort.getBindAddress());
        // New ports default to protocol 0, the first row of the protocols table.
        int protocol = create ? 0 : editedPort.getProtocol();

        portProtocols.setSelection(protocol);
        // Stays null in create mode, so every Let's Encrypt domain goes to the available list.
        Set<String> domains = null;
        if (editedPort != null) {
            domains = editedPort.getDomainNamesSet();
        }

        availableDomains.clear();
        selectedDomains.clear();
        availableDomains.setSelection(-1);
        selectedDomains.setSelection(-1);
        // Splits the known Let's Encrypt domains by membership in the port's set. Example: set
        // {a.com} with known domains a.com and c.com puts a.com in selected and c.com in
        // available. A name in the set that is not a known domain appears in neither table, and a
        // save rebuilds the domain list only from the selected table.
        for (LetsEncryptDomain domain : serverSettings.getLetsEncryptDomains()) {
            String name;
            name = domain.getDomain();
            if (domains == null || !domains.contains(name)) {
                availableDomains.addRow(new Value[]{new Value(name)});
            } else {
                selectedDomains.addRow(new Value[]{new Value(name)});
            }
        }
        portDetails.getField("portDetails/min").requestFocus();
        // Save stays off until a field change passes validation or a domain is moved.
        portSave.setEnabled(false);
    }

    @OnVSAction(name = "ports/add")
    public void onAddPort(VSActionEvent e) throws ValueConversionException, FocusException, SQLException, NotFoundException {
        loadPort(-1);
    }

    /**
     * Returns null when the selected port may be edited or deleted, otherwise a message. A missing
     * controller counts as UNINITIALIZED. Only CLOSED, FAILED, STOPPED and UNINITIALIZED are
     * allowed. An index of -1 or beyond the fresh array returns "Cannot find port".
     */
    private String checkClosedPort() {
        WebServerPortConfig ports[] = serverSettings.getPortConfigurations();
        int index = portList.getSelectedIndex();

        if (index < 0 || index >= ports.length) { // error
            return "Cannot find port: " + index + '.';
        }
        WebServerPortConfig port = ports[index];

        IPortController.State state = IPortController.State.UNINITIALIZED;
        if (port.getController() != null) {
            state = port.getController().getState();
        }
        if (state != IPortController.State.CLOSED && state != IPortController.State.FAILED
                && state != IPortController.State.STOPPED
                && state != IPortController.State.UNINITIALIZED) {
            return "Cannot edit/delete open or started port. Please close and stop.";
        }
        return null;
    }

    @OnVSAction(name = "ports/edit")
    public void onEditPort(VSActionEvent e) throws ValueConversionException, NotFoundException, FocusException, SQLException {
        // On refusal it shows the message in a box and logs a warning.
        String msg = checkClosedPort();
        if (msg == null) {
            loadPort(portList.getSelectedIndex());
        } else {// error
            nsMain.getAppSessionGyro().messageBox((result) -> {
            }, 2, "Edit port", msg, new String[]{"OK"});
            ILog.WARNING(getClass(), "Cannot edit port: " + msg);
        }
    }

    /**
     * Asks for confirmation first. Result 0 is the first button, "Yes". The state check runs
     * inside the callback, so it sees the port's state at the moment the user confirms.
     */
    @OnVSAction(name = "ports/delete")
    public void onDeletePort(VSActionEvent e) throws PropException {
        nsMain.getAppSessionGyro().messageBox((result) -> {
            if (result == 0) {
                String msg = checkClosedPort();
                if (msg != null) { // error
                    nsMain.getAppSessionGyro().messageBox((nr) -> {
                    }, 2, "Delete port", msg, new String[]{"OK"});
                    ILog.WARNING(getClass(), "Delete port: " + msg);
                    return;
                }
                int index = portList.getSelectedIndex();
                try {
                    // Removes the entry at the selected row from a fresh configuration array.
                    if (!serverSettings.removeProp(serverSettings.getPortConfigurations()[index])) {
                        nsMain.getAppSessionGyro().messageBox((nr) -> {
                        }, 2, "Delete port", "Cannot delete port: " + index + '.', new String[]{"OK"});
                        ILog.WARNING(PortsDesktop.this.getClass(),
                                "Cannot delete port: " + index + '.');
                    }
                    // Runs whenever removeProp returns without throwing, including when it
                    // returned false.
                    VSField vf = (VSField) e.getAppSessionGyro().getRuntimePropFromReference("ServerAdmin:/vs/dashboard/save", true);
                    vf.set_Boolean(true);
                } catch (PropException ex) { // error
                    nsMain.getAppSessionGyro().messageBox((nr) -> {
                    }, 2, "Delete port", "Cannot delete port: " + index + '.', new String[]{"OK"});
                    ILog.WARNING(PortsDesktop.this.getClass(),
                            "Cannot delete port: " + index + '.' + " Error:" + ex);
                }
                // Refreshes after both success and failure, so the table reflects whatever the
                // settings now hold.
                refreshPortList();
            }
        }, 2, "Delete port", "Delete the selected port?", new String[]{"Yes", "No"});
    }

    private class DomainListener implements IVSTableRowSelectionListener {

        @Override
        public void onRowSelection(VSTableRowSelection sel) {
        }
    }

    @OnVSCreate(name = "portDetails/domains")
    public void onAvailableDomainsCreate(VSCreateEvent e) {
        VSTable table = (VSTable) e.getSource();

        table.addListener((sel) -> {
        });
    }

    @OnVSCreate(name = "portDetails/selectedDomains")
    public void onSelectedDomainCreate(VSCreateEvent e) {
        VSTable table = (VSTable) e.getSource();

        table.addListener((sel) -> {
        });
    }

    /**
     * Runs the dashboard's saveSettings action in the same app session.
     */
    @OnVSAction(name = "serverAction")
    public void onSave(VSActionEvent e){
        VSAction act = (VSAction)e.getAppSessionGyro().getRuntimePropFromReference("ServerAdmin:/vs/dashboard/saveSettings", true);
        act.invokeExecute();
    }
    
}
