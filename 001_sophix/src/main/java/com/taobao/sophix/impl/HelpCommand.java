/*
 * Prints a usage text to standard output. Four fixed lines give each command with its required
 * options, then one aligned line follows for each row of OPTIONS. Nothing is parsed or checked
 * here.
 */
package com.taobao.sophix.impl;

/**
 * Prints the usage of every option that Main.parser reads.
 */
public class HelpCommand implements ICommand {

    /**
     * Each row is {flag, description}, and rows print in this order. Descriptions name the
     * commands that read the flag and the default where one applies, so a new flag needs a row
     * here for the help to show it.
     */
    private static final String[][] OPTIONS = {
            {"-c", "command: help, patch, encrypt or decrypt"},
            {"-s", "patch: base (old) apk"},
            {"-f", "patch: fixed (new) apk"},
            {"-w", "output directory; patch writes sophix-patch.jar there, encrypt/decrypt the file under its own name"},
            {"-k", "patch: keystore to sign the patch with"},
            {"-p", "patch: keystore password"},
            {"-a", "patch: key alias"},
            {"-e", "patch: key password; without all of -k -p -a -e the patch is unsigned"},
            {"-y", "aes key; patch encrypts the patch with it, encrypt/decrypt need it"},
            {"-newAes", "true: use the new aes method (default false)"},
            {"-l", "patch: file of classes to leave out, one type a line (Lcom/a/B; or a package Lcom/a/)"},
            {"-res", "patch: directory of changed resources to put into the patch"},
            {"-resid", "patch: json resource id map {\"map\":[{\"origin\":\"0x7f..\",\"overlay\":\"0x7f..\"}]}"},
            {"-r", "patch: true keeps the working directory (default false)"},
            {"-o", "patch: true forces a cold fix patch (default false)"},
            {"-ignore-so", "patch: true skips comparing .so libraries (default false)"},
            {"-patch", "encrypt/decrypt: the file to encrypt or decrypt"},
            {"-multi", "patch: false compares single-threaded (default true)"},
            {"-steadyRes", "patch: true applies -resid to the fixed dex before comparing (default false)"},
            {"-checkAppRef", "patch: true fails the build on an application check error (default false)"},
            {"-application", "patch: application class name, e.g. com.a.App, to check"},
            {"-checkImageRes", "patch: true fails when a drawable-* image has no copy in res/drawable (default false)"},
    };

    @Override
    public void start() {
        // The usage lines give the minimal argument set for each command; the table below adds the
        // optional flags.
        System.out.println("usage: java -jar patch-tool.jar -c <help|patch|encrypt|decrypt> [-option value]...");
        System.out.println("  patch:   -c patch -s base.apk -f fix.apk -w outDir [options]");
        System.out.println("  encrypt: -c encrypt -patch file -y key -w outDir [-newAes true]");
        System.out.println("  decrypt: -c decrypt -patch file -y key -w outDir [-newAes true]");
        for (String[] option : OPTIONS) {
            // %-15s left-aligns the flag in 15 columns, and a literal space follows. For example,
            // "-y" gets 13 spaces of padding plus that space, so every line holds two spaces, the
            // flag and at least one space, which is the shape the help test searches for.
            System.out.println(String.format("  %-15s %s", option[0], option[1]));
        }
    }
}
