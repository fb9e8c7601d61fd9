/*
 * Holds the plugin's user settings in memory and keeps them as an XML properties file in a given
 * directory. save writes them through toXML. restore passes the same file to XmlParser, which
 * calls startElement and endElement for each element, so the element names in toXML and
 * startElement must match. Recent repositories live in one of two places: with a settings panel, a
 * RecentList is built during parsing and handed to the panel when the recents element ends;
 * without one, they are kept as strings in recentRepositories. The class also turns repository
 * strings into locations and removes excluded entries from a classpath.
 */
package com.miretra.assemblies.plugin.settings;

import com.miretra.assemblies.seaview.SeaviewGlobals;
import com.miretra.brands.Branding;
import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.Project;
import com.miretra.seaview.RepositoryLocation;
import com.miretra.seaview.SeaviewApplication;
import com.miretra.util.StreamUtil;
import com.miretra.util.options.Options;
import com.miretra.util.recent.RecentList;
import com.miretra.util.xml.XmlElementHandler;
import com.miretra.util.xml.XmlParser;
import com.miretra.util.xml.XmlWriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

public class UserSettings implements XmlElementHandler {

	public static final String SEVERITY_INFO = "Info";
	public static final String SEVERITY_WARN = "Warn";
	public static final String SEVERITY_ERR = "Error";
	public static final String SEVERITY_IGNORE = "Ignore";
	public static final String MOST_RECENT_SNAP = "(most recent)";
	
	//by default exclude test paths
	public final static String DEFAULT_EXCLUDE_PATHS = "test"+File.pathSeparator;
	
	/**
	 * Shared by every instance and set when the class loads; getRepository opens projects with it.
	 */
	protected static final SeaviewApplication viewContext = SeaviewGlobals.getLanguagePack();

	/**
	 * enabled and onDemand are stored apart, but isEnabled is true when either one is set.
	 */
	private boolean enabled = false;
	private boolean onDemand = false;
	private boolean excludesEnabled = false;
	
	private String repository = Branding.getBrand().getDefaultPluginRepository();
	private String project = "(unset)";
	private String snapshot = MOST_RECENT_SNAP;
	private String violationsSeverity = SEVERITY_WARN;
	private String newViolationsSeverity = SEVERITY_ERR;
	private String excludePaths = DEFAULT_EXCLUDE_PATHS; 
	/**
	 * With a panel present, this is set only between the start and end of a recents element;
	 * endElement hands it to the panel and clears it.
	 */
	private RecentList recentsList = null;
	/**
	 * When set, recent repositories are read from and written to the panel rather than
	 * recentRepositories.
	 */
	private ISettingsPanel settingsPanel = null;
	
	public static final String ELEMENT_TAG = Branding.getBrand().getAbbrevName()+"plugin-properties";  
	public static final String USER_SETTINGS_FILENAME = Branding.getBrand().getAbbrevName()+"plugin.properties";
	/**
	 * Recent repository strings kept when there is no panel; setRepository trims the set only when
	 * it holds exactly five, and entries read by startElement are added without that check.
	 */
	private HashSet recentRepositories = new HashSet();
	
	public UserSettings() {
		this(null);
	}
	
	public UserSettings(ISettingsPanel pc) {
		this.settingsPanel = pc;
	}
	
    /**
     * Returns the repository at the configured location.
     */
	public Project getRepository() throws Exception {
		// If resolveRepository gives null for the current string, the open call here throws.
		return getRepositoryProxy().open(viewContext);
	}
	
	public String getRepositoryString() {
		return repository;
	}

	public String getNewViolationsSeverity() {
		return this.newViolationsSeverity;
	}
	
	public String getViolationsSeverity() {
		return this.violationsSeverity;
	}
	
	/**
	 * Returns null when the string cannot be made into a URL by any of resolveRepository's rules.
	 */
	public RepositoryLocation getRepositoryProxy() {	
		return resolveRepository(repository);
	}
	
	protected RepositoryLocation resolveRepository(String repositoryPath) {
        try {
            // The string is first tried as a URL as it stands, so a value such as a full http or
            // file URL is used unchanged.
            return new RepositoryLocation(new URL(repositoryPath));
        } catch (Exception ee) {
            try {
                String urlPath = repositoryPath;
                // Strings that start with http but failed above are tried again unchanged, fail
                // again, and give null.
                if ( !repositoryPath.startsWith("http")) {
                	//we've got a simple file system path...
                    if ( !repositoryPath.startsWith("www")) {
                    	//this is not a www path either...
						try {
							File fp = new File(repositoryPath);
							// Only a path that exists is converted to a file: URL; a path that
							// does not exist stays as it is, fails at the URL below, and gives
							// null.
							if (fp.exists()) {
								URI fileURI = fp.toURI();
								if (fileURI != null) {
									URL urlfileURI = fileURI.toURL();
									if (urlfileURI != null) {
										urlPath = fileURI.toURL().toString();									
									} 
								} 
							}
						} catch (Exception ee1) {
							urlPath = "file://" + repositoryPath;		
						}
                    } else
                        urlPath = "http://" + repositoryPath;
                }
                return new RepositoryLocation(new URL(urlPath));
            } catch (Exception e) {
                // Any failure, including a null argument reaching startsWith, ends here with null
                // and no exception.
                return null;
            }
        }
        		
	}
	
