package com.galvedor.prop.image;

import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IAssetReferenceListener;
import com.galvedor.prop.PropCnr;

/**
 * An image style (e.g. hovered, pressed, disabled) of an images definition or resolution: its own asset file, used for
 * the component states given by its match masks.
 */
public class ImagesStyle extends PropCnr implements IAssetReferenceListener {
  public ImagesStyle() {
    super();
  }

  public ImagesStyle(Atom id) {
    super(id);
  }

  public AssetReference getAssetReference() {
    return getProp("fileName", AssetReference.class);
  }

  /**
   * @return the bit mask of the component states the style is used for, 0 for none
   */
  public int getMatchMasks() {
    return getInt("matchMasks");
  }

  @Override
  public void onAssetReferenceChanged(AssetReference assetRef) {
    // Walks up to the nearest listening ancestor, such as a resolution, and tells only that one.
    for (PropCnr p = getParent(); p != null; p = p.getParent()) {
      if (p instanceof IAssetReferenceListener) {
        ((IAssetReferenceListener) p).onAssetReferenceChanged(assetRef);
        break;
      }
    }
  }
}
