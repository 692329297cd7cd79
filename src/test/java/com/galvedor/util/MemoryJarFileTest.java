/*
 * Builds a jar in memory holding a text entry and the compiled Size class, loads it with
 * MemoryJarFile, and checks that entry data, entry URLs and classes come from that copy.
 * installSupport runs first so the URLs MemoryJarFile returns can be opened. A JarClassLoader
 * under the platform loader then defines its own Size class, apart from the one the test uses.
 */
package com.galvedor.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.galvedor.Size;
import com.galvedor.util.memjar.MemoryJarURLStreamHandlerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;

/** An app jar read into memory, as SystemApp and LicenseSystem load theirs. */
class MemoryJarFileTest {

    /**
     * Size.class is read as a resource beside the class and stored under its package path, so a
     * class loader can define it from the jar.
     */
    private static byte[] jar() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes);
             InputStream sizeClass = Size.class.getResourceAsStream("Size.class")) {
            out.putNextEntry(new JarEntry("module/text.txt"));
            out.write("hello jar".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new JarEntry("com/galvedor/Size.class"));
            sizeClass.transferTo(out);
        }
        return bytes.toByteArray();
    }

    @Test
    void entriesClassesAndURLsComeFromMemory() throws Exception {
        MemoryJarURLStreamHandlerFactory.installSupport();
        MemoryJarFile jarFile = MemoryJarFile.createJarFile(new JarInputStream(new ByteArrayInputStream(jar())), -1L);

        assertEquals("hello jar", new String(jarFile.getEntryData("module/text.txt"), StandardCharsets.UTF_8));
        // A missing entry gives null, not an exception.
        assertNull(jarFile.getEntryData("missing.txt"));
        try (InputStream in = jarFile.getURL("module/text.txt").openStream()) {
            assertArrayEquals("hello jar".getBytes(StandardCharsets.UTF_8), in.readAllBytes());
        }

        // The platform loader as parent can't see the application's classes, so Size must be
        // defined from the jar bytes; initialize runs before any load.
        try (JarClassLoader loader = new JarClassLoader(jarFile, ClassLoader.getPlatformClassLoader())) {
            loader.initialize();
            Class<?> loaded = loader.loadClass("com.galvedor.Size");
            assertEquals(loader, loaded.getClassLoader());
            // A different Class object shows the loader did not hand back the test's own Size.
            assertNotSame(Size.class, loaded);
            assertEquals("hello jar", new String(loader.getResource("module/text.txt").openStream().readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
