package com.miretra.seaview;

import com.miretra.logging.HeadwayLogger;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.swing.JOptionPane;

/**
 * This is a very simple class for working with paths.ini
 * 
 */
public class CustomPaths {
	
	/**
	 * @param installDir A path to the install dir (dir that contains paths.ini)
	 * 
	 * @return Directory to store user-level persisted options
	 */
	public static File getOptionsDir(File installDir,boolean critical,String appName) {
		// The default is the user's home directory. If user.home is unset or is not an existing
		// directory, installDir is used.
		File defaultDir = resolveDirOrDefault(System.getProperty("user.home"),installDir);
		return resolveCustomPath(installDir,defaultDir,defaultDir,"options-dir","save user settings",critical,appName);
	}
	
	/**
	 * @param installDir A path to the install dir (dir that contains paths.ini)
	 * 
	 * @return Directory to look at for license files
	 */
	public static File getLicenseDir(File installDir,boolean critical,String appName) {
		File defaultDir = resolveDirOrDefault(System.getProperty("user.home"),installDir);
		
		return resolveCustomPath(installDir,defaultDir,defaultDir,"license-dir","look for license files",critical,appName);
	}

	/*
	 * Does the actual work for either of the above methods
	 */
	private static File resolveCustomPath(File installDir,File baseDir, File defaultDir,String specialLabel,String explanation,boolean critical, String appName) {
		// paths.ini is read only from installDir. A missing or unreadable file, or a missing key,
		// returns defaultDir. baseDir is only the base for relative values.
		File pathsFile = new File(installDir,"paths.ini");
		if(pathsFile.exists()) {
			Properties props = new Properties();
			try {
				FileInputStream inputStream = new FileInputStream(pathsFile);
				try {
					props.load(inputStream);
				} finally {
					inputStream.close();
				}
			} catch (Exception e) {
				System.err.println("Error reading paths.ini. Will ignore and use default paths");
				return defaultDir;
			}
			String value = props.getProperty(specialLabel);
			if(value==null) {
				return defaultDir;
			}
			
			try {
				
				File examineDir;
				// Three value forms: "file:/data/opts" drops the 5-character prefix to give
				// "/data/opts"; a leading "/" is taken as absolute; anything else resolves under
				// baseDir, e.g. "opts" becomes home/opts.
				if(value.startsWith("file:")) {
					examineDir = new File(value.substring(5));
				} else if(value.startsWith("/")) {
					examineDir = new File(value);
				} else {
					examineDir = new File(baseDir,value);
				}
				
				if(examineDir.exists() && examineDir.isDirectory()) {
					HeadwayLogger.info("[Info] Using custom path for "+specialLabel+": "+examineDir.getAbsolutePath());
					return examineDir;
				} else {
					//try to create the dir...if it fails, the code after reports the error
					try {
						System.out.println("[Info] Creating custom path for "+specialLabel+": "+examineDir.getAbsolutePath());
						// The return value of mkdirs is ignored. Success is judged by the
						// exists/isDirectory check that follows.
						examineDir.mkdirs();
					} catch(Exception e) {
						//do nothing
					}
					if(examineDir.exists() && examineDir.isDirectory()) {
						return examineDir;
					}
					showPathError(pathsFile, specialLabel, examineDir, explanation, critical, appName);
					// The process ends with exit code 1 whether or not the path is critical. The
					// message tells the user to fix paths.ini and restart.
					System.exit(1);		
				}
				
				return defaultDir;
			} catch(Exception e) {
				HeadwayLogger.info("Illegal file name specified for '"+specialLabel+". Will ignore and use default paths");
				return defaultDir;
			}
		} else {
			return defaultDir;
		}
	}
	
