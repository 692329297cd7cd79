package com.galvedor.prop.image;

import com.galvedor.Size;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IAssetReferenceListener;
import com.galvedor.prop.PropCnr;

/**
 * A resolution of an images definition for a device pixel ratio: its own asset file holding the multiple image at that
 * ratio, and its own styles.
 */
public class ImagesResolution extends PropCnr implements IAssetReferenceListener, IImageSize {
  public ImagesResolution() {
    super();
  }

  public ImagesResolution(Atom id) {
    super(id);
  }

  public AssetReference getAssetReference() {
    return getProp("fileName", AssetReference.class);
  }

  /**
   * @return the device pixel ratio of the resolution, 0 if not defined
   */
  public double getDevicePixelRatio() {
    // 0 when not set. It is read as a number, so fractional ratios such as 1.5 are kept.
    return getNumber("devicePixelRatio", 0.0);
  }

  /**
   * @return the size of the multiple image at this resolution, or null if not defined
   */
  @Override
  public Size getImageSize() {
    int w = getInt("width");
    int h = getInt("height");
    // Both dimensions must be positive; a zero or negative one gives null.
    return w > 0 && h > 0 ? new Size(w, h) : null;
  }

  @Override
  public void onAssetReferenceChanged(AssetReference assetRef) {
    // Only the direct parent is told, and only if it listens; otherwise the change is dropped.
    PropCnr parent = getParent();
    if (parent instanceof IAssetReferenceListener) {
      ((IAssetReferenceListener) parent).onAssetReferenceChanged(assetRef);
    }
  }
}
