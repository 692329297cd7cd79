package com.galvedor.prop.ui;

/**
 * The transition effects. Beyond standard effects like Fade and Dissolve there are some
 * 3D Effects like cube and swap
 */
public enum Transition {
  NONE(0),
  FADE(1),
  DISSOLVE(2),
  SLIDE(3),
  SLIDEV(4),
  COVER(5),
  COVERV(6),
  REVEAL(7),
  REVEALV(8),
  FLIP(9),
  SWAP(10),
  CUBE(11),
  SWIRL(12);

  /**
   * Numeric code kept apart from the ordinal. Currently the two match, from 0 to 12.
   */
  public final int value;

  Transition(int value) {
    this.value = value;
  }
}
