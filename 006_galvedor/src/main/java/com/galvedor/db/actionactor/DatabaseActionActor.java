/*
 * Runs one configured SQL statement as a step of a transaction process and writes its outcome into
 * the app session's virtual space. newTXPNode checks the settings and returns a node: prepare
 * binds inputs and registers the virtualized target space, execute runs either a query or an
 * update, and onCleanup closes the statement. Query rows go either only to custom result-set
 * processors or, when a VSTable is configured, are converted and written into the virtualized copy
 * of that table. Update counts go to an optional update processor and an optional VSField. The
 * nested Settings reach the DatabaseProps through a transaction reference.
 */
package com.galvedor.db.actionactor;

import com.galvedor.ILog;
import com.galvedor.LocaleInfo;
import com.galvedor.Value;
import com.galvedor.actionactor.AbstractSettings;
import com.galvedor.actionactor.ActionActorException;
import com.galvedor.actionactor.IActionActor;
import com.galvedor.db.api.IQueryStatementInput;
import com.galvedor.db.api.IResultSetProcessor;
import com.galvedor.db.api.IResultSetRowProcessor;
import com.galvedor.db.api.IUpdateProcessor;
import com.galvedor.db.api.RowInfo;
import com.galvedor.db.prop.ConnectionProfileSetup;
import com.galvedor.db.prop.DatabaseActionTXPNode;
import com.galvedor.db.prop.DatabaseProps;
import com.galvedor.db.prop.DatabaseTransactionReference;
import com.galvedor.db.prop.InputProps;
import com.galvedor.db.prop.ResultProps;
import com.galvedor.db.prop.ResultSetColumnProp;
import com.galvedor.db.prop.ResultSetProps;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSActionTXProcess;
import com.galvedor.prop.vs.VSColumnHeader;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VSRows;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VSWorkUnit;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.sql.NamedParameterStatement;
import com.galvedor.txp.impl.AbstractActionActorTXPNode;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

public class DatabaseActionActor implements IActionActor<DatabaseActionActor.Settings> {
   
   /**
    * Only handed back by getVSAction; the node built by newTXPNode uses the VSAction passed to
    * that method instead.
    */
   private final VSAction action;
   /**
    * Read by getDescription and getEnabledState; newTXPNode works from the Settings passed in as
    * its argument.
    */
   private final Settings settings;
   
   public DatabaseActionActor(VSAction action, Settings settings) {
      this.action = action;
      this.settings = settings;
   }
   
