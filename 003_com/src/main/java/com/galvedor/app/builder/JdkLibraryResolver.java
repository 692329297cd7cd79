package com.galvedor.app.builder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.FileSystems;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Command line helper processing ProGuard settings files:
 * when JDK 25 or higher is not built with module files, this tool
 * extracts JAR libraries from the java modules files and replaces the tag <java.home>/jmods with a
 * direct path.
 * When the JDK 25 (or higher) is configured with module files, the resolution is left to ProGuard
 * and this tool does not modify the settings file.
 * When the JDK is lower than version 25, this tool does not modify the settings file.
 */
public class JdkLibraryResolver {
	private JdkLibraryResolver() {
	}

	/**
	 * JdkLibraryResolver <proguard-settings-file>
	 *
	 * @param args the ProGuard settings file
	 */
	public static void main(String[] args) {
		try {
			if (args.length != 1) {
				throw new IOException("Usage: JdkLibraryResolver <proguard-settings-file>");
			}

			File settingsFile = new File(args[0]).getCanonicalFile();

			if (!settingsFile.isFile()) {
				throw new IOException("File '" + settingsFile.getPath() + "' does not exist");
			}

			File outFile = new File(settingsFile.getParentFile(), settingsFile.getName() + "-jmods");

			File javaHome = new File(System.getProperty("java.home")).getCanonicalFile();

			String content = Files.readString(settingsFile.toPath(), StandardCharsets.UTF_8);

			String replacement = null;

			// Acts only when the running JVM is 25 or newer, its own home has no java.base.jmod,
			// and the settings use the tag. Otherwise the content is copied unchanged.
			if ((Runtime.version().feature() >= 25) && (!new File(javaHome, "jmods/java.base.jmod").isFile())
					&& (content.contains("<java.home>/jmods"))) {
				final String libraryPath = resolveLibraryPath(javaHome, null).getPath();
				replacement = libraryPath;

				// Paths containing a space are quoted so that ProGuard reads them as a single
				// path.
				if (replacement.indexOf(' ') >= 0) {
					replacement = '"' + replacement + '"';
				}

				// A per-module entry '<java.home>/jmods/X.jmod' names the X.jar that the library directory holds
				content = Pattern.compile("<java\\.home>/jmods/([\\w.]+)\\.jmod").matcher(content).replaceAll(r -> {
					String jar = libraryPath + File.separatorChar + r.group(1) + ".jar";
					// quoteReplacement is needed because replaceAll treats '$' and '\' as special,
					// and Windows paths contain '\'.
					return Matcher.quoteReplacement(jar.indexOf(' ') >= 0 ? '"' + jar + '"' : jar);
				});
				// This must run after the per-module pass. Otherwise
				// "<java.home>/jmods/java.sql.jmod" would become "<dir>/java.sql.jmod", which does
				// not exist in the jar directory.
				content = content.replace("<java.home>/jmods", replacement);
			}

			// Always writes the sibling "<name>-jmods" file, even when nothing changed. The input
			// settings file is never modified.
			Files.writeString(outFile.toPath(), content, StandardCharsets.UTF_8);

			System.out.println(replacement == null
					? "No change required, copied '" + settingsFile.getName() + "' to '" + outFile.getName() + "'"
					: "Replaced '<java.home>/jmods' with '" + replacement + "' in '" + outFile.getName() + '\'');
		}
		catch (Exception ex) {
			System.err.println("JdkLibraryResolver: " + ex.getMessage());
			System.exit(1);
		}
	}

	/** Resolves the classes library associated to the given java home directory provided in <em>javaHome</em>: for
	 * regular JDK, the <em>jmods</em> directory of <em>javaHome</em> is immediately returned (modules are handled by
	 * ProGuard). For alternative JDK implementations without module files, this tool extracts classes as .jar
	 * libraries from the java modules files.
	 * The libraries .jar are extracted to a directory then cached in ~/.iizi/jdk-lib-cache/ in order to reuse them for
	 * next invocations of the ProGuard library resolver.<br>
	 * When <em>monitor</em> is not null, it is checked for cancellation and notified after each extracted module.
	 * @param javaHome a directory to a JDK installation
	 * @param monitor the progress monitor, can be null
	 * @return The directory containing resolved library modules (the <em>jmods</em> directory if modules were not
	 *         extracted)
	 * @throws IOException in case of failure
	 */
	public static File resolveLibraryPath(File javaHome, IAppBuildMonitor monitor) throws IOException {
		final var jdkHome = javaHome.getCanonicalFile();
		final var jmodsDir = new File(jdkHome, "jmods");

		if (new File(jmodsDir, "java.base.jmod").isFile()) {
			// Modules are recognized by ProGuard
			return jmodsDir;
		}

		// A JDK home is recognised only if it has both a "release" file and "lib/modules".
		if (!(new File(jdkHome, "release").isFile() && new File(jdkHome, "lib/modules").isFile())) {
			throw new IOException("File '" + jdkHome.getPath() + "' is not a JDK home directory");
		}

		final var cacheRoot = new File(new File(System.getProperty("user.home"), ".iizi/jdk-lib-cache"),
				computeCacheName(jdkHome));

		// java.base.jar marks a complete cache. The directory only appears at this name through
		// the move below, after every jar is written.
		if (hasCachedJars(cacheRoot)) {
			// Cached version of the JDK libraries is present
			return cacheRoot;
		}

		// The pid and nanoTime suffix keeps concurrent extractions from writing into the same
		// directory.
		final var outputDir=  new File(cacheRoot.getPath() + ".tmp-" + ProcessHandle.current().pid() + "-"
				+ System.nanoTime());

		try {
			copyModulesToJars(jdkHome, outputDir, monitor);

			try {
				Files.move(outputDir.toPath(), cacheRoot.toPath(), StandardCopyOption.ATOMIC_MOVE);
			}
			catch (IOException ex) {
				// If the move fails but another process already published a complete cache, that
				// cache is used instead.
				if (!hasCachedJars(cacheRoot)) {
					throw ex;
				}
			}
		}
		finally {
			// After a successful move this path no longer exists, so the delete does nothing.
			// After a failure or cancel it removes the partial output.
			deleteRecursively(outputDir);
		}

		return cacheRoot;
	}

