/*
 * Opens a repository depot and gathers its latest snapshot's analysis results into one XML tree,
 * collecting diagram images alongside. The constructors resolve the application and parse the
 * command-line options, then set up a PageContext for the chosen repository, depot and snapshot;
 * collectData then reads components from that context. Each piece of the result is fetched on its
 * own, so a missing or failing piece is left out without stopping the rest. main runs the whole
 * sequence and writes the tree to result.xml.
 */
package com.miretra.assemblies.seaview;

import com.miretra.seaview.Project;
import com.miretra.seaview.RemoteRepository;
import com.miretra.seaview.RepositoryFactory;
import com.miretra.seaview.SeaviewApplication;
import com.miretra.seaview.pages.PageContext;
import com.miretra.util.args.OptionSet;
import com.miretra.util.xml.XmlUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class S101Collector extends AbstractCommand {
    
    private PageContext pages;
    /**
     * Filled by collectData and returned as is by getDiagrams. collectData never clears it, so a
     * second call appends to the same list.
     */
    private List diagramImages = new ArrayList();
    
    public S101Collector(String languagePack, String[] cmdLineArgs) throws Exception {
        // The named class is created through its no-argument constructor and must be a SeaviewApplication.
        this((SeaviewApplication) Class.forName(languagePack).newInstance(), new OptionSet(cmdLineArgs));
    }
    
    public S101Collector(SeaviewApplication ep, String[] cmdLineArgs) throws Exception {
        this(ep, new OptionSet(cmdLineArgs));
    }    
    
    protected S101Collector(SeaviewApplication ep, OptionSet opts) {
        super(ep, opts);
        // Its root element is a separate element named data, and its output goes to standard out.
        pages = new PageContext(new Element("data"), System.out);
        pages.setApplication(ep);
        
        String repositoryPath = opts.getValue("repository", true);        
        Project repo = null;
        
        // A value beginning with http is opened as a remote repository by URL. Anything else is
        // treated as a local directory.
        if (repositoryPath.startsWith("http")) {
            try {
                repo = new RemoteRepository(ep, new URL(repositoryPath));
            } catch (Exception ex) {repo = null;}            
        } else {
            try {
                repo = new RepositoryFactory(ep, new File(repositoryPath));
            } catch (Exception ex) {repo = null;}            
        }
        
        // Any failure while building the repository is swallowed above and reported here as one
        // error naming the path.
        if (repo == null) {
            throw  new RuntimeException("Invalid repository value " + repositoryPath);            
        }
        
        pages.setProject(repo);
        
        String depotId = opts.getValue("depot", true);
        pages.setDepot(repo.getDepot(depotId));
        // The context is fixed to the depot's latest snapshot, so collectData always reads from
        // that snapshot.
        pages.setSnapshot(repo.getDepot(depotId).getLatestSnapshot());
    }
        
   
    @Override
    public void loadMetricsConfig(String languagePack) {
        //we don't use this
    }
        
    @Override
    protected String getUsage() {
        return null;
    }        

    @Override
    protected String getDescription() {
        return "Reads the repository.";
    }
    
    @Override
    protected boolean usesRepository() {
        return true;
    }
    
    /**
     * The result is an element named data holding, in this order and only where found: the
     * violations root, the xs-offenders root, the summary root, and an actions element built from
     * the restructure sets.
     */
    public Element collectData() throws Exception {
        
        Element result = new Element("data");
        
        try {
            Element violationsContent = pages.getSource(true).getComponent("violations.xml").getDocument(false).getRootElement();
            // detach takes the root out of its source document, because a JDOM element can have
            // only one parent.
            result.addContent(violationsContent.detach());
            
            //if we found the violations.xml, we can find out number of diagrams and get them
            int numDiagrams = 0;
            if (violationsContent.getAttribute("num-diagrams")!=null){
                String num = violationsContent.getAttributeValue("num-diagrams");
                if (num!=null){
                    // For num-diagrams 3 this loads Diagram0.png, Diagram1.png and Diagram2.png. A
                    // value that does not parse ends this block, but the violations already added
                    // stay in the result.
                    numDiagrams = Integer.parseInt(num);
                }
            }
            
            if (numDiagrams>0) {
                
                for (int i=0;i<numDiagrams;i++) {
                    
                    // A missing image is skipped, and the later indexes are still tried.
                    try {
                        diagramImages.add(pages.getSource(true).getComponent("Diagram" + i + ".png").getImage(false));
                    }
                    catch (Exception e) {
                    }
                }
            }
        } 
        catch (Exception ex) {
            //violations are not critical, we go on
        }
        
        
        
        try {
            Element xxs = pages.getSource(true).getComponent("xs-offenders.hsx").getDocument().getRootElement();                    
            result.addContent(xxs.detach());
        }
        catch (Exception ex) {
            //xs-offenders are not critical, we go on
        }
        
        try {
            Element summary = pages.getSource(true).getComponent("summary.hsx").getDocument().getRootElement();                    
            result.addContent(summary.detach());
        }
        catch (Exception ex) {
            //summary is not critical either, we go on
        }
        
        
        try {
            Element actions = pages.getRestructureSets(true).toXml("actions", false);
            result.addContent(actions.detach());            
        }
        catch (Exception ex) {
            // Unlike the other parts, a failure here is printed, though the result is still
            // returned.
            ex.printStackTrace();
        }
        

        return result;
    }
    
    public List getDiagrams() {
        return this.diagramImages;
    }
    
    
    public static void main(String args[]) {
       String lang = "com.miretra.assemblies.seaview.cli.NLanguagePack";
       
       try {
           SeaviewApplication ep = (SeaviewApplication) Class.forName(lang).newInstance();
           
           S101Collector sc = new S101Collector(ep, new OptionSet(args));
           Element ret = sc.collectData();
           sc.getDiagrams();
           
           // Written to result.xml in the working directory. The finally block closes the stream
           // even if output fails.
           FileOutputStream fos = new FileOutputStream(new File("result.xml"));
           try {
               XmlUtil.OUTPUTTER.output(ret, fos);
           } finally {
               fos.close();
           }
       } catch (Exception ex) {
           ex.printStackTrace();
       }    
    }
}