	/**
	 * Explains a custom path that cannot be used. In critical mode it is only logged, with no
	 * dialog; otherwise a modal error dialog with no parent is shown.
	 */
	private static void showPathError(File pathsFile, String specialLabel, File examineDir, String explanation, boolean critical, String appName) {
		 String msg = ""+
		"<html><b>Custom path error (critical)</b><br><br>" +
		"The entry <b>"+specialLabel+"</b> in the file <b>"+pathsFile.getAbsolutePath()+"</b> " +
		"instructs "+appName+" to "+explanation+" in <br>" +
		"the directory <b>"+examineDir.getAbsolutePath()+".</b><br><br>" +
		"However, this directory does not exist and could not be created.<br><br>"+
		"There are three ways to resolve this problem:<ol>"+
		"<li>Create the specified directory manually (or resolve permissions issues so that the application can create it)"+
		"<li>Edit the setting in 'paths.ini' to point to a valid directory"+
		"<li>Delete the 'paths.ini' to use default directories"+
		"</ol><br>Please apply one of these options and then restart the application";
		
		// The HTML text is logged unchanged in critical mode, so the log holds markup.
		if(critical) {
			System.err.println("Critical error using custom paths. HTML description follows");
			HeadwayLogger.warning(msg);
		} else {
			JOptionPane.showMessageDialog(null,msg, appName,JOptionPane.ERROR_MESSAGE);
		}
		
	}


	/**
	 * Reads the legacy "old-33-" options entry
	 */
	public static File getOldOptionsDir(File installDir) {
		File defaultDir = resolveDirOrDefault(System.getProperty("user.home"),installDir);
		return resolveOldPath(installDir, defaultDir, defaultDir, "old-33-", "options-dir");
	}
	
	/**
	 * Reads the legacy "old-33-" license entry
	 */
	public static File getOldLicenseDir(File installDir) {
		// baseDir is null, so a legacy license value is used as a plain path, absolute or relative
		// to the working directory. The fallback is installDir itself, not home.
		return resolveOldPath(installDir, null, installDir, "old-33-", "license-dir");
	}
	
	/**
	 * Resolves a legacy entry, prefixed with the given prefix
	 */
	private static File resolveOldPath(File installDir,File baseDir,File defaultDir,String prefix,String specialLabel) {
		// Looks up prefix+label, e.g. "old-33-options-dir". Unlike resolveCustomPath, this never
		// creates directories, never exits and has no "file:" form. Any problem returns
		// defaultDir.
		File pathsFile = new File(installDir,"paths.ini");
		if(!pathsFile.exists()) {
			return defaultDir;
		}		
		
		specialLabel = prefix+specialLabel;
		
		Properties props = new Properties();
		try {
			FileInputStream inputStream = new FileInputStream(pathsFile);
			try {
				props.load(inputStream);
			} finally {
				inputStream.close();
			}
		} catch (Exception e) {
			return defaultDir;
		}
		
		String value = props.getProperty(specialLabel);
		if(value==null) {
			return defaultDir;
		}
		
		//legacy entries are resolved relative to the base dir only
		try {
			// With a null baseDir, new File(null, value) treats value as a plain path.
			File oldDir = new File(baseDir,value);
			if(!oldDir.exists()||!oldDir.isDirectory()) {
				return defaultDir;
			} else {	
				HeadwayLogger.info("[Info] Using custom path for "+specialLabel+": "+oldDir.getAbsolutePath());
				return oldDir;
			}
			
		} catch(Exception e) {
			return defaultDir;
		} 
		
		
	}

	/**
	 * Resolves a directory from a string, returning null if it fails
	 */
	public static File resolveDir(String pathString) {
		return resolveDirOrDefault(pathString, null);
	}

	/**
	 * Resolves a directory from a string, returning the default if it fails
	 */
	public static File resolveDirOrDefault(String pathString, File defaultDir) {
		// Only an existing directory replaces the default. A null string, a missing path or a
		// regular file gives defaultDir, which is null when called through resolveDir.
		File workingDir=defaultDir;
		if(pathString!=null) {
			try {
				File file = new File(pathString);
				if(file.exists() && file.isDirectory()) {
					workingDir = file;
				} 
			} catch (Exception e) {
				//do nothing: we'll return defaultDir
			}			
		}
		return workingDir;
	}
}
