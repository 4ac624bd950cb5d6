package com.aldevex.agent;

import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.chat.models.ChatModel;
import com.aldevex.events.VowAccountEvent;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.fragments.FragmentNavigator;
import com.aldevex.fragments.VowAccountFragment;
import com.aldevex.http.BaseHttpService;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AgentEvent;
import com.aldevex.events.EventBusManager;
import com.aldevex.models.Agent;
import com.aldevex.models.RosterAgent;
import com.aldevex.models.RosterAgentExtra;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.session.DeviceInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** What the logged-in account is: an agent's or not, its agent, and its access to VOW-restricted listings. */
public class AccountUtils {

    /** The answer of an account dialog, which the login and registration dialogs give. */
    public interface DialogResultListener extends com.aldevex.util.dialog.DialogResultListener {
    }

    private static SharedPreferences prefs() {
        return BaseApplication.getPreferences();
    }

    /** The logged-in account is an agent's. */
    public static boolean isAgent() {
        return prefs().getBoolean("agentLoggedIn", false);
    }

    /** The logged-in account is a broker's. */
    public static boolean isBroker() {
        return prefs().getBoolean("brokerLoggedIn", false);
    }

    /** An agent as analytics labels name one: "First Last (agent id)". */
    public static String getAgentLabel(Agent agent) {
        return agent.getFirstName() + " " + agent.getLastName() + " (" + agent.getAgentId() + ")";
    }

    /** The analytics label of a branding choice ("" without an agent). */
    public static String getAnalyticsProperties(Agent agent) {
        return agent != null ? getAgentLabel(agent) : "";
    }

    /** Keeps the branded agent's name and photo, which the agent screens show; no agent forgets it. */
    public static void saveBrandedAgent(Agent agent, boolean defaultAgent) {
        if (agent == null) {
            removeBrandedAgent(false);
            return;
        }
        prefs().edit().putString("agentName", agent.getFirstName() + " " + agent.getLastName())
                .putString("agentPhoto", agent.getPhotoUrl()).putBoolean("defaultAgent", defaultAgent).apply();
    }

    /** Fetches the agent the account is branded to and keeps it. Runs off the main thread. */
    public static void loadAgent(String agentId, boolean defaultAgent) throws IOException, AldeVexException {
        Agent agent = BaseHttpService.getInstance().request(BaseApplication.getBaseUrl() + "/chat/agent",
                Collections.singletonMap("id", agentId), BaseHttpService.HttpMethod.GET, body -> ChatModel.GSON.fromJson(body, Agent.class));
        setAgentId(agentId);
        saveBrandedAgent(agent, defaultAgent);
    }

    /** Asks for a VOW account before the search, which needs one, runs (VowAccountFragment). */
    public static void showVowAgreementDialog(FragmentManager fragmentManager, FilterCriteria criteria) {
        FragmentNavigator.show(fragmentManager, VowAccountFragment.newInstance(new VowAccountEvent(criteria)));
    }

    public static void setAgentId(String agentId) {
        prefs().edit().putString("agentId", agentId).apply();
    }

    /** The logged-in account is an agent's, whose agent screens are its own profile. */
    public static boolean isAgentUser() {
        return isAgent();
    }

    /** The app is branded to an agent. */
    public static boolean hasAgent() {
        return !TextUtils.isEmpty(prefs().getString("agentId", null));
    }

    /** An agent's own app stays branded to the agent. */
    public static boolean hasLockedBranding() {
        return isAgent();
    }

    public static boolean isBrandedAgent(RosterAgent agent) {
        return agent.getAgentId() != null && agent.getAgentId().equals(prefs().getString("agentId", null));
    }

    public static String getAgentLabel(RosterAgent agent) {
        return agent.getName() + " (" + agent.getAgentId() + ")";
    }

    /** The branded agent as analytics labels name one. */
    public static String getAnalyticsLabel() {
        return buildAnalyticsLabel(null);
    }

    /** "Name (agent id)" of the branded agent, under the given name if there is one. */
    public static String buildAnalyticsLabel(String name) {
        return (name != null ? name : prefs().getString("agentName", "")) + " (" + prefs().getString("agentId", "") + ")";
    }

    /** Keeps the roster agent as the branded agent, whose details the agent screens show; notify tells the screens. */
    public static void setBrandedAgent(RosterAgent agent, boolean notify) {
        SharedPreferences.Editor editor = prefs().edit().putString("agentId", agent.getAgentId())
                .putString("mlsAgentId", agent.getMlsAgentId()).putString("agentName", agent.getName())
                .putString("agentFirstName", agent.getFirstName()).putString("agentLastName", agent.getLastName())
                .putString("agentOfficeName", agent.getOfficeName()).putString("agentPhoto", agent.getPhotoUrl())
                .putString("agentLicenseNumber", agent.getLicenseNumber());
        for (RosterAgentExtra extra : agent.getExtras()) {
            if (extra.getAction() == RosterAgentExtra.Action.PHONE) {
                editor.putString("agentPhoneNumber", extra.getActionValue());
            } else if (extra.getAction() == RosterAgentExtra.Action.EMAIL) {
                editor.putString("agentEmail", extra.getActionValue());
            }
        }
        editor.apply();
        if (notify) {
            EventBusManager.post(new AgentEvent(null, AgentEvent.Type.BRANDED));
        }
    }

    /** Forgets the branded agent; notify tells the screens. */
    public static void removeBrandedAgent(boolean notify) {
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : new String[] {"agentId", "mlsAgentId", "agentName", "agentFirstName", "agentLastName", "agentOfficeName",
                "agentPhoto", "agentLicenseNumber", "agentPhoneNumber", "agentEmail", "agentMlsLogo"}) {
            editor.remove(key);
        }
        editor.apply();
        if (notify) {
            EventBusManager.post(new AgentEvent(null, AgentEvent.Type.BRANDED));
        }
    }

    /** The market restricts fields to VOW accounts (config "mraVowRestrictedFieldList"). */
    public static boolean isVowEnabled() {
        List<?> restricted = AppConfig.getInstance().getBundleList("mraVowRestrictedFieldList");
        return restricted != null && !restricted.isEmpty();
    }

    /** The logged-in account is registered for VOW (its login said so, pref "vowAccount"). */
    public static boolean hasVowAccount() {
        return DeviceInfo.isLoggedIn() && prefs().getBoolean("vowAccount", false);
    }

    /** Restricted fields may be searched: nothing is restricted, or the account agreed to VOW. */
    public static boolean hasVowAgreement() {
        return !isVowEnabled() || hasVowAccount();
    }

    /** Every listing status of the config, which a VOW search may ask for. */
    public static ArrayList<OptionItem> getVowStatusList() {
        OptionList statuses = AppConfig.getInstance().getOptionList("mraFilterPropertyStatusList");
        return statuses == null ? new ArrayList<>() : new ArrayList<>(statuses.items);
    }

    /** The VOW statuses' values, comma-separated, to filter suggestions by. */
    public static String getVowFilter() {
        List<String> values = new ArrayList<>();
        for (OptionItem status : getVowStatusList()) {
            values.add(status.getValue());
        }
        return TextUtils.join(",", values);
    }
}
