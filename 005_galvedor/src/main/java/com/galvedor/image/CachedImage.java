/*
 * Loads an image file into a decoded BufferedImage and keeps the path split into base name, base
 * path and lower-case extension, so scaled copies can build new file paths by adding a suffix. The
 * file constructor either decodes straight from disk or first reads the raw bytes, which getData
 * then hands out as copies. Scaled copies come from the private constructor and carry no raw
 * bytes. writeTo encodes the image again, in the format named by the target file's extension.
 */
package com.galvedor.image;

import com.galvedor.ILog;
import com.galvedor.Size;
import com.galvedor.Utilities;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.resizers.DefaultResizerFactory;
import net.coobird.thumbnailator.resizers.Resizer;

/**
 * Represents an image read from file to memory. This class never
 * changes its internal data. It allows scaling and storing an image read
 * from file to memory.
 */
public class CachedImage {
    
    private final String baseName;
    private final String basePath;
    private final String filePath;
    private final String fileExtension;
    /**
     * Raw file bytes, set only when the file constructor is asked to read into memory. They stay
     * null for images built by scale and are cleared again if decoding those bytes fails.
     */
    private byte[] data = null;
    private final BufferedImage image;
    
    private CachedImage(final BufferedImage image,
                        final String baseName, final String basePath,
                        final String filePath, final String fileExtension) {
        this.image = image;
        this.baseName = baseName;
        this.basePath = basePath;
        this.filePath = filePath;
        this.fileExtension = fileExtension;
    }
    
    /**
     * Decodes straight from disk, so getData returns null for this instance.
     */
    public CachedImage(final File file) throws IOException {
        this(file, false);
    }
    
    public CachedImage(final File file, final boolean readIntoMemory) throws IOException {
        filePath = file.getPath();
        // isFile is false both for a missing path and for a directory, so either case fails here
        // before any name parsing or reading.
        if (!file.isFile()) throw new FileNotFoundException("Image file not found: " + filePath);
        final String myName = file.getName();
        final int dotIndex = myName.lastIndexOf('.');
        // Splits at the last dot: "Photo.PNG" gives extension "png" and base name "Photo", and
        // "archive.tar.gz" gives "gz". A name with no dot gives a null extension and keeps the
        // whole name as base name.
        fileExtension = (dotIndex >= 0) ? myName.substring(dotIndex + 1).toLowerCase(Locale.ENGLISH) : null;
        baseName = (dotIndex < 0) ? myName : myName.substring(0, dotIndex);
        // Cuts the full path at the same dot by adding the length of the directory prefix to
        // dotIndex. For "img/photo.png", the name "photo.png" has dotIndex 5, and 5 + 13 - 9 = 9
        // yields "img/photo".
        basePath = (dotIndex < 0) ? filePath : filePath.substring(0, dotIndex + filePath.length() - myName.length());
        data = null;
        final File fileCanonical = Utilities.getCanonicalFile(file);
        if (readIntoMemory) {
            data = Files.readAllBytes(fileCanonical.toPath());
            try (ByteArrayInputStream bais = new ByteArrayInputStream(data)) {
                image = ImageIO.read(bais);
                // ImageIO.read returns null rather than throwing when no installed reader
                // recognizes the data, so that case becomes an IOException here.
                if (image == null) throw new IOException("No image reader for file: " + fileCanonical);
            } catch (IOException ex) {
                data = null;
                throw ex;
            } catch (Throwable th) {
                data = null;
                ILog.SEVERE(getClass(), "Failed loading image from file: " + fileCanonical, th);
                throw new IOException("Failed loading image from file: " + fileCanonical, th);
            }
        } else {
            try {
                image = ImageIO.read(fileCanonical);
                if (image == null) throw new IOException("No image reader for file: " + fileCanonical);
            } catch (IOException ex) {
                throw ex;
            } catch (Throwable th) {
                ILog.SEVERE(getClass(), "Failed loading image from file: " + fileCanonical, th);
                throw new IOException("Failed loading image from file: " + fileCanonical, th);
            }
        }
    }
    
    public BufferedImage getBufferedImage() {
        return image;
    }
    
