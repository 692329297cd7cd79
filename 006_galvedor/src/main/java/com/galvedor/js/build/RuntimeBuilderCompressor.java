package com.galvedor.js.build;

import com.galvedor.SystemConfig;
import com.galvedor.Utilities;
import com.galvedor.js.build.Compressor.Level;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**<pre>
 * RuntimeBuilderCompressor
 * Create the resources needed by the iiziRun Builder in 'com.galvedor.run/runtime-builder/resources':
 * <ul>
 * <li>'www-js' containing the JS files that are copied as they are, and 'msg-customized.js';</li>
 * <li>'scripts.zip' containing the 'scripts' directory of iiziRun_CustomizedTemplate;</li>
 * <li>'dojo.zip' containing the Dojo directory 'www/D' of iiziRunDevel;</li>
 * <li>'custom-index.html', 'customized-index.html', 'custom-main.js' and 'customized-main.js', compressed;</li>
 * <li>'www.zip' containing the compressed CSS and JS files and the other web files, suitable for a web server installation.</li>
 * </ul>
 *
 * Syntax: [-verbose] &lt;path-to-a-project&gt;
 */
public class RuntimeBuilderCompressor {
  /**
   * Static so that every method can read it; only the '-verbose' switch in run sets it to true.
   */
  static boolean verbose = false;

  /** JS files which are simply copied as they are.
   */
  private static final HashSet<String> copiedJsFiles = new HashSet<>(Arrays.asList(new String[] {
    "msg.js", "setup.js"
  }));

  /** Filename of 'jar' executable.
   */
  private String jarPath;

  /** root directory given on the command line */
  private File rootDir;
  /** iiziRun Customized directory */
  private File templateDir;
  /** iiziRun Custom directory */
  private File customDir;
  /** iiziRunDevel directory */
  private File develDir;
  /** temporary 'www' output root directory */
  private File tempDir;
  /** 'www-js' JS output directory */
  private File jsOutputDir;
  /** number of files compressed */
  private int compressedCount;
  /** Utility functions for invoking other compressor tools. */
  private Compressor compressor;

  /**
   * A result of 0 lets main return normally, so System.exit is called only for failures (2) or
   * usage errors (9).
   */
  public static void main(String[] args) {
    int exitCode = new RuntimeBuilderCompressor().run(args);
    if (exitCode != 0)
      System.exit(exitCode);
  }

  private RuntimeBuilderCompressor() {
  }

