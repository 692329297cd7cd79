package com.galvedor.prop;

/**
 * A property that keeps markers of an editor in step with its errors; called after references are resolved.
 */
public interface ISynchronizeMarkers {

	void synchronizeEclipseMarkers();
}
