/*
 * Wraps an already built ClientImageData under a name so it can serve as an image target at
 * runtime; it is volatile and private, and it always reports itself valid.
 */
package com.galvedor.prop.image;

import com.galvedor.prop.Atom;

/**
 * Use the RuntimeImageDefinition as a container for runtime client image data.
 */
public class RuntimeImageDefinition extends AbstractImageDefinition implements IImageTarget {
  public final String name;
  private final ClientImageData imageData;

  public RuntimeImageDefinition(String name, ClientImageData imageData) {
    super(Atom.SYSTEM);

    setPropVolatile();
    setPropPrivate(true);

    setString(Atom.DESCR, name);
    // imageData must be non-null here, because its hashCode is stored as the CID property.
    setLong(Atom.CID, imageData.hashCode());

    this.name = name;
    this.imageData = imageData;

    imageData.commit();
  }

  @Override
  public boolean isImageTargetValid() {
    return true;
  }

  @Override
  public ClientImageData getClientImageData() {
    return imageData;
  }

}
