/*
 * Drives TXPCoordinatorImpl processes with recording nodes and checks, through the shared calls
 * list, the order in which a process begins, executes, commits, rolls back, undoes and retries
 * them. Each Node appends "step name" to calls and can be told to fail one step, returning FAILED
 * or throwing from execute. The run helper associates and performs each node in turn, then
 * commits, and rolls back on an exception unless the process already completed. Tests cover a
 * clean commit, failing nodes, a failing commit with and without a retry policy, and a timeout.
 */
package com.galvedor.txp.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.actionactor.AbstractSettings;
import com.galvedor.txp.ITXPNode;
import com.galvedor.txp.ITXPid;
import com.galvedor.txp.ITXProcess;
import com.galvedor.txp.TXPConcurrentCompletionException;
import com.galvedor.txp.TXPException;
import com.galvedor.txp.TXPNodeAssociationFailed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * A transaction process of the coordinator runs its nodes the way a VSAction's process does (associate, perform,
 * then commit, or roll back when one fails).
 */
class TXProcessTest {

	/**
	 * Shared by all Nodes of a test; cleared between scenarios of one test.
	 */
	private final List<String> calls = new CopyOnWriteArrayList<>();
	private final TXPCoordinatorImpl coordinator = new TXPCoordinatorImpl();

	/** An action actor node that records what the process asks of it. */
	private class Node extends AbstractActionActorTXPNode<AbstractSettings> {
		private final String name;
		/**
		 * The step that fails for this node, such as "begin", "execute" or "commit", or null for
		 * none.
		 */
		private final String fails;
		/**
		 * Set by retry so that a failing commit stops failing afterwards.
		 */
		private boolean retried;

		Node(String name, String fails) {
			super(null, null);
			this.name = name;
			this.fails = fails;
		}

		/**
		 * Records the call first, so even failed steps appear in calls; a failing step returns
		 * FAILED without changing state, and a failing commit succeeds once retried.
		 */
		private State answer(String what, State result) {
			calls.add(what + " " + name);
			if (what.equals(fails) && !(what.equals("commit") && retried))
				return State.FAILED;
			setState(result);
			return result;
		}

		/**
		 * Stores the process and pid in the inherited fields and creates the logger before
		 * answering; answering FAILED makes associate throw TXPNodeAssociationFailed.
		 */
		public State begin(ITXProcess process, ITXPid nodePid) {
			this.process = process;
			this.pid = nodePid;
			createLogger();
			return answer("begin", State.WORKING);
		}

		/**
		 * Reached through perform; an exception here is how a node's work fails, which run catches
		 * and turns into a rollback.
		 */
		public void execute() throws Exception {
			calls.add("execute " + name);
			if ("execute".equals(fails))
				throw new Exception("work of " + name + " failed");
		}

		public State commit(ITXProcess process) { return answer("commit", State.COMPLETED); }

		public State rollback(ITXProcess process) { return answer("rollback", State.COMPLETED); }

		public State undo(ITXProcess process) { return answer("undo", State.COMPLETED); }

		/**
		 * Marks the node retried before answering, so the commit failure does not repeat.
		 */
		public State retry(ITXProcess process) {
			retried = true;
			return answer("retry", State.COMPLETED);
		}
	}

	/** What VSActionTXProcess.execute does with the nodes of its actors. */
	private ITXProcess run(long timeout, Node... nodes) throws Exception {
		ITXProcess process = coordinator.createProcess(timeout);
		try {
			for (Node node : nodes) {
				process.associate(node);
				node.perform();
			}
			process.commit();
		} catch (Exception e) {
			calls.add("failed: " + e.getMessage());
			// A process that already completed, for instance after rolling itself back on a failed
			// commit, is not rolled back again: a second completion throws
			// TXPConcurrentCompletionException.
			if (process.getState() != ITXProcess.State.COMPLETED)
				process.rollback();
		}
		return process;
	}

