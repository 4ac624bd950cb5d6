/*
 * Posts a registration form to a URL the caller supplies and maps the answer with
 * ResponseStatusMapper.
 */
package com.aldevex.http;

import com.aldevex.exceptions.AldeVexException;
import com.aldevex.mappers.ResponseStatusMapper;
import com.aldevex.models.ResponseStatus;

import java.io.IOException;
import java.util.Map;

/** Registers a new user with the form's fields. */
public class RegistrationApi {

    /**
     * Nothing here adds the base URL, so url must be complete.
     */
    public ResponseStatus register(String url, Map<String, String> formData) throws IOException, AldeVexException {
        return BaseHttpService.getInstance().request(url, formData, BaseHttpService.HttpMethod.POST, new ResponseStatusMapper());
    }
}
