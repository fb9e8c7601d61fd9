package com.miretra.flavor;

import com.miretra.logging.HeadwayLogger;
import com.miretra.util.PatternResolver;
import com.miretra.util.vars.Template;
import com.miretra.util.vars.VarString;
import com.miretra.util.xml.XmlUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * A command that launches the application described by an
 * <app> element, with its arguments.
 *
 *
 */
public class LaunchCommand extends AbstractRunner {

    /**
     * The Executable class - represents the variable-substitutable
     * executable string from the -app- element in use.
     */
    private class Executable extends VarString {
        Executable(String value) {
            super(value);
        }
    }


    /**
     * Picks the executable attribute for the running OS, then reads the arg children in document
     * order.
     */
    public LaunchCommand(Flavor flavour, Element commandElement) throws Exception {
        super(flavour, commandElement);

        Element app = XmlUtil.getRequiredChild(commandElement, "app");

        // Set up the executable
        PatternResolver res = PatternResolver.getDefault();

        // Checked in this order, so mac wins when both mac and unix-like hold. An absent OS
        // attribute falls through to the next check and finally to exe.
        if (res.isMac() && app.getAttribute("mac") != null)
            executable = new Executable(XmlUtil.getRequiredAttribute(app, "mac").getValue());
        else if (res.isUnixLike() && app.getAttribute("unixLike") != null)
            executable = new Executable(XmlUtil.getRequiredAttribute(app, "unixLike").getValue());
        else if (res.isWindows()) {
            // Both checks are substring tests, and "86" is tested first. Example: "x86_64" selects
            // win32, while "amd64" selects win64.
            String os_arch = System.getProperty("os.arch");
            HeadwayLogger.info(os_arch);

            if ((os_arch.contains("86")) && app.getAttribute("win32") != null) {
                executable = new Executable(XmlUtil.getRequiredAttribute(app, "win32").getValue());
                HeadwayLogger.info("Win32 found = " + executable);
            } else if ((os_arch.contains("64")) && app.getAttribute("win64") != null) {
                executable = new Executable(XmlUtil.getRequiredAttribute(app, "win64").getValue());
                HeadwayLogger.info("Win64 found = " + executable);
            } else {
                // exe is required whenever no matching architecture-specific attribute exists.
                executable = new Executable(XmlUtil.getRequiredAttribute(app, "exe").getValue());
                HeadwayLogger.info("Architecture independent = " + executable);
            }
        } else
            executable = new Executable(XmlUtil.getRequiredAttribute(app, "exe").getValue());

        // Add arguments
        for (Iterator i = app.getChildren("arg").iterator(); i.hasNext(); ) {
            Element arg = (Element) i.next();

            String argTemplate = arg.getTextTrim();

            // The trimmed element text is the template; the element supplies the removal settings.
            RemoveArgParam param = new RemoveArgParam(argTemplate, arg);
            arguments.add(param);

            // If a condition to this argument is set, ensure that this param
            // does actually exist and is a boolean (kind 2)
            String condKey = arg.getAttributeValue("condition");

            // A condition must name an already defined boolean parameter (kind 2), otherwise
            // construction fails.
            if (condKey != null) {
                RunnerParam condParam = findParam(condKey);

                if (condParam == null || condParam.getKind() != 2)
                    throw new IllegalArgumentException("Conditional parameter '" + condKey + " incorrectly defined!");

                param.setArg(condParam);
            }
        }
    }


    public Template getExecutable() {
        return executable;
    }


    public int getArgumentCount() {
        return arguments.size();
    }


    public Template getArgument(int ix) {
        return (Template) arguments.get(ix);
    }


    /**
     * The first entry is always the expanded executable, followed by the arguments in order.
     */
    public String[] buildArguments(RunnerContext context) {
        ArrayList args = new ArrayList();

        // Copy executable and all args into list
        args.add(expand(executable, context, true));

        for (int i = 0; i < arguments.size(); i++) {
            RemoveArgParam arg = (RemoveArgParam) arguments.get(i);

            // Check for removeIfNull
            if (arg.isRemoveIfNull() && expand(arg, context, true).equals(arg.toString())) {
                if (arg.getRemoveArg() != null)
                    args.remove(arg.getRemoveArg());
            } else if (arg.getArg() == null || context.isEnabled(arg.getArg()))
                args.add(expand(arg, context, true));
        }

        // Transform into string ary
        String[] ary = new String[args.size()];

        for (int i = 0; i < args.size(); i++)
            ary[i] = args.get(i).toString();

        return ary;
    }


    /**
     * Concatenates literal parts with the resolved variables of the template.
     */
    private String expand(Template expression, RunnerContext context, boolean errorCondition) {
        // Work down the list of parts, substituting as we go along
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < expression.partCount(); i++) {
            if (expression.isVariable(i)) {
                // Resolve variable from the enclosing context
                Object param = context.lookup(expression.variableName(i));

                if (param != null)
                    buf.append(param.toString());
                else {
                    // Still return something if nothing has been resolved
                    // (even if we do make mistakes this way)
                    HeadwayLogger.info("Warning: Unresolved variable " + expression.variableName(i));
                    // An unresolved variable keeps its raw text, so the command still gets a
                    // value.
                    buf.append(expression.partText(i));
                }
            } else
                buf.append(expression.partText(i));

        }

        return buf.toString();
    }

    /**
     * The executable
     */
    private final Executable executable;

    /**
     * The arguments
     */
    private final List arguments = new ArrayList();
}