  /**
   * Returns 0 on success, 2 on any build or lookup failure, and 9 (via printUsage) for an unknown
   * switch, a second path argument, or no path at all.
   */
  private int run(String[] args) {
    for (String arg: args) {
      if (arg.startsWith("-")) {

        // The switch name is lowercased after the dash, so '-VERBOSE' also works, while any other
        // switch, such as '-v', ends with usage code 9.
        switch (arg.substring(1).toLowerCase()) {
          case "verbose":
            verbose = true;
            break;
          default:
            return printUsage();
        } // switch
      } else { // if '-' switch
        // Only one positional path is accepted; a second one is treated as a usage error.
        if (this.rootDir != null)
          return printUsage();
        try {
          // A path that exists but is not a directory raises FileNotFoundException, so it is
          // reported through the same catch as an unreadable path.
          this.rootDir = new File(arg).getCanonicalFile();
          if (!this.rootDir.isDirectory())
            throw new FileNotFoundException();
        } catch (IOException e) {
          System.err.println("Root directory for iiziRunCustom " + this.rootDir + ": " + e.getMessage());
          return 2; // RC = 2
        } // try
      } // else if '-' switch
    } // for args
    if (this.rootDir == null)
      return printUsage();

    try {
      // The 'jar' tool is taken from the running JVM's own bin directory, with the platform suffix
      // from SystemConfig appended to the name.
      File jar = new File(System.getProperty("java.home") + "/bin/jar" + SystemConfig.EXE_EXT).getCanonicalFile();
      if (!jar.canExecute()) {
        System.err.println("Cannot find Java 'jar' executable");
        return 2;
      }
      this.jarPath = jar.getPath();
    } catch (IOException e) {
      System.err.println("Cannot find Java 'jar' executable");
      e.printStackTrace(System.err);
      return 2;
    }

    try {
      this.rootDir = this.rootDir.getCanonicalFile();
      this.compressor = Compressor.getInstance(this.rootDir);
      // Backslashes are turned into slashes so that the suffix checks below also match Windows
      // paths.
      String rootPath = this.rootDir.getAbsolutePath().replace('\\', '/');
      if (!rootPath.endsWith("/com.galvedor.js/js/root") && !rootPath.endsWith("/iiziServer/output/root") && !rootPath.endsWith("/tmp/js/root")
              && !rootPath.endsWith("/temp/js/root")) {
        System.err.println("Expected root directory to end with '/com.galvedor.js/js/root' (normal Eclipse Run or Maven Build), '/tmp/js/root' or "
                + "'/temp/js/root' (debugging) or '/iiziServer/output/root' (Server build) but is " + rootPath);
        return 2; // RC = 2
      }
      // Goes up three levels from the root; for example '/w/X/com.galvedor.js/js/root' gives
      // '/w/X', and '/w/iiziServer/output/root' gives '/w'.
      final File iiziRunDir = this.rootDir.getParentFile().getParentFile().getParentFile();
      this.templateDir = findProjectDir(iiziRunDir, 0);
      this.customDir = findProjectDir(iiziRunDir, 1);
      this.develDir = findProjectDir(iiziRunDir, 2);
      // Verify that all source project directories were found.
      if (this.templateDir == null) {
        System.err.println("Failed to locate the iiziRun_CustomizedTemplate"
              + " directory for iiziRun Builder sources. Root path is "
              + this.rootDir + ", found parent " + iiziRunDir);
        return 2;
      }
      if (this.customDir == null) {
        System.err.println("Failed to locate the iiziRun_Custom directory for iiziRun Builder sources. Root path is "
                + this.rootDir + ", found parent " + iiziRunDir);
        return 2;
      }
      if (this.develDir == null) {
        System.err.println("Failed to locate the iiziRunDevel directory for iiziRun Builder sources. Root path is "
                + this.rootDir + ", found parent " + iiziRunDir);
        return 2;
      }

      // The resource directory is resolved next to iiziRun_Custom, so that project's parent fixes
      // where every output below is written.
      final File iiziRunDevelopDir = this.customDir.getParentFile();
      File comGalvedorRunDir = new File(iiziRunDevelopDir, "com.galvedor.run" + File.separatorChar + "runtime-builder" + File.separatorChar
              + "resources").getCanonicalFile();
      // An existing 'dojo.zip' must already be present, so nothing is deleted or written unless
      // the target really is a resource directory; the file is rebuilt further down.
      if (!comGalvedorRunDir.isDirectory() || !new File(comGalvedorRunDir, "dojo.zip").isFile()) {
        System.err.println("Failed to locate 'dojo.zip' in " + "com.galvedor.run resource directory '" + comGalvedorRunDir + "'");
        return 2;
      }

      if (verbose) {
        System.out.println("\nRuntimeBuilderCompressor:");
        System.out.println("-------------------------\n");
      }
      // 'www-js' is deleted and recreated on every run, so only files written during this run
      // remain in it.
      this.jsOutputDir = new File(comGalvedorRunDir, "www-js");
      if (this.jsOutputDir.exists()) {
        if (verbose)
          System.out.println("Deleting previous JS directory in " + this.jsOutputDir);
        Utilities.deleteDirectoryRecursive(this.jsOutputDir.toPath(), null);
      }
      if (!this.jsOutputDir.isDirectory() && !this.jsOutputDir.mkdir()) {
        System.err.println("Failed creating '" + this.jsOutputDir + "' subdirectory");
        return 2;
      }
      // The template's msg.js goes in under a separate name; compressFiles later writes other
      // projects' msg.js files into the same directory as 'msg.js'.
      final File customizedMsgFile = new File(this.templateDir, "www/js/msg.js").getCanonicalFile();
      if (verbose)
        System.out.println("Copying customized '" + customizedMsgFile + "' to 'resources_js/msg-customized.js'");
      Files.copy(customizedMsgFile.toPath(), new File(this.jsOutputDir, "msg-customized.js").toPath(), StandardCopyOption.REPLACE_EXISTING);
      compressJsAndCss();

      File scriptsDir = new File(this.templateDir, "scripts");
      if (!scriptsDir.isDirectory())
        throw new IOException("Missing 'scripts' directory for iiziRun Customized: " + scriptsDir);
      File scriptsFile = new File(comGalvedorRunDir, "scripts.zip");
      if (scriptsFile.exists()) {
        Files.delete(scriptsFile.toPath());
      }
      if (verbose)
        System.out.println(" - Creating Build Scripts ZIP file '" + scriptsFile + "' from '" + this.templateDir
          + "', subdirectory 'scripts' containing 'compress*' files:");

      // Flags 'c', 'f' and 'M' create an archive file without a manifest, and 'v' adds a listing.
      // Running inside templateDir makes every entry start with 'scripts/'. waitFor blocks until
      // jar exits.
      int rc = new ProcessBuilder()
        .directory(this.templateDir)
        .redirectError(Redirect.INHERIT)
        .redirectOutput(Redirect.INHERIT)
        .command(this.jarPath, verbose ? "cvfM" : "cfM", scriptsFile.getAbsolutePath(), "scripts")
        .start()
        .waitFor();

      if (rc != 0) {
        System.err.println("Jar command returned RC = " + rc);
        return 2;
      }

      final File dojoFile = new File(comGalvedorRunDir, "dojo.zip");
      if (dojoFile.exists()) {
        Files.delete(dojoFile.toPath());
      }
      if (verbose)
        System.out.println(" - Creating Dojo ZIP file '" + dojoFile + "'");

      // Runs in develDir/www, so the Dojo archive entries start with 'D/'; collectWebFiles leaves
      // 'www/D' out of the temporary tree for that reason.
      rc = new ProcessBuilder()
        .directory(new File(this.develDir, "www").getCanonicalFile())
        .redirectError(Redirect.INHERIT)
        .redirectOutput(Redirect.INHERIT)
        .command(this.jarPath, verbose ? "cvfM" : "cfM", dojoFile.getAbsolutePath(), "D")
        .start()
        .waitFor();

      if (rc != 0) {
        System.err.println("Jar command returned RC = " + rc);
        return 2;
      }

      //
      // Compress some HTML and JS files:
      //
      File src = new File(this.customDir, "www/index.html").getCanonicalFile();
      // These four outputs are written directly into the resource directory rather than into the
      // temporary tree.
      File tgt = new File(comGalvedorRunDir, "custom-index.html");
      if (verbose)
        System.out.println(" - Compressing " + src + " to " + tgt);
      Compressor.compressHTML(src, tgt, Utilities.UTF8);
      this.compressedCount++;

      src = new File(this.templateDir, "www/index.html").getCanonicalFile();
      tgt = new File(comGalvedorRunDir, "customized-index.html");
      if (verbose) System.out.println(" - Compressing " + src + " to " + tgt);
      Compressor.compressHTML(src, tgt, Utilities.UTF8);
      this.compressedCount++;

      src = new File(this.customDir, "www/js/main.js").getCanonicalFile();
      if (verbose) System.out.println(" - Compressing " + src);
      // main.js from any 'www/js' directory is left out of the temporary tree by compressFiles;
      // only these two copies are compressed, each under its own name.
      compressor.invokeJSCompressor(src, new File(comGalvedorRunDir, "custom-main.js"), Level.SIMPLE);
      this.compressedCount++;

      src = new File(this.templateDir, "www/js/main.js").getCanonicalFile();
      if (verbose) System.out.println(" - Compressing " + src);
      compressor.invokeJSCompressor(src, new File(comGalvedorRunDir, "customized-main.js"), Level.SIMPLE);
      this.compressedCount++;

      if (verbose) System.out.println("\nCompressed " + this.compressedCount + " files.\n");

      // tempDir holds a single 'www' directory built by compressFiles, so running jar inside
      // tempDir with argument 'www' archives the whole compressed tree.
      File jarFile = new File(comGalvedorRunDir, "www.zip");
      if (jarFile.exists()) {
        if (verbose)
          System.out.println("Deleting previous ZIP '" + jarFile + "'");
        Files.delete(jarFile.toPath());
      }
      if (verbose)
        System.out.println("Creating Web Resources ZIP file '" + jarFile + "' for all files 'www/*' in directory '" + this.tempDir + "':");

      rc = new ProcessBuilder()
        .directory(this.tempDir)
        .redirectError(Redirect.INHERIT)
        .redirectOutput(Redirect.INHERIT)
        .command(this.jarPath, verbose ? "cvfM" : "cfM", jarFile.getAbsolutePath(), "www")
        .start()
        .waitFor();

      if (rc != 0) {
        System.err.println("Jar command returned RC = " + rc);
        return 2;
      }

      if (verbose) System.out.println("Deleting temporary directories '" + this.tempDir + "'");
      // The temporary tree is removed only on this success path; an early return or an exception
      // leaves it on disk.
      Utilities.deleteDirectoryRecursive(this.tempDir.toPath(), null);

      if (verbose) System.out.println("\nCompleted successfully!");
      return 0;
    } catch (Throwable e) {
      e.printStackTrace(System.err);
      return 2;
    }

  } // run

