package com.miretra.util;

import com.miretra.logging.HeadwayLogger;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * This utility class provides a means of parsing a string in various formats into
 * a Color object.  Currently supports RGB in both the Java Color constructor
 * format, and the web style (&quot;#RGB&quot;) format.  Also supports parsing
 * colours by name such as &quot;red&quot;.
 * 
 */

public abstract class ColorParser {

  private static final List parsers = new ArrayList();
  private static final Map cache = new HashMap();
  /**
   * Marks cached failures. It is compared by identity, so a parsed white colour never matches it.
   */
  private static final Color noColor = new Color(-1);

  static {
    // "16777215" -> Color(255, 255, 255)
    parsers.add(new ColorParser() {
      @Override
      public Color parse(String colorStr) {
        // Decimal only. Any alpha bits are ignored, giving an opaque colour.
        return new Color(Integer.parseInt(colorStr));
      }
    });

    // "255,120,42" -> Color(255, 120, 42)
    parsers.add(new ColorParser() {
      @Override
      public Color parse(String colorStr) {
        StringTokenizer tok = new StringTokenizer(colorStr, ",");
        // Fewer than three tokens, or a value outside 0..255, throws and passes control to the
        // next parser. Extra tokens are ignored.
        return new Color(Integer.parseInt(tok.nextToken()), Integer.parseInt(tok.nextToken()), Integer
            .parseInt(tok.nextToken()));
      }
    });

    // "red"
    parsers.add(new ColorParser() {
      @Override
      public Color parse(String colorStr) throws Exception {
        return (Color) Color.class.getField(colorStr).get(null);
      }
    });

    // colour held in a system property of the given name
    parsers.add(new ColorParser() {
      @Override
      public Color parse(String colorStr) {
        // Returns null when no such system property exists, so the next parser runs.
        return Color.getColor(colorStr);
      }
    });

    // "#FF0000", "0xFF0000" via Color.decode
    parsers.add(new ColorParser() {
      @Override
      public Color parse(String colorStr) {
        // Strings with a leading 0 are already read as decimal by the first parser, so only "#"
        // and "0x" forms reach here.
        return Color.decode(colorStr);
      }
    });
  }

  public static Color parseColor(String colorStr) {
    Color colour = (Color) cache.get(colorStr);

    if (colour == null) {
      Iterator it = parsers.iterator();
      // Parsers are tried in registration order and the first non-null result wins. An exception
      // just moves on to the next parser.
      while (colour == null && it.hasNext()) {
        ColorParser parser = (ColorParser) it.next();

        try {
          colour = parser.parse(colorStr);
        }
        catch (Exception ex) {
          //failed, will try with next one
        }
      }
      if (colour == null) {
        //failed, so can lump this in with all the other failed stuff.
        colour = noColor;
      }

      // Failures are cached too, so an unparseable string goes through the parsers only once.
      cache.put(colorStr, colour);
    }

    if (colour == noColor) {
      //no colour, return null
      colour = null;
    }

    return colour;
  }

  //each parsing method satisfies this
  abstract Color parse(String colorStr) throws Exception;

  public static String toHex(Color c) {

    StringBuffer ret = new StringBuffer("#");

    // Lowercase, and alpha is dropped. For example, Color(255, 120, 42) gives "#ff782a".
    ret.append(String.format("%02x", c.getRed()));
    ret.append(String.format("%02x", c.getGreen()));
    ret.append(String.format("%02x", c.getBlue()));

    return ret.toString();

  }

  /**
   * Darkens the current color using the value in the range 0..1.
   */
  public static Color darken(Color before, float percentDarken) {

    try {
      int newRed = darkenComponent(before.getRed(), percentDarken);
      int newGreen = darkenComponent(before.getGreen(), percentDarken);
      int newBlue = darkenComponent(before.getBlue(), percentDarken);

      // The result is always opaque; the alpha of before is not kept.
      return new Color(newRed, newGreen, newBlue);
    }
    catch (Exception ex) {
      HeadwayLogger.info("WARNING: Could not darken color - reverting to default.");
      return before;
    }

  }

  public static int darkenComponent(int beforeC, float percentDarken) {
    // Truncates toward zero, so 255 darkened by 0.5 gives 127. A factor above 1 gives a negative
    // value, which the Color constructor in darken rejects, so darken returns its input.
    return (int) (beforeC - (beforeC * percentDarken));
  }

  /**
   * Adjusts the intensity of the RGB component of the given colour by the passed delta
   * values.  The useful range of values for the deltas is -255..255, otherwise it is possible
   * for unpredictable results.
   */
  public static Color tint(Color before, int typicalBrighteningRedDelta, int typicalBrighteningGreenDelta,
      int typicalBrighteningBlueDelta) {
    try {
      int newRed = before.getRed();
      // The delta applies only if the result stays in 0..255. Otherwise the channel is left
      // unchanged, not clamped, so red 250 with +10 stays 250.
      if (newRed + typicalBrighteningRedDelta >= 0 && newRed + typicalBrighteningRedDelta <= 255)
        newRed += typicalBrighteningRedDelta;
      int newGreen = before.getGreen();
      if (newGreen + typicalBrighteningGreenDelta >= 0 && newGreen + typicalBrighteningGreenDelta <= 255)
        newGreen += typicalBrighteningGreenDelta;
      int newBlue = before.getBlue();
      if (newBlue + typicalBrighteningBlueDelta >= 0 && newBlue + typicalBrighteningBlueDelta <= 255)
        newBlue += typicalBrighteningBlueDelta;

      return new Color(newRed, newGreen, newBlue);
    }
    catch (Exception ex) {
      HeadwayLogger.info("WARNING: Could not tint color - reverting to default.");
      return before;
    }
  }

}
