/*
 * Command-line entry point. The parser pairs each "-name" token with the next plain token, maps
 * the short names onto fields of a Param, and main then picks a command object by the "c" value
 * and calls its start method. Option names and command names are matched without regard to case.
 * Any unknown option or command aborts with a RuntimeException before a command runs.
 */
package com.taobao.sophix;

import com.taobao.sophix.impl.HelpCommand;
import com.taobao.sophix.impl.ICommand;
import com.taobao.sophix.impl.Param;
import com.taobao.sophix.impl.PatchCommand;
import com.taobao.sophix.impl.SecurityCommand;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class Main {


    /**
     * Help needs no Param, and encrypt and decrypt share SecurityCommand, told apart by the
     * boolean. Example: "-c patch -s old.apk -f new.apk" selects PatchCommand with both apk paths
     * set.
     */
    public static void main(String[] args) {
        Main main = new Main();
        Param param = main.parser(args);
        ICommand command;
        if (param.cmd.equalsIgnoreCase("help")) {
            command = new HelpCommand();
        } else if (param.cmd.equalsIgnoreCase("patch")) {
            command = new PatchCommand(param);
        } else if (param.cmd.equalsIgnoreCase("encrypt")) {
            command = new SecurityCommand(param, true);
        } else if (param.cmd.equalsIgnoreCase("decrypt")) {
            command = new SecurityCommand(param, false);
        } else {
            throw new RuntimeException("Unknow Param");
        }
        command.start();
    }

    /**
     * Works in two passes: tokens first go into a name-to-value map, then the map is copied into
     * Param. Because of the map, a repeated option keeps only its last value, and the order of
     * options does not matter.
     */
    public Param parser(String[] args) {
        Map<String, String> paramMap = new HashMap<>();
        String currentCmd = "";
        // currentCmd holds the option name still waiting for its value, "#" marks a value to
        // discard, and empty means nothing is pending. Blank tokens are ignored.
        for (String item : args) {
            if (!StringUtils.isBlank(item)) {
                if (item.trim().startsWith("-")) {
                    // A flag followed by another flag replaces the pending name, so in "-r -c
                    // help" the r option never gets a value and is never stored. A flag at the
                    // very end is dropped in the same way.
                    String cmd = item.trim().substring(1);
                    currentCmd = cmd;
                } else if (item.trim().startsWith("#")) {
                    currentCmd = "#";
                } else if (!StringUtils.isBlank(currentCmd)) {
                    if ("#".equals(currentCmd)) {
                        currentCmd = "";
                    } else {
                        paramMap.put(currentCmd, item.trim());
                        currentCmd = "";
                    }
                } else {
                    // A plain token with no pending option, such as a second value after a
                    // completed pair, is rejected.
                    throw new RuntimeException("Unknow Param");
                }
            }
        }

        Param param = new Param();
        for (Map.Entry<String, String> entry : paramMap.entrySet()) {
            String cmd = entry.getKey();
            String value = entry.getValue();
            // Boolean options use Boolean.parseBoolean, so only "true" in any case gives true;
            // "yes", "1" or any other text gives false.
            if ("c".equalsIgnoreCase(cmd)) {
                param.cmd = value;
            } else if ("s".equalsIgnoreCase(cmd)) {
                param.srcApkPath = value;
            } else if ("f".equalsIgnoreCase(cmd)) {
                param.fixedApkPath = value;
            } else if ("w".equalsIgnoreCase(cmd)) {
                param.patchOut = value;
            } else if ("k".equalsIgnoreCase(cmd)) {
                param.signFilePath = value;
            } else if ("p".equalsIgnoreCase(cmd)) {
                param.signFilePass = value;
            } else if ("e".equalsIgnoreCase(cmd)) {
                param.signAliasPass = value;
            } else if ("a".equalsIgnoreCase(cmd)) {
                param.signAlias = value;
            } else if ("y".equalsIgnoreCase(cmd)) {
                param.aesKey = value;
            } else if ("newAes".equalsIgnoreCase(cmd)) {
                param.newAes = Boolean.parseBoolean(value);
            } else if ("l".equalsIgnoreCase(cmd)) {
                param.filterClzPath = value;
            } else if ("res".equalsIgnoreCase(cmd)) {
                param.resPath = value;
            } else if ("resid".equalsIgnoreCase(cmd)) {
                param.resIdPath = value;
            } else if ("r".equalsIgnoreCase(cmd)) {
                param.reserveTempDir = Boolean.parseBoolean(value);
            } else if ("o".equalsIgnoreCase(cmd)) {
                param.forceColdFix = Boolean.parseBoolean(value);
            } else if ("ignore-so".equalsIgnoreCase(cmd)) {
                param.ignoreSo = Boolean.parseBoolean(value);
            } else if ("patch".equalsIgnoreCase(cmd)){
                param.patch = value;
            } else if ("multi".equalsIgnoreCase(cmd)) {
                param.multiThread = Boolean.parseBoolean(value);
            } else if ("steadyRes".equalsIgnoreCase(cmd)) {
                param.steadyCompareRes = Boolean.parseBoolean(value);
            } else if ("checkAppRef".equalsIgnoreCase(cmd)) {
                param.checkAppRef = Boolean.parseBoolean(value);
            } else if ("application".equalsIgnoreCase(cmd)) {
                param.application = value;
            } else if ("checkImageRes".equalsIgnoreCase(cmd)) {
                param.checkImageRes = Boolean.parseBoolean(value);
            } else {
                // An option that was tokenized correctly still fails here when its name is not in
                // this chain.
                throw new RuntimeException("Unknow Param: " + cmd);
            }
        }
        return param;

    }

}