  /** Search the project directory in the given directory and up to 4 of its parents.
   */
  private static File findProjectDir(File iiziRunDir, int whichDirInSearchOrder /*0=CustomizedTemplate, 1=Custom, 2=Devel */) {
    // Index 0 selects the template, 1 selects Custom, and any other value selects Devel.
    String projectDirName = whichDirInSearchOrder == 0 ? "iiziRun_CustomizedTemplate" :
        whichDirInSearchOrder == 1 ? "iiziRun_Custom" : "iiziRunDevel";
    int level;
    // Checks the start directory and then up to four of its parents, five directories in all.
    for (level = 0; level < 5; level++) {
      File prjDir = new File(iiziRunDir, projectDirName);
      if (prjDir.isDirectory()) {
        final File wwwDir = new File(prjDir, "www");
        // A directory with the right name but no 'www/js' or 'icons' subdirectory is ignored, and
        // the search goes on one level up.
        if (prjDir.isDirectory() && wwwDir.isDirectory() && new File(wwwDir, "js").isDirectory()
                && new File(prjDir, "icons").isDirectory()) {
          if (whichDirInSearchOrder == 0 || whichDirInSearchOrder == 1)
            return prjDir;
          // iiziRunDevel must also contain the complete web directory structure
          if (new File(wwwDir, "common").isDirectory()
                  && new File(wwwDir, "css").isDirectory()
                  && new File(wwwDir, "D").isDirectory()
                  && new File(wwwDir, "images").isDirectory()
                  && new File(wwwDir, "jquery").isDirectory()
                  && new File(wwwDir, "jsc").isDirectory()
                  && new File(wwwDir, "jsr").isDirectory()) {
            return prjDir;
          }
          // A Devel candidate that passes the first check but lacks any of the extra 'www'
          // subdirectories ends the search with null instead of climbing further.
          return null;
        }
      }
      iiziRunDir = iiziRunDir.getParentFile();
      // getParentFile returns null at the filesystem root, which ends the search before five
      // levels.
      if (iiziRunDir == null)
        break;
    } // for level
    return null;
  } // findProjectDir

