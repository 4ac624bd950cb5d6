/*
 * Lists roster agents in item_roster_agent cells: name, office, and a photo loaded from its URL,
 * with an initials drawable shown while it loads and if it fails. The list is replaced whole
 * through setAgents, where null means empty. A tap posts the RosterAgent object itself on the
 * event bus, for whichever screen listens.
 */
package com.aldevex.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.R;
import com.aldevex.events.EventBusManager;
import com.aldevex.models.RosterAgent;
import com.aldevex.widgets.InitialsPlaceholderDrawable;
import com.aldevex.widgets.WebImage;

import java.util.ArrayList;
import java.util.List;

/** The roster's agents: photo, name and office; a tap posts the agent on the event bus. */
public class RosterAgentAdapter extends RecyclerView.Adapter<RosterAgentAdapter.Holder> {
    private final LayoutInflater inflater;
    private final List<RosterAgent> agents = new ArrayList<>();

    public RosterAgentAdapter(Activity activity) {
        inflater = LayoutInflater.from(activity);
    }

    /**
     * Returns the live list, not a copy; changes made through it show only after a notify.
     */
    public List<RosterAgent> getAgents() {
        return agents;
    }

    public void setAgents(List<RosterAgent> newAgents) {
        agents.clear();
        if (newAgents != null) {
            agents.addAll(newAgents);
        }
        notifyDataSetChanged();
    }

    public void clearAgents() {
        setAgents(null);
    }

    @Override
    public int getItemCount() {
        return agents.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(inflater.inflate(R.layout.item_roster_agent, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        RosterAgent agent = agents.get(position);
        holder.name.setText(agent.getName());
        holder.office.setText(agent.getOfficeName());
        // One drawable, sized to profilePicHeight, serves as both the loading and the error image.
        InitialsPlaceholderDrawable placeholder = new InitialsPlaceholderDrawable(agent.getInitials(),
                holder.photo.getResources().getDimensionPixelSize(R.dimen.profilePicHeight));
        holder.photo.setLoadingDrawable(placeholder);
        holder.photo.setErrorDrawable(placeholder);
        holder.photo.load(agent.getPhotoUrl());
        // The click listener is set again at every bind, so a recycled cell posts the agent it
        // shows now.
        holder.itemView.setOnClickListener(v -> EventBusManager.post(agent));
    }

    static class Holder extends RecyclerView.ViewHolder {
        final WebImage photo;
        final TextView name;
        final TextView office;

        Holder(View view) {
            super(view);
            photo = view.findViewById(R.id.agent_photo);
            name = view.findViewById(R.id.agent_name);
            office = view.findViewById(R.id.agent_office);
        }
    }
}
