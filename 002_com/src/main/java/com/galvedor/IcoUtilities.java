package com.galvedor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.coobird.thumbnailator.Thumbnails;
import net.sf.image4j.codec.bmp.BMPDecoder;
import net.sf.image4j.codec.ico.ICOEncoder;

public class IcoUtilities {
    /**
     * Creates and writes to file destinationIco an Icon (ICO) file
     * consisting of the given source image files.
     * The source image can be of Jpeg/JPG, BMP or PNG format.
     * The size of each source image determines its size within
     * the output ICO Icon file.
     * 
     * @param destinationIco - file target of this
     * @param sources - one or more input images
     * @throws IOException - on failure to write or read source or destination files
     */
    public static void createIco(File destinationIco, File ... sources) throws IOException {
        List<BufferedImage> inputImages = new ArrayList<BufferedImage>();
        for (File sourceImage: sources) {
            String srcFilename = sourceImage.getName();
            int idxLastDot = srcFilename.lastIndexOf('.');
            // A name without any dot is rejected before any image is decoded.
            if (idxLastDot < 0) {
                throw new FileNotFoundException(sourceImage.getAbsolutePath() + ": file extension not found");
            }
            // A name ending in '.' yields an empty extension and takes the non-BMP branch.
            String extension = srcFilename.substring(idxLastDot+1);

            BufferedImage image;
            if (extension.equalsIgnoreCase("bmp")) {
                image = BMPDecoder.read(sourceImage);
            } else {
                // non-BMP images are read at their original size
                image = Thumbnails.of(sourceImage).scale(1.0).asBufferedImage();
            }

            inputImages.add(image);
        }
        // Opened only after every source has been read, so a bad source throws before an existing
        // destination is truncated.
        try (FileOutputStream fos = new FileOutputStream(destinationIco)) {
            ICOEncoder.write(inputImages, fos);
        }
    }

    public static void main(String[] args) {
        // Needs the destination plus at least one source; otherwise exits with status 9.
        if (args.length < 2) {
            System.err.println("IcoUtilities: syntax: IcoUtilities ico-destination-file ...list-of-input-files...");
            System.err.println("where the input files can be in JPEG/JPG, BMP or PNG formats.");
            System.err.println("The ico-destination-file is overwritten if present.");
            System.exit(9);
        }
        File destinationIco = new File(args[0]);
        File[] files = new File[args.length-1];
        // Counts down from the last argument to 1, so args[0], the destination, is skipped and
        // files[i-1] keeps the command-line order of the sources.
        for (int i = args.length; --i > 0;) {
            files[i-1] = new File(args[i]);
        }
        try {
            createIco(destinationIco, files);
        } catch (Throwable ex) {
            System.err.println("Failed creating ICO file " + destinationIco.getAbsolutePath());
            ex.printStackTrace(System.err);
        }
    }
}
