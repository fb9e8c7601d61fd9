/*
 * Runs a page-by-page wizard whose pages come from the subclass's firstPage, hasNextPage and
 * nextPage. showPage swaps one page into a fresh content pane between a shared header and button
 * footer. It also registers the dialog as the page's listener, so changes in completeness reach
 * updateButtons. Next validates the current page, pushes it on a history stack and asks for the
 * next one, and Back pops that stack. Finish validates and hides, while Cancel and closing the
 * window mark the dialog cancelled and hide it.
 */
package com.miretra.widgets.wizard;

import com.miretra.widgets.WindowUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.Stack;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * A simple wizard dialog for navigating between pages. Somewhat similar to a CardLayout, but with a border
 * and description panel.
 * 
 */
public abstract class WizardDialog extends BaseWizardDialog {

	/**
	 * Border width around non-PageMarker pages. It is also subtracted from the dialog width when
	 * descriptions are measured.
	 */
	public static final int MARGIN = 20;
	
    
    private final JLabel titleLabel;
    private final JLabel descriptionLabel;
    protected final JPanel header, footer;
    protected final JPanel buttonPanel;
    
    
    private final WizardAction nextAction;
    private final WizardAction backAction;
    private final WizardAction finishAction;
    private final WizardAction cancelAction;   
    
    private final JButton nextButton, finishButton;
    
    
    
    /**
     * Pages left through Next, newest on top. Back pops them and canGoBack checks for any.
     */
    private final Stack history=new Stack();
    private WizardPage currentPage;


    
   
        public WizardDialog(Component parent){
            this(parent, false);
        }

	public WizardDialog(Component parent, boolean modal) {
		super(parent);
        
		nextAction = new NextAction();
		backAction = new BackAction();
		finishAction = new FinishAction();
		cancelAction = new CancelAction();

		titleLabel = new JLabel("Title");
		descriptionLabel = new JLabel("Description");

		Font title_font = new Font(titleLabel.getFont().getName(), Font.BOLD,
				titleLabel.getFont().getSize());
		titleLabel.setFont(title_font);

		titleLabel.setBorder(BorderFactory.createEmptyBorder(3, 10, 10, 3));

		descriptionLabel.setBorder(BorderFactory.createEmptyBorder(0, 30, 10, 3));
		
		descriptionLabel.setAlignmentY(Component.TOP_ALIGNMENT);

		// footer
		buttonPanel = new JPanel();
        
		// header 
		header = new JPanel(new BorderLayout());
		header.setBackground(Color.WHITE);
		header.add(titleLabel, BorderLayout.NORTH);
      header.add(descriptionLabel, BorderLayout.CENTER);
      header.add(new JSeparator(), BorderLayout.SOUTH);
      header.setPreferredSize(new Dimension(540,110));
      
      footer = new JPanel(new BorderLayout());
      footer.add(new JSeparator(), BorderLayout.NORTH);
      // header and footer are single shared panels that layoutPage adds to each new content pane.
      footer.add(buttonPanel, BorderLayout.CENTER);

      
        
      buttonPanel.setLayout(new BorderLayout());
      
		JPanel leftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JPanel rightPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        
      
      JButton cancelButton;
      
      leftPanel.add(cancelButton = createButton(cancelAction, KeyEvent.VK_ESCAPE));
      
      
      rightPanel.add(createButton(backAction, KeyEvent.VK_B));
      
      rightPanel.add(nextButton = createButton(nextAction, KeyEvent.VK_N));
      rightPanel.add(finishButton = createButton(finishAction, KeyEvent.VK_F));
      
      buttonPanel.add(rightPanel, BorderLayout.EAST);
      buttonPanel.add(leftPanel, BorderLayout.WEST);
      
      
      WindowUtils.center(this);
      
      getHelper().setCancelButton(cancelButton);
        
	}
    
   
   private JButton createButton(WizardAction action, int mnemonic){
       JButton button=new JButton(action);
       button.setMnemonic(mnemonic);
       
       return button;
   }
   
   /**
    * Replaces the base listener: the window is hidden instead of disposed, after being marked
    * cancelled.
    */
   protected WindowAdapter createCloseListener(){
	   return new WindowAdapter() {
		   public void windowClosing(WindowEvent evt) {
			   WizardDialog.this.setCancelled(true);
			   WizardDialog.this.setVisible(false);
		   }
	   };
    }

	/**
	 * @return the first page of the wizard.
	 */
	protected abstract WizardPage firstPage();

	/**
	 * @return true if there is another page, in other words, if <code>nextPage</code> would return an object.
	 */
	protected abstract boolean hasNextPage();
	
	/**
	 * @return the next page for the sequence.
	 */
	protected abstract WizardPage nextPage();

	
	public void show(Object data)
	{
      // Stored before the first page is shown, so its onEnter and every later validate receive it.
      this.data=data;
		showPage(firstPage());
		setVisible(true);
	}
    
    public WizardPage getCurrentPage(){
        return currentPage;
    }
	
	public void pressDefaultButton()
	{
		// Nothing happens on an incomplete page. Otherwise it presses Next when more pages follow,
		// else Finish, and each still requires validate to pass.
		if(getCurrentPage().isComplete())
         if (hasNextPage())
        	nextAction.actionPerformed(null);
         else
        	finishAction.actionPerformed(null);
	}
	
	/**
	 * @return true if the dialog's current state is valid.
	 */
	private final boolean canFinish(){
      return currentPage==null ? true : currentPage.validate(data);
	}
	
