package com.galvedor.prop.ui.mlist;

import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.prop.ui.UIImage;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.text.KString;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * A simple item: an icon, a leading text and an arrow. Its listeners are called when it is actioned; if it has action
 * support, the VS action of its group is fired too.
 */
public class MLSimple extends MLItem {
  private static final Atom ARROW = Atom.get("arrow");
  private static final int ICON_SIZE = 48;

  /**
   * Copy-on-write lets an action iterate while listeners are added from other threads. addIfAbsent
   * keeps one entry per listener.
   */
  private final CopyOnWriteArrayList<Consumer<MLItem>> listeners = new CopyOnWriteArrayList<>();
  private volatile KString leadingText;
  private volatile IImageTarget icon;
  /**
   * Volatile because the content provider sets these and the fill reads them. Both flags default
   * to true.
   */
  private volatile boolean actionSupport = true;
  private volatile boolean arrowDisplayed = true;

  public MLSimple(VSRow vsRow) {
    super(vsRow);
  }

  public void setLeadingText(KString leadingText) {
    this.leadingText = leadingText;
  }

  public void setIcon(IImageTarget icon) {
    this.icon = icon;
  }

  public void setActionSupport(boolean actionSupport) {
    this.actionSupport = actionSupport;
  }

  public void setArrowDisplayed(boolean arrowDisplayed) {
    this.arrowDisplayed = arrowDisplayed;
  }

  /**
   * Adds a listener called with this item when it is actioned.
   */
  public void addListener(Consumer<MLItem> listener) {
    listeners.addIfAbsent(listener);
  }

  @Override
  protected void fillProp(MLItemProp prop) {
    // The fields are read at fill time. Setters called after the MLItemProp is built do not change
    // it.
    prop.setPropValue(Atom.TEXT, leadingText, KStringProp.class);
    // The icon is requested at size 48. Without a source, the ICON property is left unset.
    final String iconSource = UIImage.getImageSource(icon, ICON_SIZE);
    if (iconSource != null)
      prop.setString(Atom.ICON, iconSource);
    // This flag, checked by the group, decides whether an action also fires the group's VS action.
    prop.setBool(Atom.ACTION, actionSupport);
    prop.setBool(ARROW, arrowDisplayed);
  }

  @Override
  protected void onAction() {
    // Every listener runs. One that throws is logged, and the rest still run.
    for (Consumer<MLItem> listener : listeners)
      try {
        listener.accept(this);
      } catch (Throwable ex) {
        ILog.SEVERE(getClass(), "Failed executing list item listener", "Row = " + getVSRow(), ex);
      }
  }
}
