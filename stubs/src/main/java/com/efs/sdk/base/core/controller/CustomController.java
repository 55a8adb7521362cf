// Stand-in for the outside base SDK, which can't be had here: what the app implements to allow or
// refuse reads.
package com.efs.sdk.base.core.controller;

public interface CustomController {
    boolean isCanUseRemainingStorageSpace();
}
