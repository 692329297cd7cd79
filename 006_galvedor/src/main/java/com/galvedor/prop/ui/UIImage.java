package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.image.ClientImageData;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.prop.vs.VirtualSpace;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * An image. Actioning it may move the focus to a component of its VirtualSpace.
 */
public class UIImage extends UIComp {
  private static final Atom IMAGE = Atom.get("image");
  private static final Atom VS_FOCUS = Atom.get("vsFocus");

  public UIImage() {
    super();
  }

  public UIImage(Atom id) {
    super(id);
  }

  public UIImage(Atom id, GProp<?>[] props) throws PropException {
    super(id, props);
  }

  /**
   * Sets the image shown, or removes it if null.
   *
   * @return true if changed
   */
  public boolean setImage(IImageTarget image) {
    // A fixed width sets the SVG size; with none (0 or less), SVG images are rendered 64 pixels
    // square.
    final int width = getFixWidth();
    final String source = getImageSource(image, width > 0 ? width : 64);
    // A null source, for a null or invalid image, removes the property rather than keeping the
    // previous image.
    return source != null ? setString(IMAGE, source) : removeProp2(IMAGE);
  }

  /**
   * Sets the component of the VirtualSpace that gets the focus when the image is actioned.
   *
   * @param vsRef the path of the component in the VirtualSpace, or null for none
   * @return true if changed
   */
  public boolean setVSFocusComponent(String vsRef) {
    return vsRef != null ? setString(VS_FOCUS, vsRef) : removeProp2(VS_FOCUS);
  }

  @Override
  protected void onUIAction() {
    final String vsRef = getString(VS_FOCUS);
    // Each step is skipped on null: no reference, no VirtualSpace, or no prop at the path.
    final VirtualSpace vs = vsRef != null ? getVirtualSpace() : null;
    final GProp<?> target = vs != null ? vs.getPropFromPath(vsRef) : null;
    // Only a container can take the focus; a prop of another type at the path also gets the
    // not-found warning.
    if (target instanceof PropCnr) {
      // A non-null reason means the focus request was refused; it is only logged.
      final String reason = ((PropCnr) target).requestFocus(this, false);
      if (reason != null)
        warning("Focus not moved to " + vsRef + ": " + reason);
    } else if (vsRef != null)
      warning("VirtualSpace component " + vsRef + " to focus is not found");
    // The action always goes on to the superclass, whether or not the focus moved.
    super.onUIAction();
  }

  /**
   * Returns how the client finds an image: the reference of an image of the module project, else the resource of the
   * image, or the data of an SVG image.
   *
   * @param size the size of an SVG image in pixels
   * @return the image source, or null if image is null or not valid
   */
  public static String getImageSource(IImageTarget image, int size) {
    if (image == null || !image.isImageTargetValid())
      return null;
    // A non-volatile GProp with a reference name is sent by that name, so no image data is needed;
    // volatile props fall through to the data.
    if (image instanceof GProp && !((GProp<?>) image).isPropVolatile()) {
      final String ref = ((GProp<?>) image).getReferencePropNameNoAssert();
      if (ref != null)
        return ref;
    }
    final ClientImageData data = image.getClientImageData();
    if (data == null)
      return null;
    if (data.getDefaultResource() != null)
      return data.getDefaultResource();
    // The SVG is rendered square, size by size, and inlined as a base64 data URL of its UTF-8
    // bytes; e.g. size 64 gives a 64x64 image.
    final String svg = data.getSVGString(size, size);
    return svg != null ? "data:image/svg+xml;base64," + Base64.getEncoder().encodeToString(svg.getBytes(StandardCharsets.UTF_8)) : null;
  }
}
