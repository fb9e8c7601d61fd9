/*
 * Diagram summary read from an XML element: the name, the violation counts and an image file name
 * come from attributes. The image itself is loaded lazily from disk by generateImage and stays
 * null until then.
 */
package com.miretra.foundation.layering.runtime.api;

import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.jdom.Element;

public class XmlDiagram implements IDiagram
{
    final String name;
    final int numViolations;
    final int numWeightedViolations;
    final String imageFileName;
    final String baseDirectory;
    
    private BufferedImage image = null;
    
    public XmlDiagram(Element doc, File file)
    {
        this.name = doc.getAttributeValue("name");
        // Integer.parseInt throws NumberFormatException when the attribute is missing or not a
        // number, so both count attributes are required.
        this.numViolations = Integer.parseInt(doc.getAttributeValue("num-violations"));
        this.numWeightedViolations = Integer.parseInt(doc.getAttributeValue("num-weighted-violations"));
        this.imageFileName = doc.getAttributeValue("image");
        // Used as the parent path of the image file in generateImage.
        this.baseDirectory = file.getAbsolutePath();
        
    }
    
    public BufferedImage getImage()
    {
        // Null until generateImage has loaded the image from disk
        return image;
    }
    
    public void generateImage()
    {
        // The image is loaded at most once; after a failed read it stays null, so a later call
        // tries again.
        if (image != null) return;
        // The read always runs on the AWT event dispatch thread: directly when already on it,
        // otherwise through invokeAndWait, which blocks the caller until the load finishes.
        if (EventQueue.isDispatchThread())
        {
            try
            {
                image = ImageIO.read(new File(baseDirectory, imageFileName));
            }
            catch (IOException e)
            {
                System.err.println("Error loading image from disk: "+e.getMessage());
            }
        } else
        {
            try
            {
                EventQueue.invokeAndWait(new Runnable()
                {
                   public void run() 
                   {
                        try
                        {
                            image = ImageIO.read(new File(baseDirectory, imageFileName));
                        }
                        catch (IOException e)
                        {
                            System.err.println("Error loading image from disk: "+e.getMessage());
                        }
                   } 
                });
            }
            catch (Exception e)
            {
                // Interruption, or an exception thrown inside the runnable, ends here with a
                // printed stack trace and no image.
                e.printStackTrace();
            }
        }
    }
    
    public String getName()
    {
        return name;
    }
    
    public String getDescription()
    {
        return null;
    }

    public int getNumViolations()
    {
        return numViolations;
    }

    public int getNumWeightedViolations()
    {
        return numWeightedViolations;
    }
    
    
    
}
