/*
 * Joins the qualified names of the selected cells' elements with commas and puts the result on the
 * system clipboard as plain text, registering itself as clipboard owner. Each copied element is
 * also added to the inherited change list. isApplicable returns false, and lostOwnership does
 * nothing when other contents replace the clipboard.
 */
package com.miretra.seaview.browser.windowlets.codemap.actions;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.browser.BrowserContext;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.List;

/**
 * Copies the names of the selected model elements to the system clipboard
 * 
 */

class CopyToClipboard extends RestructuringAction implements ClipboardOwner {

	// ---------------------------------------------------------------------------------------------------------------
	private final List selection;

	// ---------------------------------------------------------------------------------------------------------------
	CopyToClipboard(BrowserContext window, List selection, LayerCollection filteredLayerCollection) {
		super(filteredLayerCollection);
		this.selection = selection;
	}

	// ---------------------------------------------------------------------------------------------------------------
	@Override
	public boolean isApplicable() {
		return false;
	}

	// ---------------------------------------------------------------------------------------------------------------
	@Override
	public void apply() {
		try {

			if (selection != null && selection.size() > 0) {

				Element2 element;
				StringBuffer sb = new StringBuffer();

				for (int i = 0; i < selection.size(); i++) {

					// A comma goes before every name except the first, so three selections give
					// "a.B,a.C,d.E" with no trailing separator.
					if (i > 0) sb.append(",");

					// Each entry is cast to Cell and its element used directly. A non-Cell entry
					// or a null element throws before setContents, so the clipboard is left
					// untouched.
					element = ((Cell)selection.get(i)).getElement();
					sb.append(element.getQualifiedName(false));
					getChanges().add(element);

				}

				// Passing this as the owner means lostOwnership is called when the contents are
				// later replaced.
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
						new StringSelection(sb.toString()), this);					
				
			}
		} catch (Exception e) {
			// Failures are only logged here; unlike the other actions in this package, no dialog
			// is shown.
			HeadwayLogger.info("[Error] " + e.getMessage());
			HeadwayLogger.logStackTrace(e);
		}
	}


	// ---------------------------------------------------------------------------------------------------------------
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
	}

}
