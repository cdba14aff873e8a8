package com.velsavia.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

/**
 * The command-line options that every program takes, and usage printing. Their short names are
 * letters that no program's own options use.
 */
public final class CommonOptions
{
    /**
     * -H, --help: print the usage and exit.
     */
    public static final Option HELP = new Option("H", "help", false, "Print this usage message and exit");

    /**
     * -Z, --version: print the version and exit.
     */
    public static final Option VERSION = new Option("Z", "version", false, "Print the version and exit");

    /**
     * -v, --verbose: report progress.
     */
    public static final Option VERBOSE = new Option("v", "verbose", false, "Report progress while running");

    private CommonOptions()
    {
    }

    /**
     * Checks that no two options share a short or a long name.
     *
     * @param options the options (with the other options of their groups). Options.addOption()
     *                replaces an option of the same short name, so only duplicates that survive
     *                it (in a group, or sharing a long name) can be found.
     * @throws IllegalArgumentException naming the first name used twice.
     */
    public static void checkForDuplicateOptions(Options options)
    {
        final List<Option> all = new ArrayList<Option>((Collection<Option>) options.getOptions());
        for (Option member : new ArrayList<Option>(all))
        {
            final OptionGroup group = options.getOptionGroup(member);
            if (group != null)
                for (Object option : group.getOptions())
                    if (!all.contains(option))
                        all.add((Option) option);
        }
        final Map<String, Option> names = new HashMap<String, Option>();
        for (Option option : all)
            for (String name : new String[]{option.getOpt() == null ? null : "-" + option.getOpt(),
                    option.getLongOpt() == null ? null : "--" + option.getLongOpt()})
            {
                if (name == null)
                    continue;
                final Option other = names.put(name, option);
                if (other != null && other != option)
                    throw new IllegalArgumentException("option " + name + " is defined twice");
            }
    }

    /**
     * Prints the usage of a program and its options on the standard output.
     *
     * @param programName the program name.
     * @param options the program's options.
     * @param args a description of the arguments that follow the options.
     */
    public static void printUsage(String programName, Options options, String args)
    {
        new HelpFormatter().printHelp(programName + " [options] " + args, options);
    }
}
