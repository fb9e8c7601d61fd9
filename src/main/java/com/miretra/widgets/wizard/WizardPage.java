package com.miretra.widgets.wizard;

import com.miretra.util.options.Options;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;

/**
 * A page in the wizard.
 */
public abstract class WizardPage extends JPanel{

	/**
	 * Default page border. WizardDialog.layoutPage replaces it with MARGIN, or with no border for
	 * PageMarker pages.
	 */
	public static final int PADDING=10;
	
	private final List listeners=new ArrayList();
	private Icon icon;
	/**
	 * The dialog that owns this page. This will only be set by the wizard, just prior to showing the page. 
	 */
	protected BaseWizardDialog dialog;
	
	/**
	 * Starts from the constructor argument. Afterwards refresh() sets it to whether getError()
	 * returns null.
	 */
	private boolean complete;
	
	/**
	 * Constructs a page that is not yet complete.
	 */
	public WizardPage(){
		this(false);
	}
	
	/**
	 * @param complete This page does NOT need any data to be entered
	 * before showing the next page, for example
	 */
	public WizardPage(boolean complete){
		setBorder(BorderFactory.createEmptyBorder(PADDING,PADDING,PADDING,PADDING));
		this.complete=complete;
	}
	
	/**
	 * @return A short, imperative description of what the user has to do
	 * (for example, 'Enter your name').
	 */
	public abstract String getTitle();
	
	/**
	 * @return A description of what needs to be done in this page.
	 */
	public abstract String getDescription();	
	
	

	/**
	 * TreeWizardDialog calls this on every page once, when the dialog is shown.
	 */
	public abstract void loadData(Object payload);
	
	/**
	 * Called each time the page is shown.
	 * 
	 * @param userData The object that has been passed to the dialog's show method.
	 */
	protected void onEnter(Object userData){
		
	}
	
	/**
	 * @return An error message if anything is wrong with the data, 
	 * null if everything is OK.
	 */
	public abstract String getError();
	
	/**
	 * Called when attempting to move past this panel.
	 * 
	 * @param userData The object that has been passed to the dialog's show method.
	 * @return true if the page's data is valid and the wizard may move on.
	 */
	public abstract boolean validate(Object userData);

	/**
	 * Called when this panel becomes attached.
	 */
	public void onAttach(){
	}
	
	/**
	 * Called when this panel becomes detached.
	 */
	public void onDetach(){
	}
	
	protected final boolean isComplete() {
		return complete;
	}

	
	
	/**
	 * @return whatever was set in setResult on the containing dialog.
	 */
	public final Options getResult(){
		// Returns null until a dialog has assigned itself to this page.
		return dialog==null ? null : dialog.getResult();
	}
	
	public Icon getIcon() {
		return icon;
	}
	
	public void setIcon(Icon icon) {
		this.icon=icon;
	}


	public void setDialog(BaseWizardDialog dialog) {
		this.dialog = dialog;
	}
	
	public static JLabel htmlLabel(String text){
		JLabel out=new JLabel("<html>"+text+"</html>");
		out.setAlignmentX(JLabel.LEFT_ALIGNMENT);
		
		return out;
	}
	
	public static JPanel labeled (Component component, String label){
		JPanel out=new JPanel(new BorderLayout());
		
      JLabel labelLabel = new JLabel(label);
      labelLabel.setBorder(BorderFactory.createEmptyBorder(6, 0, 3, 0));
		
      out.add(labelLabel, BorderLayout.NORTH);
		out.add(component, BorderLayout.CENTER);
		
		return out;
	}
	
	/**
	 * @param args An array of labels, components, strut widths (or <code>null</code> for glue)
	 */
   public static Box addRow(Box box, Object[] args, int height) {
      Box row = Box.createHorizontalBox();

      for (int ii = 0; ii < args.length; ii++) {
         if (args[ii] == null) {
            Component glue = Box.createGlue();
            row.add(glue);
         } else if (args[ii] instanceof String) {
            JLabel label = new JLabel((String) args[ii]);
            row.add(label);
         } else if (args[ii] instanceof Integer) {
            Component strut = Box.createHorizontalStrut(((Integer) args[ii]).intValue());
            row.add(strut);
         } else if (args[ii] instanceof Component) {
            row.add((Component) args[ii]);
         }
      }

      box.add(row);
      if (height > 0)
         box.add(Box.createVerticalStrut(height));

      return row;
   }
   
	public static JTextField createTextField(int width, DocumentListener listener){
		JTextField field=new JTextField(width);
			
		// The 20 px maximum height keeps box layouts from stretching the field vertically.
		field.setMaximumSize(new Dimension(2000, 20));
		
		if(listener!=null)
			field.getDocument().addDocumentListener(listener);
		
		return field;
	}
	
	/**
	 * @return The trimmed text, <code>null</code> if the field is empty.
	 */
	public static String getTrimmedText(JTextField field){
		String text=field.getText();
		
		// Only a null or zero-length text gives null. Whitespace-only text trims to "", and "  a "
		// gives "a".
		return text==null || text.length()==0 ? null : text.trim();
	}
	
	public final void addListener(WizardListener listener){
		listeners.add(listener);
	}
	
	public final void removeListener(WizardListener listener){
		listeners.remove(listener);
	}

	protected final void fireValidityChanged(){
		for (int i = 0; i < listeners.size(); i++) {
			WizardListener listener=(WizardListener)listeners.get(i);
			listener.validityChanged(this);
		}
	}
		
	/**
	 * Listeners receive pageUpdated first. Completeness is then recomputed from getError(), and
	 * validityChanged fires only when it flips.
	 */
	protected final void refresh(){
		for (int i = 0; i < listeners.size(); i++) {
			WizardListener listener=(WizardListener)listeners.get(i);
			listener.pageUpdated(this);
		}
		
		boolean state=getError()==null;
		if(state!=complete){
			complete=state;
			fireValidityChanged();			
		}
	}
	
	public int measureHeight(JLabel descriptionLabel, int width){
		// Overwrites the label's text. The table width makes the html wrap at the given width, so
		// the preferred height counts the wrapped lines.
		descriptionLabel.setText("<html><table width="+width+">"+getDescription());
		return descriptionLabel.getPreferredSize().height;
	}
}
