/*
 * Parses a response body as one JSON object into EditProfileData; a body that is not a JSON object
 * throws.
 */
package com.aldevex.mappers;

import com.aldevex.models.EditProfileData;

import org.json.JSONObject;

public class EditProfileMapper implements Mapper<EditProfileData> {
    @Override
    public EditProfileData map(String response) throws Exception {
        return new EditProfileData(new JSONObject(response));
    }
}
