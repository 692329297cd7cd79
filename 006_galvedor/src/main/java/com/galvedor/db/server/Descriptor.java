/*
 * Describes the database connector plugin to the host: fixed IDs, a description, the module
 * directory and file extension, and the property schema and property class. The schema resource
 * and the classpath entries both come from this class's own class loader.
 */
package com.galvedor.db.server;

import com.galvedor.IPluginDescriptor;
import com.galvedor.db.prop.DatabaseProps;

import java.net.URL;
import java.util.List;

public class Descriptor implements IPluginDescriptor<DatabaseProps> {
    
    /**
     * Computed once, when the class is initialised, from the location this class was loaded from.
     * Every call to getClasspathEntries returns this same list.
     */
    private final static List<URL> classpathEntries = IPluginDescriptor.classpathEntriesFromClasses(Descriptor.class);
    
    private final Class<DatabaseProps>[] propertyClasses = new Class[]{DatabaseProps.class};
    
    @Override 
    public String getID() { 
        return "com.iizigo.db";
    }
    
    @Override 
    public String getServerID() {
        return "com.galvedor.db";
    }
    
    @Override 
    public String getDescription() {
        return "Database connector";
    }
    
    @Override 
    public URL getPropertiesURL() {
        // The path is resolved from the root of this class's loader. ClassLoader.getResource
        // returns null when the schema is not packaged.
        return getClassLoader().getResource("com/galvedor/db/schema/properties.xml");
    }
    
    @Override 
    public ClassLoader getClassLoader() {
        return getClass().getClassLoader(); 
    }
    
    @Override 
    public String getModuleDirectory() {
        return "db";
    }
    
    @Override 
    public String getModuleFileExtension() {
        return ".iiziDB";
    }
        
    @Override 
    public Class<DatabaseProps> getPropertyClass() {
        return DatabaseProps.class; 
    }
    
    @Override 
    public Class<DatabaseProps>[] getPropertyClasses() {
        // The same array instance is returned on every call.
        return propertyClasses; 
    }
    
    @Override 
    public List<URL> getClasspathEntries() {
        return classpathEntries; 
    }    
}
