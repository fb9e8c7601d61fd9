/*
 * Read access to a diagram's name, description, image and violation counts.
 */
package com.miretra.foundation.layering.runtime.api;

import java.awt.image.BufferedImage;

public interface IDiagram
{
    BufferedImage getImage();
    String getName();
    String getDescription();
    void generateImage();
    
    int getNumViolations();
    int getNumWeightedViolations();
}
