package com.miretra.seaview.pages;

/**
 * A page of the code map with its own view flags, which the code map's toolbar shows when the page
 * is switched to.
 */
public interface CodemapPage {

	boolean isSliced();

	boolean isShowHidden();

	boolean isShowChildGraph();

	boolean isShowLabels();

	boolean isShowBorders();

	boolean isShowOverview();

	boolean isShowComposition();
}
