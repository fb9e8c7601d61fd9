package com.miretra.widgets.wizard;

import com.miretra.logging.HeadwayLogger;
import com.miretra.util.options.Options;
import com.miretra.widgets.WindowUtils;
import com.miretra.widgets.dialog.DialogHelper;
import com.miretra.widgets.app.ErrorDialog;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * Modal base for wizard dialogs. It holds the shared user data, the cancelled flag and an optional
 * Result, and it listens to its pages through WizardListener.
 */
public abstract class BaseWizardDialog extends JDialog implements WizardListener {
   
    private final DialogHelper helper;
  
    /**
     * Used by pages and subclasses to record the data completed in the wizard
     */
    protected Object data;
    
    /**
     * Set when the dialog has been cancelled.
     */
    private boolean cancelled=false;

    /**
     * If an object is set here, it will be returned by getResult().
     */
    private Options result=null;

    public BaseWizardDialog(Component parent) {
        // JDialog needs a Frame owner, so a parent that is not itself a JFrame is resolved to its
        // enclosing frame. The true argument makes every wizard modal.
        super(parent instanceof JFrame ? (JFrame)parent : WindowUtils.getFrame(parent), true);
        helper = new DialogHelper(this);
        
        setSize(new Dimension(560,490));
        setMinimumSize(new Dimension(570, 510));
       // The window's close button does nothing by itself. Closing is handled by the listener
       // below, so a closed window is always recorded as cancelled.
       setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        // This runs inside the constructor, so a subclass override of createCloseListener runs
        // before that subclass's own fields are initialised.
        addWindowListener(createCloseListener());
    }
    

    protected WindowAdapter createCloseListener(){
        return new WindowAdapter(){
            
            public void windowClosing(WindowEvent evt) {
                
                HeadwayLogger.info("Cancelled!");
                setCancelled(true);
                
                dispose();
            }
        };
    }
    
    public abstract void show(Object userData);
    
    /**
     * Performs the action of the current default button.
     */
    public abstract void pressDefaultButton();
    
    public abstract void validityChanged(WizardPage page);
       
    public final Object getData(){
        return data;
    }

    public final void clearData(){
        data=null;
    }
  
    public final DialogHelper getHelper(){
        return helper;
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    public final void setCancelled(boolean value) {
        this.cancelled = value;
    }
    
    /**
     * Set a result that is returned by getResult() after the dialog has run.
     */
    public final void setResult(Options result){
        this.result = result;
    }

    /**
     * @return Whatever was passed into setResult() 
     */
    public final Options getResult(){
        return result;
    }
    
    /**
     * Create a new {@link com.miretra.widgets.app.ErrorDialog}, with frame title  
     * derived from the current page's title.
     */
    public final ErrorDialog createDialog(WizardPage page){
        // The frame stays null if the page has no JFrame ancestor or the lookup throws. The
        // ErrorDialog is then created without an owner.
        JFrame frame=null;
        
        try {
            frame = (JFrame)WindowUtils.getFrame(page);
        } catch (Exception e) {
            // not a member of a JFrame
        }
        
        return new ErrorDialog(page.getTitle(), frame);
    }
    
    public void pageUpdated(WizardPage page){
    }
    
    public void resizeBy(int delta_width, int delta_height){
        // Deltas are added to the current size and may be negative. For example, 560x490 resized
        // by (0, 40) becomes 560x530.
        setSize(getWidth()+delta_width, getHeight()+delta_height);
    }
    
}
