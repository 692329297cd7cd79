/*
 * Presents one file, held as a byte array, to Jetty as a Resource. It always exists, is never a
 * directory, has no backing File or channel, lists no entries and refuses delete and rename. Each
 * read gets a new stream over the same array, and equality and hashing follow the identity of that
 * array.
 */
package com.galvedor.server.app;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.channels.ReadableByteChannel;

import org.eclipse.jetty.util.resource.Resource;

//
// Jetty resource for a file of an application module's jar, with its content held in memory.
//
public class XJarFileResource extends Resource {
    private final URL url;
    private final long lastModifiedTime;
    private final byte[] data;
    /**
     * Set once from the URL's external form and returned unchanged by getName().
     */
    private String name;
    /**
     * Built lazily by getURI() on first use.
     */
    private URI uri;

    public XJarFileResource(URL url, byte[] data, long lastModifiedTime) {
        this.name = url.toExternalForm();
        this.url = url;
        this.data = data;
        this.lastModifiedTime = lastModifiedTime;
    }

    @Override
    protected void finalize() {
    }

    @Override
    public boolean isContainedIn(Resource r) {
        return false;
    }

    @Override
    public void close() {
    }

    @Override
    public boolean exists() { // Always true: the content is held in memory.
        return true;
    }

    @Override
    public boolean isDirectory() {
        return false;
    }

    @Override
    public long lastModified() {
        return this.lastModifiedTime;
    }

    @Override
    public long length() {
        return this.data.length;
    }

    @Override
    public URI getURI() {
        // The URL is converted only on first request and then reused. A URL that cannot be
        // converted raises a RuntimeException carrying that URL.
        if (this.uri == null) {
            try {
                this.uri = this.url.toURI();
            } catch (Exception e) {
                throw new RuntimeException("Exception URL = \"" + this.url + "\"", e);
            }
        }
        return this.uri;
    }

    @Override
    public File getFile() {
        return null;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public InputStream getInputStream() {
        // Each call gets its own stream positioned at the start, so concurrent readers do not
        // share a read position.
        return new ByteArrayInputStream(this.data);
    }

    @Override
    public ReadableByteChannel getReadableByteChannel() {
        return null;
    }

    @Override
    public boolean delete() throws SecurityException {
        throw new SecurityException("Delete not supported");
    }

    @Override
    public boolean renameTo(Resource dest) throws SecurityException {
        throw new SecurityException("RenameTo not supported");
    }

    @Override
    public String[] list() {
        return null;
    }

    @Override
    public Resource addPath(String path) throws IOException {
        // A null path gives null; any other path fails, since this resource has no entries beneath
        // it.
        if (path == null) {
            return null;
        }
        throw new IOException("No resources inside XJarFileResource: " + this.getName());
    }

    @Override
    public int hashCode() {
        // Uses the array's identity hash, in line with equals comparing array references. Two
        // resources with equal bytes in separate arrays are therefore unequal.
        return this.data.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof XJarFileResource) {
            return this.data == ((XJarFileResource) o).data;
        }
        return false;
    }
}
