/*
 * Names each browser menu action by a short string id and declares one lookup, getAction, that
 * turns such an id into its MenuEntry. Code that builds menus or fires actions can share these
 * constants instead of repeating the literals. Each implementing browser supplies its own mapping
 * from id to entry.
 */
package com.miretra.seaview.browser;

import com.miretra.widgets.actions.MenuEntry;

/**
 * A place for constants that are common to various browsers
 * and their support interfaces
 */
public interface BrowserActions 
{
	/**
	 * Interface fields are implicitly public static final, so each constant is a compile-time
	 * String seen by every implementer. All values below are distinct, and a new id should stay
	 * distinct so it cannot be confused with another action.
	 */
	final String NEW = "new";
	final String OPEN = "open";
	
	final String OPEN_LOCAL = "open_local";
	final String OPEN_CENTRAL = "open_central";
	
	final String SAVE = "save";
	final String SAVE_AS = "save_as";
	final String CLOSE = "close";
	
	final String EXIT = "exit";
	
	final String PROPS = "props";
	
	final String REFRESH = "refresh";
	final String TRANSFORMATIONS = "transformations";

	final String ASSOCIATE = "associate";
	final String DEASSOCIATE = "deassociate";
	final String COMPARE = "compare";
	/**
	 * Ids mix separators: CLEAR_COMPARE is "clear-compare" with a hyphen, while OPEN_LOCAL is
	 * "open_local" with an underscore. An id therefore cannot be derived from a constant's name by
	 * one rule; use the constant itself.
	 */
	final String CLEAR_COMPARE = "clear-compare";
	final String PUBLISH = "publish";

	final String UP = "up";
	final String BACK = "back";
	final String FORWARD = "forward";
	

	final String SRC_VIEWER = "src_viewer";
	final String SRC_LANGPACK_VIEWER = "src_langpack_viewer";
	final String SRC_CMDLINE_VIEWER = "src_cmdline_viewer";
	final String SRC_CMDLINE_CONFIG = "src_cmdline_config";
	

	final String PREFS = "prefs";
	final String REPOSITORY_NEW = "repository-new";
	final String REPOSITORY_TRACKER = "repository-tracker";
	final String PUBLISH_SEEK = "publish_seek";
	final String PUBLISH_SCRIPT = "publish_script";
		
	final String FIND_NODE = "find_node";
	
	final String TAG_CONTENTS = "tag-contents";
	final String UNTAG_CONTENTS = "untag-contents";
	final String TAG_INVERT_NODES = "tag-invert-nodes";
	final String TAG_INVERT_EDGES = "tag-invert-edges";
	final String TAG_CLEAR = "tag-clear";
	
	final String TAG_HIDE = "tag-hide";
	final String TAG_UNHIDE = "tag-unhide";
	
	final String IHELP = "ihelp";
	final String HELP = "help";
	final String ABOUT = "about";
	final String DEMOS = "demos";
	final String DEVGUIDE = "devguide";
	final String HELP_FLAVOR_GUIDE = "help_flavor_guide";
	final String HELP_TRACKER = "help_tracker";
	final String HELP_CHECK_FOR_UPDATES = "help_check_for_updates";
	final String HELP_RELEASE_NOTES = "help_release_notes";
	
	final String CODEMAP_UNDO = "codemap-undo";
	final String CODEMAP_REDO = "codemap-redo";
	final String CODEMAP_DELETE = "codemap-delete";
	final String CODEMAP_PASTE = "codemap-paste";
	final String CODEMAP_SELECT_TAGGED = "codemap-select-tagged";
	final String CODEMAP_SHOW_CHILD_GRAPH = "codemap-show-child-graph";
	final String CODEMAP_EXPORT_XFORMS = "codemap-export-xforms";
	final String CODEMAP_EXPORT_LSM = "codemap-export-lsm";
	final String CODEMAP_SHOW_ACTIONS = "codemap-show-actions";
	
	final String SHOW_MODULE_ICON = "show-module-icon";
	final String SHOW_AS_MODULE_ICON = "show-as-module-icon";
	final String SHOW_AS_NOT_MODULE_ICON = "show-as-not-module-icon";	
	
	final String FILTER_OUT = "filter-out";
	final String FILTER_IN = "filter-in";
	final String FILTER_OUT_TAGGED = "filter-out-tagged";
	final String FILTER_IN_TAGGED= "filter-in-tagged";
	final String UNFILTER_CONTENTS = "unfilter-contents";
	final String UNFILTER_ALL = "unfilter-all";

	final String FILTER_TO_PREVIOUS = "filter-to-previous";
	final String FILTER_TO_NEXT = "filter-to-next";

	/**
	 * Implicitly public and abstract, so every implementing class must provide the lookup from an
	 * id, such as OPEN or TAG_CLEAR, to its menu entry.
	 */
	public MenuEntry getAction(String id);
}
