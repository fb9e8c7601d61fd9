/*
 * Wizard page that edits transformation rules in a rules table built on the given Rule, such as
 * AnyFlavorContext. When the wizard data is a ProjectSettings, its transformations are loaded and,
 * once the parent page accepts them, stored back; any other data goes straight to the parent page.
 */
package com.miretra.assemblies.seaview.any;

import com.miretra.assemblies.seaview.ProjectSettings;
import com.miretra.brands.Branding;
import com.miretra.util.pattern.Rule;
import com.miretra.widgets.rules.RulesPage;
import com.miretra.widgets.rules.RulesTableModel;

public class TransformationsPanel extends RulesPage {

  public TransformationsPanel(Rule r) {
    super(new RulesTableModel(r), "transformations");
  }

  @Override
  public String getTitle() {
    return "Transformations";
  }

  @Override
  protected String getShortName() {
    return "transform";
  }

  @Override
  public String getDescription() {
    StringBuffer sb = new StringBuffer();
    sb.append("By default, <b>").append(Branding.getBrand().getAppName()).append("</b> constructs the hierarchy based on the ");
    sb.append("<i>fully qualified</i> names of the <i>module-level</i> items in the ");
    sb.append("domain model.<br>");
    sb.append("<b>Transformations</b> allow you to modify this behavior by manipulating the ");
    sb.append("fully qualified names <i>before</i> the hierarchy is built. See the <b>Help</b> ");
    sb.append("for more details. To see a list of <b>transformed items</b>, click the link on the status bar.");
    return sb.toString();
  }

  /**
   * Shows the transformations of the given project settings.
   */
  @Override
  public void loadData(Object payload) {
    // Any payload that is not a ProjectSettings is handed to the parent unchanged.
    super.loadData(payload instanceof ProjectSettings ? ((ProjectSettings) payload).getTransformations() : payload);
  }

  /**
   * Once every rule compiles, the edited rules become the transformations of the given project
   * settings.
   */
  @Override
  public boolean validate(Object userData) {
    if (!super.validate(userData))
      return false;
    // Other data is left untouched, but validation still succeeds.
    if (userData instanceof ProjectSettings)
      ((ProjectSettings) userData).setTransformations(model.getItems());
    return true;
  }

  @Override
  protected boolean isOptional() {
    return false;
  }

}
