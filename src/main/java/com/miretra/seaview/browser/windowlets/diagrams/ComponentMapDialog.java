/*
 * Shows a form for a server, port, user name, password and stream name. On OK it hands every cell
 * of the given layer collection, the collection's name and the entered values to the current
 * brand's makeComponentMap call. OK and Cancel both end in close, which stores the outcome in the
 * public accepted flag before disposing the dialog, so a caller reads that flag once the dialog
 * has gone away. The form is built in display order: an HTML introduction, five label and field
 * rows, then a short HTML note.
 */
package com.miretra.seaview.browser.windowlets.diagrams;

import com.miretra.brands.Branding;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.widgets.OkCancelDialog;
import com.miretra.widgets.wizard.WizardPage;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class ComponentMapDialog extends OkCancelDialog {

    private final JRadioButton[] radioButtons = new JRadioButton[2];
    
    /**
     * Source of both the cells and the map name read in onOk; it is not read while the form is
     * built.
     */
    LayerCollection layering;
    
    JTextField serverField = new JTextField(20);
    /**
     * Prefilled with 8080, the value the footnote pane below gives as the default port.
     */
    JTextField portField = new JTextField("8080", 20);
    JTextField usernameField = new JTextField(20);
    JTextField passwordField = new JPasswordField(20);
    JTextField streamNameField = new JTextField(20);


    /**
     * Passed to every HTML pane so the markup strings are rendered rather than shown as raw text.
     */
    String contentType = "text/html";

    Box formBox;

    public boolean accepted = false;

    public ComponentMapDialog(ProjectBrowser context, Component owner, LayerCollection layering) {

        super(context.getApplication().getFrame(), true);

        this.layering = layering;
        setTitle("Component Mapper!");

        formBox = Box.createVerticalBox();

        JEditorPane textPane = createHtmlPane(
            "<html><font size=3><font face=Arial><font color=blue>"+
            "<p>You can create a <b>Coverity Connect component map</b> using this architecture diagram."+
            " Each cell/module in the architecture diagram will become a component in the Connect component map, "+
            "the pattern associated with the cell will be the component file rule in Connect."+
            "The name of the map in Connect will be the name of your visible diagram. "+
            "If the visible cells in the current diagram are the components and patterns you want to create, enter the Connect instance information below "+
            "and press OK."+
            "If these cells are not the components you want in the component map, hit Cancel, adjust your diagram and try again."+
            "</p>" +
            "<p></p>"
            ,
            contentType);

        // A throwaway JDialog supplies the standard content-pane background, so the read-only text
        // pane blends into the dialog instead of showing an editor's white box.
        textPane.setBackground(new JDialog().getContentPane().getBackground());
        textPane.setPreferredSize(new Dimension(600,170));

        WizardPage.addRow(formBox,new Object[]{ textPane, null }, 0);


        // Every field gets the same 100x20 preferred size and every label 140x20, so the five
        // fields line up in one column.
        serverField.setPreferredSize(new Dimension(100,20));
        portField.setPreferredSize(new Dimension(100,20));
        usernameField.setPreferredSize(new Dimension(100,20));
        passwordField.setPreferredSize(new Dimension(100,20));
        streamNameField.setPreferredSize(new Dimension(100,20));

        JLabel serverLabel = new JLabel("Connect Server name:  ");
        serverLabel.setPreferredSize(new Dimension(140,20));
        JLabel portLabel = new JLabel("Connect Server port:  ");
        portLabel.setPreferredSize(new Dimension(140,20));
        JLabel usernameLabel = new JLabel("Username:  ");
        usernameLabel.setPreferredSize(new Dimension(140,20));
        JLabel passwordLabel = new JLabel("Password:  ");
        passwordLabel.setPreferredSize(new Dimension(140,20));
        JLabel streamLabel = new JLabel("Stream Name:  ");
        streamLabel.setPreferredSize(new Dimension(140,20));


        WizardPage.addRow(formBox,new Object[]{ serverLabel, serverField, null }, 10);
        WizardPage.addRow(formBox,new Object[]{ portLabel, portField, null }, 10);
        WizardPage.addRow(formBox,new Object[]{ usernameLabel, usernameField, null }, 10);
        WizardPage.addRow(formBox,new Object[]{ passwordLabel, passwordField, null }, 10);
        WizardPage.addRow(formBox,new Object[]{ streamLabel, streamNameField, null },10);


        textPane = createHtmlPane(
            "<html><font size=3><font face=Arial>"+
            "<p>The default host server port is 8080.</p>"
            +"</html>" ,
            contentType);


        textPane.setBackground(new JDialog().getContentPane().getBackground());
        textPane.setPreferredSize(new Dimension(600,80));


        WizardPage.addRow(formBox,new Object[]{ textPane, null }, 0);

        setContent(formBox);



        super.placeRelativeTo(owner);

        getButton(0).setEnabled(true);

        setResizable(false);

        getButton(1).setVisible(true);

        // Sizes the dialog from the preferred sizes set above; with resizing switched off, that
        // size is final.
        pack();
    }

    public void onAction(ActionEvent actionEvent) {

    }

    @Override
    protected void onCancel() {
        close(false);
    }

    @Override
    protected void onOk() {

        // Runs when the user confirms: field text is used exactly as typed, so a blank server with
        // the default port gives the host ":8080".
        List cells = layering.getAllCells();

        String host = serverField.getText() + ":" + portField.getText();
        String user = usernameField.getText();
        String password = passwordField.getText();
        // The map takes the collection's own name rather than a value from the form.
        String mapName = layering.getName();
        String streamName = streamNameField.getText();

        Branding.getBrand().makeComponentMap(cells,host,user,password,mapName,streamName);

        // Reached only if makeComponentMap returns normally; if it throws, the dialog stays open
        // and accepted stays false.
        close(true);
    }

    /**
     * Stores the outcome before disposing, so the flag is already set when a caller waiting on the
     * dialog resumes.
     */
    public void close(boolean accepted) {
        this.accepted = accepted;
        dispose();
    }

    /**
     * Builds a read-only pane; the content type is set before the text so the text is parsed as
     * that type; caret and selection are reset to offset 0 so the pane shows its start with
     * nothing highlighted.
     */
    private JEditorPane createHtmlPane(String text, String contentType) {
        JEditorPane textPane = new JEditorPane();
        textPane.setEditable(false);
        textPane.setContentType(contentType);
        textPane.setText(text);
        textPane.moveCaretPosition(0);
        textPane.select(0,0);
        return textPane;
    }


}
