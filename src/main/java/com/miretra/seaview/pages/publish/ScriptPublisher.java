package com.miretra.seaview.pages.publish;

import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.FileSource;
import com.miretra.seaview.Project;
import com.miretra.seaview.RepositoryFactory;
import com.miretra.seaview.SeaviewApplication;
import com.miretra.seaview.pages.PageContext;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jdom.Element;

/**
 * Runs a publish script in the background: each snapshot is published by its own Java process
 * (the main of this class), with the memory and stack size and the Java options given, so the
 * memory of one model is freed before the next. When simulating, it only says what it would do.
 */
public class ScriptPublisher extends Thread {

	private final SeaviewApplication application;
	private final Project project;
	private final PublishScript script;
	private final int memoryMb;
	private final int stackKb;
	private final Component owner;
	private final String javaOptions;
	private final boolean simulate;
	private final List results = new ArrayList();

	/**
	 * @param context the workspace the script was started from (not used)
	 * @param project the repository to publish into; it must be a local one
	 * @param owner the window to report to, or null to report to the log only
	 */
	public ScriptPublisher(SeaviewApplication application, Object context, Project project, PublishScript script,
			int memoryMb, int stackKb, Component owner, String javaOptions, boolean simulate) {
		super("Publish script");
		this.application = application;
		this.project = project;
		this.script = script;
		this.memoryMb = memoryMb;
		this.stackKb = stackKb;
		this.owner = owner;
		this.javaOptions = javaOptions;
		this.simulate = simulate;
	}

	@Override
	public void run() {
		List entries = script.getEntries();
		for (int i = 0; i < entries.size(); i++) {
			PublishScript.Entry e = (PublishScript.Entry)entries.get(i);
			String what = e.project + " as " + e.depot + " [" + e.label + "]";
			try {
				if (simulate) {
					results.add("Would publish " + what);
				} else {
					int status = startPublisher(e).waitFor();
					results.add((status == 0 ? "Published " : "Failed (" + status + ") to publish ") + what);
				}
			} catch (Exception ex) {
				results.add("Failed to publish " + what + ": " + ex.getMessage());
			}
			HeadwayLogger.info(results.get(results.size() - 1));
		}
		if (owner != null)
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(owner, results.toArray(), "Publish script", JOptionPane.INFORMATION_MESSAGE);
				}
			});
	}

	private Process startPublisher(PublishScript.Entry e) throws Exception {
		List command = new ArrayList();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.add("-Xmx" + memoryMb + "m");
		command.add("-Xss" + stackKb + "k");
		if (javaOptions != null && javaOptions.trim().length() > 0)
			command.addAll(java.util.Arrays.asList(javaOptions.trim().split("\\s+")));
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(ScriptPublisher.class.getName());
		command.add(application.getClass().getName());
		command.add(((RepositoryFactory)project).getBaseDirectory().getAbsolutePath());
		command.add(e.project.getAbsolutePath());
		command.add(e.depot);
		command.add(e.label);
		return new ProcessBuilder(command).inheritIO().start();
	}

	/**
	 * Publishes one snapshot: arguments are the language pack class, the repository folder, the
	 * project file, the depot and the label. Exits with 1 on failure.
	 */
	public static void main(String[] args) {
		try {
			SeaviewApplication application = (SeaviewApplication)Class.forName(args[0]).getDeclaredConstructor().newInstance();
			PageContext session = new PageContext(new Element("publish"), System.out);
			session.setApplication(application);
			session.setProject(new RepositoryFactory(application, new File(args[1])));
			FileSource source = application.getProjectFactory().openFile(new File(args[2]));
			session.setProjectSpec(source);
			PublishData data = new PublishData(session, args[3]);
			data.setLabel(args[4]);
			data.publish();
		} catch (Exception ex) {
			HeadwayLogger.logStackTrace(ex);
			System.exit(1);
		}
	}
}