    public String getFileName() {
        return filePath;
    }
    
    public String getFileExtension() {
        return fileExtension;
    }
    
    public Size getSize() {
        return new Size(image.getWidth(), image.getHeight());
    }
    
    /**
     * Returns the image data if it was stored into memory. This member returns
     * a clone of the data array.
     * @return image file data or null if this image was not stored into memory
     * when loaded from file, or if it was loaded from internal image buffer.
     */
    public byte[] getData() {
        try {
            // The field is read once into a local and the clone is returned, so callers can change
            // the result without affecting this instance.
            final byte[] copy = data;
            return (copy == null) ? null : copy.clone();
        } catch (Throwable th) {
            ILog.SEVERE(getClass(), "Failed cloning file data, file name: " + filePath, th);
            return null;
        }
    }
    
    public void writeTo(File file) throws IOException {
        final String myName = file.getName();
        final int dotIndex = myName.lastIndexOf('.');
        if (dotIndex < 0) throw new IllegalArgumentException("Missing file name extension: " + file);
        // The lower-cased extension is passed to ImageIO as the format name, so "out.JPG" is
        // written with format "jpg". A name without a dot is rejected above.
        final String ext = myName.substring(dotIndex + 1).toLowerCase(Locale.ENGLISH);
        final File fileCanonical = file.getCanonicalFile();
        try {
            ImageIO.write(image, ext, fileCanonical);
        } catch (IOException ex) {
            throw ex;
        } catch (Throwable th) {
            final String errMsg = "Failed writing image to file: " + fileCanonical;
            ILog.SEVERE(getClass(), errMsg, th);
            throw new IOException(errMsg, th);
        }
    }
    
    public CachedImage scale(final double dpr, final String fileNameSuffix) {
        if (dpr <= 0.0) throw new IllegalArgumentException("DPR must be greater than 0: dpr=" + dpr);
        final int currentWidth = image.getWidth();
        final int currentHeight = image.getHeight();
        // Each side is rounded and clamped to at least 1 pixel. 800x600 at dpr 0.5 gives 400x300,
        // while a width of 1 at dpr 0.3 rounds to 0 and is raised to 1.
        final int newWidth = Math.max(1, (int) Math.round(currentWidth * dpr));
        final int newHeight = Math.max(1, (int) Math.round(currentHeight * dpr));
        final Resizer resizer = DefaultResizerFactory.getInstance().getResizer(
            new Dimension(currentWidth, currentHeight), new Dimension(newWidth, newHeight)
        );
        // BufferedImage cannot be constructed with TYPE_CUSTOM, so custom-typed sources fall back
        // to ARGB when their color model has alpha and to RGB otherwise.
        final int newType = (image.getType() != BufferedImage.TYPE_CUSTOM) ? image.getType()
            : (image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        final BufferedImage newImage = new BufferedImage(newWidth, newHeight, newType);
        resizer.resize(image, newImage);
        final String newBaseName = baseName + fileNameSuffix;
        // The suffix goes between base path and extension: base path "img/photo", suffix "_2x" and
        // extension "png" give "img/photo_2x.png".
        final String newFilePath = (basePath + fileNameSuffix) + '.' + fileExtension;
        final String newBasePath = basePath + fileNameSuffix;
        return new CachedImage(newImage, newBaseName, newBasePath, newFilePath, fileExtension);
    }
    
    public CachedImage scale(final int maxWidth, final int maxHeight, final String fileNameSuffix) {
        if (maxWidth < 1 || maxHeight < 1) throw new IllegalArgumentException("Width and height must be greater than 1: width=" + maxWidth + ", height=" + maxHeight);
        final double dprWidth = (double) maxWidth / (double) image.getWidth();
        final double dprHeight = (double) maxHeight / (double) image.getHeight();
        // Taking the smaller ratio keeps the aspect ratio and fits both bounds. For 800x600 into
        // 200x200 the ratios are 0.25 and 0.333, so dpr 0.25 produces 200x150.
        final double dpr = Math.min(dprWidth, dprHeight);
        return scale(dpr, fileNameSuffix);
    }
 
}
