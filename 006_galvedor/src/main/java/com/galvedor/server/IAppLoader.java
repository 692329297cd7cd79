package com.galvedor.server;

import com.galvedor.IPluginDescriptor;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropMgr;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * What an application factory needs from its loader: the plug-ins, the property manager, the executor and the loading of
 * property files.
 */
public interface IAppLoader {

	/**
	 * Loads plug-ins.
	 *
	 * @param classnames
	 *            Comma-delimited list of the plug-ins to load.
	 * @return The descriptors of the loaded plug-ins.
	 */
	List<IPluginDescriptor<?>> loadPlugins(String classnames) throws IOException;

	/**
	 * Gives the property manager that the loaded application uses.
	 */
	PropMgr getPropertyManager();

	ExecutorService getExecutorService();

	/**
	 * Loads the properties of a file into a container; fails with IOException when reading fails.
	 */
	PropCnr loadFile(File file) throws IOException, PropException;

	/**
	 * Loads properties from a stream; fname names the content, as there is no file.
	 */
	PropCnr loadFile(String fname, InputStream is) throws IOException, PropException;

}
