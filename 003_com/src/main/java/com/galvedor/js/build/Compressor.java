package com.galvedor.js.build;

import com.galvedor.ILog;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;
import com.galvedor.js.build.compressors.HtmlCompressor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs the CSS and JS compressors as child Java processes and compresses HTML in this process.
 * compressionDisabled switches all three to plain copying.
 */
public class Compressor {

  private static Compressor instance = null;

  /**
   * If the constructor throws, instance stays null and the next call tries again. After creation,
   * the argument is ignored.
   */
  public static Compressor getInstance(File classDirectory) throws IOException {
    if (instance == null) {
      synchronized (Compressor.class) {
        if (instance == null)
          instance = new Compressor(classDirectory);
      }
    }
    return instance;
  }


  // Compilation levels passed to the closure compiler
  public enum Level {WHITESPACE_ONLY, SIMPLE}

  // Set to true disables compression for CSS, JS and HTML:
  static boolean compressionDisabled = false;

  private final String cssCompressorJar;
  private final String jsCompressorJar;


  private static String resolveJarPath(String localJarFilePath, String jarDescription) throws FileNotFoundException {
    try {
      // Only a resource that is a plain file works. A jar: URL makes new File(uri) throw, and that
      // is reported as FileNotFoundException.
      URL url = Compressor.class.getClassLoader().getResource(localJarFilePath);
      if (url != null) {
        URI uri = url.toURI();
        File file = new File(uri);
        if (file.isFile())
          return file.getCanonicalPath();
      }
    } catch (Exception ignored) {
    }
    throw new FileNotFoundException(jarDescription + " Jar file '" + localJarFilePath + "' is not found");
  }  // resolveJarPath(localJarFilePath: String, jarDescription: String): String


  // Create a new Compressor instance.
  // If the CSS or JS compressor jar is not found as a file resource of the class loader,
  // this constructor throws a java.io.FileNotFoundException.
  // @param classDirectory not used; may be null.
  private Compressor(File classDirectory) throws FileNotFoundException {
    String clsStylesheetJarPath = "load/closure-stylesheets-1.5.0-jar-with-dependencies.jar";
    this.cssCompressorJar = resolveJarPath(clsStylesheetJarPath, "CSS compressor");
    String closureCompilerJarPath = "load/closure-compiler-v20260826.jar";
    this.jsCompressorJar = resolveJarPath(closureCompilerJarPath, "JS compressor");
  } // Compressor(classDirectory: File)


  /**
   * Invoke CSS compressor with CSS files found in the parent directory of sourceFile.
   *
   * @param sourceFile       file whose name (up to the first '.') prefixes the temp file and whose parent holds the css files
   * @param cssFileNames     names of css files to compress (relative to the parent of sourceFile)
   * @return temp (or compressed) file
   */
  public File invokeCSSCompressor(File sourceFile, List<String> cssFileNames) throws IOException {
    String contextDirName = sourceFile.getName();
    // The prefix is the file name up to its first '.'. For example, "main.page.html" gives
    // "iiziCompress-main-". A name without '.' makes substring throw.
    String iizCompressTempPrefix = "iiziCompress-" + contextDirName.substring(0, contextDirName.indexOf('.')) + '-';
    // The caller owns the returned temp file and must delete it.
    File cssFile = File.createTempFile(iizCompressTempPrefix, ".css");
    invokeCSSCompressor(sourceFile.getParentFile(), cssFile, cssFileNames);
    return cssFile;
  } // invokeCSSCompressor(contextDir: File)

  /**
   * Invoke CSS compressor with a single CSS file.
   *
   * @param sourceCssFile single CSS file to compress
   * @param cssFile file where to store compressed css (or plain) contents
   */
  public void invokeCSSCompressor(File sourceCssFile, File cssFile) throws IOException {
    // The canonical parent becomes the working directory of the compressor, and the bare name is
    // resolved against it.
    File canonicalFile = Utilities.getCanonicalFile(sourceCssFile);
    File parentFile = canonicalFile.getParentFile();
    List<String> fileNames = new ArrayList<>();
    fileNames.add(canonicalFile.getName());
    invokeCSSCompressor(parentFile, cssFile, fileNames);
  }