  private static int printUsage() {
    System.err.println("RuntimeBuilderCompressor: syntax: RuntimeBuilderCompressor [-verbose] path-to-a-project");
    // Exit code 9 marks a command-line error, distinct from the build failure code 2.
    return 9;
  }

  /** Process all subdirectories of 'www' in the iiziRunDevel, iiziRun_Custom and iiziRun_CustomizedTemplate projects to:
   * <ul>
   * <li><bold>Compress CSS files</bold> to &lt;temp&gt;/path between project and file name.css</li>
   * <li><bold>Compress JS files</bold> to &lt;temp&gt;/path between project and file name.js</li>
   * <li><bold>Copy other files</bold></li>
   * </ul>
   *
   */
  private void compressJsAndCss() throws IOException {
    if (verbose)
      System.out.println("Compressing JS and CSS files from " + this.develDir + ", " + this.customDir);

    // Collect the directories in each input project and compress all CSS and JS files, later projects overriding earlier ones:
    this.tempDir = Files.createTempDirectory("RuntimeBuilder").toFile().getCanonicalFile();
    // Order matters: projects are written Devel, then Custom, then the template, so for the same
    // relative path the later project's file is written last.
    final File[] projectDirs = { this.develDir, this.customDir, this.templateDir };
    for (File projectDir: projectDirs) {
      final LinkedHashMap<String, File> webDirs = new LinkedHashMap<>();
      // Images are skipped only for the Devel project; 'www/images' from the other two projects is
      // still processed.
      collectWebFiles(projectDir.getCanonicalPath(), new File(projectDir, "www"), webDirs, projectDir == this.develDir);
      // Each key is a path relative to the project, such as 'www/css', so output goes to the same
      // relative place under tempDir.
      for (Map.Entry<String, File> entry: webDirs.entrySet()) {
        compressFiles(entry.getValue(), new File(this.tempDir, entry.getKey()));
      }
    }

  }

