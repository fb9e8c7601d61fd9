package com.miretra.seaview;

import com.miretra.foundation.layering.LayoutContext;
import com.miretra.foundation.layering.LayeringModel;
import com.miretra.foundation.model.Dicer;
import com.miretra.foundation.model.Selector;
import com.miretra.foundation.model.ViewBuilder;
import com.miretra.foundation.xb.XBHandler;
import com.miretra.util.pattern.Rule;

/**
 * The language pack: what the program knows about one kind of code. It names itself, reads and
 * writes the model data, opens projects, and supplies the dicers, the slicers, the rules of
 * exclusions and transformations and the names of the flatten actions.
 */
public interface SeaviewApplication extends LayoutContext {

	String getDisplayName();

	String getSymbolicName();

	XBHandler getXBReaderWriter();

	ProjectOpener getProjectFactory();

	Dicer[] getDicers();

	Rule getExpressionFactory();

	Rule getTransformationsFactory();

	String flattenToEntityActionName();

	String flattenToLeafFolderActionName();

	Selector getCollaborationSlicer();

	Selector getCodemapSlicer();

	LayeringModel getPatternProvider();

	void setShowModuleIcon(boolean showModuleIcon);

	/** @return the builders of the views of a model; the first is the default view */
	ViewBuilder[] getViewBuilders();

	ViewBuilder getCodemapViewBuilder();

	/** @return the builder of the default view of a model */
	ViewBuilder getDefaultViewBuilder();

	/**
	 * Writes the violations found in a model as a summary file (such as JSON) for a build; see
	 * the implementation for the meaning of the arguments.
	 * @return true if the file was written
	 */
	boolean generateViolationData(com.miretra.foundation.model.ModelComponent model, java.util.List violations, String outputFile,
			String format, String typeName, String sourcePathname, String linkUrl, String cme, String idir);
}
