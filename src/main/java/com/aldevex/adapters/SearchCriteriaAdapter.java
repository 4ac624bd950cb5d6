/*
 * Builds one row view per SearchRow of a section and picks its controls by the row type. Spinner,
 * date, multi-select and slider rows get a label with a value. Toggle rows get a switch, toggle
 * switches a two-button radio group, and slider rows that have items a seek bar. The radio group
 * and the seek bar write the user's choice into the row's selected index before calling the
 * RowListener; the other rows only display their state here. Every call inflates a new row rather
 * than reusing convertView.
 */
package com.aldevex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.aldevex.IdRes;
import com.aldevex.LayoutIds;
import com.aldevex.models.SearchRow;
import com.aldevex.search.SearchCriteriaRowType;

import java.util.List;

/**
 * The rows of one section of the search screen. Toggle switches and sliders report their changes
 * to the RowListener; the other rows are clicked through the list.
 */
public class SearchCriteriaAdapter extends BaseAdapter {

    public interface RowListener {
        /** A toggle switch row was set to position 0 or 1. */
        void onRowClick(SearchRow row, int position);

        /** A slider row was moved to the label at rangeIndex (0 is the prompt). */
        void onRangeSelected(SearchRow row, int rangeIndex);
    }

    private final Context context;
    private final List<SearchRow> rows;
    private final RowListener listener;

    public SearchCriteriaAdapter(Context context, List<SearchRow> rows, RowListener listener) {
        this.context = context;
        this.rows = rows;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public SearchRow getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(LayoutIds.search_criteria_row, parent, false);
        final SearchRow row = rows.get(position);
        SearchCriteriaRowType type = row.getRowType();
        TextView label = view.findViewById(IdRes.row_label);
        TextView value = view.findViewById(IdRes.row_value);
        SwitchCompat toggle = view.findViewById(IdRes.row_switch);
        RadioGroup toggleSwitch = view.findViewById(IdRes.row_toggle);
        final SeekBar slider = view.findViewById(IdRes.row_slider);
        // These are the row types that show the value text on the right.
        boolean hasValue = type == SearchCriteriaRowType.SpinnerRow || type == SearchCriteriaRowType.DateRow
                || type == SearchCriteriaRowType.MultiSelectRow || type == SearchCriteriaRowType.SliderRow;

        label.setText(row.getLabel());
        // A toggle switch carries its label on the first radio button instead, so the plain label
        // is hidden.
        label.setVisibility(type == SearchCriteriaRowType.ToggleSwitch ? View.GONE : View.VISIBLE);
        value.setVisibility(hasValue ? View.VISIBLE : View.GONE);
        value.setText(row.getValue());
        toggle.setVisibility(type == SearchCriteriaRowType.ToggleRow ? View.VISIBLE : View.GONE);
        toggle.setChecked(row.isChecked());
        toggleSwitch.setVisibility(type == SearchCriteriaRowType.ToggleSwitch ? View.VISIBLE : View.GONE);
        // A slider row without items gets no seek bar and is handled by neither branch below.
        slider.setVisibility(type == SearchCriteriaRowType.SliderRow && row.getItems() != null ? View.VISIBLE : View.GONE);

        if (type == SearchCriteriaRowType.ToggleSwitch) {
            RadioButton first = view.findViewById(IdRes.row_toggle_first);
            RadioButton second = view.findViewById(IdRes.row_toggle_second);
            first.setText(row.getLabel());
            second.setText(row.getValue());
            (row.getSelectedIndex() == 1 ? second : first).setChecked(true);
            toggleSwitch.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Maps the checked button back to 0 or 1 and stores it in the row before the
                    // listener hears of it.
                    row.setSelectedIndex(checkedId == IdRes.row_toggle_second ? 1 : 0);
                    listener.onRowClick(row, row.getSelectedIndex());
                }
            });
        } else if (slider.getVisibility() == View.VISIBLE) {
            final String[] items = row.getItems();
            final TextView valueText = value;
            // Progress runs from 0 to items.length - 1, one step per label; for example, four
            // labels give a maximum of 3. The row's stored index must lie inside items for the
            // lookup below.
            slider.setMax(items.length - 1);
            slider.setProgress(row.getSelectedIndex());
            valueText.setText(items[row.getSelectedIndex()]);
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // While the thumb is dragged, only the shown label follows it; the row and the
                    // listener are updated once when the touch ends.
                    valueText.setText(items[progress]);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    row.setSelectedIndex(seekBar.getProgress());
                    listener.onRangeSelected(row, seekBar.getProgress());
                }
            });
        }
        return view;
    }
}
