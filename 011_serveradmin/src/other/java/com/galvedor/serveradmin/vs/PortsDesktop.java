/*
 * Drives the server-admin screen for web server ports: it lists each configured port with its
 * protocol, controller state, bind address, domains and description, and lets the user start,
 * open, close or stop port controllers and add, edit or delete port configurations. onPortsCreate
 * binds the screen's components and must run before any other handler, because all of them use
 * those fields. refreshPortList rebuilds the table and the ports snapshot together, so a table row
 * index is also an index into ports, and updatePortActionStates relies on that. loadPort fills the
 * details form and sets editedPort (null for a new port), which onSavePort then reads when it
 * writes the form back into the settings.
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

@VS(ref="ServerAdmin:/vs/ports")
public class PortsDesktop
{
    /**
     * Columns as filled by refreshPortList: 0 protocol name, 1 controller port, 2 controller
     * state, 3 and 4 configured port, 5 bind address, 6 domains, 7 description.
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
     * Snapshot taken at each refresh; the row indexes of portList select entries here, so it has
     * to be replaced whenever the table is rebuilt.
     */
    private WebServerPortConfig[] ports;
    /**
     * Null means the details form is creating a new port; loadPort sets it and onSavePort reads
     * it.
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

    /**
     * Space captured at creation, used for component lookups and session message boxes.
     */
    VirtualSpace nsMain;
    private ServerSettings serverSettings;

    @OnVSCreate(name="")
    public void onPortsCreate(VSCreateEvent event) throws KStringException
    {
        // All fields must be assigned before refreshPortList below, which reads portList and sets
        // the enabled state of the start, open, close, stop, edit and delete actions.
        this.nsMain = event.getVirtualSpace();

        this.portList = event.getTable("ports/portList");
        this.portDetails = nsMain.getGroup("portDetails");
        this.portGroup = nsMain.getGroup("ports");
        this.port = nsMain.getField("portDetails/port");
        this.portMin = nsMain.getField("portDetails/min");
        this.portMax = nsMain.getField("portDetails/max");
        this.portDescription = nsMain.getField("portDetails/description");
        this.portBind = nsMain.getField("portDetails/bind");

        this.portProtocol = nsMain.getField("portDetails/protocol");
        this.portProtocols = nsMain.getTable("portDetails/protocols");
        this.portSave = nsMain.getAction("portDetails/save");
        this.startPort = event.getAction("ports/start");
        this.openPort = event.getAction("ports/open");
        this.stopPort = event.getAction("ports/stop");
        this.closePort = event.getAction("ports/close");
        this.editPort = event.getAction("ports/edit");
        this.deletePort = event.getAction("ports/delete");

        this.availableDomains = nsMain.getTable("portDetails/domains");
        this.selectedDomains = nsMain.getTable("portDetails/selectedDomains");
        this.addPortDomain = nsMain.getAction("portDetails/addDomain");
        this.deletePortDomain = nsMain.getAction("portDetails/deleteDomain");

        // onAddDomain and onDeleteDomain do nothing when there is no usable selection, so these
        // two actions can stay enabled.
        this.addPortDomain.setEnabled(true);
        this.deletePortDomain.setEnabled(true);

        // Has to be set before the first refresh, which reads port configurations from it.
        this.serverSettings = ServerShell.getInstance().getServerProperties().getServerSettings();

        refreshPortList();// Load port list

        // Any later row selection recomputes which port actions are enabled.
        this.portList.addListener(new PortListener());
        // Overrides the values set during the refresh above, so edit and delete start disabled
        // until a selection event enables them again.
        this.editPort.setEnabled(false);
        this.deletePort.setEnabled(false);

        this.availableDomains.addListener(new DomainListener());
        this.selectedDomains.addListener(new DomainListener());
    }
    
    @OnVSAction(name="ports/refresh")
    public void onRefreshPorts(VSActionEvent event)
    {
        refreshPortList();
    }

    /**
     * Rebuilds the table from the current settings and tries to keep the previously selected row
     * index.
     */
    private void refreshPortList()
    {
        if(this.portList == null)
        {
            ILog.SEVERE(getClass(), "portList variable is null");
            return;
        }

        // Read before clear so the same position can be selected again after the rebuild.
        int selectedRow = this.portList.getSelectedIndex();
        this.portList.clear();

        // A single 8-column buffer is refilled for each row in the column order described on
        // portList.
        Value[] values = new Value[8];
        this.ports = serverSettings.getPortConfigurations();

        String protocol;
        for(WebServerPortConfig c : this.ports)
        {
            // The stored protocol code is the row index chosen in portProtocols; 0 shows as HTTP,
            // 1 as HTTPS, anything else as a dash.
            switch(c.getProtocol())
            {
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

            // A config may have no controller; column 1 is then null and column 2 shows a dash.
            IPortController controller = c.getController();
            values[1] = new Value((controller != null) ? controller.getConfiguration().port : null);
            values[2] = new Value((controller != null) ? controller.getState().toString().toLowerCase() : "-");

            values[3] = new Value(c.getPort());
            values[4] = new Value(c.getPort());
            String bind = c.getBindAddress();
            // An unset or empty bind address is shown as a star.
            values[5] = new Value((bind != null && !bind.isEmpty()) ? bind : "*");

            String domain = c.getDomainNames();
            values[6] = new Value((domain != null && !domain.isEmpty()) ? domain : "-");

            values[7] = new Value(c.getDescription());

            this.portList.addRow(values);
        }

        // Example: three rows with row 2 selected, then one port deleted, gives 2 rows; 2 < 2
        // fails, so row 1 (the last) is selected. With no prior selection, -1 < rowCount holds and
        // -1 is passed back; an empty list also ends with -1.
        if (selectedRow < this.portList.getRowCount()) {
            this.portList.setSelection(selectedRow);
        }
        else {
            this.portList.setSelection(this.portList.getRowCount()-1);
        }
        updatePortActionStates();
    }

    /**
     * Enables only the controller transitions that fit the selected port's state: CLOSED allows
     * open; OPEN allows close and stop; STARTED allows open and stop; STARTING allows stop;
     * STOPPED allows start. Any other state, no controller, or no selection disables all four.
     */
    private void updatePortActionStates()
    {
        boolean canStart = false;
        boolean canOpen = false;
        boolean canClose = false;
        boolean canStop = false;

        int index = this.portList.getSelectedIndex();

        if (index >= 0)
        {
            // Indexes the ports snapshot, which matches the table only because both come from the
            // same refresh.
            IPortController controller = this.ports[index].getController();
            if(controller != null)
            {
                switch(controller.getState())
                {
                    case CLOSED:
                        canOpen = true;
                        break;
                    case OPEN:
                        canClose = true;
                        canStop = true;
                        break;
                    case STARTED:
                        canOpen = true;
                        canStop = true;
                        break;
                    case STARTING:
                        canStop = true;
                        break;
                    case STOPPED:
                        canStart = true;
                }
            }
        }

        this.startPort.setEnabled(canStart);
        this.openPort.setEnabled(canOpen);
        this.closePort.setEnabled(canClose);
        this.stopPort.setEnabled(canStop);
        // Edit and delete only need a selection here; the state check for them is done later by
        // checkClosedPort.
        this.editPort.setEnabled(index >= 0);
        this.deletePort.setEnabled(index >= 0);
    }

    @OnVSState(name="ports/portList")
    public void onPortStateChanged(VSStateEvent event)
    {
        // Only a change to the SELECTED state triggers a recompute; other state events are
        // ignored.
        if(event.getState() == IVSComponentState.State.SELECTED) {
            updatePortActionStates();
        }
    }

    /**
     * Forwards table row selections to the action-state update.
     */
    private class PortListener implements IVSTableRowSelectionListener
    {
        @Override
        public void onRowSelection(VSTableRowSelection selection)
        {
            PortsDesktop.this.updatePortActionStates();
        }
    }


    @OnVSAction(name="portDetails/save")
    public void onSavePort(VSActionEvent event) throws NotFoundException, PropException
    {
        // A null editedPort means the form came from onAddPort; a fresh config is built under a
        // unique atom created from the prefix "port".
        boolean isNew = (this.editedPort == null);
        if(isNew) {
            this.editedPort = new WebServerPortConfig(serverSettings.createUniqueAtom("port"));
        }
        String portDescriptionStr = "";
        String portBindStr = "";

        // Null text fields are stored as empty strings.
        if (this.portDescription.get_String() != null) {
            portDescriptionStr = this.portDescription.get_String();
        }
        if (this.portBind.get_String() != null) {
            portBindStr = this.portBind.get_String();
        }

        // The stored port number comes from the min field.
        this.editedPort.setInt("port", this.portMin.get_Integer());
        // The protocol is saved as the selected row index, the same code refreshPortList turns
        // into a protocol name.
        this.editedPort.setInt("protocol", this.portProtocols.getSelectedIndex());
        this.editedPort.setString(Atom.DESCR, portDescriptionStr);
        this.editedPort.setString("bindAddress", portBindStr);

        // Joins the first column of each selected-domain row with commas and no trailing comma;
        // rows "a" and "b" give "a,b", and no rows give an empty string.
        String list = "";
        VSRow[] rows =  this.selectedDomains.getRows();

        for (int ii=0;ii<rows.length;ii++)
        {
            list += rows[ii].getValue(0).toString();
            if (ii != rows.length-1) {
                list += ",";
            }
        }

        this.editedPort.setString("domainNames", list);

        // Only a new config is added to the settings; for an existing one, the selected table row
        // is updated instead.
        if(isNew) {
            this.serverSettings.addProp(this.editedPort);
        }
        else
        {
            // Columns 1 and 2 are left alone because they reflect the controller, not the edited
            // config.
            VSRow row = this.portList.getFirstSelectedRow();

            int protocolInd = this.editedPort.getProtocol();
            // The protocol label is read back from the first column of the portProtocols row at
            // the stored index.
            Value[] protocolValue = this.portProtocols.getRowValues(protocolInd);
            String protocolStr = protocolValue[0].value.toString();

            row.getField(0).set_String(protocolStr);
            row.getField(3).set_Integer(this.editedPort.getPort());
            row.getField(4).set_Integer(this.editedPort.getPort());
            row.getField(5).set_String(this.editedPort.getBindAddress());
            row.getField(6).set_String(this.editedPort.getDomainNames());
            row.getField(7).set_String(this.editedPort.getDescription());
        }

        ((VSField) event.getAppSessionGyro().getRuntimePropFromReference("ServerAdmin:/vs/dashboard/save", true)).set_Boolean(true);
        ((VSField) event.getAppSessionGyro().getRuntimePropFromReference("ServerAdmin:/vs/dashboard/restart", true)).set_Boolean(true);
        // After the dashboard save and restart flags are raised, the list is rebuilt from the
        // settings, which replaces the cells updated above.
        onRefreshPorts(null);
        // Focus goes back to the port list group.
        this.portGroup.requestFocusEx();
    }

    /**
     * Moves the selected available domain to the port's selected list; with no selection (-1),
     * nothing happens.
     */
    @OnVSAction(name="portDetails/addDomain")
    public void onAddDomain(VSActionEvent event)
    {
        int si = this.availableDomains.getSelectedIndex();
        if(si == -1) {
            return;
        }
        // The row values are copied before the row is removed, because removal shifts the indexes.
        this.selectedDomains.addRow(this.availableDomains.getRowValues(si));
        this.availableDomains.removeRow(si);
        this.selectedDomains.clearSelection();
        this.availableDomains.clearSelection();
        // Moving a domain counts as an edit, so saving is enabled here without passing through
        // onPortChange.
        this.portSave.setEnabled(true);
    }

    @OnVSAction(name="portDetails/deleteDomain")
    public void onDeleteDomain(VSActionEvent event)
    {
        // Needs exactly one selected row; zero or several selections are ignored.
        int[] si = this.selectedDomains.getSelectedIndicies();
        if(si.length != 1) {
            return;
        }
        int selected = si[0];

        // The returned domain is appended at the end of the available list, not put back in its
        // earlier position.
        this.availableDomains.addRow(this.selectedDomains.getRowValues(selected));
        this.selectedDomains.removeRow(selected);
        this.availableDomains.setSelection(0);
        // Selects the first remaining row only if one exists.
        if(this.selectedDomains.getRowCount() != 0) {
            this.selectedDomains.setSelection(0);
        }
        this.portSave.setEnabled(true);
    }

    /**
     * Accepts row selections from the domain tables but takes no action on them.
     */
    private class DomainListener implements IVSTableRowSelectionListener
    {
        @Override
        public void onRowSelection(VSTableRowSelection selection)
        {
        }
    }

    /**
     * Revalidates the form after any field change and enables save only when the port range and
     * the protocol are both valid.
     */
    @OnVSChanges({@OnVSChange(name="portDetails/port"), @OnVSChange(name="portDetails/min"),
            @OnVSChange(name="portDetails/max"),
            @OnVSChange(name="portDetails/description"),
            @OnVSChange(name="portDetails/protocol"),
            @OnVSChange(name="portDetails/bind")})
    public void onPortChange(VSChangeEvent event) throws ValueConversionException
    {
        Integer pMin = this.portMin.get_Integer();
        Integer pMax = this.portMax.get_Integer();
        // Each bound must be set and lie in 1 to 65535; for example, 0 gives "Port range is
        // 1-65535".
        this.portMin.setErrorMessage((pMin == null)? "Port Min must have value":
                ((pMin.intValue() >= 1 && pMin.intValue() <= 0xFFFF)? null: "Port range is 1-65535"));
        this.portMax.setErrorMessage((pMax == null)? "Port Max must have value":
                ((pMax.intValue() >= 1 && pMax.intValue() <= 0xFFFF)? null: "Port range is 1-65535"));

        boolean valid = true;
        // A null max sets its error message but does not by itself make the form invalid; only a
        // max that is set and out of range does.
        if ((pMin == null) || (pMin.intValue() < 1) || (pMin.intValue() > 0xFFFF)
                || ((pMax != null) && ((pMax.intValue() < 1) || (pMax.intValue() > 0xFFFF)))) {
            valid = false;
        }
        else if ((pMin != null) && (pMax != null) && (pMin.intValue() > pMax.intValue())){
            this.portMin.setErrorMessage("Port Min must be lower than port Max");
            this.portMax.setErrorMessage("Port Min must be lower than port Max");
            valid = false;
        }

        // The protocol is valid only when a row of portProtocols is selected.
        boolean protocolValid = this.portProtocols.getSelectedIndex() >= 0;
        this.portProtocol.setErrorMessage(protocolValid? null: "The protocol must be set");
        this.portSave.setEnabled(valid && protocolValid);
    }

    /**
     * Calls start(true) on the controller of each selected row, skipping rows without a
     * controller, and reports the row indexes (not port numbers) and any error texts. Example:
     * rows 0 and 2 selected, with row 2 returning "x", gives "Ports started: 0 2 , Errors: x ".
     */
    @OnVSAction(name="ports/start")
    public void onPortStart(VSActionEvent event) throws ValueConversionException, NotFoundException
    {
        String err = null;
        String msg = "Ports started: ";
        for(int index : this.portList.getSelectedIndicies())
        {
            IPortController controller = this.ports[index].getController();
            if(controller != null)
            {
                String err0 = controller.start(true);
                if(err0 != null) {
                    err = ((err != null)? err: "") + err0 + " ";
                }
                msg += index + " ";
            }
        }
        this.nsMain.getField("ports/lastPortOp").set_String(msg + ((err != null)? ", Errors: " + err: ""));
        // Rebuilds the list so the state column and the action buttons reflect the new controller
        // states.
        refreshPortList();
    }

    /**
     * Same pattern as onPortStart, but calls open(true) on each selected row's controller.
     */
    @OnVSAction(name="ports/open")
    public void onPortOpen(VSActionEvent event) throws ValueConversionException, NotFoundException, FocusException
    {
        String err = null;
        String msg = "Ports opened: ";
        for(int index : this.portList.getSelectedIndicies())
        {
            IPortController controller = this.ports[index].getController();
            if(controller != null)
            {
                String err0 = controller.open(true);
                if(err0 != null) {
                    err = ((err != null)? err: "") + err0 + " ";
                }
                msg += index + " ";
            }
        }
        this.nsMain.getField("ports/lastPortOp").set_String(msg + ((err != null)? ", Errors: " + err: ""));
        refreshPortList();
    }

    /**
     * Same pattern as onPortStart, but calls close(true) on each selected row's controller.
     */
    @OnVSAction(name="ports/close")
    public void onPortClose(VSActionEvent event) throws ValueConversionException, NotFoundException
    {
        String err = null;
        String msg = "Ports closed: ";
        for(int index : this.portList.getSelectedIndicies())
        {
            IPortController controller = this.ports[index].getController();
            if(controller != null)
            {
                String err0 = controller.close(true);
                if(err0 != null) {
                    err = ((err != null)? err: "") + err0 + " ";
                }
                msg += index + " ";
            }
        }
        this.nsMain.getField("ports/lastPortOp").set_String(msg + ((err != null)? ", Errors: " + err: ""));
        refreshPortList();
    }

    /**
     * Same pattern as onPortStart, but calls stop(true) on each selected row's controller.
     */
    @OnVSAction(name="ports/stop")
    public void onPortStop(VSActionEvent event) throws ValueConversionException, NotFoundException
    {
        String err = null;
        String msg = "Ports stopped: ";
        for(int index : this.portList.getSelectedIndicies())
        {
            IPortController controller = this.ports[index].getController();
            if(controller != null)
            {
                String err0 = controller.stop(true);
                if(err0 != null) {
                    err = ((err != null)? err: "") + err0 + " ";
                }
                msg += index + " ";
            }
        }
        this.nsMain.getField("ports/lastPortOp").set_String(msg + ((err != null)? ", Errors: " + err: ""));
        refreshPortList();
    }

    /**
     * Fills the details form from the port at the given index, or clears it when the index is -1
     * for a new port.
     */
    private void loadPort(int index) throws SQLException, NotFoundException, ValueConversionException, FocusException
    {
        boolean isNew = (index == -1);
        if(!isNew)
        {
            // Reads the configurations again from the settings rather than using the ports
            // snapshot.
            WebServerPortConfig[] ports = this.serverSettings.getPortConfigurations();
            if (index < ports.length) {
                this.editedPort = ports[index];
            }
            else
            {
                // For an index past the end, a warning box is shown and editedPort is not changed
                // by this step.
                nsMain.getAppSessionGyro().messageBox(result -> ILog.WARNING(getClass(), "Cannot find port: " + index + "."),
                        2, "Load application",
                        "Cannot find port: " + index + ".", new String[] { "OK" });
            }
        }
        else {
            this.editedPort = null;
        }

        IPortController controller = isNew? null: this.editedPort.getController();
        // Shows the port the running controller is configured with; null for a new port or a port
        // without a controller.
        this.port.set_Integer((controller != null)? controller.getConfiguration().port: null);

        this.portMin.set_Integer(isNew? null: this.editedPort.getPort());
        this.portMax.set_Integer(isNew? null: this.editedPort.getPort());
        this.portDescription.set_String(isNew? null: this.editedPort.getDescription());
        this.portBind.set_String(isNew? null: this.editedPort.getBindAddress());
        // A new port starts on protocol row 0.
        int pi = isNew? 0: this.editedPort.getProtocol();
        this.portProtocols.setSelection(pi);

        // Every Let's Encrypt domain in the settings goes into exactly one of the two tables; a
        // name in the port's set that is not among those domains is not shown.
        Set<String> selected = null;
        if(this.editedPort != null) {
            selected = this.editedPort.getDomainNamesSet();
        }
        this.availableDomains.clear();
        this.selectedDomains.clear();

        // Clears any stale selection before the tables are refilled.
        this.availableDomains.setSelection(-1);
        this.selectedDomains.setSelection(-1);

        for(LetsEncryptDomain domain: this.serverSettings.getLetsEncryptDomains())
        {
            String name = domain.getDomain();
            if(selected != null && selected.contains(name)) {
                this.selectedDomains.addRow(new Value[] { new Value(name) });
            }
            else {
                this.availableDomains.addRow(new Value[] { new Value(name) });
            }
        }

        this.portDetails.getField("portDetails/min").requestFocus();
        // Save stays disabled until a field change passes validation or a domain is moved.
        this.portSave.setEnabled(false);
    }

    @OnVSAction(name="ports/add")
    public void onAddPort(VSActionEvent event) throws ValueConversionException, FocusException, SQLException, NotFoundException
    {
        loadPort(-1);
    }

    /**
     * Returns null when the selected port may be edited or deleted, otherwise a message. A port
     * with no controller counts as UNINITIALIZED and is allowed, as are CLOSED, FAILED and
     * STOPPED; an index of -1 gives "Cannot find port: -1.".
     */
    private String checkClosedPort()
    {
        WebServerPortConfig[] ports = this.serverSettings.getPortConfigurations();
        int index = this.portList.getSelectedIndex();
        if ((index < 0) || (index >= ports.length))
        {
            return "Cannot find port: " + index + ".";
        }

        WebServerPortConfig port = ports[index];
        IPortController.State state = IPortController.State.UNINITIALIZED;

        if (port.getController() != null) {
            state = port.getController().getState();
        }
        if ((state != IPortController.State.CLOSED)
                && (state != IPortController.State.FAILED)
                && (state != IPortController.State.STOPPED)
                && (state != IPortController.State.UNINITIALIZED))
        {
            return "Cannot edit/delete open or started port. Please close and stop.";
        }
        return null;
    }

    @OnVSAction(name="ports/edit")
    public void onEditPort(VSActionEvent event) throws ValueConversionException, NotFoundException, FocusException, SQLException
    {
        // The form is loaded only when the selected port passes the closed-state check; otherwise
        // the message is shown and logged.
        String err = checkClosedPort();
        if(err == null) {
            loadPort(this.portList.getSelectedIndex());
        }
        else
        {
            nsMain.getAppSessionGyro().messageBox(result -> { },
                    2, "Edit port", err, new String[] { "OK" });
            ILog.WARNING(getClass(), "Cannot edit port: " + err);
        }
    }

    @OnVSAction(name="ports/delete")
    public void onDeletePort(VSActionEvent event) throws PropException
    {
        // The callback runs after the confirmation box; result 0 is the first button, "Yes".
        nsMain.getAppSessionGyro().messageBox(result ->
        {
            if(result == 0)
            {
                // The state check runs inside the callback, so it uses the port's state at the
                // moment of confirmation.
                String err = checkClosedPort();
                if(err != null)
                {
                    nsMain.getAppSessionGyro().messageBox(result1 -> { }, 2, "Delete port", err, new String[] { "OK" });
                    ILog.WARNING(getClass(), "Delete port: " + err);
                    return;
                }

                // The index is read after confirmation and looked up in a fresh configuration
                // array.
                int index = this.portList.getSelectedIndex();
                try
                {
                    if(!this.serverSettings.removeProp(this.serverSettings.getPortConfigurations()[index]))
                    {
                        nsMain.getAppSessionGyro().messageBox(result2 -> { },
                                2, "Delete port",
                                "Cannot delete port: " + index + ".", new String[] { "OK" });
                        ILog.WARNING(getClass(), "Cannot delete port: " + index + ".");
                    }

                    ((VSField)event.getAppSessionGyro().
                            getRuntimePropFromReference("ServerAdmin:/vs/dashboard/save",
                                    true)).set_Boolean(true);
                }
                catch(PropException e)
                {
                    nsMain.getAppSessionGyro().messageBox(result1 -> { },
                            2, "Delete port",
                            "Cannot delete port: " + index + ".", new String[] { "OK" });
                    ILog.WARNING(getClass(), "Cannot delete port: " + index + ". Error:" + e);
                }

                // The list is rebuilt after a deletion, whether it succeeded or failed.
                refreshPortList();
            }
        }, 2, "Delete port", "Delete the selected port?", new String[] { "Yes", "No" });

    }

    /**
     * Attaches a listener that does nothing when the available-domains table is created.
     */
    @OnVSCreate(name="portDetails/domains")
    public void onAvailableDomainsCreate(VSCreateEvent event)
    {
        VSTable table = (VSTable)event.getSource();
        table.addListener((selection) -> { });
    }

    /**
     * Attaches a listener that does nothing when the selected-domains table is created.
     */
    @OnVSCreate(name="portDetails/selectedDomains")
    public void onSelectedDomainCreate(VSCreateEvent event)
    {
        VSTable table = (VSTable)event.getSource();
        table.addListener((selection) -> { });
    }

    /**
     * Passes the request on by running the dashboard's saveSettings action.
     */
    @OnVSAction(name="serverAction")
    public void onSave(VSActionEvent event)
    {
        ((VSAction)event.getAppSessionGyro().
                getRuntimePropFromReference("ServerAdmin:/vs/dashboard/saveSettings",
                        true)).invokeExecute();
    }
}
