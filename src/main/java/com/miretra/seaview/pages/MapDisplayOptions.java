package com.miretra.seaview.pages;

import com.miretra.seaview.SeaviewApplication;
import com.miretra.widgets.icons.Palette;


/**
 * The view settings of the code map: what its cells and dependencies show, and how tightly it is
 * drawn. The defaults are those the code map restores when nothing was saved.
 */
public class MapDisplayOptions extends LayeringViewSettings {

	private ProjectPage page;
	private boolean showOverrides = true;
	private boolean showViolations = true;
	private boolean showRedBorder = false;
	private boolean showNameOnCell = true;
	private boolean showTextOnCell = true;
	private int showDependencies = 0;
	private boolean showDependenciesOnMouseOver = false;
	private boolean showLocalEdgesOnly = false;
	private boolean showExpandCollapseButtons = true;
	private boolean minimiseDiagramSpace = false;
	private boolean minimiseDiagramHeight = false;
	private boolean underlineNewItems = false;

	public MapDisplayOptions(SeaviewApplication application, Palette icons, boolean animated) {
		super(application, icons, animated);
	}

	/** Takes the page settings of the project page that the language pack is. */
	public void setPage(ProjectPage page) {
		this.page = page;
	}

	public boolean isShowOverrides() {
		return showOverrides;
	}

	public boolean isShowViolations() {
		return showViolations;
	}

	public void setShowViolations(boolean showViolations) {
		this.showViolations = showViolations;
	}

	public boolean isShowRedBorder() {
		return showRedBorder;
	}

	public void setShowRedBorder(boolean showRedBorder) {
		this.showRedBorder = showRedBorder;
	}

	public boolean isShowNameOnCell() {
		return showNameOnCell;
	}

	public boolean isShowTextOnCell() {
		return showTextOnCell;
	}

	/** Text on the cells shows their names. */
	public void setShowTextOnCell(boolean showTextOnCell) {
		this.showTextOnCell = showTextOnCell;
		setShowName(showTextOnCell);
	}

	/** @return which dependencies are drawn: 0 none, more for more of them */
	public int getShowDependencies() {
		return showDependencies;
	}

	public void setShowDependencies(int showDependencies) {
		this.showDependencies = showDependencies;
	}

	public boolean isShowDependenciesOnMouseOver() {
		return showDependenciesOnMouseOver;
	}

	public void setShowDependenciesOnMouseOver(boolean showDependenciesOnMouseOver) {
		this.showDependenciesOnMouseOver = showDependenciesOnMouseOver;
	}

	public boolean isShowLocalEdgesOnly() {
		return showLocalEdgesOnly;
	}

	public void setShowLocalEdgesOnly(boolean showLocalEdgesOnly) {
		this.showLocalEdgesOnly = showLocalEdgesOnly;
	}

	public boolean isShowExpandCollapseButtons() {
		return showExpandCollapseButtons;
	}

	public boolean isMinimiseDiagramSpace() {
		return minimiseDiagramSpace;
	}

	public void setMinimiseDiagramSpace(boolean minimiseDiagramSpace) {
		this.minimiseDiagramSpace = minimiseDiagramSpace;
	}

	public boolean isMinimiseDiagramHeight() {
		return minimiseDiagramHeight;
	}

	public void setMinimiseDiagramHeight(boolean minimiseDiagramHeight) {
		this.minimiseDiagramHeight = minimiseDiagramHeight;
	}

	public boolean isUnderlineNewItems() {
		return underlineNewItems;
	}

	public void setUnderlineNewItems(boolean underlineNewItems) {
		this.underlineNewItems = underlineNewItems;
	}
}
