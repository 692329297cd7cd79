/*
 * Loads plug-in descriptors named in a comma-separated list, registers each new one with the
 * chained PropFactory and caches it under the name as written, so a repeated request returns the
 * cached instance. createClassLoader then merges the classpath entries of the descriptors the
 * PropFactory reports into one URLClassLoader.
 */
package com.galvedor.server;

import com.galvedor.IPluginDescriptor;
import com.galvedor.prop.PropFactory;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Centralizes loading of plug-ins and maintains list of loaded plug-in.
 * 
 */
public class PluginLoader
{
	private final PropFactory propFactory;
	private final ClassLoader parentClassLoader;
	private final HashMap<String, IPluginDescriptor<?>> descriptorsByName = new HashMap<>();

	public PluginLoader(PropFactory chainedPropFactory, ClassLoader parentClassLoader)
	{
		this.propFactory = chainedPropFactory;
		this.parentClassLoader = parentClassLoader;
	}

	public List<IPluginDescriptor<?>> loadPlugins(String pluginList) throws IOException
	{
		ArrayList<IPluginDescriptor<?>> result = new ArrayList<>();
		if (pluginList != null && !pluginList.isEmpty())
		{
			// StringTokenizer skips empty tokens but does not trim, so "a,,b" yields a and b while
			// "a, b" yields "a" and " b"; the LinkedHashSet drops repeats and keeps first-seen
			// order.
			LinkedHashSet<String> names = new LinkedHashSet<>();
			StringTokenizer st = new StringTokenizer(pluginList, ",");
			while (st.hasMoreTokens())
				names.add(st.nextToken());
			for (String sourceName : names)
			{
				IPluginDescriptor<?> descriptor;
				synchronized (descriptorsByName)
				{
					descriptor = descriptorsByName.get(sourceName);
					if (descriptor != null)
					{
						result.add(descriptor);
						continue;
					}
				}
				String name = sourceName;
				// Only the resolved name is used for the class and for registration; the cache key
				// stays sourceName, so "com.iizigo.chart" loads
				// com.galvedor.chart.server.Descriptor but is stored as "com.iizigo.chart".
				if (sourceName.startsWith("com.iizigo."))
					name = "com.galvedor." + sourceName.substring(11);
				String className = name + ".server.Descriptor";
				try
				{
					// The descriptor class is initialized through parentClassLoader and needs a
					// public no-argument constructor.
					descriptor = (IPluginDescriptor<?>)Class.forName(className, true, parentClassLoader).getDeclaredConstructor().newInstance();
					propFactory.registerPlugIn(name, descriptor.getPropertiesURL(), descriptor.getClassLoader(), descriptor);
					synchronized (descriptorsByName)
					{
						descriptorsByName.put(sourceName, descriptor);
					}
					result.add(descriptor);
				}
				catch (Throwable ex)
				{
					// Any failure, including a class that is not an IPluginDescriptor, ends the
					// call; descriptors loaded earlier in this call stay cached and registered.
					throw new IOException("Failure to load plug-in descriptor class '"+className+"' for '"+sourceName+"'", ex);
				}
			}
		}
		return result;
	}

	public String getLoadedPlugins()
	{
		StringBuilder sb = new StringBuilder();
		// Names come out in HashMap order, not load order.
		for (String name : descriptorsByName.keySet())
		{
			if (sb.length() > 0)
				sb.append(',');
			sb.append(name);
		}
		return sb.toString();
	}

	public ClassLoader createClassLoader(ClassLoader parent)
	{
		IPluginDescriptor<?>[] descriptors = propFactory.getLoadedPlugins();
		int i = descriptors.length;
		LinkedHashSet<URL> urls = new LinkedHashSet<>();
		// Walking from the last index down, with a LinkedHashSet that keeps a URL at its first
		// insertion, puts the highest-indexed descriptor's entries first.
		while (--i >= 0)
			urls.addAll(descriptors[i].getClasspathEntries());
		return new URLClassLoader(urls.toArray(new URL[urls.size()]), parent);
	}
}
