package com.miretra.brands;

import javax.swing.JOptionPane;

/* 
  Loads the brand class named by S101Environment.BRAND.
  If no brand is found the Headway brand is used.
  */

public class Branding {
  private static Brand brand;

  /**
   * Allows for branding and customization for the requested assembly
   */
  public static synchronized Brand getBrand() {

    // The brand is created once and cached; synchronized so concurrent first calls cannot build
    // two instances.
    if (brand == null) {

      try {

        Class clazz = Class.forName("com.miretra.assemblies.seaview.S101Environment");
        // BRAND holds a Class, and only its name is used. That class needs a public no-argument
        // constructor for newInstance below.
        String brandName = ((Class)clazz.getField("BRAND").get(null)).getName();

        try {
          brand = (Brand)Class.forName(brandName).newInstance();
        } catch (Exception t) {
          t.printStackTrace();
          JOptionPane.showMessageDialog(null, "Sorry, the application has encountered a critical error on startup (invalid brand). Load aborted.\n\nPlease contact support.", "Critical error", JOptionPane.ERROR_MESSAGE);
          // A brand that is named but cannot be created ends the JVM instead of falling back.
          System.exit(1);
        }
      } catch (Exception e) {
        // A missing environment class or BRAND field falls back to the default brand without any
        // message.
        brand = new HeadwayBrand();
      }

    }
    return brand;
  }
}
