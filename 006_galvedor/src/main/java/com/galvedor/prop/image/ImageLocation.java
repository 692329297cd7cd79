/*
 * Represents one image inside a multiple image, placed at its "x" and "y" position. Its client
 * image data is built by the parent ImagesDefinition from this entry's atom, position and the
 * parent's name, then cached until clearCache is called.
 */
package com.galvedor.prop.image;

import com.galvedor.Position;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * One image of an images definition: its position ("x", "y") in the multiple image.
 */
public class ImageLocation extends PropCnr implements IImageTarget {
  private ClientImageData clientImageData;

  public ImageLocation() {
    super();
  }

  public ImageLocation(Atom id) {
    super(id);
  }

  @Override
  public ImageLocation clone() throws CloneNotSupportedException {
    // Fills the cache before cloning, so the data is built from this entry's parent.
    getClientImageData();
    return (ImageLocation) super.clone();
  }

  /**
   * Clears the cached client image data.
   */
  public synchronized void clearCache() {
    clientImageData = null;
  }

  @Override
  public boolean isImageTargetValid() {
    return getClientImageData() != null;
  }

  @Override
  public synchronized ClientImageData getClientImageData() {
    // While the property has an error or the parent is not an ImagesDefinition, the cache stays
    // null, and each call tries again.
    if (clientImageData == null && !hasPropError()) {
      PropCnr parent = getParent();
      if (parent instanceof ImagesDefinition) {
        Position pos = new Position(getInt("x"), getInt("y"));
        clientImageData = ((ImagesDefinition) parent).createClientImageData(getPropAtom(), pos, parent.getPropName());
      }
    }
    return clientImageData;
  }
}
