package app.layout.force;

public class OrganicLayoutFactory extends ForceSettings
{
  static Class nodeGridFeatureClass;

  public OrganicLayoutFactory()
  {
    // The force slider covers the range 0 to 50.
    forceSlider =
        new LayoutPolicy(
            new ForceModel2(new DistanceForceModel()),
            LayoutPolicy.DEFAULT_POLICY,
            0,
            50);
    forceSlider.setPolicy(LayoutPolicy.ALTERNATE_POLICY);
    modeSlider.setPolicy(LayoutPolicy.DEFAULT_POLICY);
  }

  ForceModel createForceStrategy() {
    return new ForceModel2((DistanceForceModel)super.createForceStrategy());
  }

  public void configure(OrganicLayouter2 settings)
  {
    super.configure(settings);

    // The feature class is loaded once and cached in the static field, and later calls reuse it. A
    // missing class surfaces as NoClassDefFoundError from loadClass.
    requireFeature(settings, (nodeGridFeatureClass == null)
        ? nodeGridFeatureClass = loadClass("app.layout.force.NodeGridFeature")
        : nodeGridFeatureClass);
  }

  /**
   * Loads a class using the standard <code>forName</code> mechanism and
   * throws a <code>NoClassDefFoundError</code> instead of a
   * ClassNotFoundException.
   * @param className the qualified name of a class to be loaded.
   * @return the class loaded.
   * @see java.lang.Class#forName(java.lang.String)
   */
  static Class loadClass(final String className)
  {
    try
    {
      return Class.forName(className);
    } catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }


}
