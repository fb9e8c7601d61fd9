package com.miretra.seaview.browser.common.tagging;

import com.miretra.foundation.graph.Edge;
import com.miretra.seaview.browser.SelectionTarget;
import com.miretra.seaview.browser.TagSet;
import com.miretra.widgets.actions.BaseAction;
import com.miretra.widgets.actions.MenuEntry;
import com.miretra.widgets.popup.PopupContext;
import com.miretra.widgets.popup.PopupContributor;
import com.miretra.seaview.browser.ProjectBrowser;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Builds context menus that contain the 'tag' operations available in Sea View, 
 * bound to the appropriate actions and dispatchers.
 */
public class TagPopupMenuBuilder extends BaseAction implements PopupContributor {
	
	/**
	 * The active browser.
	 */
	private final ProjectBrowser browser;
	
	/**
	 * Selection to use for tagging (probably the <i>hi</i> selection of the {@link #browser}).
	 */
	private final SelectionTarget tagSelection;
	
	
	/**
	 * Constructor.
	 * 
	 * @param browser The active browser.
	 * @param tagSelection Selection to use for tagging (probably the
	 * <i>hi</i> selection of the {@link #browser}).
	 */
	public TagPopupMenuBuilder(ProjectBrowser browser, SelectionTarget tagSelection) {
		this.browser = browser;
		this.tagSelection = tagSelection;
	}

	
	/* (non-Javadoc)
	 * @see com.miretra.widgets.popup.PopupContributor#addItems(javax.swing.JPopupMenu, com.miretra.widgets.popup.PopupContext)
	 */
	public void addItems(JPopupMenu menu,PopupContext context) {
		
		// With no model or graph there is nothing to tag, so the menu gets no tag items.
		if (this.browser.getModel()==null || this.browser.getModel().getGraphHolder()==null) {
			// no project is loaded
			return;
		}
		
		// prepare the 'tag set' (context for taggers)
		TagSet tagSet = new TagSet(this.browser.getModel());
		
		// The item under the cursor is the value the popup machine resolved, or null.
		Object item = context.getValue();
		
		// disable both 'tag' and 'untag' actions, unless we find out otherwise below
		boolean canTag=false, canUntag=false, isItem=false;
		
		// An item under the cursor takes precedence over the selection. canTag and canUntag stay
		// false, so only the group options below are offered.
		if (item!=null) {
	    // there is a specific item under the cursor (the selection may for example be empty)
			
			tagSet.add(item);	// add this item to the 'tag set'
			isItem = true;
			
		} else {
			// there is no specific item under the cursor - may be able to tag/untag the current selection
			
			tagSet.setSelection(this.tagSelection.getHiSelection());
			canTag = tagSet.canTag();
			canUntag = tagSet.canUntag();
			
		}
		
		// When both apply, two flat entries act on the selection contents instead of the Tag/Untag
		// sub-menus.
		if (canTag && canUntag) {
			
			// we can both tag and untag the current selection
			menu.add(createItem(new ContentsTagger(), tagSet, true, "Tag selected", "tag.gif"));
			menu.add(createItem(new ContentsTagger(), tagSet, false, "Untag selected", "untag.gif"));

		} else if (isItem || canTag || canUntag) {
			// need to display 'tag' or 'untag' sub-menu options
			
			final JMenu[] menus = new JMenu[] {
					new JMenu("Tag"), new JMenu("Untag")
			};
			
			// Index 0 builds the Tag menu and index 1 the Untag menu. Every item gets its own new
			// tagger, because createItem stores the mode in the tagger, and a shared one would
			// take the mode of the last item built.
			for (int i = 0; i < menus.length; i++) {
				menu.add(menus[i]);
				
				final boolean mode = i==0;	// tag mode vs untag mode
				
				// assign icons: 'tag' for tag mode, 'untag' for untag mode
				final String icon = mode?"tag.gif":"untag.gif";
				menus[i].setIcon(this.browser.getApplication().getTheme().getIcon(icon));
				
				// canTag takes precedence over canUntag, and both over isItem, so each menu shows
				// only one group of options.
				if (canTag) {
					
					menus[i].add(createItem(new SelectedTagger(), tagSet, mode, "Selected"));
					
					{	// 'uses selected' sub-menu
						JMenu usesSelected = new JMenu("Uses selected");
						menus[i].add(usesSelected);
						
						// 'Uses selected' passes END_SIDE and 'Used by selected' passes
						// START_SIDE. The boolean picks direct (false) or transitive (true)
						// dependencies.
						usesSelected.add(
								createItem(new DependencyTagger(Edge.END_SIDE, false), tagSet, mode, "Directly")
								);
						usesSelected.add(
								createItem(new DependencyTagger(Edge.END_SIDE, true), tagSet, mode, "Indirectly")
								);
					}
					
					{	// 'used by selected' sub-menu
						JMenu usedBySelected = new JMenu("Used by selected");
						menus[i].add(usedBySelected);
						
						usedBySelected.add(
								createItem(new DependencyTagger(Edge.START_SIDE, false), tagSet, mode, "Directly")
								);
						usedBySelected.add(
								createItem(new DependencyTagger(Edge.START_SIDE, true), tagSet, mode, "Indirectly")
								);
					}

				} else if (canUntag) {
					
					// When only untagging is possible, the options work from the selected edges.
					menus[i].add(createItem(new ElementalEdgesTagger(), tagSet, mode, "Selected"));
					
					// START_SIDE is labelled 'From' and END_SIDE 'To'. The tagger passes it to
					// Edge.nodeAt.
					menus[i].add(
							createItem(new EdgeDirectionTagger(Edge.START_SIDE), tagSet, mode, "'From' items")
							);
					menus[i].add(
							createItem(new EdgeDirectionTagger(Edge.END_SIDE), tagSet, mode, "'To' items")
							);
					
				} else if (isItem) {
					
					// The item's toString() appears in the menu text.
					menus[i].add(
							createItem(new GroupItemsTagger(), tagSet, mode, "Items in group '" + item.toString() + "'")
							);
					menus[i].add(
							createItem(new GraphEdgesTagger(), tagSet, mode, "Dependencies in group '" + item.toString() + "'")
							);
					
				}
			}
			
		}
		
	}
	
	
	
