/*
 * Holds the configuration key names shared by headless tasks and helpers that read configuration
 * entries, resolve directories and open repositories. getBaselineSnapshot combines them: it reads
 * the repository, project and baseline entries, opens the repository, and picks a snapshot by
 * label with the latest as fallback.
 */
package com.miretra.assemblies.seaview.headless;

import com.miretra.seaview.Depot;
import com.miretra.seaview.Project;
import com.miretra.seaview.RemoteRepository;
import com.miretra.seaview.RepositoryFactory;
import com.miretra.seaview.Snapshot;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.HashMap;

/**
 * Shared configuration keys and helpers for headless tasks.
 */
public class HeadlessConfigSupport {
	
	/**
	 * The keys are public static and non-final, so any code can reassign them for all tasks.
	 */
	public static String localProjectKey = "local-project";
	public static String repositoryKey = "repository";
	public static String projectKey = "project";
	public static String baselineKey = "baseline";
	public static String latestKey = "latest";
	public static String datafileKey = "datafile";
	public static String classpathKey = "classpath";
	public static String labelKey = "label";
	public static String dateKey = "date";
	public static String rpkeyKey = "rpkey";

	
	public static String skipKey = "skip";
	public static String onlyNewKey = "onlyNew";
	
	public static String xmlFormatKey = "xml-format";
	public static String noTipsKey = "no-tips";
    
	public static String outputFileKey = "output-file";
	public static String outputDirKey = "output-dir";
	public static String overwriteKey = "overwrite";
	
	public static String diagramsKey = "diagrams";
	public static String sandboxesKey = "sandboxes";
	public static String actionsKey = "actions";
		
	/*... returns null if not required and absent from map ...*/
	protected String getConfigValue(HashMap map, String key, boolean required) throws Exception {
		// Map values are HeadlessParameter entries. A present entry with a null value fails only when
		// required; otherwise null is returned.
		HeadlessParameter s = (HeadlessParameter)map.get(key);
		if (required && (s == null || s.value == null)) {
			throw new Exception("Required argument " + key + " not present in configuration file.");
		}
		return s == null ? null : s.value;
	}
	

	/*... return dir named <param> ...*/
	protected File getDirectory(String param, boolean createIfMissing) throws Exception {
		File file = new File(param);
    	
    	// An existing directory is returned as it is, and an existing file throws. A missing path
    	// is created when createIfMissing is set and otherwise raises FileNotFoundException.
    	if (file.exists() && file.isDirectory()) {
    		return file;
    	}
    	else if (file.exists()) {
    		throw new IllegalArgumentException(file.getAbsolutePath() + " is not a directory!");
    	}
    	else {
    		if (createIfMissing) {
    			// If mkdirs returns false the directory was not created, and a RuntimeException is
    			// thrown.
    			boolean ok = file.mkdirs();
    			if (!ok) {
    				throw new RuntimeException("Unable to create directory " + file.getAbsolutePath());	
    			}
    		}
    		else {
    			throw new FileNotFoundException(file.getAbsolutePath());
    		}
    	}
    	return file;
	}


	protected Project openRepository(String param, HeadlessArguments args) throws Exception {
		if (param == null) {
			throw new IllegalArgumentException("invalid repository parameter " + param);
		}
		else if (param.startsWith("http")) {
			// remote repository
			try {
				URL url = new URL(param);
				return new RemoteRepository(args.getContext().getApplication(), url);
			}
			catch (Exception e) {
				throw new IllegalArgumentException("Could not connect to remote repository " + param);
			}
		}
		else {
			// A local repository must already exist, because getDirectory is called without
			// creating it.
			try {
				// see if there's a local repository
				return new RepositoryFactory(args.getContext().getApplication(), getDirectory(param, false));
			}
			catch (Exception e) {
				throw new IllegalArgumentException("Could not connect to local repository " + param + "\nREASON: " + e.getMessage() + "\nMake sure compatible repository " + param + " is created using Structure101 Client software.");
			}
		}
	}
	
	protected Snapshot getBaselineSnapshot(HashMap args, HeadlessArguments arguments) throws Exception {
		String repository = getConfigValue(args, repositoryKey, true);
		String project = getConfigValue(args, projectKey, true);
		String baseline = getConfigValue(args, baselineKey, false);
		Project repo = openRepository(repository, arguments);
		Depot depot = repo.getDepot(project);
		Snapshot base = null;
		
        if (depot != null) {
        	
    		// The snapshot choice follows the same rule as the publish task: a null or "latest"
    		// label, or an unknown label, gives the latest snapshot.
    		if (baseline == null || baseline.toLowerCase().equals("latest")) {
    			// default baseline is latest
    			base = depot.getLatestSnapshot();
    		}
    		else  {
    			// try to get the requested snapshot
				base = depot.findSnapshotByLabel(baseline);
				if (base == null) {
					// default
					base = depot.getLatestSnapshot();
				}
    		}
        }
        
		// Throws when the project is absent, or when the depot has no snapshot to fall back on.
		if (depot == null || base == null) {
			throw new IllegalArgumentException("Cannot get baseline " +
					"for Repo " + repository + ", project " + project + ", baseline" + baseline);
		}
		return base;
	}
}
