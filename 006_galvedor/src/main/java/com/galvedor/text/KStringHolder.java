package com.galvedor.text;

/** The owner of a KString whose tags refer to other properties. */
public interface KStringHolder {
	/** The link of a resolved tag to its target; disposing it releases the target. */
	class TagReference<TARGET> {
		private TARGET target;

		public TagReference(TARGET target) {
			this.target = target;
		}

		/**
		 * Synchronized, so a dispose on another thread is seen here. After dispose the target is
		 * null.
		 */
		public synchronized TARGET getTarget() {
			return target;
		}

		public synchronized void dispose() {
			target = null;
		}
	}
}