  /** Collect all directories to process
   */
  private static void collectWebFiles(String rootPath, File dir, LinkedHashMap<String, File> files, boolean skipImage) throws IOException {
    // Strips the project path and one separator; for root '/p/Dev' and dir '/p/Dev/www/css' the
    // key becomes 'www/css' in native separators.
    String relPath = dir.getCanonicalPath();
    if (!relPath.startsWith(rootPath))
      throw new IOException("Directory " + dir.getAbsolutePath() + " does not start with " + rootPath);
    relPath = relPath.substring(rootPath.length() + 1);
    String entryName = relPath.replace('\\', '/');
    // Dojo is left out in every project; because it returns here, none of its subdirectories are
    // visited either.
    if (entryName.equals("www/D") || entryName.startsWith("www/D/")) {
      ; // Dojo: skip this directory
    } else if (skipImage && (entryName.equals("www/images") || entryName.startsWith("www/images/"))) {
      ; // Images: skip this directory
    } else {
      // Each directory is stored before its children, and the LinkedHashMap keeps that discovery
      // order for compressFiles.
      files.put(relPath, dir);

      final File[] dirFiles = dir.listFiles();
      if (dirFiles != null) { // if directories are accessible
        for (File subdir: dirFiles) {
          // Only directories are followed; subversion metadata directories are skipped.
          if (subdir.isDirectory() && !subdir.getName().startsWith(".svn")) {
            collectWebFiles(rootPath, subdir, files, skipImage);
          } // if sub-directory
        } // for subdir
      } // if directories accessible
   } // if copy contents
  } // collectWebFiles

  /** Compress the content of a directory.
   */
  private void compressFiles(File srcDir, File tgtDir) throws IOException {
    File[] files = srcDir.listFiles();
    // listFiles returns null when srcDir is not a directory or cannot be read, so such directories
    // are skipped without error.
    if (files == null)
      return; // no files to process

    if (verbose)
      System.out.println(" - Processing directory " + srcDir);

    File tgt;
    for (File file: files) {
      if (!file.isDirectory()) {
        String fileName = file.getName();
        if (!fileName.startsWith(".svn")) {
          // The target directory is created only when srcDir holds at least one regular non-'.svn'
          // file, so empty source directories produce nothing.
          if (!tgtDir.isDirectory()) {
            try {
              Files.createDirectories(tgtDir.toPath());
            } catch (InvalidPathException e) {
              throw new IOException("Cannot create destination directory: Invalid path \"" + tgtDir + "\"", e);
            }
          }
          // Files that sit directly in a 'www' directory are not written, but the directory is
          // still created above, which gives the 'www' root that the zip step needs.
          if (!srcDir.getPath().replace('\\', '/').endsWith("/www")) {
            tgt = new File(tgtDir, fileName);
            String lFileName = fileName.toLowerCase();
            // The extension check is case-insensitive, so 'A.CSS' is also sent to the CSS
            // compressor.
            if (lFileName.endsWith(".css")) {
              if (verbose)
                System.out.println(" - Compressing CSS file " + tgt);
              compressor.invokeCSSCompressor(file, tgt);
              this.compressedCount++;
            } else {

              File outFile = tgt;
              String remark = "";
              boolean copyAsIs = false;
              // '.min.js' files fall through to the plain copy, so already-minified scripts are
              // not compressed again.
              if (lFileName.endsWith(".js") && !lFileName.endsWith(".min.js")) {
                // Special handling applies only inside a directory whose path ends in '/www/js'.
                if (srcDir.getPath().replace('\\', '/').endsWith("/www/js")) {
                  // The name check here is case-sensitive, while the main.js check below uses the
                  // lowercased name.
                  if (copiedJsFiles.contains(fileName)) {
                    // msg.js and setup.js are sent to 'www-js' instead of the temporary tree, and
                    // a later project's copy replaces an earlier one.
                    outFile = new File(this.jsOutputDir, fileName);
                    remark = " to " + outFile;
                    copyAsIs = true;
                  } else if (lFileName.equals("main.js")) {
                    continue;
                  }
                }
                if (!copyAsIs) {
                  if (verbose)
                    System.out.println(" - Compressing JS file " + tgt);
                  compressor.invokeJSCompressor(file, tgt, Level.SIMPLE);
                  this.compressedCount++;
                  // Skips the copy step, because the compressor has already written the target.
                  continue;
                }
              }

              if (verbose)
                System.out.println(" - Copying file " + tgt + remark);
              // failedFile starts as the source, so a bad source path is named in the error. It
              // switches to the target once the source path has been converted.
              File failedFile = file;
              try {
                Path srcPath = file.toPath();
                failedFile = outFile;
                // REPLACE_EXISTING lets a later project overwrite an earlier one's file, and
                // COPY_ATTRIBUTES keeps file attributes such as the modification time.
                Files.copy(srcPath, outFile.toPath(), StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
              } catch (InvalidPathException e) {
                throw new IOException("Failed copying files: Invalid path \"" + failedFile + "\"", e);
              } // try
            } // if not CSS
         } // if srcDir is not 'www'
        } // if !fileName.startsWith(".svn")
      } // if !isDirectory()
    } // for file

  } // compressFiles

} // RuntimeBuilderCompressor
