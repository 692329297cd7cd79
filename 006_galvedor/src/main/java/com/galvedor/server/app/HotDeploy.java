package com.galvedor.server.app;

import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.virtual.VirtualThreads;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/***
 * Optional JAR and project file change detector to enable hot-deployment of an application.
 * Once instantiated uses a thread and file change watcher to detect if any JAR or resource
 * change occurs.  Any change triggers "changed" mode until disposed.
 *
 */
public class HotDeploy
{
   //==================================================================================================================
   // Private static constants
   //==================================================================================================================

   /***
    * Zero-length file array
    */
   private static final File[] EMPTY_FILES = new File[0];

   /***
    * Kinds of directory change that can occur
    */
   private static final WatchEvent.Kind<?>[] WATCH_KINDS = new WatchEvent.Kind<?>[]
   {
      StandardWatchEventKinds.ENTRY_CREATE,
      StandardWatchEventKinds.ENTRY_DELETE,
      StandardWatchEventKinds.ENTRY_MODIFY,
   };

   //==================================================================================================================
   // Private instance data
   //==================================================================================================================

   /***
    * Owning application.
    */
   private final AppDefinition app;

   /***
    * Directories being watched
    */
   private final HashSet<File> watchedDirectories;

   /***
    * Snapshot entries for each file/directory being watched, keyed by file.  The snapshot is
    * either length and modified date for a file, or the list of children for a directory
    */
   private final HashMap<File,FileSnapshot> snapshots;

   /***
    * Watch service for directories being watched.  Initially null.
    */
   private WatchService watchService;

   /***
    * Thread doing watching.  Null until watch thread has been started
    */
   private Thread watchThread;

   /***
    * Changed, watching has ended
    */
   private boolean changed;

   //==================================================================================================================
   // Constructor
   //==================================================================================================================

   /***
    * Construct the hot deploy change detector.
    *
    * @param app owning application
    */
   HotDeploy(AppDefinition app)
   {
      this.watchedDirectories = new HashSet<File>();
      this.snapshots = new HashMap<File,FileSnapshot>();
      this.app = app;
   }

   //==================================================================================================================
   // Public instance methods
   //==================================================================================================================

   /***
    * Add a file to the set watched.
    *
    * @param file file to watch (a directory is added as a directory)
    */
   public void addFile(File file)
   {
      if (file.isDirectory())
         addDirectory(file);
      else
      {
         // All changes to snapshots and watchedDirectories are made while holding the snapshots
         // monitor.
         synchronized(this.snapshots)
         {
            File parent = file.getParentFile();
            // A WatchService watches directories, not files, so the parent is watched to hear
            // about this file.
            if (parent != null)
               addDirectory(parent);
            // The recorded length and modification time are the baseline that
            // FileSnapshot.hasChanged compares against.
            this.snapshots.put(file, new FileSnapshot(file));
         }
      }
   }

   /***
    * Add a directory to the set watched.  Files in the directory are not included, just the directory itself
    * to detect changes to that directory.
    *
    * @param dirFile directory to watch
    *
    * @return files on directory when added
    */
   public File[] addDirectory(File dirFile)
   {
      synchronized(this.snapshots)
      {
         // Add the directory
         if (this.watchedDirectories.add(dirFile))
         {
            // listFiles returns null on an I/O error or for a non-directory. That case is stored
            // as an empty child list.
            File[] files = dirFile.listFiles();
            if (files == null)
               files = EMPTY_FILES;
            this.snapshots.put(dirFile, new FileSnapshot(dirFile, files));
            return files;
         }
      }

      // An already watched directory yields an empty array, so scanDirectory never descends into
      // it twice. This also ends cycles.
      return EMPTY_FILES;
   }

   /***
    * Add a directory to the set watched.  Files in the directory are not included, just the directory itself
    * to detect changes to that directory.
    *
    * @param dirFile directory to watch
    * @param fileList current children of the directory
    *
    * @return fileList passed in
    */
   public File[] addDirectory(File dirFile, File[] fileList)
   {
      synchronized(this.snapshots)
      {
         // Add the directory
         if (this.watchedDirectories.add(dirFile))
         {
            // A null list is stored as empty, so hasChanged always has an array to compare.
            if (fileList == null)
               fileList = EMPTY_FILES;
            this.snapshots.put(dirFile, new FileSnapshot(dirFile, fileList));
            return fileList;
         }
      }

      return EMPTY_FILES;
   }

   /***
    * Add a directory to the set watched.  Files in the directory are recursively watched.
    *
    * @param dirFile project/resource directory containing files and other directories recursively
    */
   private void scanDirectory(File dirFile)
   {
      // Recursion only follows children of newly added directories, so each directory is scanned
      // once.
      for(final File file : addDirectory(dirFile))
      {
         if (file.isDirectory())
            scanDirectory(file);
         else
            addFile(file);
      }
   }

