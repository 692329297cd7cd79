/*
 * Describes the terminal host connector plugin to the server: its identifiers and description, the
 * property schema loaded through this class's own class loader, the module directory and file
 * extension of its screen modules, and ScreenProp as its property class.
 */
package com.galvedor.term.server;

import com.galvedor.IPluginDescriptor;
import com.galvedor.term.prop.ScreenProp;

import java.net.URL;
import java.util.List;

public class Descriptor implements IPluginDescriptor<ScreenProp>
{
    /**
     * Computed once per descriptor from the location of this class, and returned as the same list
     * by getClasspathEntries.
     */
    private final List<URL> classpathEntries = IPluginDescriptor.classpathEntriesFromClasses( Descriptor.class );
    private final Class<ScreenProp>[] propertyClasses = new Class[] { ScreenProp.class };  
    
    @Override
    public String getID()
    {
        return "com.iizigo.term";
    }

    @Override
    public String getServerID()
    {
        return "com.galvedor.term";
    }

    @Override
    public String getDescription()
    {
        return "Terminal Host Connector";
    }

    @Override
    public URL getPropertiesURL()
    {
        // ClassLoader.getResource returns null when the schema is not on the class path.
        return getClassLoader().getResource( "com/galvedor/term/schema/properties.xml" );
    }
    
    @Override
    public ClassLoader getClassLoader()
    {
        return this.getClass().getClassLoader();
    }

    @Override
    public String getModuleDirectory()
    {
        return "screen";
    }

    @Override
    public String getModuleFileExtension()
    {
        return ".iiziScreen";
    }

    @Override
    public Class<ScreenProp> getPropertyClass()
    {
        return ScreenProp.class;
    }

    @Override
    public Class<ScreenProp>[] getPropertyClasses()
    {
        return propertyClasses;
    }

    @Override
    public List<URL> getClasspathEntries()
    {
        return classpathEntries;
    }

}
