/*
 * Wizard page that asks where to save the configuration file and whether paths in it are relative
 * to that file. loadData and onAttach both fill the chooser the same way: with the config's
 * existing file or, if there is none, conf.xml in its output directory. validate copies the chosen
 * file and the checkbox state into the config. The chooser works in save mode, shows files only
 * with an .xml filter, and takes a single selection. onAttach reads the config field that loadData
 * sets, so loadData has to run first.
 */
package com.miretra.tools.build;

import com.miretra.widgets.app.FileChooser;
import com.miretra.widgets.app.FileChooserRegistry;
import com.miretra.widgets.wizard.WizardPage;

import java.io.File;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;

 public class ConfigFilePanel extends WizardPage  {
    	
    	private ConfigFileChooser configFileChooser;
    	private FileChooser fileSelector;
    	/**
    	 * Starts checked, so relative paths are the default for new configs.
    	 */
    	private JCheckBox relativeCheckBox = new JCheckBox("Make paths relative to configuration file.",true);
		/**
		 * Set by loadData and read again by onAttach.
		 */
		BuildConfig config;

        public ConfigFilePanel() {
            this(false);
        }
        
        public ConfigFilePanel(boolean aOptional) {
            super(aOptional);
           
            fileSelector = FileChooserRegistry.getInstance().createChooser();
            fileSelector.setSelectionMode(JFileChooser.FILES_ONLY);
            fileSelector.setSaveMode(true);
            fileSelector.addFilter(".xml","XML configuration file");
            fileSelector.setMultiSelection(false);
            configFileChooser = new ConfigFileChooser(fileSelector);
            
            configFileChooser.setTextEditable(true);
            Box body = Box.createVerticalBox();
            addRow(body, new Object[]{"Configuration file: ", configFileChooser, null}, 5);
            addRow(body, new Object[]{relativeCheckBox, null}, 5);
            add(body);
           
            
        }

        @Override
        public String getTitle() {
            return "Configuration file location.";
        }
        
        @Override
        public String getDescription() {
            return "Select the target file location.";
        }
       
        @Override
        public void loadData(Object aData) {
            
        	config = (BuildConfig) aData;
        	if (config.getConfigFile() != null) {
        		configFileChooser.setFile(config.getConfigFile());
        	} else {
        		// For example, an output directory /work/out suggests /work/out/conf.xml.
        		configFileChooser.setFile(new File(config.getOutputDir(),"conf.xml"));
        	}
            
        }
       

        @Override
        public void onAttach() {
        	// This step repeats on each attach, so a config file or output directory set since
        	// loadData is shown again.
        	if (config.getConfigFile() != null) {
        		configFileChooser.setFile(config.getConfigFile());
        	} else {
        		configFileChooser.setFile(new File(config.getOutputDir(),"conf.xml"));
        	}
        	
            super.onAttach();
            
        }
        
        @Override
        public String getError() {
            return null;
        }
        
        @Override
        public boolean validate(Object aData) {
            // The selection comes from the chooser, which ConfigFileChooser updates on every
            // keystroke and browse, so typed paths count as well as browsed ones.
            if (fileSelector.getSelectedFile() == null) {
                return false;
            }
            
            ((BuildConfig) aData).setConfigFile(fileSelector.getSelectedFile());
            ((BuildConfig) aData).setRelativePaths(relativeCheckBox.isSelected());
           
            return true;
        }
    	
    }
