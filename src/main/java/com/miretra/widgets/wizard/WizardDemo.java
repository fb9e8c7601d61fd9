/*
 * Runs two sample wizards: a numbered, sequential four-step StepSequence, and a branching
 * WizardDialog whose second page depends on a checkbox. main shows only the step wizard.
 */
package com.miretra.widgets.wizard;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;

/**
 * Demo class to illustrate use of wizard classes.
 */
public class WizardDemo {

    private static class CheckboxWizard extends WizardDialog {

        final ConditionalPage conditionalPage = new ConditionalPage();
        final StepPage checkedPage = new StepPage("Checkbox was clicked");
        final StepPage uncheckedPage = new StepPage("Checkbox was not clicked");


        CheckboxWizard() {
            super(null);
        }

        protected WizardPage firstPage() {
            return conditionalPage;
        }

        /**
         * Called by Next while the conditional page is still current, so the checkbox state at
         * that moment picks the branch. From either step page it returns null.
         */
        protected WizardPage nextPage() {
            if (getCurrentPage() == conditionalPage) {
                if (conditionalPage.checkBox.isSelected()) return checkedPage;
                else return uncheckedPage;
            }
            return null;
        }

        /**
         * True only on the first page, so both step pages are last pages where Finish becomes the
         * default button.
         */
        protected boolean hasNextPage() {
            return getCurrentPage() == conditionalPage;
        }
    }

    private static class ConditionalPage extends WizardPage {

        final JCheckBox checkBox = new JCheckBox("Maybe click me");


        ConditionalPage() {
            // Passing true marks the page complete from the start, so Next is enabled without
            // input.
            super(true);
            add(checkBox);
        }

        public String getTitle() {
            return "Conditional panel";
        }

        public String getDescription() {
            return "Description for conditional panel";
        }

        public void loadData(Object o) {

        }

        public String getError() {
            return null;
        }

        public boolean validate(Object o) {
            return true;
        }
    }

    private static class StepPage extends WizardPage {

        final String stepName;


        StepPage(String stepName) {
            super(true);           
            this.stepName = stepName;
        }

        public String getTitle() {
            return "Title for step " + stepName;
        }

        public String getDescription() {
            return "Description for step " + stepName + " goes here";
        }

        public void loadData(Object o) {

        }

        public String getError() {
            return null;
        }

        public boolean validate(Object o) {
            return true;
        }
    }


    public static void showStepWizard() {
        List pages = new ArrayList();
        // i runs from 1 to 4, giving four pages with titles such as "Title for step Step 1".
        for (int i = 1; i < 5; i++)
            pages.add(new StepPage("Step " + i));

        StepSequence ss = new StepSequence(null, pages);
        ss.setNumbered(true);
        ss.setSequential(true);
        // No payload is passed, and these pages ignore it.
        ss.show(null);
    }

    public static void showCheckboxDemo() {
        CheckboxWizard cw = new CheckboxWizard();
        cw.show(null);
    }


    public static void main(String[] args) {
        showStepWizard();

    }
}
