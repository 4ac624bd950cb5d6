/*
 * Parses a response body as one JSON object into a ResponseStatus; a body that is not JSON throws.
 */
package com.aldevex.mappers;

import com.aldevex.models.ResponseStatus;

import org.json.JSONObject;

public class ResponseStatusMapper implements Mapper<ResponseStatus> {
    @Override
    public ResponseStatus map(String response) throws Exception {
        return new ResponseStatus(new JSONObject(response));
    }
}
