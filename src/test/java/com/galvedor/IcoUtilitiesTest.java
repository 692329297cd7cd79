/*
 * Tests IcoUtilities by writing small PNG and BMP images to a temporary folder, packing them into
 * one .ico file and decoding it with image4j to check the count, order, sizes and a pixel. A
 * second case checks that a source file without an extension is refused.
 */
package com.galvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import net.sf.image4j.codec.ico.ICODecoder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IcoUtilitiesTest {
    @TempDir
    Path dir;

    /**
     * Writes a square RGB image in the given ImageIO format; its only non-black pixel is the red
     * one at (size/2, size/2).
     */
    private File image(String name, int size, String format) throws Exception {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        image.setRGB(size / 2, size / 2, 0xFFFF0000);
        File file = dir.resolve(name).toFile();
        ImageIO.write(image, format, file);
        return file;
    }

    @Test
    void mainWritesOneIconImagePerSource() throws Exception {
        File ico = dir.resolve("app.ico").toFile();
        IcoUtilities.main(new String[] { ico.getPath(), image("a.png", 16, "png").getPath(), image("b.bmp", 32, "bmp").getPath() });
        List<BufferedImage> images = ICODecoder.read(ico);
        assertEquals(2, images.size());
        assertEquals(16, images.get(0).getWidth());
        assertEquals(32, images.get(1).getWidth());
        // The 32-pixel image's red pixel sits at 32/2 = 16. The mask drops the alpha byte, so only
        // the colour is compared.
        assertEquals(0xFF0000, images.get(1).getRGB(16, 16) & 0xFFFFFF);
    }

    @Test
    void sourceWithoutExtensionIsRefused() throws Exception {
        // The file is a valid PNG, so the refusal can only come from its name having no extension.
        File noExtension = image("icon", 16, "png");
        assertThrows(FileNotFoundException.class, () -> IcoUtilities.createIco(dir.resolve("x.ico").toFile(), noExtension));
    }
}
