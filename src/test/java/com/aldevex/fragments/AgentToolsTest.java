package com.aldevex.fragments;

import static com.aldevex.fragments.AccountScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.apis.ApiManager;
import com.aldevex.auth.session.SessionManager;
import com.aldevex.events.AnnotationEvent;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AgentToolsTest {

    /** A screen with the fragment container that keeps the searches the agent tools ask for. */
    public static class Host extends FragmentNavigatorTest.HostActivity {
        final List<AnnotationEvent> searches = new ArrayList<>();

        public void onEventMainThread(AnnotationEvent event) {
            searches.add(event);
        }
    }

    private StubServer server;
    private Host host;
    private FragmentManager fm;

    @Before
    public void setUp() throws Exception {
        server = new StubServer().start(0);
        BaseApplication.setBaseUrlOverride(server.getBaseUrl());
        ApiManager.getInstance().login("alex@example.com", "agent123");
        host = Robolectric.buildActivity(Host.class).setup().get();
        fm = host.getSupportFragmentManager();
    }

    @After
    public void tearDown() {
        server.stop();
        BaseApplication.setBaseUrlOverride(null);
        SessionManager.clearSession();
    }

    private Fragment top() {
        shadowOf(Looper.getMainLooper()).idle();
        return fm.findFragmentById(FragmentNavigator.CONTAINER_ID);
    }

    private View view(int id) {
        return top().getView().findViewById(id);
    }

    private void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1)).getText().toString());
        }
        return rows;
    }

    private static void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private JsonObject serverContact(String firstName) {
        for (JsonElement c : server.getStore().accounts.get("alex@example.com").getAsJsonArray("contacts")) {
            if (c.getAsJsonObject().get("firstName").getAsString().equals(firstName)) {
                return c.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void anAgentSeesAddsEditsAndDeletesContacts() throws Exception {
        FragmentNavigator.showWithTransition(fm, MlsContactsFragment.newInstance(false));
        ListView list = (ListView) view(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(List.of("Morgan Baker", "Jamie Ortiz"), rows(list));

        view(R.id.addButton).performClick();
        assertTrue(top() instanceof ContactEditFragment);
        assertEquals("Add contact", ((TextView) view(R.id.editContactTitle)).getText().toString());
        type(R.id.firstNameInput, "Riley");
        type(R.id.lastNameInput, "Chen");
        type(R.id.emailInput, "riley.chen@example.com");
        type(R.id.cellPhoneInput, "303-555-0177");
        view(R.id.saveContactButton).performClick();
        waitFor(() -> top() instanceof ContactDetailFragment);
        assertEquals("3035550177", serverContact("Riley").get("cellPhone").getAsString());
        assertEquals("Riley Chen", ((TextView) view(R.id.contactName)).getText().toString());
        assertEquals("Mobile # (303) 555-0177", ((TextView) view(R.id.contactMobilePhone)).getText().toString());

        view(R.id.editContactButton).performClick();
        assertEquals("3035550177", ((TextView) view(R.id.cellPhoneInput)).getText().toString());
        type(R.id.cellPhoneInput, "(720) 555-0188");
        view(R.id.saveContactButton).performClick();
        waitFor(() -> top() instanceof ContactDetailFragment);
        assertEquals("7205550188", serverContact("Riley").get("cellPhone").getAsString());
        assertEquals("Mobile # (720) 555-0188", ((TextView) view(R.id.contactMobilePhone)).getText().toString());

        view(R.id.editContactButton).performClick();
        view(R.id.deleteContactButton).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete Contact?", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> top() instanceof MlsContactsFragment);
        assertNull(serverContact("Riley"));
        assertEquals(List.of("Morgan Baker", "Jamie Ortiz"), rows((ListView) view(android.R.id.list)));
    }

    @Test
    public void aContactWithoutTheRequiredEmailIsRefused() throws Exception {
        FragmentNavigator.showWithTransition(fm, MlsContactsFragment.newInstance(false));
        waitFor(() -> ((ListView) view(android.R.id.list)).getAdapter().getCount() == 2);
        view(R.id.addButton).performClick();
        type(R.id.firstNameInput, "Sam");
        type(R.id.lastNameInput, "Park");
        type(R.id.cellPhoneInput, "3035550111");
        view(R.id.saveContactButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Email address isn't valid", ((TextInputLayout) view(R.id.emailLayout)).getError().toString());
        assertNull(((TextInputLayout) view(R.id.firstNameLayout)).getError());
        assertTrue(top() instanceof ContactEditFragment);
        assertEquals(2, server.getStore().accounts.get("alex@example.com").getAsJsonArray("contacts").size());
    }

    @Test
    public void aCartOpensWithItsListings() throws Exception {
        FragmentNavigator.showWithTransition(fm, MlsCartsFragment.newInstance());
        ListView list = (ListView) view(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals(List.of("Saturday tour", "Downtown condos", "Empty cart", "View Contact Carts"), rows(list));

        clickRow(list, 0);
        waitFor(() -> host.searches.size() == 1);
        AnnotationEvent search = host.searches.get(0);
        assertEquals("Saturday tour", search.getCriteria().getSearchTitle());
        assertEquals(List.of("4820137", "4821233", "4822055"), search.getCriteria().getPropertyUids());

        // a contact's carts: the contacts, read-only, then the contact's cart
        clickRow(list, 3);
        assertTrue(top() instanceof MlsContactsFragment);
        ListView contacts = (ListView) view(android.R.id.list);
        waitFor(() -> contacts.getAdapter().getCount() == 2);
        assertFalse(view(R.id.addButton).isShown());
        clickRow(contacts, 1);
        waitFor(() -> top() instanceof ContactDetailFragment);
        assertEquals(View.GONE, view(R.id.contactMobilePhone).getVisibility());
        assertFalse(view(R.id.editContactButton).isShown());
        ((android.view.ViewGroup) view(R.id.cartsContainer)).getChildAt(0).performClick();
        waitFor(() -> host.searches.size() == 2);
        assertEquals("Jamie's Saturday tour", host.searches.get(1).getCriteria().getSearchTitle());
        assertEquals(List.of("4820137", "4821233", "4822055"), host.searches.get(1).getCriteria().getPropertyUids());
    }
}
