package com.aldevex.apis.mra.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** What may be done with a listing's photos (add, edit, delete URLs), their fields and the photos. */
public class PhotoOptions implements Parcelable {
    private final JSONObject json;

    public PhotoOptions(JSONObject json) {
        this.json = json;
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(json.toString());
    }

    public static final Creator<PhotoOptions> CREATOR = new Creator<PhotoOptions>() {
        @Override
        public PhotoOptions createFromParcel(Parcel in) {
            try {
                return new PhotoOptions(new JSONObject(in.readString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public PhotoOptions[] newArray(int size) {
            return new PhotoOptions[size];
        }
    };
}
