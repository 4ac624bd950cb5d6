/*
 * Shows a copy of the given addresses in a RecyclerView, one simple_list_item_1 row each, with
 * each address's lines joined by commas. A tap on a row passes that row's Address to the listener
 * given at construction.
 */
package com.aldevex.adapters;

import android.app.Activity;
import android.location.Address;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The places a geocoded address may be, one line each; a tap chooses one. */
public class AddressChoiceAdapter extends RecyclerView.Adapter<AddressChoiceAdapter.Holder> {

    public interface OnAddressSelectedListener {
        void onAddressSelected(Address address);
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View view) {
            super(view);
        }
    }

    private final List<Address> addresses;
    private final OnAddressSelectedListener listener;
    private final Activity activity;

    public AddressChoiceAdapter(List<Address> addresses, OnAddressSelectedListener listener, Activity activity) {
        // The caller's list is copied, so later changes to it do not reach the rows; getAddresses
        // hands out this copy.
        this.addresses = new ArrayList<>(addresses);
        this.listener = listener;
        this.activity = activity;
    }

    public Collection<Address> getAddresses() {
        return addresses;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final Address address = addresses.get(position);
        StringBuilder text = new StringBuilder();
        // getMaxAddressLineIndex is the last valid index, hence the <=, and it is -1 for an
        // address with no lines, which leaves the row empty. For example, lines "Main St 1" and
        // "Springfield" (max index 1) show as "Main St 1, Springfield".
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            text.append(i > 0 ? ", " : "").append(address.getAddressLine(i));
        }
        ((TextView) holder.itemView).setText(text);
        // The click is bound anew on every bind, since a recycled holder would otherwise still
        // report the address it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onAddressSelected(address);
            }
        });
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }
}
