package com.miretra.seaview;

import com.miretra.util.args.OptionSet;
import com.miretra.widgets.actions.ActionFactory;
import com.miretra.widgets.actions.ComponentFactory;
import com.miretra.widgets.listedit.ListEditorPage;
import com.miretra.widgets.panels.SettingsPanel;

import java.awt.Component;
import java.io.File;
import java.util.HashMap;

import javax.swing.JMenuBar;

import org.jdom.Element;

/**
 * This is a metadata representation of an "open project" action that appears in the application. It supplies a 
 * UI to direct the user to open a given project in the given application.
 *
 */
public interface ProjectOpener {

	/**
	 * Modes for isOpenable: local file, remote repository, explicit path. They are distinct values
	 * to compare, not bit flags to combine.
	 */
	public static final int OPEN_LOCAL = 0;
	public static final int OPEN_REMOTE = 1;
	public static final int OPEN_PATH = 2;
	
	/**
	 * Open a local file
	 * 
	 */
	FileSource openFile(File file) throws Exception;
	
	/**
	 * Open project based on xml content & pattern
	 */
	FileSource openXml(Element pattern) throws Exception;

	/**
	 * Open project based on user input in some form or other
	 */
	FileSource openEntry(OptionSet options) throws Exception;
	
	/**
	 * Open project based on user input, index-style
	 */
	FileSource openIndexed(int tabIndex, OptionSet options) throws Exception;
	
	/**
	 * Open project based on user input, map-style
	 */
	FileSource openWithOptions(Object entry, HashMap map) throws Exception;
	
	/**
	 * Open with some prompting
	 */
	FileSource openFromComponent(Component owner, Object entry);
	
	/**
	 * @return true if the given OptionSet is sufficient to open a project in the given mode
	 */
	boolean isOpenable(int mode, OptionSet options);
	
	/**
	 * @return Map keys to be used in a HashMap for openWithOptions()
	 */
	public String[] getNames();
	
	/**
	 * @return Labels to be used in a UI to query the user
	 */
	public String[] getLabels();
	
	/**
	 * Chooses an index for the given source
	 */
	int chooseFor(FileSource source, Component owner);
	
	/**
	 * @return a UI for selecting a project
	 */
	SettingsPanel getPanel();
	
	/**
	 * @return a page that edits the output rules (transformations) of a project's settings
	 */
	ListEditorPage createTransformationsPage();

	/**
	 * Add menu items for choosing a project
	 */
	void addMenus(JMenuBar mb, ComponentFactory factory, ActionFactory af);

	
}
