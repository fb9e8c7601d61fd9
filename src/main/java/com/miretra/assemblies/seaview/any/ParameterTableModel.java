/*
 * Builds an editable property table from a runner's parameters, with one row per parameter in
 * runner order. Each parameter's numeric kind picks a property subclass. Every subclass also keeps
 * the RunnerParam it was made from, so getParameterAt can map a row back to its parameter. Tooltip
 * and optional flag come from the parameter. Its default value is applied only when useDefaults is
 * set; otherwise a node keeps the value its constructor set, which is null, or FALSE for booleans.
 */
package com.miretra.assemblies.seaview.any;

import com.miretra.flavor.Runner;
import com.miretra.flavor.RunnerParam;
import com.miretra.widgets.property.BooleanProperty;
import com.miretra.widgets.property.ComboProperty;
import com.miretra.widgets.property.FileProperty;
import com.miretra.widgets.property.IntegerProperty;
import com.miretra.widgets.property.Property;
import com.miretra.widgets.property.PropertyTableModel;

import com.miretra.widgets.property.TextProperty;

public class ParameterTableModel extends PropertyTableModel
{
  public ParameterTableModel(Runner runner, boolean useDefaults)
  {
    for (int i = 0; i < runner.getCount(); i++) {
      RunnerParam param = runner.getParam(i);

      // An unrecognised kind throws here and stops construction of the whole model.
      Property pn = createParameterNode(param);
      pn.setTooltip(param.getHelp());
      pn.setOptional(!param.isRequired());
      // Replaces the null or FALSE value that the node constructor set.
      if (useDefaults)
        pn.setValue(param.getDefaultValue());
      addProperty(pn);
    }
  }

  private Property createParameterNode(RunnerParam param) {
    // Kinds 1 to 6 each map to one node class; any other value throws with the kind in its
    // message.
    if (param.getKind() == 1)
      return new TextParameterNode(param);
    if (param.getKind() == 2)
      return new BooleanParameterNode(param);
    if (param.getKind() == 3)
      return new IntegerParameterNode(param);
    if (param.getKind() == 4)
      return new DoubleParameterNode(param);
    if (param.getKind() == 5)
      return new ListParameterNode(param);
    if (param.getKind() == 6) {
      return new PathParameterNode(param);
    }
    throw new RuntimeException("Unknown parameter type '" + param.getKind() + "'");
  }

  public RunnerParam getParameterAt(int row) {
    // This cast works because every node class created above implements ParameterSource.
    return ((ParameterSource)getProperty(row)).getParameter();
  }

  @Override
  public String getColumnName(int column) {
    // Column 0 is the name, and every other index is reported as the value column.
    return column == 0 ? "Parameter name" : "Parameter value";
  }

  private class PathParameterNode extends ComboProperty
    implements ParameterSource
  {
    final RunnerParam parameter;

    PathParameterNode(RunnerParam parameter)
    {
      // The parameter's options become the choices in the combo.
      super(parameter.getParamName(), parameter.getOptions());
      this.parameter = parameter;
      setValue(null);
    }

    public RunnerParam getParameter() {
      return this.parameter;
    }
  }

  private class ListParameterNode extends FileProperty
    implements ParameterSource
  {
    final RunnerParam parameter;

    ListParameterNode(RunnerParam parameter)
    {
      // Passes the parameter's value type and valid values through to the file property.
      super(parameter.getParamName(), parameter.getValueType(), parameter.getValidValues());
      this.parameter = parameter;
      setValue(null);
    }

    public RunnerParam getParameter() {
      return this.parameter;
    }
  }

  private class TextParameterNode extends TextProperty
    implements ParameterSource
  {
    final RunnerParam parameter;

    TextParameterNode(RunnerParam parameter)
    {
      super(parameter.getParamName());
      this.parameter = parameter;
      setValue(null);
    }

    @Override
    public boolean trySet(Object value)
    {
      // Accepts every value, so a text entry is not rejected at this level.
      return true;
    }

    public RunnerParam getParameter() {
      return this.parameter;
    }
  }

  private class IntegerParameterNode extends IntegerProperty implements ParameterTableModel.ParameterSource
  {
    final RunnerParam parameter;

    IntegerParameterNode(RunnerParam parameter)
    {
      super(parameter.getParamName());
      this.parameter = parameter;
      setValue(null);
    }

    public RunnerParam getParameter() {
      return this.parameter;
    }
  }

  /**
   * A double parameter is edited as plain text; nothing here checks that the text is numeric.
   */
  private class DoubleParameterNode extends TextProperty implements ParameterTableModel.ParameterSource
  {
    final RunnerParam parameter;

    DoubleParameterNode(RunnerParam parameter)
    {
      super(parameter.getParamName());
      this.parameter = parameter;
      setValue(null);
    }

    public RunnerParam getParameter() {
      return this.parameter;
    }
  }

  private class BooleanParameterNode extends BooleanProperty
    implements ParameterTableModel.ParameterSource
  {
    final RunnerParam parameter;

    BooleanParameterNode(RunnerParam parameter)
    {
      super(parameter.getParamName());
      this.parameter = parameter;
      // Booleans start as FALSE rather than null, so the box shows unticked.
      setValue(Boolean.FALSE);
    }

    public RunnerParam getParameter() {
      return this.parameter;
    }
  }

  /**
   * Gives getParameterAt a common way to reach the RunnerParam behind any row.
   */
  private static abstract interface ParameterSource
  {
    public abstract RunnerParam getParameter();
  }
}
