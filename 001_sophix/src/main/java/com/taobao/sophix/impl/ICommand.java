/*
 * Contract for a tool command, run by one call to start with no arguments or result.
 */
package com.taobao.sophix.impl;

public interface ICommand {
    void start();
}
