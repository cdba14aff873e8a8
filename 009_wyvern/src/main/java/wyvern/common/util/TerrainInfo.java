/*
 * Holds one terrain type's settings: a tile number, a priority, and flags for letting in, letting
 * out and drawing borders, each with a getter and setter.
 */
package wyvern.common.util;

public class TerrainInfo {
  public void setTile(int tile) {
    tile_ = tile;
  }

  public void setPriority(int priority) {
    prio_ = priority;
  }

  public void setLetsIn(boolean in) {
    in_ = in;
  }

  public void setLetsOut(boolean out) {
    out_ = out;
  }

  public void setBorders(boolean borders) {
    borders_ = borders;
  }

  public int getTile() {
    return tile_;
  }

  public int getPriority() {
    return prio_;
  }

  public boolean getLetsIn() {
    return in_;
  }

  public boolean getLetsOut() {
    return out_;
  }

  public boolean hasBorders() {
    return borders_;
  }

  /**
   * Sets the default flag values.
   */
  private final void init() {
    in_ = true;
    out_ = true;
    borders_ = false;
  }

  public TerrainInfo(int tile, int priority, boolean letsIn, boolean letsOut, boolean borders) {
    // This constructor then sets every flag, so init's defaults only matter for the no-argument
    // constructor. That one gives in and out true, borders false, and tile and priority 0.
    init();
    tile_ = tile;
    prio_ = priority;
    in_ = letsIn;
    out_ = letsOut;
    borders_ = borders;
  }

  public TerrainInfo() {
    init();
  }

  private int tile_;
  private int prio_;
  private boolean in_;
  private boolean out_;
  private boolean borders_;
}
