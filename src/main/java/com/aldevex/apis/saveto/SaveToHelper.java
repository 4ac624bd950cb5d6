package com.aldevex.apis.saveto;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.aldevex.apis.ApiManager;
import com.aldevex.events.SaveToEvent;
import com.aldevex.fragments.FragmentNavigator;
import com.aldevex.fragments.MlsCartsFragment;
import com.aldevex.fragments.MlsContactsFragment;
import com.aldevex.search.HomeAnnotation;

/**
 * An agent saves a listing to a cart, straight or for a contact: the pickers fill the SaveToEvent
 * (cart: type 4 and target id; contact: association type 4 and id) and post it back to show().
 */
public class SaveToHelper {

    public static void showForListing(Activity activity, View anchor, HomeAnnotation listing) {
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        SaveToEvent event = new SaveToEvent(listing);
        PopupMenu menu = new PopupMenu(activity, anchor);
        menu.getMenu().add(0, 0, 0, "Save to a cart");
        menu.getMenu().add(0, 1, 1, "Save for a contact");
        menu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 0) {
                FragmentNavigator.show(fm, MlsCartsFragment.newInstanceForSaveTo(event));
            } else {
                FragmentNavigator.show(fm, MlsContactsFragment.newInstanceForEvent(event));
            }
            return true;
        });
        menu.show();
    }

    public static void show(Activity activity, FragmentManager fm, SaveToEvent event) {
        if (event.getType() != 4) {
            // a contact was picked: now its cart
            FragmentNavigator.show(fm, MlsCartsFragment.newInstanceForSaveTo(event));
            return;
        }
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... voids) {
                try {
                    ApiManager.getInstance().addToCart(event.getTargetId(), event.getHomeAnnotation().getMlsNumber(), event.getAssociationId());
                    return null;
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception e) {
                Toast.makeText(activity, e == null ? "Saved to the cart." : "The listing could not be saved.", Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }
}