	/**
	 * Convenience method to create and return a menu item without an icon.
	 *
	 * @param tag Tagger run by the menu item.
	 * @param context Tag set for the tagger.
	 * @param tagMode True to tag, false to untag.
	 * @param text Menu item text.
	 * @return The new menu item.
	 */
	private JMenuItem createItem(AbstractTagger tag,TagSet context,boolean tagMode,String text) {
		return createItem(tag, context, tagMode, text, null);
	}

	/**
	 * Convenience method to create and return a menu item with a custom icon.
	 * 
	 * @param tag Tagger run by the menu item.
	 * @param context Tag set for the tagger.
	 * @param tagMode True to tag, false to untag.
	 * @param text Menu item text.
	 * @param imageName Name of the icon image, or {@code null}.
	 * @return The new menu item.
	 */
	private JMenuItem createItem(AbstractTagger tag,TagSet context,boolean tagMode,String text,String imageName) {
		// The listener and the tagger stored as data let perform() find the tagger when the item
		// is clicked.
		MenuEntry action = this.browser.getApplication().getToolbarModel().createAction(text, imageName);
		action.setHandler(this);
		action.setData(tag);
		
		// The tag set and mode are fixed when the menu is built, not when the item is clicked.
		tag.setTagSet(context);
		tag.setTagValue(tagMode);
		
		JMenuItem item = new JMenuItem(action);
		item.setToolTipText(null);
		
		return item;
	}
	
	
	
	
	
	// method called when the user clicks a menu option (when [trying to] tag an item/selection)
	@Override
	public void perform(Action action) {
		// Gets back the tagger that createItem stored. The tagging runs in a TagTask, off this
		// call.
		AbstractTagger tag = (AbstractTagger)((MenuEntry)action).getData();
		
		new TagTask(this.browser, tag).start();
	}
	

}
