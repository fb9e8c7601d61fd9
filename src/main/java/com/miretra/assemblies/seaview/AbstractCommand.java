package com.miretra.assemblies.seaview;

import com.miretra.seaview.SeaviewApplication;
import com.miretra.util.args.OptionSet;

/**
 * Base of the command-line tools: the language pack they run with and their parsed arguments.
 * Making one loads the metrics configuration of the language pack.
 */
public abstract class AbstractCommand {

	protected final SeaviewApplication languagePack;
	protected final OptionSet options;

	protected AbstractCommand(SeaviewApplication languagePack, OptionSet options) {
		this.languagePack = languagePack;
		this.options = options;
		loadMetricsConfig(languagePack.getClass().getName());
	}

	/**
	 * Loads the metrics configuration of the named language pack.
	 */
	public abstract void loadMetricsConfig(String languagePack);

	protected abstract String getUsage();

	protected abstract String getDescription();

	/**
	 * @return whether the command takes a repository= argument
	 */
	protected abstract boolean usesRepository();
}
