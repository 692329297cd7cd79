/*
 * Action run against another session's NetworkInApp; conversion failures propagate.
 */
package com.landelix.networkin;

import com.galvedor.prop.ValueConversionException;

public interface IRemoteSessionAction {
	void execute(final NetworkInApp currentNetworkInApp) throws ValueConversionException;
}
