package com.galvedor;

import com.galvedor.prop.PropCnr;

import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Descriptor of a plug-in (connector): its identification, the definitions of its properties, its class loader and the
 * module directory and file extension of its property files in a module project. The class "NAME.server.Descriptor" of a
 * plug-in NAME implements it and is created by the plug-in loader.
 *
 * @param <T> the type of the root property of the plug-in's property files
 */
public interface IPluginDescriptor<T extends PropCnr>
{
   /**
    * Returns the class path locations (Jar file or class directory) that hold the given classes.
    *
    * @param classes classes of the plug-in
    * @return unmodifiable list of the distinct locations
    */
   static List<URL> classpathEntriesFromClasses(Class<?>... classes)
   {
      // The locations are kept in the order their classes are first given; an empty argument gives
      // an empty list.
      ArrayList<URL> urls = new ArrayList<>();
      ArrayList<String> seen = new ArrayList<>();
      for (Class<?> c : classes)
      {
         // The code source is null for classes without a location, such as bootstrap classes; that
         // is an error for a plug-in class.
         CodeSource cs = c.getProtectionDomain().getCodeSource();
         URL url = cs != null ? cs.getLocation() : null;
         if (url == null)
            throw new IllegalStateException("No class path location for plug-in class " + c.getName());
         // Compare as text: URL.equals() resolves host names
         if (!seen.contains(url.toString()))
         {
            seen.add(url.toString());
            urls.add(url);
         }
      }
      // Callers cannot change the list of locations.
      return Collections.unmodifiableList(urls);
   }

   /** @return the identifier of the plug-in in the designer, e.g. "com.iizigo.db" */
   String getID();

   /** @return the identifier of the plug-in in the server, e.g. "com.galvedor.db" */
   String getServerID();

   /** @return a short description */
   String getDescription();

   /** @return the "schema/properties.xml" resource with the element names of the plug-in's properties */
   URL getPropertiesURL();

   /** @return the class loader of the plug-in classes */
   ClassLoader getClassLoader();

   /** @return the name of the module directory holding the plug-in's property files, e.g. "db" */
   String getModuleDirectory();

   /** @return the extension of the plug-in's property files, with the dot, e.g. ".iiziDB" */
   String getModuleFileExtension();

   /** @return the class of the root property of a plug-in property file */
   Class<T> getPropertyClass();

   /** @return all root property classes of the plug-in */
   Class<T>[] getPropertyClasses();

   /** @return the class path locations of the plug-in */
   List<URL> getClasspathEntries();
}
