/*
 * A transaction-process node that holds one JDBC connection from a pool while a database action
 * runs. begin borrows a connection, turns off auto-commit and marks the node WORKING, or FAILED if
 * borrowing fails. Subclasses run their SQL through getConnection. commit commits only when the
 * state is OK; otherwise it rolls back and reports FAILED. setState ties the connection to the
 * state: entering READ_ONLY commits at once and entering FAILED rolls back, and both paths close
 * the connection afterwards.
 */
package com.galvedor.db.prop;

import com.galvedor.ILog;
import com.galvedor.db.actionactor.DatabaseActionActor;
import com.galvedor.jdbc.IDBConnectionPool;
import com.galvedor.prop.vs.VSActionTXProcess;
import com.galvedor.txp.ITXPNode;
import com.galvedor.txp.ITXPid;
import com.galvedor.txp.ITXProcess;
import com.galvedor.txp.impl.AbstractActionActorTXPNode;

import java.sql.Connection;
import java.sql.SQLException;

public abstract class DatabaseActionTXPNode
	extends AbstractActionActorTXPNode<DatabaseActionActor.Settings>
{
	/**
	 * Source of the connection borrowed in begin; its name also appears in close-failure logs.
	 */
	private final IDBConnectionPool	pool;
	/** Connection during action processing */
	private Connection				connection;

	public DatabaseActionTXPNode(VSActionTXProcess vsProcess, DatabaseActionActor.Settings settings
			, IDBConnectionPool pool)
	{
		super(vsProcess, settings);
		this.pool = pool;
	}

	@Override
	public ITXPNode.State begin(ITXProcess process, ITXPid nodePid)
	{
		this.process = process;
		this.pid = nodePid;

		createLogger();

		try
		{
			connection = pool.getConnection();
			// With auto-commit off, the node's statements only take effect at commit and can still
			// be undone by rollback.
			connection.setAutoCommit(false);
		}
		catch (Throwable t)
		{
			log().error("Failed to get connection from pool", t);
			// Throwable is caught so any failure leaves the node FAILED instead of propagating; if
			// the connection was obtained but setAutoCommit failed, the FAILED transition rolls
			// back and closes it.
			setState(ITXPNode.State.FAILED);
			return (log().returnedState(ITXPNode.State.FAILED));
		}

		setState(ITXPNode.State.WORKING);
		return (log().returnedState(ITXPNode.State.WORKING));
	}

	/**
	 * Get database connection during action activation
	 */
	protected Connection getConnection()
	{
		return (connection);
	}

	/*	------------------------------------------------------------------------------------------------------
	 * 	<ITXPNode>
	 * 	------------------------------------------------------------------------------------------------------
	 */

	@Override
	public void forget(ITXProcess proc)
	{
		// Uncommitted work is undone before the state is cleared and cleanUp releases the
		// connection.
		rollbackWork();
		setState(ITXPNode.State.NONE);
		cleanUp();
	}

	/**
	 * Commit node work
	 */
	@Override
	public ITXPNode.State commit(ITXProcess proc)
	{
		if (state == State.FAILED)
		{
			rollbackWork();
			return (log().returnedState(State.FAILED));
		}

		// A local copy keeps the null check and the commit on the same reference even if
		// closeConnection clears the field meanwhile.
		Connection		c = connection;
		if ((state == State.OK) && (c != null))
		{
			try
			{
				c.commit();
				setState(State.COMPLETED);
			}
			catch (Throwable t)
			{
				log().error("Failed to commit the node work", t);
				rollbackWork();
				setState(State.FAILED);
			}
			finally
			{
				// Runs whether or not the commit worked, so the connection is released through
				// onCleanup.
				cleanUp();
			}
			return (log().returnedState(state));
		}

		// Reached for any state other than OK or FAILED, or when no connection is held; the node
		// then reports FAILED.
		rollbackWork();
		setState(State.FAILED);
		return (log().returnedState(State.FAILED));
	}

	@Override
	public ITXPNode.State rollback(ITXProcess proc)
	{
		Connection						c = connection;
		// With no connection there is nothing to undo, so COMPLETED is returned at once.
		if (c == null)
			return (log().returnedState(State.COMPLETED));

		try
		{
			c.rollback();
			setState(State.COMPLETED);
		}
		catch (SQLException e)
		{
			log().error("Failed to roll back node work", e);
			setState(State.FAILED);
		}
		finally
		{
			cleanUp();
		}
		return (log().returnedState(State.COMPLETED));
	}

	/*	------------------------------------------------------------------------------------------------------
	 * 	</ITXPNode>
	 * 	------------------------------------------------------------------------------------------------------
	 */

	/*	------------------------------------------------------------------------------------------------------
	 * 	<AbstractTXPNode>
	 * 	------------------------------------------------------------------------------------------------------
	 */

	@Override
	protected void setState(ITXPNode.State state)
	{
		super.setState(state);

		// The new state is recorded first; commitReadOnly can itself call setState(FAILED), which
		// then triggers rollbackWork.
		if (state == State.READ_ONLY)
			commitReadOnly();

		if (state == State.FAILED)
			rollbackWork();
	}

	protected void commitReadOnly()
	{
		Connection		c = connection;
		if (c == null)
			return;

		try
		{
			// A read-only node ends its transaction right away, and the finally block releases the
			// connection so no later commit needs it.
			c.commit();
		}
		catch (SQLException e)
		{

			log().error("Failed to commit read only node work", e);

			try
			{
				c.rollback();
			}
			catch (SQLException se)
			{
				log().error("Failed to rollback read only node work after a failed commit", se);
			}

			// This nested FAILED transition runs rollbackWork; the outer finally then finds the
			// field already cleared or closes it.
			setState(State.FAILED);

			return;
		}
		finally
		{
			closeConnection();
		}
	}

	private void rollbackWork()
	{
		Connection						c = connection;
		if (c == null)
			return;

		try
		{
			c.rollback();
		}
		catch (SQLException e)
		{
			log().error("Failed to roll back node work", e);
			closeConnection();
			setState(State.FAILED);
		}
		finally
		{
			closeConnection();
		}
	}

	@Override
	protected void onCleanup()
	{
		closeConnection();
	}

	private void closeConnection()
	{
		Connection					c;
		// The field is swapped to null under the lock, so when two paths close at once only one of
		// them gets the connection and closes it.
		synchronized (this)
		{
			c = connection;
			connection = null;
		}

		if (c != null)
		{
			try
			{
				c.close();
			}
			catch (SQLException e)
			{
				ILog.SEVERE(getClass(), "Failed closing connection in database connection pool " + pool.getName(), e);
			}
		}
	}

	/*	------------------------------------------------------------------------------------------------------
	 * 	</AbstractTXPNode >
	 * 	------------------------------------------------------------------------------------------------------
	 */
}
