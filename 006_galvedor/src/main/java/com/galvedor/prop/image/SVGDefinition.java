/*
 * Holds an SVG asset reference and lazily derives an SVGInfo, then a ClientImageData, from it.
 * Both stay cached until a clear-cache event or an asset change nulls them.
 */
package com.galvedor.prop.image;

import com.galvedor.event.GEvent;
import com.galvedor.event.PropValueEvent;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IAssetReferenceListener;
import com.galvedor.prop.PropCnr;

public class SVGDefinition extends AbstractImageDefinition implements IAssetReferenceListener, IImageTarget {
  private ClientImageData clientImageData;
  private SVGInfo svgInfo;

  public SVGDefinition() {
    super();
  }

  public SVGDefinition(Atom id) {
    super(id);
  }

  @Override
  public PropCnr clone() throws CloneNotSupportedException {
    // Make sure the client image data is built before cloning
    //
    getClientImageData();

    return super.clone();
  }

  @Override
  public boolean isImageTargetValid() {
    return true;
  }

  @Override
  public void onEventSelf(GEvent gevent) {
    if (gevent.isClearCacheEvent()) {
      svgInfo = null;
      clientImageData = null;
    }

    super.onEventSelf(gevent);
  }

  @Override
  public synchronized ClientImageData getClientImageData() {
    // Stays null, and is retried on the next call, unless there is no prop error, SVGInfo exists,
    // the asset reference is valid with a resource string, and the info yields SVG for HTML.
    if (clientImageData == null) {
      if (!hasPropError()) {
        SVGInfo info = getSVGInfo();
        if (info != null) {
          AssetReference assetRef = getAssetReference();
          if (assetRef != null && assetRef.isValid()) {
            String resourceString = assetRef.getClientResourceString();
            if (resourceString != null) {
              String svg = info.getSVGForHTML();
              if (svg != null) {
                clientImageData = new ClientImageData(info);
              }
            }
          }
        }
      }
    }
    return clientImageData;
  }

  public SVGInfo getSVGInfo() {
    SVGInfo svgI = svgInfo;
    if (svgI == null) {
      // A null result from fromDefinition is not cached, so later calls try again.
      svgInfo = svgI = SVGInfo.fromDefinition(this);
    }

    return svgI;
  }

  public AssetReference getAssetReference() {
    return getProp("fileName", AssetReference.class);
  }

  @Override
  public void onAssetReferenceChanged(AssetReference assetRef) {
    // Trash the svg info. Then it will be
    // created when needed again. 
    clientImageData = null;
    boolean trashed = svgInfo != null;
    svgInfo = null;

    // Fire a value event if there is new svg info or old info was trashed
    if (getSVGInfo() != null || trashed) {
      Object v = getPropValue();
      onEvent(new PropValueEvent(this, v, v));
    }
  }

}