	@Test
	void processRunsItsNodesAndCommitsThem() throws Exception {
		Node a = new Node("a", null), b = new Node("b", null);
		ITXProcess process = run(-1, a, b);
		assertEquals(List.of("begin a", "execute a", "begin b", "execute b", "commit a", "commit b"), calls);
		assertEquals(ITXProcess.State.COMPLETED, process.getState());
		assertEquals(ITXPNode.State.NONE, a.getState(), "the completed process lets its nodes go");
	}

	@Test
	void failedNodeRollsBackTheProcess() throws Exception {
		ITXProcess process = run(-1, new Node("a", null), new Node("b", "execute"), new Node("c", null));
		// Rollback runs in reverse association order over associated nodes only: c was never
		// associated, so it gets no call.
		assertEquals(List.of("begin a", "execute a", "begin b", "execute b", "failed: work of b failed", "rollback b", "rollback a"), calls);
		assertEquals(ITXProcess.State.COMPLETED, process.getState());
		assertThrows(TXPConcurrentCompletionException.class, process::commit);
		assertThrows(TXPConcurrentCompletionException.class, process::rollback);

		calls.clear();
		ITXProcess refused = coordinator.createProcess(-1);
		// A refused node is not kept, so the later rollback adds nothing after begin d.
		assertThrows(TXPNodeAssociationFailed.class, () -> refused.associate(new Node("d", "begin")));
		refused.rollback();
		assertEquals(List.of("begin d"), calls);

		calls.clear();
		ITXProcess unfinished = coordinator.createProcess(-1);
		unfinished.associate(new Node("e", null));
		// Node e was never performed and is still WORKING, so commit fails and rolls it back.
		assertThrows(TXPException.class, unfinished::commit, "a node still working can't be committed");
		assertEquals(List.of("begin e", "rollback e"), calls);
	}

	@Test
	void failedCommitUndoesTheCommittedNodesUnlessARetrySucceeds() throws Exception {
		run(-1, new Node("a", null), new Node("b", "commit"), new Node("c", null));
		// Entries 6 to 9 follow the six begin and execute calls: a committed and is undone, c
		// never committed and is rolled back.
		assertEquals("commit a, commit b, undo a, rollback c", String.join(", ", calls.subList(6, 10)));
		// Entry 10 is the exception run caught.
		assertTrue(calls.get(10).startsWith("failed: ") && calls.get(10).contains("failed to commit"), calls.get(10));

		calls.clear();
		ITXProcess process = coordinator.createProcess(-1);
		// With this local policy b's failed commit is followed by a retry that succeeds, so
		// nothing is undone or rolled back.
		process.useLocalPolicy(() -> 1);
		Node a = new Node("a", null), b = new Node("b", "commit");
		for (Node node : new Node[] { a, b }) {
			process.associate(node);
			node.perform();
		}
		process.commit();
		assertEquals(List.of("begin a", "execute a", "begin b", "execute b", "commit a", "commit b", "retry b"), calls);
	}

	@Test
	void timedOutProcessIsRolledBack() throws Exception {
		ITXProcess process = coordinator.createProcess(50);
		Node a = new Node("a", null);
		process.associate(a);
		a.perform();
		// Polls every 10 ms, for at most ten seconds, until the 50 ms deadline marks the process
		// TIMED_OUT.
		for (long end = System.currentTimeMillis() + 10_000; process.getState() != ITXProcess.State.TIMED_OUT && System.currentTimeMillis() < end;)
			Thread.sleep(10);
		assertEquals(ITXProcess.State.TIMED_OUT, process.getState());
		// Commit on a timed-out process throws and rolls the node back, after which the process is
		// COMPLETED.
		TXPException e = assertThrows(TXPException.class, process::commit);
		assertTrue(e.getMessage().contains("timed out"), e.getMessage());
		assertEquals(List.of("begin a", "execute a", "rollback a"), calls);
		assertEquals(ITXProcess.State.COMPLETED, process.getState());
	}
}
