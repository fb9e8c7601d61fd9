package com.miretra.flavor;

/**
 * Knows how to actually run a flavor with specific parameters.
 */
public interface Runner {

    /**
     * The flavor whose descriptor defined this runner.
     */
    public Flavor getFlavor();

    /**
     * Returns number of parameters applicable to this runner
     *
     * @return number of parameters
     */
    public int getCount();

    /**
     * Returns parameter at index specified
     *
     * @param idx
     * @return parameter
     */
    public RunnerParam getParam(int idx);

    /**
     * Returns fully quoted command line (useful for strings that must be passed to shells)
     *
     * @param context
     * @return cmdline
     */
    public String getCommandLine(RunnerContext context);

    /**
     * Raw argument vector, one entry per argument, unquoted. getCommandLine gives the quoted,
     * space-joined form.
     */
    public String[] buildArguments(RunnerContext context);
    
}