   /***
    * Add files.
    *
    * @param files files and directories to watch, directories recursively
    */
   void addFiles(Set<File> files)
   {
      // Directories are expanded recursively. Plain files are added together with their parent
      // directory.
      for(final File f : files)
      {
         if (f.isDirectory())
            scanDirectory(f);
         else
            addFile(f);
      }
   }

   /***
    * Monitor the directories for changes to any files including new files added
    * in a directory.
    */
   void startWatching()
   {
      try
      {
         // A second start is refused and logged, and the existing service is kept.
         if (this.watchService != null)
         {
            ILog.SEVERE(getClass(), "HotDeply error: already started watching for application ID " + this.app.id);
            return;
         }
         this.watchService = FileSystems.getDefault().newWatchService();

         try
         {
            // Looked up by name so the code still runs where this JDK-specific class is absent.
            // Its first enum constant requests watching a whole tree. Where the platform rejects
            // it, register throws and the per-directory fallback below applies.
            Class<?> clazz = getClass().getClassLoader().loadClass("com.sun.nio.file.ExtendedWatchEventModifier");
            WatchEvent.Modifier mod = ((WatchEvent.Modifier[])clazz.getEnumConstants())[0];

            // Order the directories so any nested directories are after the parent
            ArrayList<Path> dirs = new ArrayList<>();
            for(final File dirFile : this.watchedDirectories)
               dirs.add(Utilities.getCanonicalFile(dirFile).toPath());
            // Sorting by path string puts a parent before its nested directories.
            dirs.sort((a,b) -> a.toString().compareTo(b.toString()));

            // Register top level directories only, recurse will register sub directories
            Path top = null;
            for(final Path dir : dirs)
            {
               if (top == null)
                  top = dir;
               else
               {
                  // Path.startsWith compares name elements, so "/a/bc" is not treated as lying
                  // inside "/a/b".
                  if (dir.startsWith(top))
                     continue;
                  top = dir;
               }
               top.register(this.watchService, WATCH_KINDS, mod);
            }
         }
         catch(Throwable e)
         {
            // Fallback: every directory is registered on its own, without the tree modifier.
            for(final File dirFile : this.watchedDirectories)
               dirFile.toPath().register(this.watchService, WATCH_KINDS);
         }
         ILog.INFO(getClass(), "Begin hot deploy watch of app ID \"" + this.app.id + "\"");

         // Start watching
         VirtualThreads.startThread(() -> watchLoop(), "HotDeploy-" + this.app.id, 1);
      }
      catch(Throwable t)
      {
         ILog.SEVERE(getClass(), "Failed starting hot deploy watch service for app ID \""
            + this.app.id + "\"", t);
         // Any failure, including one from register, closes whatever service was already created.
         // changed stays false.
         stopWatching();
      }
   }

   /***
    * Returns whether a change has been detected
    *
    * @return change state
    */
   boolean hasChanged()
   {
      return this.changed;
   }

   /***
    * Thread watching for directory changes.
    */
   private void watchLoop()
   {
      WatchKey key;
      // The loop ends after the first detected change. changed is never reset, so a new HotDeploy
      // is needed to watch again.
      while(!this.changed)
      {
         // Wait for key to be signaled
         try
         {
            // take blocks until a registered directory reports events. Closing the service wakes
            // it with ClosedWatchServiceException.
            key = this.watchService.take();
         }
         catch (InterruptedException e)
         {
            break;
         }
         catch(ClosedWatchServiceException e)
         {
            // The service was closed elsewhere, so the loop returns without stopping it again.
            return;
         }

         for (WatchEvent<?> event : key.pollEvents())
         {
            WatchEvent.Kind<?> kind = event.kind();

            // Creating or deleting any entry in a watched directory counts as a change without
            // consulting snapshots.
            if (kind == StandardWatchEventKinds.ENTRY_CREATE)
            {
               File f = ((Path)key.watchable()).resolve((Path)event.context()).toFile().getAbsoluteFile();
               ILog.INFO(getClass(), "App ID \"" + this.app.id + "\" hot deploy created "
                  + ((f.isDirectory())? "directory " : "file ") + f.getPath() + ": reloading of app is required");
               this.changed = true;
               break;
            }
            if (kind == StandardWatchEventKinds.ENTRY_DELETE)
            {
               File f = ((Path)key.watchable()).resolve((Path)event.context()).toFile().getAbsoluteFile();
               ILog.INFO(getClass(), "App ID \"" + this.app.id + "\" hot deploy deleted "
                  + ((f.isDirectory())? "directory " : "file ") + f.getPath() + ": reloading of app is required");
               this.changed = true;
               break;
            }

            // OVERFLOW means events were lost, so every snapshot is compared. Its context is null,
            // so no path is resolved.
            if (kind == StandardWatchEventKinds.OVERFLOW)
            {
               // Remembers the earlier state so the message is logged only on the transition to
               // changed.
               boolean ch = this.changed;
               if (checkChanged(null))
               {
                  if (!ch)
                     ILog.INFO(getClass(), "App ID \"" + this.app.id
                        + "\" hot deploy changed (multiple resources): reloading of app is required");
                  break;
               }
               continue;
            }

            File f = ((Path)key.watchable()).resolve((Path)event.context()).toFile().getAbsoluteFile();
            // A modify event is confirmed against snapshots, the event file first and then all
            // others. A touch that leaves length and time unchanged does not trigger a reload.
            boolean chkOK = checkChanged(f);
            ILog.INFO(getClass(), "App ID \"" + this.app.id + "\" hot deploy changed "
               + ((f.isDirectory())? "directory " : "file ") + f.getPath() + ((this.changed)? ": reloading of app is required" : ": no change of app"));
            // After a change the remaining events of this key are skipped, and the loop condition
            // then exits.
            if (chkOK)
               break;
         }

         // Re-arm the key so further events for its directory are delivered
         key.reset();
      }

      // Reached after a change or an interrupt. Closing the service here ends watching.
      stopWatching();
   }

