// Stand-in for the outside base SDK, which can't be had here: keeps the controller that the app
// sets.
package com.efs.sdk.base.core.controller;

public class GlobalEnvStruct {
    private volatile CustomController customController;

    /**
     * The controller that the app set, or null until then.
     */
    public CustomController getCustomController() {
        return customController;
    }

    public void setCustomController(CustomController customController) {
        this.customController = customController;
    }
}