  /**
   * Invoke CSS compressor.
   *
   * @param contextDir root directory where cssFiles are found and where the cssFile can be placed
   * @param cssFile    file where to store compressed contents
   * @param cssFiles   names of CSS files to compress (relative to contextDir)
   */
  public void invokeCSSCompressor(File contextDir, File cssFile, List<String> cssFiles) throws IOException {
    // With compression off, the files are joined in list order. Each one is preceded by a comment
    // that names its canonical path.
    if (compressionDisabled) {
      File file = null;
      try (FileOutputStream fos = new FileOutputStream(cssFile)) {
        for (String fileName : cssFiles) {
          // file records the current entry so that an InvalidPathException message can name it.
          file = new File(contextDir, fileName).getCanonicalFile();
          fos.write(("/* CSS file " + file.getPath() + " */\n\n").getBytes(Utilities.UTF8));
          fos.write(Files.readAllBytes(file.toPath()));
          fos.write('\n');
        }
      } catch (IOException ex) {
        throw ex;
      } catch (InvalidPathException ex) {
        if (file != null)
          throw new IOException("Invalid path \"" + file.getPath() + "\"", ex);
        throw new IOException("Invalid path", ex);
      }

    } else {
      List<String> commands = new ArrayList<>();
      // Uses the java executable of the running JVM, so the child runs on the same runtime.
      commands.add(System.getProperty("java.home") + File.separator +
              "bin" + File.separator + "java");
      commands.add("-jar");
      commands.add(cssCompressorJar);
      commands.add("--allow-unrecognized-functions");
      commands.add("--allow-unrecognized-properties");
      // The names stay relative. They resolve against contextDir because that is the process
      // working directory.
      commands.addAll(cssFiles);

      ILog.INFO(getClass(), "Invoking CSS compressor: " + String.join(" ", commands));

      File stderrFile = File.createTempFile("iiziCompress-CSS-stderr-", ".out");
      try {
        ProcessBuilder p = new ProcessBuilder(commands);
        p.directory(contextDir);
        // Both streams go to files, so no pipe has to be drained while waitFor blocks. The
        // compressed CSS is the stdout of the tool.
        p.redirectError(stderrFile);
        p.redirectOutput(cssFile);

        Map<String, String> env = p.environment();
        // The child starts with an empty environment. It needs only the full java path and its
        // arguments.
        env.clear();
        Process process = p.start();
        try {
          process.waitFor();
        } catch (InterruptedException ex) {
          // On interrupt, the child is killed and waited for, and partial output is deleted before
          // the IOException.
          process.destroyForcibly();
          try {
            process.waitFor();
          } catch (InterruptedException ex1) {
          }
          cssFile.delete();
          throw new IOException("Compress process interrupted", ex);
        }
        int exitCode = process.exitValue();
        // stderr is logged before the failure is thrown, so its text is kept after the finally
        // deletes the file.
        logCompressorOutput("CSS", exitCode, stderrFile);
        if (exitCode != 0) {
          System.err.println("Errornous CSS output = " + cssFile.getAbsolutePath());
          throw new IOException("Failed CSS compression, return code " + exitCode);
        }
      } finally {
        stderrFile.delete();
      }
    }
  } // invokeCSSCompressor(contextDir: File, cssFile: File, cssFiles: List<String>)

  private void logCompressorOutput(String tool, int exitCode, File stderrFile) {
    if (stderrFile.length() > 0L) {
      StringBuilder buf = new StringBuilder(); // stderr contents
      try (BufferedReader br = new BufferedReader(
              new InputStreamReader(new FileInputStream(stderrFile), Utilities.UTF8))) {
        for (; ; ) {
          String line = br.readLine();
          if (line == null)
            break;
          buf.append(line).append('\n');
        }
      } catch (IOException ex) {
        // If reading fails, the text already read is kept, followed by a separator and the error.
        if (buf.length() > 0)
          buf.append("...\n---\n");
        buf.append("Error reading stderr file: " + ex);
      }
      // A zero exit with stderr text is logged as a warning, not a failure.
      if (exitCode > 0) { // Compression actually failed
        ILog.SEVERE(getClass(), "Failed " + tool + " compression of file " +
                stderrFile + ", return code " + exitCode + ":\n    " +
                buf.toString().replace("\n", "\n    "));
      } else if (!buf.isEmpty()) {
        ILog.WARNING(getClass(), tool + " compression resulted in warnings: " +
                stderrFile + "\n:    " +
                buf.toString().replace("\n", "\n    "));
      }
    } else if (exitCode > 0) { // Compression failed without stderr contents
      ILog.SEVERE(getClass(), "Failed " + tool + " compression of file " +
              stderrFile + ": return code " + exitCode);
    }
  } // logCompressorOutput(tool: String, exitCode: int, stderrFile: File)

  /**
   * Invoke JavaScript compressor with one or more JavaScript files.
   *
   * @param sourceFile file whose name (up to the first '.') prefixes the temp file and whose parent holds the JS files
   * @param jsFileNames names of javascript files to compress (relative to the parent of sourceFile)
   * @param level       compiler level
   * @return temporary JS file with compressed contents
   */
  public File invokeJSCompressor(File sourceFile, List<String> jsFileNames, Level level)
          throws IOException {
    String contextDirName = sourceFile.getName();
    String iizCompressTempPrefix = "iiziCompress-" + contextDirName.substring(0, contextDirName.indexOf('.')) + '-';
    File jsFile = File.createTempFile(iizCompressTempPrefix, ".js");
    invokeJSCompressor(sourceFile.getParentFile(), jsFile, level, jsFileNames);
    return jsFile;
  } // invokeJSCompressor(sourceFile: File, jsFileNames: List<String>, level: Level): File

