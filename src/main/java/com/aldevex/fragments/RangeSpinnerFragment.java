/*
 * Lets the user pick a minimum and a maximum from two option lists in an alert dialog, or a single
 * bound when only one list is set, and hands the result to a listener as a RangeValue.
 * createContentView fills both spinners when both lists exist. Otherwise it reuses the min spinner
 * for whichever list is present and hides the max spinner. Entry 0 of each spinner is a prompt, so
 * list index i sits at spinner position i + 1. With both spinners shown, selection handlers move
 * the other spinner so the min does not sit above the max, and the lists and current range are
 * saved in the instance state.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.aldevex.R;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.search.RangeValue;

public class RangeSpinnerFragment extends BaseDialogFragment {

    public static final String TAG = RangeSpinnerFragment.class.getSimpleName();

    /**
     * Called on OK with the chosen bounds; either side is null when its spinner was left on the
     * prompt.
     */
    public interface OnRangeSelectedListener {
        void onRangeSelected(RangeSpinnerFragment fragment, RangeValue range);
    }

    protected View rootView;
    protected Spinner minSpinner;
    protected Spinner maxSpinner;
    protected String title3;

    protected OptionList minValues;
    protected OptionList maxValues;

    private OnRangeSelectedListener listener;
    private RangeValue selectedRange;

    /**
     * Wired only when both spinners exist; populateSingleSpinner nulls maxSpinner and never calls
     * this, and each handler reads the other spinner.
     */
    private void attachSpinnerListeners() {
        if(minSpinner != null && maxSpinner != null) {

            minSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    onMinSelected(parent, view, position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            maxSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    onMaxSelected(parent, view, position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    @Override
    public String getScreenTitle() {
        return TAG;
    }

    @Override
    public int getTabId() {
        return 0;
    }

    @Override
    protected void configureDialogBuilder(AlertDialog.Builder builder) {
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onConfirm(dialog);
            }
        });
    }

    /**
     * Maps each spinner position back to a list item by subtracting the prompt entry, e.g. min
     * position 2 gives minValues item 1. In single-spinner mode the min spinner holds the max list
     * when minValues is null, so its pick becomes the max bound, and the second block is skipped
     * because maxSpinner is null.
     */
    public void onConfirm(DialogInterface dialog) {
        if(listener != null) {
            OptionItem minItem = null;
            OptionItem maxItem = null;
            if(minSpinner != null) {
                int selection = minSpinner.getSelectedItemPosition();
                // position 0 is the prompt entry
                if(selection > 0) {
                    if (minValues != null) {
                        minItem = minValues.getItem(selection - 1);
                    } else {
                        maxItem = maxValues.getItem(selection - 1);
                    }
                }
            }
            if(maxSpinner != null) {
                int selection = maxSpinner.getSelectedItemPosition();
                if(selection > 0) {
                    maxItem = maxValues.getItem(selection - 1);
                }
            }
            // The result also replaces selectedRange, so it is what gets saved with the instance
            // state.
            selectedRange = new RangeValue(minItem, maxItem);
            listener.onRangeSelected(this, selectedRange);
        }
    }

    public void setTitle(String title) {
        this.title3 = title;
    }

    public void setMaxValues(OptionList values) {
        maxValues = values;
    }

    public void setMinValues(OptionList values) {
        minValues = values;
    }

    public void setListener(OnRangeSelectedListener listener) {
        this.listener = listener;
    }

    public void setSelectedRange(RangeValue range) {
        this.selectedRange = range;
    }

    /**
     * Requires both lists to be set; a null range leaves each spinner on its prompt.
     */
    protected void populateSpinners(RangeValue range) {
        Resources resources = getResources();

        String[] minOptions = minValues.getLabels(resources.getString(R.string.range_min_prompt));
        int minSelection = range != null ? minValues.indexOf(range.getMin()) : -1;
        setupSpinner(minSpinner, minOptions, minSelection);

        String[] maxOptions = maxValues.getLabels(resources.getString(R.string.range_max_prompt));
        int maxSelection = range != null ? maxValues.indexOf(range.getMax()) : -1;
        setupSpinner(maxSpinner, maxOptions, maxSelection);

        attachSpinnerListeners();
    }

    /**
     * position is an index into the option list: a negative one selects the prompt, otherwise the
     * offset skips it, e.g. list index 2 becomes spinner position 3.
     */
    protected void setupSpinner(Spinner spinner, String[] options, int position) {
        if(spinner != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_spinner_item, options);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            if(position >= 0) {
                spinner.setSelection(position + 1);
            } else {
                spinner.setSelection(0);
            }
        }
    }

    /**
     * The max list wins when present, together with the max prompt and the range's max; otherwise
     * the min list and the range's min are used. Either way the min spinner shows the list and the
     * max spinner is hidden and dropped.
     */
    protected void populateSingleSpinner(RangeValue range) {
        Resources resources = getResources();

        int selection = -1;
        String prompt = resources.getString(R.string.range_min_prompt);
        OptionList values = minValues;
        if(maxValues != null) {
            prompt = resources.getString(R.string.range_max_prompt);
            values = maxValues;
            if(range != null) {
                selection = values.indexOf(range.getMax());
            }
        } else if(range != null) {
            selection = values.indexOf(range.getMin());
        }
        String[] options = values.getLabels(prompt);
        setupSpinner(minSpinner, options, selection);
        if(maxSpinner != null) {
            maxSpinner.setVisibility(View.GONE);
            // Nulling the field makes onConfirm and the other null checks skip the hidden spinner.
            maxSpinner = null;
        }
    }

    /**
     * Positions count the prompt at 0, and nothing changes unless both sides have a real pick.
     * Choosing the last min entry resets the max to its prompt; otherwise a min above the current
     * max moves the max to position + 1. E.g. with 6 entries and max at 2, min 3 sets max to 4,
     * and min 5 resets max to 0.
     */
    protected void onMinSelected(AdapterView<?> parent, View view, int position) {
        int selection = maxSpinner.getSelectedItemPosition();
        if(selection > 0 && position > 0) {
            if(position >= parent.getCount() - 1) {
                maxSpinner.setSelection(0);
            } else if(position > selection) {
                maxSpinner.setSelection(position + 1);
            }
        }
    }

    /**
     * When a real max is chosen below a real min, the min moves to one position below the max,
     * e.g. max 2 with min 4 sets min to 1; max 1 moves the min to 0, its prompt.
     */
    protected void onMaxSelected(AdapterView<?> parent, View view, int position) {
        int selection = minSpinner.getSelectedItemPosition();
        if(position > 0  && selection > 0 && selection > position) {
            minSpinner.setSelection(position - 1);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAlertDialogMode(true);

        // Restores the lists and range so createContentView can rebuild the spinners after
        // recreation; without saved state they come from the setters.
        if(savedInstanceState != null) {
            minValues = savedInstanceState.getParcelable("min_values");
            maxValues = savedInstanceState.getParcelable("max_values");
            selectedRange = savedInstanceState.getParcelable("selected_items");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("min_values", minValues);
        outState.putParcelable("max_values", maxValues);
        outState.putParcelable("selected_items", selectedRange);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.listview_range_dialog, container, false);
        minSpinner = (Spinner) rootView.findViewById(R.id.min_spinner);
        maxSpinner = (Spinner) rootView.findViewById(R.id.max_spinner);
        // Both lists select the two-spinner mode; otherwise populateSingleSpinner needs at least
        // one list to be set.
        if(minValues != null && maxValues != null) {
            populateSpinners(selectedRange);
        } else {
            populateSingleSpinner(selectedRange);
        }
        return rootView;
    }
}
