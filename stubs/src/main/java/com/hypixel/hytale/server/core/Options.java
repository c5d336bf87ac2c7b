/* Stand-in for the game server's plugin API (stubs/), written from the calls of FenmenexStructures; not the game's code. */
package com.hypixel.hytale.server.core;

import java.nio.file.Path;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;
import joptsimple.util.PathConverter;

/** The server's command line options. */
public final class Options {
    private static final OptionParser PARSER = new OptionParser();
    public static final OptionSpec<Path> ASSETS = PARSER.accepts("assets", "base assets: a folder or a zip")
            .withRequiredArg().withValuesConvertedBy(new PathConverter());
    public static final OptionSpec<Path> MODS_DIRECTORIES = PARSER.accepts("mods", "a mods directory")
            .withRequiredArg().withValuesConvertedBy(new PathConverter());
    public static final OptionSpec<Void> OP = PARSER.accepts("op", "the player is an operator (holds *)");

    private static OptionSet optionSet = PARSER.parse();

    private Options() {}

    public static OptionSet parse(String... args) {
        optionSet = PARSER.parse(args);
        return optionSet;
    }

    public static OptionSet getOptionSet() {
        return optionSet;
    }
}