  /**
   * Invoke JavaScript compressor with single JavaScript file.
   *
   * @param jsFile path of the JavaScript file to compress
   * @param level  compiler level
   */
  public void invokeJSCompressor(File jsFile, File plainJSFile, Level level) throws IOException {
    File contextDirectory = jsFile.getParentFile();
    List<String> jsFileNames = new ArrayList<>();
    // Path.resolve returns an absolute path unchanged, so this entry ignores the context
    // directory.
    String jsFilePath = jsFile.getAbsolutePath();
    jsFileNames.add(jsFilePath);
    invokeJSCompressor(contextDirectory, plainJSFile, level, jsFileNames);
  } // invokeJSCompressor(jsFile: File, compiledJSFile: File, level: Level)

  /**
   * Invoke JavaScript compressor with one or more JavaScript files.
   *
   * @param jsDir           root directory where JavaScript files are found
   * @param plainJSFile     file where to store the compressed (or plain) output
   * @param level           compiler level
   * @param jsFileNameParts names of the JavaScript files (relative to jsDir when more than one)
   */
  public void invokeJSCompressor(File jsDir, File plainJSFile, Level level,
                                 List<String> jsFileNameParts) throws IOException {
    if (compressionDisabled) {
      File file = null;
      try {
        if (jsFileNameParts.size() == 1) {
          // A null jsDir is allowed only here. The name is then taken relative to the current
          // directory of the JVM.
          file = jsDir == null ? new File(jsFileNameParts.get(0)) : jsDir.toPath().resolve(jsFileNameParts.get(0)).toFile();
          Files.copy(file.toPath(), plainJSFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
          try (FileOutputStream fos = new FileOutputStream(plainJSFile)) {
            for (String fileName : jsFileNameParts) {
              file = new File(jsDir, fileName);
              fos.write(("/* JS file " + file.getCanonicalPath() + " */\n\n").getBytes(Utilities.UTF8));
              fos.write(Files.readAllBytes(file.toPath()));
              fos.write('\n');
            }
          }
        }
      } catch (IOException ex) {
        throw ex;
      } catch (InvalidPathException ex) {
        if (file != null)
          throw new IOException("Invalid path \"" + file.getPath() + "\"", ex);
        throw new IOException("Invalid path", ex);
      }

    } else { // compressionDisabled == false
      // True when the single input is given to the compiler from its own path, with no combined
      // temp file.
      boolean outputIsInputFile = jsFileNameParts.size() == 1;

      File currentJSFile = null; // JS file passed to the compiler: the single input file or a temp file with all files combined
      File stderrFile = null;
      File file = null;
      int exitCode = 0;
      try {
        stderrFile = File.createTempFile("iiziCompress-JS-stderr-", ".out");
        StringBuilder sb = new StringBuilder();
        if (outputIsInputFile) {
          currentJSFile = Utilities.getCanonicalFile(jsDir.toPath().resolve(jsFileNameParts.get(0)).toFile());
          sb.append(currentJSFile.getPath());
        } else {
          // Combine multiple files into one temp file, wrapped in a function:
          currentJSFile = Utilities.getCanonicalFile(File.createTempFile("izCompress-", ".js"));
          try (FileOutputStream fos = new FileOutputStream(currentJSFile)) { // All JS files concatenated
            // Inside this wrapper, the four names are function parameters. The top-level
            // declarations of each file become locals of the function rather than globals.
            fos.write("(function(window,document,location,navigator){".getBytes(StandardCharsets.US_ASCII));
            for (String fileName : jsFileNameParts) {
              file = Utilities.getCanonicalFile(new File(jsDir, fileName));
              String filePath = file.getPath();
              sb.append("\n - ").append(filePath);
              fos.write(("\n/* JavaScript file \"" + filePath + "\" */\n").getBytes(Utilities.UTF8));
              fos.write(Files.readAllBytes(file.toPath()));
              fos.write('\n');
            }
            fos.write("\n})(window,document,location,navigator);".getBytes(StandardCharsets.US_ASCII));
          }
        }

        List<String> commands = new ArrayList<>();
        commands.add(System.getProperty("java.home") + File.separator +
                "bin" + File.separator + "java" + SystemConfig.EXE_EXT);
        // Gives the compiler a 2 GB heap.
        commands.add("-Xmx2g");
        commands.add("-jar");
        commands.add(jsCompressorJar);
        commands.add("--charset");
        commands.add("UTF-8");
        commands.add("--compilation_level");
        commands.add(level.name());
        commands.add("--language_in");
        commands.add("ECMASCRIPT_2020");
        commands.add("--language_out");
        commands.add("ECMASCRIPT_2020");
        commands.add("--rewrite_polyfills"); // Do not add polyfills
        commands.add("false");
        commands.add("--inject_libraries");
        commands.add("false"); // Do not inject JS libs
        commands.add("--dependency_mode");
        commands.add("NONE");

        commands.add("--js");
        // Only one --js argument is passed: either the single input or the combined temp file.
        commands.add(currentJSFile.getPath());


        if (outputIsInputFile) {
          ILog.INFO(getClass(), "Invoking JS compressor: " + String.join(" ", commands) +
                  " for file: " + sb);
        } else {
          ILog.INFO(getClass(), "Invoking JS compressor: " + String.join(" ", commands) +
                  " for files:" + sb);
        }
        ProcessBuilder p = new ProcessBuilder(commands);
        p.directory(jsDir);
        p.redirectOutput(plainJSFile);
        p.redirectError(stderrFile);
        Map<String, String> env = p.environment();
        // The child starts with an empty environment, as in the CSS branch.
        env.clear();
        Process process = p.start();
        try {
          process.waitFor();
        } catch (InterruptedException ex) {
          process.destroyForcibly();
          try {
            process.waitFor();
          } catch (InterruptedException ex1) {
          }
          throw new IOException("Compress process interrupted", ex);
        }
        exitCode = process.exitValue();
        logCompressorOutput("JS", exitCode, stderrFile);
        if (exitCode != 0) {
          if (plainJSFile.length() > 0) {
            // Example: output "/tmp/a.js" gets its stderr copied to "/tmp/a.js.err". This happens
            // only when the compiler wrote some output.
            String stderrFilePath = plainJSFile.getAbsolutePath() + ".err";
            Files.copy(stderrFile.toPath(), new File(stderrFilePath).toPath(), StandardCopyOption.REPLACE_EXISTING);
            throw new IOException("Failed JS compression, return code " + exitCode +
                    ", see file contents of stderr in path " + stderrFilePath +
                    " and JS code in " + currentJSFile);
          } else {
            throw new IOException("Failed JS compression, return code " + exitCode +
                    ", see file contents in temp-file of JS code in " + currentJSFile);
          }
        }
      } catch (IOException ex) {
        // exitCode is set before the throws above, so after a compiler failure the combined file
        // and stderr are kept. After an interrupt, exitCode is still 0 and both are deleted.
        if (exitCode != 0) {
          // Keep the files for inspection
          stderrFile = null;
          currentJSFile = null;
        }
        throw ex;
      } catch (InvalidPathException ex) {
        if (file != null)
          throw new IOException("Invalid path \"" + file + "\"", ex);
        throw new IOException("Invalid path", ex);
      } finally {
        // Only the combined temp file is deleted. A single input file is the source of the caller
        // and is never removed.
        if (!outputIsInputFile && currentJSFile != null) // jsFileNames.size() > 1: delete the temp file
          currentJSFile.delete();
        if (stderrFile != null)
          stderrFile.delete();
      }
    }
  } // invokeJSCompressor(jsDir: File, plainJSFile: File, level: Level, jsFileNameParts: List<String>)


  /**
   * Compress HTML page.
   *
   * @param file       the HTML file
   * @param targetFile output file
   * @param charset    The charset to use for reading/writing the file; or null for default UTF-8
   */
  public static void compressHTML(File file, File targetFile, Charset charset) throws IOException {
    // A null charset means UTF-8 for both reading and writing.
    if (charset == null)
      charset = Utilities.UTF8;
    try {
      // The whole file is read before the target is written, so file and targetFile may be the
      // same path.
      String html = Files.readString(file.toPath(), charset);
      html = compressHTML(html);
      Files.writeString(targetFile.toPath(), html, charset, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    } catch (InvalidPathException ex) {
      throw new IOException("Invalid path \"" + file.getPath() + "\"", ex);
    }
  } // compressHTML(file: File, targetFile: File, charset: Charset)


  /**
   * Compress HTML page.
   *
   * @param textSource html
   */
  public static String compressHTML(String textSource) throws IOException {
    // With compression off, the text is returned as given, even null.
    if (compressionDisabled)
      return textSource;

    try {
      HtmlCompressor compressor = new HtmlCompressor();
      if (textSource == null)
        throw new IOException("input HTML source is null");
      String result = compressor.compress(textSource);
      if (result == null)
        throw new IOException("compressedHtml is null");
      return result;
    } catch (Throwable ex) {
      // The message holds the full HTML source, so it can be large.
      throw new IOException("Failed HTML compression:\n\n" + textSource, ex);
    }
  } // compressHTML(textSource: String): String

} // class Compressor
