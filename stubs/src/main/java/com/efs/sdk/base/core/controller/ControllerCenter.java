// Stand-in for the outside base SDK, which can't be had here: holds the one process-wide struct.
package com.efs.sdk.base.core.controller;

public class ControllerCenter {
    private static final GlobalEnvStruct globalEnvStruct = new GlobalEnvStruct();

    public static GlobalEnvStruct getGlobalEnvStruct() {
        return globalEnvStruct;
    }
}
