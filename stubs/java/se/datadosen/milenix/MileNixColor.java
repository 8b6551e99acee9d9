package se.datadosen.milenix;

import java.awt.Color;

/**
 * Stand-in for the host application's colours.
 */
public class MileNixColor {

  public static final Color highlight = new Color(184, 207, 229);
}
