/*
 * Registers the web service connector as a plugin. It reports identifiers, the properties schema
 * resource, the module directory and file extension, WebServiceProp as its property class, and
 * classpath entries derived from its own class. Constructing a descriptor also installs the server
 * shell as the web service engine instance, but only in a server run mode and at most once per
 * loaded class.
 */
package com.galvedor.ws.server;

import com.galvedor.IPluginDescriptor;
import com.galvedor.RunMode;
import com.galvedor.server.ServerShell;
import com.galvedor.ws.WebServicePlugin;
import com.galvedor.ws.engine.WebServiceEngineInstance;
import com.galvedor.ws.prop.WebServiceProp;

import java.net.URL;
import java.util.List;

public class Descriptor implements IPluginDescriptor<WebServiceProp>
{
    private static boolean initialized = false;

    /**
     * The flag is tested and set under the class lock, so among several constructors only the
     * first goes on to call setInstance, which runs after the lock is released.
     */
    private static void initEngine()
    {
        // Outside server run modes nothing is done and the flag stays false.
        if (RunMode.isAnyServerRunMode())
        {
            synchronized (Descriptor.class)
            {
                if (initialized)
                {
                    return;
                }
                initialized = true;
            }
            WebServiceEngineInstance.setInstance(ServerShell.getInstance());
        }
    }

    /**
     * Computed once when the class loads and shared by every descriptor instance.
     */
    private static final List<URL> classpathEntries = IPluginDescriptor.classpathEntriesFromClasses(Descriptor.class);
    /**
     * Built through an unchecked cast because Java cannot create a generic array directly;
     * getPropertyClasses returns this same array, not a copy.
     */
    private final Class<WebServiceProp>[] propertyClasses = (Class<WebServiceProp>[])new Class<?>[] { WebServiceProp.class };

    public Descriptor()
    {
        initEngine();
    }

    @Override
    public String getID()
    {
        return "com.iizigo.ws";
    }

    @Override
    public String getServerID()
    {
        return WebServicePlugin.PLUGIN_ID;
    }

    @Override
    public String getDescription()
    {
        return "Web Service Connector";
    }

    @Override
    public URL getPropertiesURL()
    {
        // Resolved through this class's own loader; getResource gives null if the schema file is
        // absent.
        return getClassLoader().getResource("com/galvedor/ws/schema/properties.xml");
    }

    @Override
    public ClassLoader getClassLoader()
    {
        return getClass().getClassLoader();
    }

    @Override
    public String getModuleDirectory()
    {
        return "webservice";
    }

    @Override
    public String getModuleFileExtension()
    {
        return ".iiziWS";
    }

    @Override
    public Class<WebServiceProp> getPropertyClass()
    {
        return WebServiceProp.class;
    }

    @Override
    public Class<WebServiceProp>[] getPropertyClasses()
    {
        return propertyClasses;
    }

    @Override
    public List<URL> getClasspathEntries()
    {
        return classpathEntries;
    }
}
