package com.aldevex.apis;

import com.aldevex.BaseApplication;
import com.aldevex.agent.AccountUtils;
import com.aldevex.apis.mra.model.PhotoOptions;
import com.aldevex.apis.util.ContactListUtil;
import com.aldevex.auth.AuthUtils;
import com.aldevex.auth.session.SessionManager;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.exceptions.ServerException;
import com.aldevex.mappers.SavedSearchMapper;
import com.aldevex.models.AgentInfo;
import com.aldevex.models.SavedSearch;

import com.aldevex.search.HomeAnnotation;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The account's API on the app's server. */
public class ApiManager {
    private static final ApiManager instance = new ApiManager();
    /** What the server's contacts list said the agent may do and must fill in. */
    private JSONObject contactRules = new JSONObject();
    private IMraContact pendingContact;
    private IMraContact selectedContact;

    public static ApiManager getInstance() {
        return instance;
    }

    public boolean isLoggedIn() {
        return AuthUtils.isLoggedIn();
    }

    /**
     * Logs an agent in again (POST /agent/login) and keeps the new token; a wrong password throws
     * UnauthorizedException. Runs off the main thread.
     */
    public AgentInfo login(String username, String password) throws AldeVexException, IOException {
        Map<String, String> form = new HashMap<>();
        form.put("username", username);
        form.put("password", password);
        JSONObject answer = BaseHttpService.getInstance().request(BaseApplication.getBaseUrl() + "/agent/login", form,
                BaseHttpService.HttpMethod.POST, JSONObject::new);
        if (!answer.isNull("token")) {
            SessionManager.getInstance().setAuthToken(answer.optString("token"));
        }
        return new AgentInfo(answer);
    }

    /** The HTTP status of a server's refusal, -1 for another error with a message for the user, else 0. */
    public static int getErrorCode(Exception ex) {
        if (ex instanceof ServerException) {
            return ((ServerException) ex).getCode();
        }
        return ex instanceof AldeVexException ? -1 : 0;
    }

    /** The agent's contacts (GET /agent/contacts), sorted; keeps the rules the answer gives. */
    public List<IMraContact> fetchContacts() throws AldeVexException, IOException {
        contactRules = agentRequest("/agent/contacts", null, BaseHttpService.HttpMethod.GET);
        List<IMraContact> contacts = new ArrayList<>();
        JSONArray items = contactRules.optJSONArray("contacts");
        for (int i = 0; items != null && i < items.length(); i++) {
            contacts.add(new IMraContact(items.optJSONObject(i)));
        }
        return ContactListUtil.sortContacts(contacts);
    }

    /** One contact whole, with its carts, saved searches and auto emails. */
    public IMraContact fetchContact(IMraContact contact) throws AldeVexException, IOException {
        return contactOf(agentRequest("/agent/contacts/" + contact.getId(), null, BaseHttpService.HttpMethod.GET));
    }

    public IMraContact addContact(String firstName, String lastName, String email, String primaryPhone, String officePhone, String cellPhone) throws AldeVexException, IOException {
        return contactOf(agentRequest("/agent/contacts", contactForm(firstName, lastName, email, primaryPhone, officePhone, cellPhone), BaseHttpService.HttpMethod.POST));
    }

    public IMraContact updateContact(String id, String firstName, String lastName, String email, String primaryPhone, String officePhone, String cellPhone) throws AldeVexException, IOException {
        return contactOf(agentRequest("/agent/contacts/" + id, contactForm(firstName, lastName, email, primaryPhone, officePhone, cellPhone), BaseHttpService.HttpMethod.PUT));
    }

    public void deleteContact(String id) throws AldeVexException, IOException {
        agentRequest("/agent/contacts/" + id, null, BaseHttpService.HttpMethod.DELETE);
    }

    public boolean canEditContacts() {
        return contactRules.optBoolean("canEdit");
    }

    public boolean canDeleteContacts() {
        return contactRules.optBoolean("canDelete");
    }

    public boolean isEmailRequired() {
        return isRequired("email");
    }

    public boolean isPhoneRequired() {
        return isRequired("phone");
    }