   /***
    * Check for changes.
    *
    * @param f file to check for specific file change, otherwise ANY change
    *
    * @return true if changed so monitoring ends
    */
   private boolean checkChanged(File f)
   {
      // A specific file's own snapshot is tried first. If it is unchanged or untracked, all
      // snapshots are scanned.
      if (f != null)
      {
         FileSnapshot fs = this.snapshots.get(f);
         if ((fs != null) && fs.hasChanged())
         {
            this.changed = true;
            return true;
         }
      }

      for(final FileSnapshot fs : this.snapshots.values())
      {
         if (fs.hasChanged())
         {
            this.changed = true;
            return true;
         }
      }
      return false;
   }

   /***
    * Dispose of the watch service and thread.
    * Call if the object is no longer needed.
    */
   void dispose()
   {
      // The service is closed before the snapshots are cleared.
      stopWatching();
      synchronized(this.snapshots)
      {
         this.snapshots.clear();
      }
   }

   /***
    * Stop watching, dispose of the watch service.
    */
   private void stopWatching()
   {
      WatchService ws = this.watchService;
      this.watchService = null;
      // Returns early when already stopped, so both the watch thread and dispose may call this.
      if (ws == null)
         return;

      try
      {
         // Closing makes a blocked take throw ClosedWatchServiceException in the watch thread.
         ws.close();
      }
      catch (IOException e)
      {
         // Ignore to ensure the thread terminates
      }

      // Stopped
      ILog.INFO(getClass(), "End hot deploy watch of app ID \"" + this.app.id + "\"");

      Thread t = this.watchThread;
      this.watchThread = null;
      if (t != null)
         t.interrupt();
   }

   /***
    * File that is being snapshot
    *
    */
   private static class FileSnapshot
   {
      //=============================================================================================================
      // Instance data
      //=============================================================================================================

      /***
       * Snapshot file or directory
       */
      private final File file;

      /***
       * File length (for a file)
       */
      private long length;

      /***
       * Last modified time (for a file)
       */
      private long lastModified;

      /***
       * Child files (only for a directory, null for a file)
       */
      private File[] children;

      //=============================================================================================================
      // Constructor(s)
      //=============================================================================================================

      /**
       * Snapshot the file size/modified time or directory list of children.
       *
       * @param file file to snapshot
       */
      private FileSnapshot(File file)
      {
         this.file = file;
         // A path that is not a regular file, including one that does not exist, is snapshotted as
         // a directory listing. A null listing is stored as empty.
         if (file.isFile())
         {
            this.length = file.length();
            this.lastModified = file.lastModified();
         }
         else
         {
            this.children = file.listFiles();
            if (this.children == null)
               this.children = EMPTY_FILES;
         }
      }

      /***
       * Snapshot the directory list of children.
       *
       * @param dir directory
       * @param children current children of dir
       */
      private FileSnapshot(File dir, File[] children)
      {
         this.file = dir;
         this.children = children;
      }

      //=============================================================================================================
      // Instance methods
      //=============================================================================================================

      /**
       * Returns if this snapshot has changed.
       *
       * @return change-state
       */
      private boolean hasChanged()
      {
         // Changed if the children differ or if the file is different
         if (this.children == null)
            return (this.file.length() != this.length) || (this.file.lastModified() != this.lastModified);
         // Arrays.equals is order-sensitive, so the same children listed in another order also
         // count as a change.
         File[] files = this.file.listFiles();
         if (files == null)
            files = EMPTY_FILES;
         return !Arrays.equals(files, this.children);
      }
   }
}