   /**
    * Makes the same checks as getEnabledState, in the same order, but throws instead of returning
    * a message.
    */
   @Override
   public AbstractActionActorTXPNode<Settings> newTXPNode(VSActionTXProcess txProcess, VSAction vsAction, final Settings s)
                                                                                                                    throws ClassNotFoundException,
                                                                                                                    ActionActorException {
      final DatabaseProps dbP = s.getDatabaseProps();
      if (dbP == null) {
         throw new ActionActorException(
                                        "Failed creating a new Databasea transaction Action Actor instance, the database properties are undefined");
      }
      ConnectionProfileSetup cPS = dbP.getConnectionProfileSetup(txProcess.getAppGyro());
      if (cPS == null) {
         throw new ActionActorException("Failed locating connection profile setup");
      }
      final ResultSetProps resultSetProps = dbP.getResultSetProps();
      // When result set properties exist, resultProps is forced to null, so the query path wins
      // even if update result properties are also set.
      final ResultProps resultProps = resultSetProps == null ? dbP.getResultProps() : null;
      if (resultProps == null && resultSetProps == null) {
         throw new ActionActorException(
                                        "Inconsistent database transaction: missing result and result set properties");
      }
      // The cast is needed for the virtualization calls (getVirtualizedVirtualSpace,
      // getVirtualizedVSComponent) that the node makes later.
      final AppSessionGyro appGyro = (AppSessionGyro)txProcess.getAppGyro();
      return new DatabaseActionTXPNode(txProcess, s, cPS.getConnectionPool()) {
         
         // Created in prepare, used by execute and set back to null by onCleanup, so prepare must
         // run before execute.
         private NamedParameterStatement namedStatement;
         
         @Override
         protected void prepare() throws Exception {
            namedStatement = new NamedParameterStatement(getConnection(), dbP.getSQLStatement());
            InputProps inputProps = dbP.getInputProps();
            // Standard input bindings are applied first, so a custom input provider sees and can
            // add to an already bound statement.
            inputProps.bind(appGyro, namedStatement);
            IQueryStatementInput inputProvider = inputProps.getInputProvider();
            if (inputProvider != null) inputProvider.onInputRequested(namedStatement, inputProps);
            // The query's result properties take precedence over the update's, matching the choice
            // made when resultProps was derived.
            VirtualSpace vS = resultSetProps != null ? resultSetProps.getVirtualSpace() : resultProps != null ? resultProps.getVirtualSpace() : null;
            if (vS != null) {
               VirtualSpace virtualizedVirtualSpace = appGyro.getVirtualizedVirtualSpace(vS, true);
               // The node writes into the virtualized copy, not the shared space, and registering
               // it ties those changes to this transaction process.
               txProcess.addTransactionContainer(virtualizedVirtualSpace);
            }
         }
         
         @Override
         public void execute() throws Exception {
            // The remaining time is in milliseconds and becomes a timeout in whole seconds;
            // Long.MAX_VALUE means no deadline, so the driver's timeout is left unchanged.
            long rT = getProcess().getRemainingTime();
            try (PreparedStatement preparedStatement = namedStatement.getPreparedStatement()) {
               if (rT != Long.MAX_VALUE)
                  preparedStatement.setQueryTimeout((int)(rT > 0 ? Math.max(1, rT / 1000) : 0));
               if (resultSetProps != null) {
                  // JDBC treats 0 as no row limit; rows beyond the maximum are dropped by the
                  // driver without any error.
                  preparedStatement.setMaxRows(resultSetProps.getMaximumRowCount());
                  try (ResultSet resultSet = preparedStatement.executeQuery()) {
                     // The result set is closed before the statement, because the
                     // try-with-resources blocks are nested.
                     handleResultSet(namedStatement, resultSetProps, resultSet);
                  }
               } else {
                  // executeUpdate returns the row count as an int, widened here to long before it
                  // is handed on.
                  long count = preparedStatement.executeUpdate();
                  handleUpdateResult(preparedStatement, resultProps, count);
               }
            }
         }
         
         @Override
         protected void onCleanup() {
            // The field is swapped to null under the lock, so when cleanup runs more than once,
            // only the first call closes the statement.
            NamedParameterStatement nS;
            synchronized (this) {
               nS = namedStatement;
               namedStatement = null;
               // A close failure is ignored so that super.onCleanup still runs; the statement may
               // already be closed by execute's try-with-resources.
               if (nS != null) try {
                  nS.getPreparedStatement().close();
               } catch (SQLException _sE) {
                  //continue
               }
            }
            super.onCleanup();
         }
         
         // Resolves the virtualized target field before the processor runs, so a missing field
         // fails before any custom code is called. SQLExceptions from the processor are wrapped as
         // "SQL error", and any other failure is logged and wrapped. The count is then stored as a
         // Long; if it cannot be converted, the error becomes the field's message instead of
         // failing the transaction.
         private void handleUpdateResult(PreparedStatement preparedStatement,
                                         final ResultProps props,
                                         long count) throws Exception {
            VSField vSField = props.getVSField();
            if (vSField != null) {
               VSField vSF = appGyro.getVirtualizedVSComponent(vSField);
               if (vSF == null) throw new ActionActorException("Virtualized result VSField not found: "
                                                               + vSField);
               vSField = vSF;
            }
            IUpdateProcessor uP = props.getResultProcessor();
            if (uP != null) {
               try {
                  uP.onResult(props, preparedStatement, count);
               } catch (SQLException sE) {
                  throw new ActionActorException("SQL error",
                                                 sE);
               } catch (Throwable e) {
                  ILog.SEVERE(getClass(),
                              "Custom IResultProcessor failed for database transaction",
                              "Database transaction = " + dbP,
                              "VSAction = " + vsAction,
                              e);
                  throw new ActionActorException("Custom IResultProcessor failed for database transaction",
                                                 e);
               }
            }
            if (vSField != null) try {
               vSField.set_Long(Long.valueOf(count),
                                dbP);
            } catch (ValueConversionException vC) {
               vSField.setMessage(vC);
            }
         }
         
         // Works in two modes. Without a VSTable, rows go only to the custom row processor, and if
         // there is none the result set is never read. With a VSTable, each row is converted using
         // the table's column types and written into the virtualized table inside one work unit.
         // Conversion, property and SQL errors are all wrapped as ActionActorException.
         private void handleResultSet(final NamedParameterStatement namedStatement,
                                      final ResultSetProps props,
                                      final ResultSet resultSet) throws Exception {
            IResultSetProcessor rSP = props.getResultSetProcessor();
            try {
               IResultSetRowProcessor rP = null;
               if (rSP != null) try {
                  rP = rSP.onResultSetCreated(props,
                                              resultSet);
               } catch (SQLException sE) {
                  throw sE;
               } catch (Throwable e) {
                  ILog.SEVERE(getClass(),
                              "Custom IResultSetProcessor failed for database transaction",
                              "Database transaction = " + dbP,
                              "VSAction = " + vsAction,
                              e);
                  throw new ActionActorException("Custom IResultSetProcessor failed for database transaction",
                                                 e);
               }
               final VSTable vST = props.getVSTable();
               if (vST == null) {
                  if (rP != null) try {
                     int rowI = 0;
                     // Stops at the end of the data, when doContinueRowProcessing returns false,
                     // or when processRow returns false. rowI advances only after processRow is
                     // called, so both callbacks see the same index for a row.
                     while (resultSet.next() && rP.doContinueRowProcessing(props,
                                                                           rowI,
                                                                           resultSet)
                            && rP.processRow(props,
                                             rowI++,
                                             resultSet))
                        ;
                  } catch (SQLException sE) {
                     throw sE;
                  } catch (Throwable e) {
                     ILog.SEVERE(getClass(),
                                 "Custom IResultSetRowProcessor failed for database transaction",
                                 "Database transaction = " + dbP,
                                 "VSAction = " + vsAction,
                                 e);
                     throw new ActionActorException("Custom IResultSetRowProcessor failed for database transaction",
                                                    e);
                  }
               } else {
                  // Rows are written to the session's virtualized table, which prepare registered
                  // with the transaction.
                  VSTable vSt = appGyro.getVirtualizedVSComponent(vST);
                  if (vSt == null) throw new ActionActorException("Virtualized result VSTable not found: "
                                                                  + vST);
                  final ResultSetColumnProp[] cPA = props.getColumns();
                  // p is reused by the setup loops below and later as the running field index in
                  // the row-building loop.
                  int p = 0;
                  final LocaleInfo lI = appGyro.getEnvironment().getLocale();
                  final VSColumnHeader[] cHA = vSt.getColumnHeaders();
                  // These arrays are sized by table column count: vA holds each column's empty
                  // default, vRA the current row's converted values, and vSFA the fields being
                  // built for a new row.
                  final VSField[] vSFA = new VSField[cHA.length];
                  final Value[] vA = new Value[cHA.length];
                  final Value[] vRA = new Value[cHA.length];
                  Value.Type[] vTA = new Value.Type[cHA.length];
                  // cI maps each result-set column prop to its target table column index; -1, the
                  // fill value, means the SQL column is read but not written to the table.
                  int[] cI = new int[cHA.length];
                  Arrays.fill(cI, -1);
                  final VSRow headerRow = vSt.getHeader();
                  for (p = cPA.length; --p >= 0;) {
                     int _c = -1;
                     VSColumnHeader cH = cPA[p].getVSColumn();
                     if (cH != null) {
                        VSColumnHeader cHx = headerRow.getProp(cH.getPropAtom(),
                                                               VSColumnHeader.class);
                        if (cHx == null) throw new ActionActorException("Virtualized result VSTable column not found: "
                                                                        + cH);
                        _c = cHx.getColumnIndex();
                        // The table column's value type is the type that SQL values of this
                        // result-set column are converted to.
                        vTA[p] = cHx.getValueType();
                     }
                     cI[p] = _c;
                  }
                  final Atom[] aA = new Atom[cHA.length];
                  for (p = cHA.length; --p >= 0;) {
                     vA[p] = vRA[p] = cHA[p].createEmptyValue();
                     // Field prop names are the positions "0", "1", … so a field in a new row is
                     // named after its table column index.
                     aA[p] = Atom.get(Integer.toString(p));
                  }
                  Object[] oA = new Object[cPA.length];
                  int[] oI = new int[cPA.length];
                  for (p = oA.length; --p >= 0;) {
                     // Configured indexes are zero-based while JDBC columns are one-based; for
                     // example, index 0 reads JDBC column 1, and any negative index fails here.
                     int sI = cPA[p].getColumnIndex()+1;
                     if (sI <= 0) throw new ActionActorException("Database transaction result set column at zero-based index "
                                                                 + p
                                                                 + " is not assigned an SQL column index");
                     oI[p] = sI;
                  }
                  // With overwrite on, the table is cleared, and later rows at positions still
                  // within the row count are updated in place instead of inserted.
                  boolean _o = props.doOverwrite();
                  if (_o) vSt.clear();
                  VSWorkUnit wU = new VSWorkUnit(vSt);
                  // The whole row loop runs inside one work unit, and endWork in the finally block
                  // closes it even when a row fails.
                  wU.beginWork();
                  try {
                     RowInfo rowInfo = null;
                     // A row processor can stop the loop early through doContinueRowProcessing;
                     // here the return value of processRow(RowInfo) does not end the loop.
                     for (int rowPos = 0; resultSet.next()
                                          && (rP == null || rP.doContinueRowProcessing(props,
                                                                                       rowPos,
                                                                                       resultSet)); ++rowPos) {
                        //read values
                        for (int c = oA.length; --c >= 0;) {
                           int sI = oI[c];
                           if (sI >= 0) {
                              Value.Type vT = vTA[c];
                              Object sV = resultSet.getObject(sI);
                              oA[c] = sV;
                              // A null result from Value.ofType counts as a failed conversion and
                              // is raised as SQLException, which the outer handler reports as "SQL
                              // error".
                              if ((vRA[c] = Value.ofType(sV,
                                                         vT,
                                                         lI)) == null) throw new SQLException("Conversion failed between SQL value '"
                                                                                              + sV
                                                                                              + "' to Value."+Value.Type.class.getSimpleName()+"."
                                                                                              + vT);
                           }
                        }
                        //row processor
                        if (rP != null) {
                           // A single RowInfo is built on the first row and re-initialized with
                           // the same arrays for each later row, so a processor should not keep it
                           // past the call.
                           if (rowInfo == null) rowInfo = new RowInfo(props,
                                                                      vSt,
                                                                      resultSet,
                                                                      cI,
                                                                      vTA,
                                                                      oI,
                                                                      oA,
                                                                      vRA);
                           else
                              rowInfo.initialize(cI,
                                                 vTA,
                                                 oI,
                                                 oA,
                                                 vRA);
                           try {
                              rP.processRow(rowInfo);
                           } catch (SQLException sE) {
                              throw sE;
                           } catch (Throwable e) {
                              ILog.SEVERE(getClass(),
                                          "Custom IResultSetRowProcessor failed for database transaction",
                                          "Database transaction = " + dbP,
                                          "VSAction = " + vsAction,
                                          e);
                              throw new ActionActorException("Custom IResultSetRowProcessor failed for database transaction",
                                                             e);
                           }
                        }
                        //propagate to the VirtualSpace table
                        for (int c = vSFA.length; --c >= 0;)
                           vSFA[c] = null;
                        VSRows vSRows = vSt.getRowsContainer();
                        // The tree lock is taken before the rows container's own monitor, so row
                        // lookup, creation and insertion happen as one step.
                        synchronized (vSRows.getTreeLock()) {
                           synchronized (vSRows) {
                              // Reuses the row at the same position only in overwrite mode;
                              // otherwise a new detached row is created and inserted at the end of
                              // this block.
                              VSRow row = _o && rowPos < vSRows.getRowCount() ? vSRows.getRow(rowPos) : null;
                              boolean eR = row != null;
                              if (row == null) row = vSRows.createRow();
                              for (int c = vRA.length; --c >= 0;) {
                                 int _iT = cI[c];
                                 if (_iT >= 0) {
                                    Value value = vRA[c];
                                    // In an existing row, a null value leaves the cell as it is. A
                                    // missing field is created and inserted at its column index
                                    // instead of being replaced.
                                    if (eR) {
                                       if (value != null) {
                                          VSField f = row.getField(_iT);
                                          if (f != null) f.setValue(value,
                                                                    true,
                                                                    dbP);
                                          else {
                                             f = row.createField(value);
                                             row.insertField(f,
                                                             _iT,
                                                             null);
                                          }
                                       }
                                    } else {
                                       // For a new row, a missing value falls back to the column's
                                       // empty default, and the field is placed by table column
                                       // index rather than by result-set order.
                                       if (value == null) value = vA[c];
                                       VSField fI = row.createField(value);
                                       vSFA[_iT] = fI;
                                    }
                                 }
                              }
                              // Table columns that no result-set column maps to get an empty
                              // field, so each new row has exactly one field per column header.
                              if (!eR) {
                                 for (int c = vRA.length; --c >= 0;)
                                    if (vSFA[c] == null) {
                                       Value vB = cHA[c].createEmptyValue();
                                       VSField f = row.createField(vB);
                                       vSFA[c] = f;
                                    }
                                 vSRows.addEmptyRowsToCount(rowPos);
                                 StringBuilder sB = new StringBuilder();
                                 p=0;
                                 // Fields are renamed to their positional atoms and added in
                                 // column order before the row itself is inserted at rowPos.
                                 for (VSField f : vSFA) {
                                    f.renameProp2(aA[p++]);
                                    row.addProp(f);
                                    sB.append('\t').append(f.getRawValue());
                                 }
                                 vSRows.insertProp(row,
                                                   rowPos);
                              }
                           }
                        }
                     }
                  } finally {
                     wU.endWork();
                  }
               }
            } catch (final ValueConversionException vC) {
               // Converts VS and JDBC errors thrown anywhere in the result handling into
               // ActionActorException, with the original as its cause.
               throw new ActionActorException("Value conversion error",
                                              vC);
            } catch (PropException pE) {
               throw new ActionActorException("VS property error",
                                              pE);
            } catch (SQLException sE) {
               throw new ActionActorException("SQL error",
                                              sE);
            }
         }
      };
   }
   
