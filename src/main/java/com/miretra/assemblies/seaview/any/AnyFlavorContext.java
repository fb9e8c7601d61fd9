/*
 * Adapts the currently set flavor to layering and rule parsing: it maps model elements to name
 * patterns, classifies and resolves layers by their pattern text, and picks type icons. Every Rule
 * method forwards to a DualFieldRule that setFlavor rebuilds around the flavor's module separator,
 * so parsing and formatting always follow the flavor set last. With no flavor the separator is
 * '@', icons come from a placeholder path, getPattern yields null and getLayerType yields
 * "unknown".
 */
package com.miretra.assemblies.seaview.any;

import com.miretra.assemblies.seaview.SeaviewModuleBase;
import com.miretra.flavor.Flavor;
import com.miretra.flavor.VirtualType;
import com.miretra.flavor.metrics.MetricNode;
import com.miretra.foundation.layering.Identifiable;
import com.miretra.foundation.layering.Layer;
import com.miretra.foundation.layering.LayeringModel;
import com.miretra.foundation.model.Assembly;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.model.items.ClassItem;
import com.miretra.foundation.model.items.Package;
import com.miretra.logging.HeadwayLogger;
import com.miretra.util.pattern.DualFieldRule;
import com.miretra.util.pattern.PatternException;
import com.miretra.util.pattern.Rule;
import com.miretra.util.pattern.RuleInput;
import com.miretra.util.pattern.Token;
import com.miretra.widgets.icons.Palette;

import java.util.StringTokenizer;

import javax.swing.ImageIcon;

public class AnyFlavorContext implements LayeringModel, Rule {

  private final SeaviewModuleBase project;

  private DualFieldRule textMapper;
  private Flavor flavor;

  AnyFlavorContext(SeaviewModuleBase project) {
    // Runs before project is assigned, so setFlavor must not touch project here; it leaves a
    // DualFieldRule built on '@'.
    setFlavor(null);
    this.project = project;
  }

  void setFlavor(Flavor flavor) {
    HeadwayLogger.info(" Setting currentFlavor to " + flavor);
    this.flavor = flavor;

    char sep = flavor == null ? '@' : flavor.getModuleSeparator();
    // Each call replaces the mapper, so all the delegating Rule methods below switch to the new
    // separator at once.
    textMapper = new DualFieldRule(sep);
  }

  public Flavor getFlavor() {
    return this.flavor;
  }

  /**
   * Returns the icon for the given type name.
   *
   * @param name  The original name.
   * @param paltt Needs a palette to fetch the correct icon.
   */
  public ImageIcon getIcon(String name, Palette paltt) {
    if (flavor == null)
      return new ImageIcon("flavor-not-loaded/" + name);

    VirtualType vtype = flavor.getEntityType(name);
    // Non-module entity types get the theme's general module icon when the project asks for module
    // icons; all other types are looked up in the palette under the flavor's directory.
    if (vtype != null && !vtype.isModule && project.getShowModuleIcon()) {
      return project.getController().getApplication().getTheme()
        .getIcon("gen/module_general.gif");
    }
    // Unknown type names fall back to "<name>.gif"; for example "bundle" becomes "bundle.gif"
    // under the flavor's directory name.
    String img = vtype != null ? vtype.getIcon() : (name + ".gif");

    return paltt.getIcon(this.flavor.getDirName() + "/" + img);
  }

  public Token buildToken(RuleInput m) throws PatternException {
    return textMapper.buildToken(m);
  }

  public RuleInput createInput() {
    return textMapper.createInput();
  }

  public RuleInput parseLine(String sLine) {
    return textMapper.parseLine(sLine);
  }

  public String getMatchLabel() {
    return textMapper.getMatchLabel();
  }

  public String getOutputLabel() {
    return textMapper.getOutputLabel();
  }

  public String getLabel() {
    return textMapper.getLabel();
  }

  public int getArity() {
    return textMapper.getArity();
  }

  public char getSeparator() {
    return textMapper.getSeparator();
  }

  public String format(RuleInput m) {
    return textMapper.format(m);
  }

  /**
   * @return '@' if and only if no flavor has yet been set.
   */
  public char getFlavorSeparator() {
    if (this.flavor == null)
      return '@';
    return this.flavor.getModuleSeparator();
  }

  /**
   * Packages map to a wildcard under them, e.g. full name "a.b" with separator '.' gives "a.b.*";
   * classes and metric nodes map to their exact full name, the root to "*", and anything else,
   * null included, to null.
   */
  public String getPattern(Element2 module) {
    if (this.flavor == null)
      return null;

    if (module instanceof Package) {
      return module.getFullName(false) + flavor.getModuleSeparator() + '*';
    } else if (module instanceof ClassItem) {
      return module.getFullName(false);
    } else if (module instanceof MetricNode) {
      return module.getFullName(false);
    } else
      return module != null && module.isRoot() ? "*" : null;
  }

  /**
   * Assemblies are matched by name rather than by pattern; every other element, null included,
   * goes through getPattern.
   */
  public String getPatternOrName(Element2 module) {
    return module != null && module.isAssembly()
      ? ((Assembly) module).getName()
      : this.getPattern(module);
  }


  /**
   * Classifies by pattern: "a,b" is a bundle, "a.*.c" (wildcard before the end) is a bundle,
   * "a.b.*" (wildcard last) is the flavor's folder type, and "a.b" with no wildcard is its module
   * type. Only the first comma or wildcard is looked at; null or empty patterns and non-Layer
   * inputs give null.
   */
  public String getLayerType(Identifiable layer) {
    if (flavor == null)
      return "unknown";

    if (layer instanceof Layer) {
      String pattern = layer.getPattern();
      if (pattern == null || pattern.length() == 0)
        return null;

      for (int i = 0; i < pattern.length(); i++) {
        char c = pattern.charAt(i);
        if (c == ',')
          return "bundle";

        if (c != '*' && c != '?')
          continue;

        // Could be bundle, package or undefined
        return i != pattern.length() - 1
          ? "bundle"
          : flavor.getFolderTypeName();
      }

      return flavor.getModuleTypeName();
    } else
      return null;
  }

  /**
   * A module already attached to the layer wins; otherwise the pattern becomes a lookup path. With
   * provider separator '.', "a.b.*" loses '*' and then '.', splits into ["a","b"], and is rejoined
   * with the view's separator, or '.' when the root has no view, before root.findElement is asked.
   */
  public Element2 findModule(Identifiable layer, ModelComponent root) {
    if (layer instanceof Layer) {
      if (layer.getModule() != null)
        return layer.getModule();

      String pattern = layer.getPattern();
      if (pattern == null || pattern.contains(","))
        // Bundles or undefined patterns
        return null;

      // Remove a trailing wildcard and the separator before it
      if (pattern.endsWith("*") || pattern.endsWith("?"))
        pattern = pattern.substring(0, pattern.length() - 1);

      if (pattern.endsWith("."))
        pattern = pattern.substring(0,
          pattern.length() - 1);

      // StringTokenizer drops empty tokens, so repeated separators produce no empty name parts.
      StringTokenizer tokens = new StringTokenizer(pattern, project.getPatternProvider().getSeparator() + "");
      String[] fqn = new String[tokens.countTokens()];

      for (int i = 0; i < fqn.length; i++) {
        fqn[i] = tokens.nextToken();
      }
      return root.findElement(String.join(String.valueOf(root.view != null ? root.view.getSeparatorChar() : '.'), fqn), true);
    }
    return null;
  }


  /**
   * Inputs are passed through unchanged.
   */
  public RuleInput adjustInput(RuleInput fail) {
    return fail;
  }

}
