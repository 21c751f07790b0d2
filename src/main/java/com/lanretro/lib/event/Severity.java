/*
 * Severity levels, each with an integer code and a hex RGB colour; valueOf(int) turns a stored
 * code back into a level, so 3 gives Minor and any code outside 0 to 6, -1 included, gives Null.
 */
package com.lanretro.lib.event;

public enum Severity
{
  Null(-1, "#0000FF"),
  Unknown(0, "#999999"),
  Info(1, "#00CC00"),
  Warning(2, "#CCCC33"),
  Minor(3, "#FFCC00"),
  Major(4, "#FF9900"),
  Critical(5, "#FF3300"),
  Fatal(6, "#CC0000");

  public static final Severity valueOf(final int code)
  {
    return (code == Info.value) ? Info :
      ((code == Warning.value) ? Warning :
        ((code == Minor.value) ? Minor :
          ((code == Major.value) ? Major :
            (code == Critical.value) ? Critical :
              ((code == Fatal.value) ? Fatal :
                ((code == Unknown.value) ? Unknown : Null)))));
  }

  Severity(final int value, final String color)
  {
    this.value = value;
    this.color = color;
  }

  public final int value;
  public final String color;
}
