/*
 * Builds the detail screen for one roster agent, passed in through newInstance as a Parcelable
 * argument and read back into agent in onCreate before createContentView fills the layout.
 * createContentView fills the fixed text views and wires the branding, my-listings and
 * inline-message widgets. It then lays each custom extra into numbered slots whose view ids are
 * looked up by name at run time. Tapping an extra slot calls handleExtraAction, which emails,
 * offers call or text, or opens the URL in WebActivity, and logs analytics for email, call and
 * text. Every view lookup is null-checked, so a layout that omits a view just skips that part.
 */
package com.aldevex.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.aldevex.FilterCriteria;
import com.aldevex.R;
import com.aldevex.activities.WebActivity;
import com.aldevex.agent.AccountUtils;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.branding.BrandingPrefs;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.EventBusManager;
import com.aldevex.models.RosterAgent;
import com.aldevex.models.RosterAgentExtra;
import com.aldevex.search.SearchCriteriaBuilder;
import com.aldevex.util.PhoneActions;
import com.aldevex.util.ValidationUtils;
import com.aldevex.widgets.InitialsPlaceholderDrawable;
import com.aldevex.widgets.InlineMessageView;
import com.aldevex.widgets.WebImage;

import java.util.HashMap;
import java.util.Map;

/**
 * Extends BaseDialogFragment, so FragmentNavigator.showWithTransition can either show it as a
 * dialog or commit it into a container, depending on its theme id and alert-dialog mode.
 */
public class AgentDetailFragment extends BaseDialogFragment {
    /**
     * Simple class name, also returned as the screen title, which FragmentNavigator uses as the
     * fragment tag when it shows or commits this screen.
     */
    public static final String TAG = AgentDetailFragment.class.getSimpleName();
    /**
     * Set in onCreate from the "agent" argument; createContentView and every click handler
     * dereference it without a null check.
     */
    RosterAgent agent;

    /**
     * Resolves a view id from its resource name at run time, such as agent_key_2. getIdentifier
     * returns 0 for an unknown name, and views without an id carry -1, so slots beyond the
     * layout's last one come back null and are skipped.
     */
    private int findResourceIdByName(String resourceName) {
        return getResources().getIdentifier(resourceName, "id", getContext().getPackageName());
    }

    /**
     * The only supported way to build this fragment, because onCreate reads the agent back from
     * the arguments under the same "agent" key.
     */
    public static AgentDetailFragment newInstance(RosterAgent rosterAgent){
        AgentDetailFragment agentDetailFragment = new AgentDetailFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("agent", rosterAgent);
        agentDetailFragment.setArguments(arguments);
        return agentDetailFragment;
    }


    @Override
    public int getPhoneThemeResId() {
        // This is the value FragmentNavigator.showWithTransition compares getThemeResId() against
        // when it decides to show a screen as a dialog rather than commit it to a container.
        return -9999;
    }

    @Override
    public String getScreenTitle() {
        return TAG;
    }

    @Override
    public int getTabId() {
        return R.string.agent_details;
    }

