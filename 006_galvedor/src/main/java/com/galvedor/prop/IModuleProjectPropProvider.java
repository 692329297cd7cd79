package com.galvedor.prop;

/**
 * Gives the settings containers of a module project.
 */
public interface IModuleProjectPropProvider {
	/**
	 * The push settings and PWA settings of the module project.
	 */
	PushProps getPushProps();
	PWAProps getPWAProps();
}