	private final void detachPage(){
		if(currentPage!=null){
			// The listener is removed first, so the outgoing page's final refresh cannot trigger
			// updateButtons.
			currentPage.removeListener(this);
			currentPage.onDetach();
			currentPage.refresh();
		}
	}
	
	/**
	 * A null page throws before anything changes. The page is laid out before onEnter and gets its
	 * dialog only after onEnter. refresh then recomputes completeness from getError, so
	 * updateButtons sees the settled value.
	 */
	protected final void showPage(WizardPage page){
		if(page==null)
			throw new IllegalStateException();
	
		
		detachPage();
		
		this.currentPage=page;
		this.currentPage.addListener(this);
		
		layoutPage(currentPage);
		
		this.currentPage.onEnter(data);
		
		this.currentPage.dialog=this;
		
		this.currentPage.onAttach();
		this.currentPage.refresh();
		updateButtons();
		
		repaint();
	}

    
	protected void layoutPage(WizardPage page)
	{
		JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.add(footer, BorderLayout.SOUTH);

		
      // PageMarker pages fill the window without border or header. All others get a MARGIN border
      // and the header with their title and description.
      if (page instanceof PageMarker) {
          	page.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            contentPanel.add(page, BorderLayout.CENTER);
		} else {
              page.setBorder(BorderFactory.createEmptyBorder(MARGIN, MARGIN, MARGIN, MARGIN));
            titleLabel.setText(getPageTitle(page));
			descriptionLabel.setText("<html>" + page.getDescription() + "</html>");
			contentPanel.add(header, BorderLayout.NORTH);
			contentPanel.add(page, BorderLayout.CENTER);
		}

      setContentPane(contentPanel);
      validate();
	}
	
	/**
	 * By default Finish is offered only on the last page. In updateButtons' has-next branch this
	 * returns false, so a subclass overrides it to allow ending early.
	 */
	protected boolean canFinishEarly(){
		return !hasNextPage();
	}
	
	protected boolean canGoBack(){
		return history.size()>0;
	}
	
	private final void updateButtons()
	{
       // An incomplete page disables Next and Finish. A complete last page enables Finish and
       // disables Next. A complete page with more to come enables Next as default and sets Finish
       // by canFinishEarly. Back depends only on history.
       boolean complete=currentPage.isComplete();
       
       backAction.setEnabled(canGoBack());
		
      if (complete) {
          if(!hasNextPage()) {
              // only option is to finish
              finishAction.setEnabled(true);
          
              // When this returns false, the default button stays whatever was set before, such as
              // Next from an earlier page.
              if(isFinishDefault())
                  getRootPane().setDefaultButton(finishButton);
          
              nextAction.setEnabled(false);
          }else {
              // may end early
              nextAction.setEnabled(true);
              getRootPane().setDefaultButton(nextButton);
              finishAction.setEnabled(canFinishEarly());
          }
      } else {
          finishAction.setEnabled(false);
          nextAction.setEnabled(false);
      }
	}
	
	/**
	 * @return true if 'finish' should be the default button.
	 */
	public boolean isFinishDefault(){
		return true;
	}
	
	/**
	 * Return the title to be set in the label above the current page.
	 */
	protected String getPageTitle(WizardPage page)
	{
		return page.getTitle();
	}

	public final void validityChanged(WizardPage page)
	{
		updateButtons();
	}


   private class NextAction extends WizardAction {
      NextAction() {
         super("Next >");
      }

      public void actionPerformed(ActionEvent evt) {
          // A failing validate keeps the wizard on the current page. The page is pushed before
          // nextPage is asked, so the subclass still sees it as current while choosing.
          if(canFinish()){
              if(currentPage!=null)
                  history.push(currentPage);
              
              WizardPage nextPage=nextPage();
              
              if(nextPage==null)
                  throw new IllegalStateException("State error: next panel is null");
              showPage(nextPage);
          }
      }
   }


   private class BackAction extends WizardAction {
      BackAction() {
         super("< Back");
      }

      public void actionPerformed(ActionEvent evt) {
         // The popped page is shown without being pushed again, so history shrinks by one. Back is
         // enabled only while history is non-empty, and the page being left is not validated.
         WizardPage previous= (WizardPage)history.pop();
       showPage(previous);
      }
   }


   private class FinishAction extends WizardAction {
      FinishAction() {
         super("Finish");
      }

      public void actionPerformed(ActionEvent evt) {
         // Hides only after the current page validates, and the cancelled flag is untouched.
         if(canFinish())
			 setVisible(false);
      }
   }

   private class CancelAction extends WizardAction {
      CancelAction() {
         super("Cancel");
      }

      public void actionPerformed(ActionEvent evt) {
         setCancelled(true);
		setVisible(false);
      }
   }

   private abstract class WizardAction extends AbstractAction {
      WizardAction(String name) {
         super(name);
      }
   }

	
	/**
	 * Each description is measured at the dialog width minus MARGIN, and only height beyond 80
	 * pixels counts. Header and dialog grow by the largest excess; for example, 70, 150 and 110
	 * pixels add 70. This overwrites the description label's text, which layoutPage sets again on
	 * the next showPage.
	 */
	public final void fitDescriptions(List pages)
	{
		int add=0;
		for (int i = 0; i < pages.size(); i++) {
			WizardPage page=(WizardPage)pages.get(i);
			
            int height=page.measureHeight(descriptionLabel, getWidth()-MARGIN);
            height-=80;
            
            add=Math.max(add, height);
		}
        
        if (add>0){
            Dimension size=header.getPreferredSize();
            size.height+=add;
			header.setPreferredSize(size);
    
            super.resizeBy(0,add);
        }
	}

}