	/**
	 * Only repository and project are compared, so severities, flags and excludes do not count; a
	 * null argument counts as different.
	 */
	public boolean isSnapOrProjOrRepoDifferent(UserSettings settings) {
		
		if (settings == null)
			return true;

		if (!repository.equals(settings.repository))
			return true;
		
		if (!project.equals(settings.project))
			return true;

		//not care about snapshots
		
		return false;		
	}

	/**
	 * Compares every stored scalar field, recents excluded, in a fixed order and stops at the
	 * first difference; a null argument counts as different.
	 */
	public boolean isDifferent(UserSettings settings) {
		
		if (settings == null)
			return true;
		
		if (enabled != settings.enabled)
			return true;
		
		if (onDemand != settings.onDemand)
			return true;
		
		if (!repository.equals(settings.repository))
			return true;
		
		if (!project.equals(settings.project))
			return true;

		if (!snapshot.equals(settings.snapshot))
			return true;
		
		if (!violationsSeverity.equals(settings.violationsSeverity))
			return true;
		
		if (!newViolationsSeverity.equals(settings.newViolationsSeverity))
			return true;

		if (excludesEnabled != settings.excludesEnabled)
			return true;

		if (!excludePaths.equals(settings.excludePaths))
			return true;

		return false;		
	}
		
	/**
	 * The exclude fields and recents are left out, so two settings can print the same and still
	 * differ by isDifferent.
	 */
	public String toString() {
		
		StringBuffer buff = new StringBuffer();
		
		buff.append(Branding.getBrand().getAbbrevName()+"PluginData\n");
		buff.append("==================\n");
		
		buff.append(enabled);
		buff.append(",");
		buff.append(onDemand);
		buff.append(",");
		buff.append(repository);
		buff.append(",");
		buff.append(project);
		buff.append(",");
		buff.append(snapshot);
		buff.append(",");
		buff.append(violationsSeverity);
		buff.append(",");
		buff.append(newViolationsSeverity); 
		
		return buff.toString();
		
	}
	