    private boolean isRequired(String field) {
        JSONArray required = contactRules.optJSONArray("required");
        for (int i = 0; required != null && i < required.length(); i++) {
            if (field.equals(required.optString(i))) {
                return true;
            }
        }
        return false;
    }

    public boolean supportsSavedSearches() {
        return contactRules.optBoolean("savedSearches");
    }

    public boolean supportsAutoEmails() {
        return contactRules.optBoolean("autoEmails");
    }

    /** A contact to open once the contacts list has loaded. */
    public IMraContact getPendingContact() {
        return pendingContact;
    }

    public void setPendingContact(IMraContact contact) {
        pendingContact = contact;
    }

    /** The contact whose cart the map shows. */
    public void setSelectedContact(IMraContact contact) {
        selectedContact = contact;
    }

    /** The agent's carts (GET /agent/carts); they come on one page. */
    public List<MraCartInfo> getCarts(HomeAnnotation home) throws AldeVexException, IOException {
        List<MraCartInfo> carts = new ArrayList<>();
        JSONArray items = agentRequest("/agent/carts", null, BaseHttpService.HttpMethod.GET).optJSONArray("carts");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            carts.add(new MraCartInfo(item.optString("id"), item.optString("name"), item.optInt("count")));
        }
        return carts;
    }

    /** Adds a listing to a cart (POST /agent/carts/<id>), for a contact when one is given. */
    public void addToCart(String cartId, String listing, String contactId) throws AldeVexException, IOException {
        Map<String, String> form = new HashMap<>();
        form.put("listing", listing);
        if (contactId != null) {
            form.put("contact", contactId);
        }
        agentRequest("/agent/carts/" + cartId, form, BaseHttpService.HttpMethod.POST);
    }

    public boolean isPagingEnabled() {
        return false;
    }

    /** An agent's account has the saved searches of the agent's MLS. */
    public boolean isMlsIntegrationEnabled() {
        return AccountUtils.isAgent();
    }

    /** The agent's MLS saved searches (GET /agent/searches), which carry no criteria. */
    public List<SavedSearch> getSavedSearches() throws AldeVexException, IOException {
        return BaseHttpService.getInstance().request(BaseApplication.getBaseUrl() + "/agent/searches", null,
                BaseHttpService.HttpMethod.GET, new SavedSearchMapper());
    }

    /** The listing numbers (uids) an MLS saved search finds. */
    public List<String> getPropertyUids(MraCartInfo search) throws AldeVexException, IOException {
        return uids(agentRequest("/agent/searches/" + search.getId(), null, BaseHttpService.HttpMethod.GET));
    }

    /** The listing numbers (uids) of a cart, saved search or auto email. */
    public List<String> getCartListings(MraCartInfo cart) throws AldeVexException, IOException {
        return uids(agentRequest("/agent/carts/" + cart.getId(), null, BaseHttpService.HttpMethod.GET));
    }

    private static List<String> uids(JSONObject answer) {
        List<String> uids = new ArrayList<>();
        JSONArray items = answer.optJSONArray("listings");
        for (int i = 0; items != null && i < items.length(); i++) {
            uids.add(items.optString(i));
        }
        return uids;
    }

    private static JSONObject agentRequest(String path, Map<String, String> form, BaseHttpService.HttpMethod method) throws AldeVexException, IOException {
        return BaseHttpService.getInstance().request(BaseApplication.getBaseUrl() + path, form, method, JSONObject::new);
    }

    private static Map<String, String> contactForm(String firstName, String lastName, String email, String primaryPhone, String officePhone, String cellPhone) {
        Map<String, String> form = new HashMap<>();
        form.put("firstName", firstName);
        form.put("lastName", lastName);
        form.put("email", email);
        form.put("primaryPhone", primaryPhone);
        form.put("officePhone", officePhone);
        form.put("cellPhone", cellPhone);
        return form;
    }

    private static IMraContact contactOf(JSONObject answer) {
        return new IMraContact(answer.optJSONObject("contact"));
    }

    /** A listing's photo options and photos (GET on the URL of its photo upload action). */
    public PhotoOptions fetchPhotoOptions(String url) throws AldeVexException, IOException {
        return BaseHttpService.getInstance().request(url, null, BaseHttpService.HttpMethod.GET, s -> new PhotoOptions(new JSONObject(s)));
    }
}
