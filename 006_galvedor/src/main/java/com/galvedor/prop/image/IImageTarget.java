package com.galvedor.prop.image;

import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;

/**
 * A property that can be shown as an image by the client.
 */
public interface IImageTarget {
  /**
   * Looks up an image target from its reference ("module:/path/image").
   * @param source a property of the tree the reference is resolved in
   * @param reference the image reference
   * @return the image target, or null if the reference is not found or not an image
   */
  static IImageTarget lookUp(IGProp<?> source, String reference) {
    // A null source or an empty reference gives null without a lookup.
    if (source == null || reference == null || reference.isEmpty()) {
      return null;
    }
    GProp<?> prop = source.getPropFromReference(reference);
    // A found property that is not an image target also gives null.
    return prop instanceof IImageTarget ? (IImageTarget) prop : null;
  }

  /**
   * @return true if the image can be shown
   */
  boolean isImageTargetValid();

  /**
   * @return the data the client needs to show the image, or null if not available
   */
  ClientImageData getClientImageData();
}
