package com.galvedor.prop;

import com.galvedor.gyro.IClientSessionGyro;

/**
 * A resource that is loaded into the client cache when a session starts.
 */
public abstract class PreloadClientCacheResource {
	/**
	 * Shared empty array to return when there are no resources.
	 */
	public static final PreloadClientCacheResource[] EMPTY = new PreloadClientCacheResource[0];

	private final PropCnr owner;
	private final String resourceName;

	/**
	 * @param owner the container that holds the resource
	 * @param resourceName the client side name of the resource
	 */
	protected PreloadClientCacheResource(PropCnr owner, String resourceName) {
		this.owner = owner;
		this.resourceName = resourceName;
	}

	public abstract long getSize();

	public abstract long getModificationTime();

	/**
	 * Tells if the resource is for the session: it must have a name, and every selecting container above its owner (a folder
	 * with a selector) must select the session environment.
	 * @param sessionGyro the session
	 * @return true if the resource should be preloaded
	 */
	public boolean isRelevant(IClientSessionGyro sessionGyro) {
		// A resource without a name, without an owner, or with a disposed owner is never
		// preloaded.
		if (this.resourceName == null || this.owner == null || this.owner.isDisposed()) return false;
		EnvProps env = sessionGyro.getEnvironment();
		// The search starts at the parent, so a selector on the owner itself is not considered.
		for (PropCnr p = this.owner.getParent(); p != null; p = p.getParent()) {
			if (p instanceof ISelectorExpression) {
				// The nearest selecting ancestor decides, and containers above it are not
				// consulted. With no session environment the resource counts as relevant.
				return env == null || ((ISelectorExpression)p).isSelected(env);
			}
		}
		// No selecting container above the owner: the resource is always relevant.
		return true;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + '[' + this.resourceName + ",size=" + getSize() + ",modified=" + getModificationTime() + ']';
	}
}
