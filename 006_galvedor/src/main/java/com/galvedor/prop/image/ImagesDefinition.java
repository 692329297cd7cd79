/*
 * Describes an image asset together with its pixel sizes, optional style variants and resolution
 * variants, and turns them into one ClientImageData for a given position. The two sizes are read
 * lazily from integer properties and kept in fields until a clear-cache event nulls them; that
 * event also clears the caches of ImageLocation children. createClientImageData reads the asset
 * reference and both sizes, then walks the child props twice: first for ImagesStyle entries on the
 * main image, then for ImagesResolution entries and their own styles. It commits the result when
 * both walks are done.
 */
package com.galvedor.prop.image;

import com.galvedor.Position;
import com.galvedor.Size;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropValueEvent;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IAssetReferenceListener;

public class ImagesDefinition extends AbstractImageDefinition implements IAssetReferenceListener, IImageSize {
  private Size multipleImageSize;
  private Size imageSize;

  public ImagesDefinition() {
    super();
  }

  public ImagesDefinition(Atom id) {
    super(id);
  }

  @Override
  public void onEventSelf(GEvent gevent) {
    // Both size fields are nulled so the next getter call rereads the properties, and the event is
    // then passed on to the parent class.
    if (gevent.isClearCacheEvent()) {
      imageSize = null;
      multipleImageSize = null;

      clearLocationCaches();
    }

    super.onEventSelf(gevent);
  }

  /**
   * Returns null, without caching, while either "width" or "height" is zero or negative, so the
   * properties are read again on every call until both are positive; for example, width 120 with
   * height 0 gives null.
   */
  public Size getMultipleImageSize() {
    Size size = multipleImageSize;
    if (size == null) {
      int w = getInt("width");
      int h = getInt("height");

      if (w > 0 && h > 0) {
        size = multipleImageSize = new Size(w, h);
      }
    }
    return size;
  }

  @Override
  public Size getImageSize() {
    Size size = imageSize;
    if (size == null) {
      // Same lazy rule as getMultipleImageSize, but read from "imageWidth" and "imageHeight".
      int w = getInt("imageWidth");
      int h = getInt("imageHeight");

      if (w > 0 && h > 0) {
        size = imageSize = new Size(w, h);
      }
    }
    return size;
  }

  public AssetReference getAssetReference() {
    return getProp("fileName", AssetReference.class);
  }

  @Override
  public void onAssetReferenceChanged(AssetReference assetRef) {
    // Fire a value event with the unchanged value so listeners pick up the new asset
    Object v = getPropValue();
    // Old and new value are the same object, so the event reports that the referenced asset
    // changed rather than the value itself.
    onEvent(new PropValueEvent(this, v, v));
  }

  private void clearLocationCaches() {
    GProp[] children = getProps();
    for (GProp child : children) {
      if (child instanceof ImageLocation) {
        ((ImageLocation) child).clearCache();
      }
    }
  }

  /**
   * Returns null unless the asset reference is valid and has a resource string, both sizes are set
   * and this prop has no error. Children with a prop error, an invalid asset reference or a match
   * mask of zero are skipped.
   */
  synchronized ClientImageData createClientImageData(Atom ID, Position pos, String definitionName) {
    // Collect all data about the main images definition, which is used as a default
    //
    AssetReference assetRef = getAssetReference();
    Size imgSize = getImageSize();
    Size mImgSize = getMultipleImageSize();
    if (assetRef != null && assetRef.isValid() && imgSize != null && mImgSize != null && !hasPropError()) {
      String mainRes = assetRef.getClientResourceString();
      if (mainRes != null) {
        ClientImageData data = new ClientImageData(mainRes, definitionName, imgSize.width, imgSize.height, mImgSize.width, mImgSize.height, pos.x, pos.y);

        // Add all style definitions of the main image
        //
        GProp[] props = getProps();
        for (GProp prop : props) {
          if (prop instanceof ImagesStyle && !prop.hasPropError()) {
            ImagesStyle style = (ImagesStyle) prop;
            AssetReference styleRef = style.getAssetReference();
            if (styleRef != null && styleRef.isValid()) {
              int masks = style.getMatchMasks();

              if (masks != 0) {
                data.addMulti(styleRef.getClientResourceString(), masks, pos.x, pos.y);
              }
            }
          }
        }

        // Add each valid ImagesResolution with its own style definitions
        //
        for (GProp prop : props) {
          if (prop instanceof ImagesResolution && !prop.hasPropError()) {
            ImagesResolution res = (ImagesResolution) prop;
            Size imgMSize = res.getImageSize();
            Size imgMSize2 = res.getImageSize();
            double scale = res.getDevicePixelRatio();
            AssetReference resAssetRef = res.getAssetReference();
            // A resolution is skipped when it lacks a size or a valid asset, or when its pixel
            // ratio is zero or negative.
            if (imgMSize == null || imgMSize2 == null || resAssetRef == null || !resAssetRef.isValid() || scale <= 0.0) {
              continue;
            }
            String resName = resAssetRef.getClientResourceString();
            if (resName == null) {
              continue;
            }
            // Resolution offsets are the base position scaled by the device pixel ratio and
            // truncated by the int cast, so position (3, 10) at ratio 1.5 gives (4, 15).
            int resWidth = (int) (pos.x * scale);
            int resHeight = (int) (pos.y * scale);
            ClientImageData ddata = data.createMultiResolution(scale, resName, imgMSize2.width, imgMSize2.height, resWidth, resHeight);

            GProp[] resProps = res.getProps();
            for (GProp prop2 : resProps) {
              if (prop2 instanceof ImagesStyle && !prop2.hasPropError()) {
                ImagesStyle style = (ImagesStyle) prop2;
                AssetReference styleRef = style.getAssetReference();
                if (styleRef != null && styleRef.isValid()) {
                  int masks = style.getMatchMasks();

                  if (masks != 0) {
                    ddata.addMulti(styleRef.getClientResourceString(), masks, resWidth, resHeight);
                  }
                }
              }
            }
          }
        }

        data.commit();

        return data;
      }
    }
    return null;
  }

}
