/*
 * Builds an app jar from a copy of the sample module project, then starts a child JVM whose main
 * loads the system app, the server configuration and two apps from the sample. One app comes from
 * the project directory and one from the jar; main checks their content and the hot redeploy of
 * the directory app. A separate test checks that conflicting module directories and jars with
 * incomplete manifests are refused. The child prints "SCENARIO PASSED" and disposes the server for
 * exit value 0, or prints any failure and halts with 1, and the parent checks both.
 */
package com.galvedor.server.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.RunMode;
import com.galvedor.app.builder.ApplicationDistributorCommandLine;
import com.galvedor.jetty.WSJarResourceFile;
import com.galvedor.prop.FolderURIPropCnr;
import com.galvedor.prop.KStringProp;
import com.galvedor.server.JettyRunConfiguration;
import com.galvedor.ws.prop.WebServiceProp;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AlgorithmParameters;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.EllipticCurve;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loads the sample module project (src/test/resources/apploading/Sample) as the server's start does behind the licence
 * check, from its directory and from the app jar that ApplicationDistributorCommandLine builds. The server is a
 * singleton that ends its JVM when disposed, so the start runs in a JVM of its own ({@link #main}).
 */
class AppLoadingTest {
    @TempDir
    Path dir;

    /**
     * The sample directory is found as the parent of a resource file inside it. Files.walk lists
     * the root first and each directory before its contents, so Files.copy creates each directory
     * before its files arrive; the root maps to dir/Sample itself.
     */
    private static Path copySample(Path dir) throws Exception {
        Path from = Path.of(AppLoadingTest.class.getResource("/apploading/Sample/.iiziModule").toURI()).getParent();
        try (var files = Files.walk(from)) {
            for (Path p : files.toList())
                Files.copy(p, dir.resolve("Sample").resolve(from.relativize(p).toString()));
        }
        Files.createDirectories(dir.resolve("Sample/bin")); // no classes: the module has no handlers
        return dir.resolve("Sample");
    }

    /**
     * The output is read to its end before waiting, so the child cannot block on a full pipe; the
     * exit value must equal exitCode, or the assertion shows the output.
     */
    private static String java(Path cwd, int exitCode, Class<?> main, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), main.getName()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(cwd.toFile()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), output);
        assertEquals(exitCode, process.exitValue(), output);
        return output;
    }

    @Test
    void startLoadsAppsFromProjectAndJarAndHotDeploysChanges() throws Exception {
        Path project = copySample(dir);
        // Builds Sample.jar inside the project; it is moved out so the directory app and the jar
        // app are kept apart.
        java(dir, 0, ApplicationDistributorCommandLine.class, "-silent", project.toString());
        Path jar = Files.move(project.resolve("Sample.jar"), dir.resolve("Sample.jar"));
        // The server reads config.iiziServer from the child's working directory, so the test's
        // configuration resource is copied there.
        Files.copy(Path.of(getClass().getResource("/apploading/config.iiziServer").toURI()), dir.resolve("config.iiziServer"));
        String output = java(dir, 0, AppLoadingTest.class, project.toString(), jar.toString());
        assertTrue(output.contains("SCENARIO PASSED"), output);
    }

    @Test
    void badDefinitionsAndJarsAreRefused() throws Exception {
        // A definition given a jar refuses a module directory, and a directory definition refuses
        // the same directory added twice.
        AppDefinition jarApp = new AppDefinition("jarapp", null, dir.resolve("app.jar").toFile(), false);
        assertThrows(IOException.class, () -> jarApp.addModuleDirectory(dir.toFile()));
        AppDefinition dirApp = new AppDefinition("dirapp", null, null, false);
        dirApp.addModuleDirectory(dir.toFile());
        assertThrows(IOException.class, () -> dirApp.addModuleDirectory(dir.toFile()));

        // plain has only a manifest version; noAppFile copies it and adds an application name
        // whose named app file is absent from the jar. Each is written as a jar holding nothing
        // but the manifest, and AppFactory must refuse it with a message naming the missing
        // attribute or file.
        Manifest plain = new Manifest();
        plain.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        Manifest noAppFile = new Manifest(plain);
        noAppFile.getMainAttributes().putValue("Application-Name", "iiziApp");
        noAppFile.getMainAttributes().putValue("iiziApp-File", "Missing.iiziApp");
        for (Manifest manifest : List.of(plain, noAppFile)) {
            File file = Files.createTempFile(dir, "bad", ".jar").toFile();
            new JarOutputStream(Files.newOutputStream(file.toPath()), manifest).close();
            IOException e = assertThrows(IOException.class, () -> new AppFactory("bad", null, null, file, null));
            assertTrue(e.getMessage().contains(manifest == plain ? "Application-Name" : "Missing.iiziApp"), e.getMessage());
        }
    }

    /** The start's run configuration, with the steps its start runs before the licence check; its onStartServer (the check) is not called. */
    static final class Server extends JettyRunConfiguration {
        Server(AppDefinition... apps) throws Exception {
            // The configuration is taken from the working directory as an absolute file, with no
            // aliases.
            super(new File("config.iiziServer").getAbsoluteFile(), null, null, apps, new HashMap<>());
        }

        /**
         * Plugins and settings are loaded before the session manager is configured, the order the
         * start uses.
         */
        void loadConfig() throws Throwable {
            loadPluginsAndConfig();
            configureSessionMgr();
        }
    }

    public static void main(String[] args) {
        try {
            // The run mode is set before any server object is made.
            RunMode.setRunMode(RunMode.SERVER_DEVELOPMENT);
            AppDefinition dirApp = new AppDefinition("dirapp", "default", null, true);
            dirApp.addModuleDirectory(new File(args[0]));
            Server server = new Server(dirApp, new AppDefinition("jarapp", "default", new File(args[1]), false));
            // The system app is loaded from the server's property factory and manager before the
            // configuration, and must have its module root and a P-256 public key.
            SystemApp.loadApp(server.getPropertyFactory(), server.getPropertyManager());
            assertEquals("iiziSystem", SystemApp.getModuleRoot().getPropName());
            assertIsP256Point(SystemApp.getPublicVAPIDKey());
            server.loadConfig();
            server.loadApplications(); // what the start runs once the licence check has passed

            AppFactory fromDir = server.getApplication("dirapp");
            assertSample(fromDir, "Hello");
            // From the directory the resource is a plain File; from the jar it is a
            // WSJarResourceFile whose data holds the text.
            assertEquals("logo\n", Files.readString(assertInstanceOf(File.class, fromDir.getFileOrResource("Sample:/assets/logo.txt")).toPath()));
            AppFactory fromJar = server.getApplication("jarapp");
            assertSample(fromJar, "Hello");
            assertEquals("logo\n", new String(assertInstanceOf(WSJarResourceFile.class, fromJar.getFileOrResource("Sample:/assets/logo.txt")).getData(),
                    StandardCharsets.UTF_8));

            // Hot deploy: a change is reloaded; a broken change keeps the last good app until it is mended
            Path text = Path.of(args[0], "text", "main.iiziText");
            // Polls every 50 ms for up to 30 s until getApplication returns a new instance; the
            // replaced one must then be disposed.
            String source = Files.readString(text);
            Files.writeString(text, source.replace("\"Hello\"", "\"Hello again\""));
            AppFactory reloaded = fromDir;
            for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30); reloaded == fromDir && System.nanoTime() < end; Thread.sleep(50))
                reloaded = server.getApplication("dirapp");
            assertNotSame(fromDir, reloaded, "change not reloaded");
            assertTrue(fromDir.isDisposed());
            assertSample(reloaded, "Hello again");
            // An unclosed element makes the text file unreadable; once the app definition reports
            // the change, the last good app must still be served and not disposed.
            Files.writeString(text, "<TextTable name=\"main\">");
            for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30); !dirApp.hasAppChanged() && System.nanoTime() < end; Thread.sleep(50))
                ;
            assertTrue(dirApp.hasAppChanged(), "broken change not seen");
            assertSame(reloaded, server.getApplication("dirapp"));
            assertFalse(reloaded.isDisposed());
            // Unlike the first change, no wait precedes this check, so getApplication is expected
            // to give the mended text at once.
            Files.writeString(text, source.replace("\"Hello\"", "\"Hello, mended\""));
            assertSample(server.getApplication("dirapp"), "Hello, mended");
            System.out.println("SCENARIO PASSED");
            server.dispose(); // ends the JVM with 0
        } catch (Throwable t) {
            // Printed to stdout, which the parent reads; halt ends the JVM with 1 without running
            // shutdown hooks, so the parent's exit-value check fails and shows this trace.
            t.printStackTrace(System.out);
            System.out.flush();
            Runtime.getRuntime().halt(1);
        }
    }

    /**
     * Checks the first module project's name, its text folder's description, the raw value of the
     * hello text, and that the weather reference resolves to a web service.
     */
    private static void assertSample(AppFactory app, String hello) {
        assertEquals("Sample", app.getModuleProjects()[0].getPropName());
        assertEquals("Texts of the sample", app.getModuleProjects()[0].getProp("text", FolderURIPropCnr.class).getDescription());
        assertEquals(hello, ((KStringProp)app.getRuntimePropFromReference("Sample:/text/main/hello", false)).getPropValue().getRawString());
        assertInstanceOf(WebServiceProp.class, app.getRuntimePropFromReference("Sample:/webservice/weather", false));
    }

    /** The VAPID key: a P-256 public key point, uncompressed, in URL-safe Base64. */
    private static void assertIsP256Point(String key) throws Exception {
        // The decoded key must be 65 bytes: the uncompressed-point marker 4, then 32 bytes of x
        // and 32 of y, each read as unsigned.
        byte[] point = Base64.getUrlDecoder().decode(key);
        assertEquals(65, point.length);
        assertEquals(4, point[0]);
        BigInteger x = new BigInteger(1, Arrays.copyOfRange(point, 1, 33)), y = new BigInteger(1, Arrays.copyOfRange(point, 33, 65));
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        EllipticCurve curve = parameters.getParameterSpec(ECParameterSpec.class).getCurve();
        BigInteger p = ((ECFieldFp)curve.getField()).getP();
        // The point must satisfy y² = x³ + a·x + b modulo p, with a, b and p taken from the
        // platform's secp256r1 parameters.
        assertEquals(y.pow(2).mod(p), x.pow(3).add(curve.getA().multiply(x)).add(curve.getB()).mod(p), "not on the curve");
    }
}
