/*
 * A build operation of type check-action with only the base panel header: it registers no controls
 * and fills no settings, so when enabled its element carries no arguments.
 */
package com.miretra.tools.build;

public class CheckActionOperation extends AbstractBuildOperation {

    @Override
    public String getType() {
        return "check-action";
    }

    @Override
    public String getTitle() {
        return "check-action";
    }

    @Override
    public String getDescription() {
        return "This operation will determine if actions have been carried out,"
                + " or are no longer valid "
                + " (e.g. if a developer has already implemented within the code an"
                + " action's instruction then the applied value for that action will be false).";
    }

}