	/**
	 * Returns the written File on success, or a warning String for a null path or a write failure,
	 * so callers have to check the type of the result.
	 */
	public Object save(String dirPath) {
		
		if (dirPath == null)
			return "[WARNING] Cannot save "+ Branding.getBrand().getAbbrevName()+" settings to null path";

		boolean success = false;
		
		File saveFile = new File(dirPath, USER_SETTINGS_FILENAME);
		// Missing parent directories are created first, so a directory that does not yet exist can
		// be saved into.
		saveFile.getParentFile().mkdirs();

        BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(saveFile));
			long time0 = System.currentTimeMillis();
			toXML(new XmlWriter(bos));
			HeadwayLogger.info(" Properties saved in "+(System.currentTimeMillis()-time0)+"ms");
			success = true;
		} catch (Exception ex) {
			return "[WARNING] Could not save "+Branding.getBrand().getAbbrevName()+" settings to: "+USER_SETTINGS_FILENAME +" ("+ex.getMessage()+")";
		} finally {
			// finally runs before either return, so the stream is closed on success and on failure
			// alike.
			StreamUtil.closeQuietly(bos);
		}

		return success ? saveFile : null;
	}
		
	/**
	 * Each property becomes an element named for it with a value attribute; note that the exclude
	 * paths tag is excludesPaths, which startElement reads back under the same spelling.
	 */
	public void toXML(XmlWriter xmlout) {
		
		xmlout.startElement(ELEMENT_TAG);

		xmlout.startElement("isEnabled");
		xmlout.addAttribute("value", ""+enabled);
		xmlout.endElement("isEnabled");

		xmlout.startElement("onDemand");
		xmlout.addAttribute("value", ""+onDemand);
		xmlout.endElement("onDemand");

		xmlout.startElement("repository");
		xmlout.addAttribute("value", repository);
		xmlout.endElement("repository");

		xmlout.startElement("project");
		xmlout.addAttribute("value", project);
		xmlout.endElement("project");

		xmlout.startElement("snapshot");
		xmlout.addAttribute("value", snapshot);
		xmlout.endElement("snapshot");

		xmlout.startElement("violationsSeverity");
		xmlout.addAttribute("value", violationsSeverity);
		xmlout.endElement("violationsSeverity");

		xmlout.startElement("newViolationsSeverity");
		xmlout.addAttribute("value", newViolationsSeverity);
		xmlout.endElement("newViolationsSeverity");
		
		xmlout.startElement("excludesEnabled");
		xmlout.addAttribute("value", ""+excludesEnabled);
		xmlout.endElement("excludesEnabled");

		xmlout.startElement("excludesPaths");
		xmlout.addAttribute("value", excludePaths);
		xmlout.endElement("excludesPaths");
		
		// With a panel, entries are written from the last index down to the first, and restore
		// pushes them back in the order of the file.
		if (this.settingsPanel != null) {
			RecentList recentsList = settingsPanel.getRecentsList();		   
			if (recentsList != null && recentsList.size() > 0) {
				xmlout.startElement("recents");
				for (int i = recentsList.size()-1; i >= 0; i--) {
					RepositoryLocation rl = (RepositoryLocation)recentsList.get(i);
					xmlout.startElement("recent");
					xmlout.addAttribute("value", rl.getUrlString());
					xmlout.endElement("recent");
				}
				xmlout.endElement("recents");
			}
		} else if (this.recentsList == null || this.recentsList.size() == 0) {
			xmlout.startElement("recents");
			Iterator iter = recentRepositories.iterator();
			while (iter.hasNext()) {
				String repository = (String)iter.next();
				xmlout.startElement("recent");
				xmlout.addAttribute("value", repository);
				xmlout.endElement("recent"); 
			}
			xmlout.endElement("recents");
		}
		
		xmlout.endElement(ELEMENT_TAG);
	}

	/**
	 * Fills this instance from the file and returns it; properties missing from the file keep
	 * their current values. Every failure is wrapped again, so a missing file gives a message such
	 * as "[WARNING] Could not load … (settings file X does not exist)".
	 */
	public UserSettings restore(String dirPath) throws PluginException {
		
		if (dirPath == null)
			throw new PluginException("[WARNING] Cannot load "+Branding.getBrand().getAbbrevName()+" settings from null path");
		
		String filename = dirPath + File.separator + USER_SETTINGS_FILENAME;

		  InputStream inputStream = null;
		  try {   
		   File xmlFile = new File(filename);
		   if (!xmlFile.exists()) {
		    throw new PluginException("settings file "+filename+" does not exist");
		   } else {
		    long time0 = System.currentTimeMillis();
		    XmlParser.parse(xmlFile.getAbsolutePath(), this);  
		    HeadwayLogger.info(" Settings loaded in "+(System.currentTimeMillis()-time0)+"ms");           
		   }
		  } catch (Exception e) {
		    throw new PluginException("[WARNING] Could not load "+Branding.getBrand().getAbbrevName()+" settings from: "+filename +" ("+e.getMessage()+")");
		  } finally {
		   if (inputStream != null)
		    StreamUtil.closeQuietly(inputStream);
		  }

		  return this;
	}

	public void startElement(String elementName, Options attr) throws Exception {
		
		// Called by XmlParser for each opening tag, and unknown names are ignored. new Boolean is
		// true only for "true" in any case, so anything else, null included, gives false.
		if ("isEnabled".equals(elementName))
			enabled = new Boolean(attr.get("value"));
		
		else if ("onDemand".equals(elementName))
			onDemand = new Boolean(attr.get("value"));
		
		else if ("repository".equals(elementName)) 
			repository = attr.get("value");
		
		else if ("project".equals(elementName))
			project = attr.get("value");
		
		else if ("snapshot".equals(elementName))
			snapshot = attr.get("value");
		
		else if ("violationsSeverity".equals(elementName))
			violationsSeverity = attr.get("value");
		
		else if ("newViolationsSeverity".equals(elementName))
			newViolationsSeverity = attr.get("value");
		
		else if ("excludesEnabled".equals(elementName))
			excludesEnabled = new Boolean(attr.get("value"));
		
		else if ("excludesPaths".equals(elementName))
			setExcludePaths(attr.get("value"));
		
		else if ("recents".equals(elementName) && settingsPanel != null) {
			// A fresh list is started for each recents element, and recent entries are added to it
			// only while a panel exists.
			this.recentsList = new RecentList(5);
		
		} else if ("recent".equals(elementName) && settingsPanel != null && recentsList != null) {
			// Entries whose strings cannot be resolved are skipped without an error.
			RepositoryLocation rl = resolveRepository(attr.get("value"));
			if (rl != null)
				recentsList.push(rl);
		} else if ("recent".equals(elementName) && settingsPanel == null) {
			// Without a panel, the entry is stored as the path string of the resolved location
			// rather than the raw attribute.
			RepositoryLocation rl = resolveRepository(attr.get("value"));
			if (rl != null)
				recentRepositories.add(rl.getPath());			
		}
		
	}
		 
	/**
	 * Hands the finished list to the panel, then clears the field so that a later recents element
	 * starts over.
	 */
	public void endElement(String elementName) throws Exception {
		
		if ("recents".equals(elementName) && settingsPanel != null && recentsList != null) {
			settingsPanel.setRecentsList(recentsList);
			recentsList = null;
		}
	}
	
	/**
	 * Returns the live set rather than a copy, so the caller's changes affect what toXML writes.
	 */
	public Set getRecentRepositories() {
		return recentRepositories;
	}
	
	/**
	 * Converts backslashes to forward slashes and drops every classpath entry
	 * that contains one of the exclude paths.
	 * 
	 * Returns the remaining entries, each followed by File.pathSeparator
	 */
	public String processExcludes(String porig) throws PluginException {
		
		// Example with ':' as separator, excludes "test:" and classpath
		// "/a/lib.jar:/a/test/x.jar": the second entry contains "test" and is dropped, giving
		// "/a/lib.jar:". When excludes are off or empty, porig comes back unchanged; when they are
		// on and porig is null, the result is null.
		if (excludesEnabled && this.excludePaths.length() != 0) {
		
			if (porig != null) {				
				
				HeadwayLogger.info("classpath before excludes: "+porig);
				
				StringTokenizer strTokenizer = new StringTokenizer(this.excludePaths, File.pathSeparator);
				
				//these will be the tokens for paths to exclude from the build classpath
				String[] excludePaths = new String[strTokenizer.countTokens()];
				for (int i = 0; i < excludePaths.length; i++) {			
					excludePaths[i] = strTokenizer.nextToken().replace('\\', '/');
				}
		
				StringBuffer postExcludeSB = new StringBuffer(); 
				
				strTokenizer = new StringTokenizer(porig, File.pathSeparator);
				while (strTokenizer.hasMoreTokens()) {
					String path = strTokenizer.nextToken();
					
					String doubleSlashedPath = path.replace('\\', '/');
					
					boolean removeIt = false;
					for (int i = 0; i < excludePaths.length; i++) {
						// This is a plain substring match, so "test" also drops an entry such as
						// "/a/latest.jar".
						if (doubleSlashedPath.contains(excludePaths[i])) {
							removeIt = true;
							break;
						}
					}
					
					if (!removeIt) {
						// The original entry is kept, not its slash-converted form, and a
						// separator follows every kept entry, the last one included.
						postExcludeSB.append(path).append(File.pathSeparator);
					}
				}
				HeadwayLogger.info("classpath after excludes: "+postExcludeSB.toString());
				return postExcludeSB.toString();
			}
			return null;
		} else
			return porig;
	}

	public String getExcludePaths() {
		return this.excludePaths;
	}
	
	/**
	 * null becomes "", which processExcludes treats as having no excludes; any other value is
	 * trimmed.
	 */
	public void setExcludePaths(String paths) {
		if (paths == null)
			this.excludePaths = "";
		else
			this.excludePaths = paths.trim();
	}
	
	public boolean isExcludesEnabled() {
		return this.excludesEnabled;
	}
	
	public void setExcludesEnabled(boolean b) {
		this.excludesEnabled = b;
	}
	
	public boolean isEnabled() {
		// Because either flag makes this true, setEnabled(false) alone still reports enabled while
		// onDemand is set.
		return enabled || onDemand;
	}
	
	public void setEnabled(boolean b) {
		this.enabled = b;
	}
	
	public boolean isOnDemand() {
		return onDemand;
	}
	
	public void setOnDemand(boolean b) {
		this.onDemand = b;
	}
	
	public String getProject() {
		return project;
	}
	
	public void setProject(String s) {
		this.project = s;
	}

	public String getSnapshot() {
		return snapshot;
	}
	
	public void setSnapshot(String s) {
		this.snapshot = s;
	}
	
	public void setNewViolationsSeverity(String s) {
		this.newViolationsSeverity = s;
	}
	
	public void setRepository(String a_repositoryPath) {
		this.repository = a_repositoryPath;
		
		// keep recentRepositories from growing above 5 entries;
		// when full, drop one entry (arbitrary because HashSet)
		if (this.recentRepositories.size() == 5) {
			// Removes the fifth element the iterator reaches. The removal falls on the last step,
			// so the loop ends straight after it without calling next again.
			int iter = 0;
			Iterator rpIter = recentRepositories.iterator();
			while (rpIter.hasNext()) {
				String next = (String)rpIter.next();
				if (iter == 4)
					recentRepositories.remove(next);
				
				iter++;
			}
		}
		// Adding a path already in the set leaves its size unchanged; if that path was just
		// removed, it comes back.
		recentRepositories.add(a_repositoryPath);
	}
	
	public void setViolationsSeverity(String s) {
		this.violationsSeverity = s;
	}

}