   @Override
   public String getDefaultDescription() {
      return "Database transaction";
   }
   
   @Override
   public String getDescription() {
      // Uses the DESCR setting when present, and otherwise "Database transaction".
      return settings.getString(Atom.DESCR,
                                getDefaultDescription());
   }
   
   @Override
   public String getEnabledState(IAppSessionGyro appGyro,
                                 VSAction vsAction) {
      final DatabaseProps dbP = settings.getDatabaseProps();
      if (dbP == null) return "Failed creating a new Databasea transaction Action Actor instance, the database properties are undefined";
      ConnectionProfileSetup cPS = dbP.getConnectionProfileSetup(vsAction.getVirtualSpace().getAppSessionGyro());
      if (cPS == null) return "Failed locating connection profile setup";
      if (dbP.getResultProps() == null && dbP.getResultSetProps() == null) return "Inconsistent database transaction: missing result and result set properties";
      return null;
   }
   
   @Override
   public boolean doesModifyVirtualSpace() {
      // Always reports a change, because both the query and the update paths may write into the
      // virtual space.
      return true;
   }
   
   /**
    * Action settings whose only database-specific content is a reference to the transaction
    * definition, held under Atom.REFERENCE.
    */
   public static class Settings extends AbstractSettings {
      
      public Settings() {
         super();
      }
      
      public Settings(Atom scope) {
         super(scope);
      }
      
      @Override
      protected IActionActor<Settings> createActor(VSAction vsAction) {
         // Each call returns a new actor that shares these settings.
         return new DatabaseActionActor(vsAction,
                                        this);
      }
      
      @Override
      public boolean doesModifyVirtualSpace(VSAction vsAction) {
         return true;
      }
      
      public DatabaseTransactionReference getDatabaseTransactionReference() {
         return getProp(Atom.REFERENCE,
                        DatabaseTransactionReference.class);
      }
      
      public DatabaseProps getDatabaseProps() {
         DatabaseTransactionReference dbRR = getDatabaseTransactionReference();
         // Returns null when no reference is set, and both newTXPNode and getEnabledState treat
         // that as undefined database properties.
         return dbRR != null ? dbRR.<DatabaseProps> getTargetReference() : null;
      }
      
   }
   
   public VSAction getVSAction() {
      return action;
   }
   
}
