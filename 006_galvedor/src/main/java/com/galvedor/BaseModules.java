package com.galvedor;

/**
 * The base modules of a module project: each is a directory of the project (and a folder property of the module project
 * with the same name) holding the property files of that kind, named NAME + file extension. Plug-ins add their own
 * module directories (see {@link IPluginDescriptor#getModuleDirectory()}).
 */
public enum BaseModules
{
   /** VirtualSpaces. */
   VS( "vs", ".iiziVS" ),
   /** UI panels. */
   PANEL( "panel", ".iiziPanel" ),
   /** Text tables. */
   TEXT( "text", ".iiziText" ),
   /** Styles and font declarations. */
   STYLE( "style", ".iiziStyle" ),
   /** Image definitions. */
   IMAGE( "image", ".iiziImage" ),
   /** Plain files used as assets (no property files). */
   ASSETS( "assets", null );

   private final String moduleDirectory;
   /**
    * Null only for ASSETS, whose directory holds plain files and no property files; check it
    * before appending it to a file name.
    */
   private final String fileExtension;

   private BaseModules( String moduleDirectory, String fileExtension )
   {
      // The directory name is also the name of the folder property of the module project.
      this.moduleDirectory = moduleDirectory;
      this.fileExtension = fileExtension;
   }

   /** @return the name of the module directory */
   public String getModuleDirectory()
   {
      return moduleDirectory;
   }

   /** @return the extension of the property files in the module directory, with the dot, or null for plain files only */
   public String getModuleFileExtension()
   {
      return fileExtension;
   }
}
