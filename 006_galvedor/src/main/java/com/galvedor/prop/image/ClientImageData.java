package com.galvedor.prop.image;

import java.util.ArrayList;
import java.util.Objects;

/**
 * The data the client needs to show an image: either an SVG, or an image at a position in a multiple image (a file
 * holding several images), with its style variants and its resolutions for other device pixel ratios.
 * <p>
 * The data is built, then committed; it can't be changed after {@link #commit()}.
 */
public final class ClientImageData {
  private final SVGInfo svgInfo;
  private final String resource;
  private final String definitionName;
  private final double scale;
  private final int imageWidth;
  private final int imageHeight;
  private final int multiWidth;
  private final int multiHeight;
  private final int x;
  private final int y;
  private final ArrayList<Multi> multis = new ArrayList<>();
  private final ArrayList<ClientImageData> resolutions = new ArrayList<>();
  /**
   * Set by commit and never cleared; every mutator checks it first.
   */
  private boolean committed;

  /** A style variant: an image of another resource for the states of the masks. */
  private static final class Multi {
    final String resource;
    final int masks;
    final int x;
    final int y;

    Multi(String resource, int masks, int x, int y) {
      this.resource = resource;
      this.masks = masks;
      this.x = x;
      this.y = y;
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof Multi)) {
        return false;
      }
      Multi m = (Multi) obj;
      // The resource is never null here, since addMulti requires it.
      return m.masks == masks && m.x == x && m.y == y && m.resource.equals(resource);
    }

    @Override
    public int hashCode() {
      return Objects.hash(resource, masks, x, y);
    }
  }

  /**
   * Image at a position in a multiple image.
   * @param resource the client resource string of the multiple image file
   * @param definitionName the name of the images definition
   * @param imageWidth the width of one image
   * @param imageHeight the height of one image
   * @param multiWidth the width of the multiple image
   * @param multiHeight the height of the multiple image
   * @param x the position of the image in the multiple image
   * @param y the position of the image in the multiple image
   */
  public ClientImageData(String resource, String definitionName, int imageWidth, int imageHeight, int multiWidth, int multiHeight, int x, int y) {
    // Scale 1.0 marks the base resolution.
    this(null, resource, definitionName, 1.0, imageWidth, imageHeight, multiWidth, multiHeight, x, y);
  }

  /**
   * SVG image.
   */
  public ClientImageData(SVGInfo svgInfo) {
    // An SVG has no resource, sizes or position, so these are null or zero.
    this(Objects.requireNonNull(svgInfo, "svgInfo"), null, null, 1.0, 0, 0, 0, 0, 0, 0);
  }

  private ClientImageData(SVGInfo svgInfo, String resource, String definitionName, double scale, int imageWidth, int imageHeight, int multiWidth,
      int multiHeight, int x, int y) {
    this.svgInfo = svgInfo;
    this.resource = resource;
    this.definitionName = definitionName;
    this.scale = scale;
    this.imageWidth = imageWidth;
    this.imageHeight = imageHeight;
    this.multiWidth = multiWidth;
    this.multiHeight = multiHeight;
    this.x = x;
    this.y = y;
  }

  /**
   * Throws IllegalStateException once committed, so the data can't change after it is handed out.
   */
  private void checkNotCommitted() {
    if (committed) {
      throw new IllegalStateException("Client image data is committed");
    }
  }

  /**
   * Adds a style variant.
   * @param resource the client resource string of the variant's file
   * @param masks the component states the variant is used for
   * @param x the position of the image in that file
   * @param y the position of the image in that file
   */
  public synchronized void addMulti(String resource, int masks, int x, int y) {
    checkNotCommitted();
    // A null resource fails with a NullPointerException before the list changes.
    multis.add(new Multi(Objects.requireNonNull(resource, "resource"), masks, x, y));
  }

  /**
   * Adds the image for another device pixel ratio.
   * @param scale the device pixel ratio
   * @param resource the client resource string of the multiple image at that ratio
   * @param multiWidth the width of that multiple image
   * @param multiHeight the height of that multiple image
   * @param x the position of the image in it
   * @param y the position of the image in it
   * @return the resolution's data, to which its style variants are added
   */
  public synchronized ClientImageData createMultiResolution(double scale, String resource, int multiWidth, int multiHeight, int x, int y) {
    checkNotCommitted();
    // Checked after the commit check, so committed SVG data reports the commit first.
    if (svgInfo != null) {
      throw new IllegalStateException("An SVG image has no resolutions");
    }
    // The image size is scaled and rounded, e.g. 24x16 at scale 1.5 gives 36x24. The definition
    // name is taken from this data.
    ClientImageData data = new ClientImageData(null, Objects.requireNonNull(resource, "resource"), definitionName, scale,
        (int) Math.round(imageWidth * scale), (int) Math.round(imageHeight * scale), multiWidth, multiHeight, x, y);
    resolutions.add(data);
    // The returned data takes style variants until this data is committed, which commits it too.
    return data;
  }

  /**
   * Ends building the data, also of the resolutions. Committing again does nothing.
   */
  public synchronized void commit() {
    // Resolutions are committed as well, so a reference kept from createMultiResolution can't
    // change them afterwards.
    committed = true;
    for (ClientImageData res : resolutions) {
      res.commit();
    }
  }

  /**
   * @return the client resource string of the image file, null for an SVG image
   */
  public String getDefaultResource() {
    return resource;
  }

  /**
   * @return the SVG markup sized to the given width and height, or null if the image is not an SVG
   */
  public String getSVGString(double width, double height) {
    return svgInfo != null ? svgInfo.getSVGString(width, height) : null;
  }

  @Override
  public synchronized boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof ClientImageData)) {
      return false;
    }
    ClientImageData d = (ClientImageData) obj;
    return Objects.equals(d.svgInfo, svgInfo) && Objects.equals(d.resource, resource) && Objects.equals(d.definitionName, definitionName)
        && d.scale == scale && d.imageWidth == imageWidth && d.imageHeight == imageHeight && d.multiWidth == multiWidth
        && d.multiHeight == multiHeight && d.x == x && d.y == y && d.multis.equals(multis) && d.resolutions.equals(resolutions);
  }

  @Override
  public synchronized int hashCode() {
    // Uses the same fields as equals, so equal data hashes alike.
    return Objects.hash(svgInfo, resource, definitionName, scale, imageWidth, imageHeight, multiWidth, multiHeight, x, y, multis, resolutions);
  }

  @Override
  public String toString() {
    return svgInfo != null ? "ClientImageData[SVG]"
        : "ClientImageData[" + resource + "," + definitionName + ",scale=" + scale + ",image=" + imageWidth + "x" + imageHeight + ",multi=" + multiWidth
            + "x" + multiHeight + ",at=" + x + "," + y + ",styles=" + multis.size() + ",resolutions=" + resolutions.size() + "]";
  }
}
