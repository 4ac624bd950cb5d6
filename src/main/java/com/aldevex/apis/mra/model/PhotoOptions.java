package com.aldevex.apis.mra.model;

import com.aldevex.apis.JsonParcelable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** What may be done with a listing's photos (add, edit, delete URLs), their fields and the photos. */
public class PhotoOptions extends JsonParcelable {
    public PhotoOptions(JSONObject json) {
        super(json);
    }

    public boolean canAdd() {
        return json.optBoolean("canAdd");
    }

    public boolean canEdit() {
        return json.optBoolean("canEdit");
    }

    public boolean canDelete() {
        return json.optBoolean("canDelete");
    }

    public String getAddAction() {
        return json.optString("addAction");
    }

    public String getEditAction() {
        return json.optString("editAction");
    }

    public String getDeleteAction() {
        return json.optString("deleteAction");
    }

    public PhotoField getTitleField() {
        return field("titleField");
    }

    public PhotoField getDescField() {
        return field("descField");
    }

    private PhotoField field(String name) {
        JSONObject field = json.optJSONObject(name);
        return field != null ? new PhotoField(field) : null;
    }

    public boolean isTitleRequired() {
        return getTitleField() != null && getTitleField().isRequired();
    }

    public boolean isDescriptionRequired() {
        return getDescField() != null && getDescField().isRequired();
    }

    public boolean isConfirmationDialogRequired() {
        return json.optJSONObject("dialog") != null;
    }

    private String dialog(String key) {
        return json.optJSONObject("dialog").optString(key);
    }

    public String getDialogTitle() {
        return dialog("title");
    }

    public String getDialogMessage() {
        return dialog("message");
    }

    public String getDialogButtonTitle1() {
        return dialog("button1");
    }

    public String getDialogButtonValue1() {
        return dialog("value1");
    }

    public String getDialogButtonTitle2() {
        return dialog("button2");
    }

    public String getDialogButtonValue2() {
        return dialog("value2");
    }

    public List<MraPhoto> getPhotoList() {
        List<MraPhoto> photos = new ArrayList<>();
        JSONArray items = json.optJSONArray("photos");
        for (int i = 0; items != null && i < items.length(); i++) {
            photos.add(new MraPhoto(items.optJSONObject(i)));
        }
        return photos;
    }

    public static final Creator<PhotoOptions> CREATOR = creator(PhotoOptions::new, PhotoOptions[]::new);
}
