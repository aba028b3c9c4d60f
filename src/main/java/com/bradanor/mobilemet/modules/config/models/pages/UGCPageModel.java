/*
 * Reads the photo page: the shared page fields, an info text that stays null when absent, and a
 * bucket the object must hold.
 */
package com.bradanor.mobilemet.modules.config.models.pages;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.google.gson.JsonObject;

/**
 * The photo page: the text shown above its choices and the upload bucket the photos go to.
 */
public class UGCPageModel extends PageModel {
    public String info;
    public String bucket;

    UGCPageModel(JsonObject obj, TabController.TabType type) {
        super(obj, type);
        info = Util.Json.get_optional_string(obj, "info", null);
        bucket = Util.Json.get_required_string(obj, "bucket");
    }
}