    /**
     * Runs the extra's action on its action value, which is a mail address, a phone number or a
     * URL depending on the case. Actions not listed in the switch do nothing.
     */
    void handleExtraAction(final RosterAgentExtra extra){
        switch (extra.getAction()) {
            case EMAIL :
                ValidationUtils.sendEmail(getActivity(), extra.getActionValue());
                HsAnalytics.trackEvent("agent roster", "email agent", AccountUtils.getAgentLabel(agent), "EmailAgentViaDirectory");
                break;
            case PHONE:
                // Built before the call-or-text choice and captured by the callback, so the same
                // agent id and name go with whichever event fires. The events are sent only from
                // onCall or onText.
                final Map<String, String> agentInfo = new HashMap<>();
                agentInfo.put("Agent Id", agent.getAgentId());
                agentInfo.put("Agent Name", agent.getName());
                PhoneActions.callOrText(getActivity(),
                        extra.getActionValue(),
                        new PhoneActions.PhoneActionCallback() {
                            @Override
                            public void onCall(String number) {
                                HsAnalytics.trackEvent("agent roster", "call agent", AccountUtils.getAgentLabel(agent), "CallAgentViaDirectory", agentInfo);
                            }

                            @Override
                            public void onText(String number) {
                                HsAnalytics.trackEvent("agent roster", "text agent", AccountUtils.getAgentLabel(agent), "TextAgentViaDirectory", agentInfo);
                            }
                        });
                break;
            case HTTPS:
            case HTTP:
                // HTTP and HTTPS both open inside the app's WebActivity, with the URL passed under
                // "com.aldevex.URL".
                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("com.aldevex.URL", extra.getActionValue());
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before createContentView, which reads agent. A fragment made without
        // newInstance has no arguments, so getArguments() returns null and this line throws.
        agent = getArguments().getParcelable("agent");

    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_agent_details, container, false);

        WebImage wiProfile = view.findViewById(R.id.wiProfile);
        if(wiProfile != null) {
            // One initials drawable, sized to the profile picture height, serves as both the
            // loading and the error image, so an agent whose photo cannot load still shows
            // initials.
            InitialsPlaceholderDrawable initialsPlaceholderDrawable =
                    new InitialsPlaceholderDrawable(agent.getInitials(), getResources().getDimensionPixelSize(R.dimen.profilePicHeight));
            wiProfile.setLoadingDrawable(initialsPlaceholderDrawable);
            wiProfile.setErrorDrawable(initialsPlaceholderDrawable);
            wiProfile.load(agent.getPhotoUrl());
        }


        TextView tvName = view.findViewById(R.id.tv_name);
        if(tvName != null) {
            // The text is set before the emptiness check, and an empty or null name hides the view
            // instead of leaving a blank row. The license, location and office views below follow
            // the same pattern.
            tvName.setText(agent.getName());
            if(TextUtils.isEmpty(agent.getName())) {
                tvName.setVisibility(View.GONE);
            }
        }


        TextView tvLicenseNumber = view.findViewById(R.id.tv_license_number);
        if(tvLicenseNumber != null) {
            tvLicenseNumber.setText(agent.getLicenseNumber());
            if(TextUtils.isEmpty(agent.getLicenseNumber())) {
                tvLicenseNumber.setVisibility(View.GONE);
            }
        }

        TextView tvLocation = view.findViewById(R.id.tv_location);

        if(tvLocation != null) {
            tvLocation.setText(agent.getLocation());
            if(TextUtils.isEmpty(agent.getLocation())) {
                tvLocation.setVisibility(View.GONE);
            }
        }

        TextView tvOfficeName = (TextView) view.findViewById(R.id.tv_office);

        if(tvOfficeName != null) {
            tvOfficeName.setText(agent.getOfficeName());
            if(TextUtils.isEmpty(agent.getOfficeName())) {
                tvOfficeName.setVisibility(View.GONE);
            }
        }

        // My listings is only offered when the brand button exists and is hidden
        boolean showMyListings = false;
        Button btnBrandMe = (Button) view.findViewById(R.id.btn_brand_me);
        if(btnBrandMe != null) {
            btnBrandMe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stores the branded agent id, then the agent itself. The dialog closes only
                    // in alert-dialog mode, and the event is logged either way.
                    BrandingPrefs.setBrandedAgentId(agent.getAgentId(), true);
                    AccountUtils.setBrandedAgent(agent, true);
                    if(isAlertDialog()) {
                        dismiss();
                    }
                    HsAnalytics.trackEvent("agent branding", "set branded agent from directory", AccountUtils.getAgentLabel(agent), "AgentBrandingViaDirectory");
                }
            });
            // The button hides when branding is locked, this agent is already the branded one, or
            // the agent disallows branding. Only in that case can My listings appear.
            if(AccountUtils.hasLockedBranding() || AccountUtils.isBrandedAgent(agent) || !agent.isBrandingAllowed()) {
                btnBrandMe.setVisibility(View.GONE);
                showMyListings = true;
            }
        }
        Button btnMyListings = (Button) view.findViewById(R.id.btn_my_listings);

        // The agent's own my-listings flag must also be on. Tapping the button posts an
        // AnnotationEvent on the event bus, carrying search criteria built for this agent.
        if(btnMyListings != null && showMyListings && agent.isMyListingsEnabled()) {
            btnMyListings.setVisibility(View.VISIBLE);
            btnMyListings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FilterCriteria filterCriteria = SearchCriteriaBuilder.forAgent(agent);
                    EventBusManager.post(new AnnotationEvent(filterCriteria));
                }
            });
        }



        InlineMessageView imvSend = view.findViewById(R.id.imv_send);

        if (imvSend != null) {
            final View tvSendHint = view.findViewById(R.id.tv_hint);
            // The recipient is given by getHsAgentId and getMlsAgentId. The listener shows the
            // hint only while messaging is available and ignores send results.
            imvSend.setRecipient(agent.getHsAgentId(), agent.getMlsAgentId(), new InlineMessageView.VisibilityListener() {
                @Override
                public void onSendResult(boolean z) {

                }

                @Override
                public void onAvailabilityChanged(boolean z) {
                    tvSendHint.setVisibility(z ? View.VISIBLE : View.GONE);
                }
            });
            imvSend.setSendToHint(agent.getFirstName());
            imvSend.setAnalyticsLabels("chat", "send from agent roster", AccountUtils.getAgentLabel(agent));
            if(tvSendHint != null) {
                // The hint starts with the message view's current visibility, and later
                // availability callbacks change it.
                tvSendHint.setVisibility(imvSend.getVisibility());
            }
        }



        // Add Agent custom fields
        for (int i = 0; i < agent.getExtras().size(); i++) {
            // Extra i maps to slot i of the layout by id name, so slots are not compacted. With
            // extras Phone, Location, Email, slots 0 and 2 are filled and slot 1 keeps its layout
            // defaults. Extras beyond the last slot find no views and render nothing.
            final RosterAgentExtra extra = agent.getExtras().get(i);
            // Location and Office extras are left out of the slots. The location and office text
            // views above are filled from getLocation and getOfficeName instead.
            if(!(extra.getKey().equals("Location") || extra.getKey().equals("Office"))) {
                final View agentFieldView = view.findViewById(findResourceIdByName("agent_field_container_" + i));
                if (agentFieldView != null) {
                    // Phone fields are only clickable when the device can place calls
                    if (extra.getAction() == RosterAgentExtra.Action.PHONE && PhoneActions.canMakeCalls() ||
                            extra.getAction() != RosterAgentExtra.Action.PHONE) {
                        agentFieldView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                handleExtraAction(extra);
                            }
                        });
                    }
                }
                TextView tvKey = (TextView) view.findViewById(findResourceIdByName("agent_key_" + i));
                if (tvKey != null) {
                    tvKey.setText(extra.getKey());
                    tvKey.setVisibility(View.VISIBLE);
                }
                TextView tvValue = (TextView) view.findViewById(findResourceIdByName("agent_value_" + i));
                if (tvValue != null) {
                    tvValue.setText((extra.getValue()));
                    tvValue.setVisibility(View.VISIBLE);
                    // Link values are underlined across their whole length and drawn in the link
                    // color. The tap behaviour comes from the container listener above, not from
                    // this span.
                    if (extra.isLink()) {
                        SpannableString s = new SpannableString(extra.getValue());
                        s.setSpan(new UnderlineSpan(), 0, s.length(), 0);
                        tvValue.setText(s);
                        tvValue.setTextColor(ContextCompat.getColor(tvValue.getContext(), R.color.mra_link));
                    }
                }

                // Only phone and email extras get an icon, so the inner switch's default case
                // never runs here.
                if (extra.getAction() == RosterAgentExtra.Action.PHONE || extra.getAction() == RosterAgentExtra.Action.EMAIL) {
                    ImageView imageView = (ImageView) view.findViewById(findResourceIdByName("agent_icon_" + i));
                    if (imageView != null) {
                        imageView.setVisibility(View.VISIBLE);
                        switch (extra.getAction()) {
                            case EMAIL:
                                imageView.setImageResource(R.drawable.ic_email);
                                break;
                            case PHONE:
                                imageView.setImageResource(R.drawable.ic_call);
                                break;
                            default:
                                break;
                        }
                    }
                }

                // Each filled slot also shows its divider.
                View dividerView = view.findViewById(findResourceIdByName("agent_divider_" + i));
                if (dividerView != null) { dividerView.setVisibility(View.VISIBLE); }
            }
        }
        return view;
    }
}