	private static boolean hasCachedJars(File cacheRoot) {
		return new File(cacheRoot, "java.base.jar").isFile();
	}

	/**
	 * Builds "implementor-version-arch", lowercased, with other characters replaced by '-'. For
	 * example, IMPLEMENTOR="Eclipse Adoptium", JAVA_VERSION="25", OS_ARCH="x86_64" gives
	 * "eclipse-adoptium-25-x86_64".
	 */
	private static String computeCacheName(File jdkHome) throws IOException {
		String implementor = null;
		String javaVersion = null;
		String osArch = null;

		for (var propLine : Files.readAllLines(new File(jdkHome, "release").toPath(), StandardCharsets.UTF_8)) {
			var idx = propLine.indexOf('=');

			// Skips lines with no '=' and lines with an empty key.
			if (idx <= 0) {
				continue;
			}

			var prop = propLine.substring(0, idx).trim();
			var val = propLine.substring(idx + 1).trim();

			if ((val.length() >= 2) && (val.charAt(0) == '\"') && val.endsWith("\"")) {
				val = val.substring(1, val.length() - 1);
			}

			switch (prop) {
				case "IMPLEMENTOR":
					implementor = val;
					break;
				case "JAVA_VERSION":
					// JAVA_RUNTIME_VERSION wins over JAVA_VERSION whatever their order in the
					// file.
					if (javaVersion == null) {
						javaVersion = val;
					}
					break;
				case "JAVA_RUNTIME_VERSION":
					javaVersion = val;
					break;
				case "OS_ARCH":
					osArch = val;
					break;
			}
		}

		if (javaVersion == null) {
			throw new IOException("No Java version found in '" + jdkHome.getPath() + "/release'");
		}

		String name = (implementor == null ? "unknown" : implementor) + "-" + javaVersion + "-" + (osArch == null ? "unknown": osArch);
		var sb = new StringBuilder(name.length());

		for (int idx = 0, len = name.length() ; idx < len ; ++ idx) {
			char c = Character.toLowerCase(name.charAt(idx));

			sb.append(((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || (c == '.') || (c == '+') || (c == '_') || (c == '-')) ? c : '-');
		}

		return sb.toString();
	}

	private static void copyModulesToJars(File jdkHome, File outputDir, IAppBuildMonitor monitor) throws IOException {
		Files.createDirectories(outputDir.toPath());

		// The java.home option makes the jrt filesystem read the modules image of jdkHome rather
		// than that of the running JVM.
		Map<String, String> fsEnv = Collections.singletonMap("java.home", jdkHome.getPath());

		try (var fs = FileSystems.newFileSystem(URI.create("jrt:/"), fsEnv)) {
			var modules = new ArrayList<Path>();

			try (var ds = Files.newDirectoryStream(fs.getPath("/modules"))) {
				for (Path e : ds) {
					modules.add(e);
				}
			}

			// Sorting modules and entries gives the same processing order and jar contents on
			// every run.
			Collections.sort(modules);

			for (var mod : modules) {
				// Cancellation is checked once per module. The partial output is removed by the
				// caller's finally block.
				if ((monitor != null) && monitor.isCanceled()) {
					throw new IOException("Operation canceled");
				}

				var entries = new ArrayList<Path>();

				collectClassFiles(mod, entries);
				Collections.sort(entries);

				var jar = new File(outputDir, mod.getFileName().toString() + ".jar");

				try (var jos = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(jar)))) {
					for (var f : entries) {
						// Entry names are relative to the module root, for example
						// "java/lang/Object.class".
						jos.putNextEntry(new JarEntry(mod.relativize(f).toString()));
						Files.copy(f, jos);
						jos.closeEntry();
					}
				}
				
				if (monitor != null) {
					monitor.worked(1);
				}
			}
		}
	}

	private static void collectClassFiles(Path dir, List<Path> out) throws IOException {
		try (var ds = Files.newDirectoryStream(dir)) {
			for (var e : ds) {
				if (Files.isDirectory(e)) {
					collectClassFiles(e, out);
				}
				else {
					String fn = e.getFileName().toString();

					// Only class files are copied, and module-info.class is left out, so the jars
					// carry no resources or module descriptors.
					if (fn.endsWith(".class") && !fn.equals("module-info.class")) {
						out.add(e);
					}
				}
			}
		}
	}

	/**
	 * Deletion failures are ignored. A missing path is a no-op.
	 */
	private static void deleteRecursively(File f) {
		File[] children = f.listFiles();

		if (children != null) {
			for (var c : children) {
				deleteRecursively(c);
			}
		}

		f.delete();
	}
}
