package com.galvedor.prop.image;

import com.galvedor.Size;

/**
 * An image definition that knows the size of its images.
 */
public interface IImageSize {
  /**
   * @return the size of one image, or null if not defined
   */
  Size getImageSize();
}
