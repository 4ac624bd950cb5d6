/*
 * Puts BaseDialogFragment screens on screen, manages the fragment back stack and keeps the action
 * bar title in step with it by posting ActionBarTitleEvent. A dialog fragment is either shown as a
 * dialog through showInternal or committed into a container by commitFragment, which runs its
 * transaction at once so the logged back stack count is current. Back stack changes post the title
 * of the entry that will end up on top, and notifyBackStackChanged corrects for pops that have not
 * run yet. The map and grid fragments are added as a pair, and on phones the grid starts hidden.
 */
package com.aldevex.fragments;

import android.os.Build;
import android.util.Pair;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.events.ActionBarTitleEvent;
import com.aldevex.events.EventBusManager;

import logging.core.Logger;

public class FragmentNavigator {
    public static final int CONTAINER_ID = R.id.fragment_container;
    /**
     * Same id as CONTAINER_ID.
     */
    public static final int DEFAULT_CONTAINER_ID = CONTAINER_ID;

    public static void show(FragmentManager fragmentManager, BaseDialogFragment dialogFragment) {
        // Always shown as a dialog
        showInternal(fragmentManager, dialogFragment, dialogFragment.getTitleResId());
    }

    /**
     * Does nothing when either argument is null, and a tabId of 0 leaves the dialog title unset.
     * Alert mode is set before show, and the fragment is tagged with its screen title, so
     * findFragment can look it up by that title.
     */
    private static void showInternal(FragmentManager fragmentManager, BaseDialogFragment dialogFragment, int tabId) {
        if(fragmentManager != null  && dialogFragment != null) {
            if(tabId != 0) {
                dialogFragment.setDialogTitle(BaseApplication.getInstance().getString(tabId));
            }
            dialogFragment.setAlertDialogMode(true);
            dialogFragment.show(fragmentManager, dialogFragment.getScreenTitle());
        }
    }

    @SafeVarargs
    private static void commitFragment(FragmentManager fragmentManager, Fragment fragment,
                                       String tag, int containerId, int tabId,
                                       boolean addToBackStack, Pair<View, String>... enterElementsMemos) {
        // A containerId of -1 skips the whole call.
        if(containerId != -1) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // With back stack, the fragment replaces the container's content and a title is
            // posted. Without it, the fragment is added with no back stack entry and no title
            // change.
            if(addToBackStack) {
                // Shared elements are used only on Lollipop and later. Below that, or when none
                // are given, the fragment crossfades instead.
                if(enterElementsMemos != null && enterElementsMemos.length > 0 &&
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    for (Pair pair : enterElementsMemos) {
                        fragmentTransaction.addSharedElement((View) pair.first, (String) pair.second);
                    }
                }
                else {
                    // Crossfade when there are no shared elements to animate
                    fragmentTransaction.setCustomAnimations(R.anim.fade_in,
                            R.anim.fade_out,
                            R.anim.fade_in,
                            R.anim.fade_out);
                }
                // tabId is stored as the entry's breadcrumb title, which notifyBackStackChanged
                // later reads back to restore the action bar title.
                fragmentTransaction
                        .addToBackStack(tag)// tag used when searching the back stack
                        .setBreadCrumbShortTitle(tabId)
                        .replace(containerId, fragment, tag);

                EventBusManager.post(new ActionBarTitleEvent(tabId));
            }
            else
                fragmentTransaction.add(containerId, fragment, tag);

            fragmentTransaction.commit();
            fragmentManager.executePendingTransactions();// Executes the pending transactions right away

            Logger.log("BackStack entry count = " + fragmentManager.getBackStackEntryCount());
        }
    }

    /**
     * A theme id of -9999 or alert-dialog mode shows a dialog. Otherwise the theme id is passed as
     * the container id, isCancelable decides whether the screen joins the back stack, and the
     * shared elements are forwarded.
     */
    @SafeVarargs
    public static void showWithTransition(FragmentManager fragmentManager, final BaseDialogFragment dialogFragment,
                                         Pair<View, String>... enterElementMemos) {
        int tabId = dialogFragment.getTitleResId();
        if(dialogFragment.getThemeResId() == -9999 ||
                dialogFragment.isAlertDialog())
            showInternal(fragmentManager, dialogFragment, tabId);
        else {
            commitFragment(fragmentManager, dialogFragment, dialogFragment.getScreenTitle(),
                    dialogFragment.getThemeResId(),
                    tabId, dialogFragment.isCancelable(),
                    enterElementMemos);
        }
    }

    public static <T extends Fragment> T  findFragment(FragmentManager fragmentManager, String tag) {
        // Unchecked cast: a fragment of another type under this tag throws ClassCastException
        // where the result is assigned. A null manager or an unknown tag gives null.
        return fragmentManager != null? (T)fragmentManager.findFragmentByTag(tag) : null;
    }

    public static void popBackStackTo(FragmentManager fragmentManager, String tag) {
        // Pops every entry down to and including the one named tag. They are gone once
        // executePendingTransactions returns, so no pending pops are subtracted.
        fragmentManager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Executes pending transactions
        fragmentManager.executePendingTransactions();
        notifyBackStackChanged(fragmentManager, 0);
    }

    public static boolean handleBackPressed(FragmentManager fragmentManager) {
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        if(backStackEntryCount > 0) {
            FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1);
            if (backStackEntry != null) {
                Fragment fragment = findFragment(fragmentManager, backStackEntry.getName());
                // && binds tighter than ||, so this holds for a dialog fragment that consumed back
                // or a BaseFragment that did. instanceof is false for null, so the second half
                // needs no null check.
                if (fragment != null &&
                        fragment instanceof BaseDialogFragment &&
                        ((BaseDialogFragment) fragment).onBackPressed()
                        || fragment instanceof BaseFragment &&
                        ((BaseFragment) fragment).onBackPressed())
                    return true;
            }
        }
        // The title is posted before the pop, so one pop is counted as pending. With 3 entries the
        // title of entry 1 goes out, with 1 entry the title clears, and with 0 nothing is posted
        // and the pop returns false.
        notifyBackStackChanged(fragmentManager, 1);
        return fragmentManager.popBackStackImmediate();
    }

    public static boolean hasFragment(FragmentManager fragmentManager, String tag) {
        return findFragment(fragmentManager, tag) != null;
    }

    public static void showMapFragments(FragmentManager fragmentManager,
                                          MraMapFragment mapFragment,
                                          PropertyGridFragment gridFragment) {
        // Each fragment goes into the container named by its theme id, both in one transaction
        // that is committed without waiting.
        fragmentManager.beginTransaction().add(gridFragment.getThemeResId(),
                gridFragment, PropertyGridFragment.TAG)
                .add(mapFragment.getThemeResId(),
                        mapFragment, MraMapFragment.Companion.getTag())
                .commit();

        if(isPhone()) {
            // On phones the grid is hidden in a second transaction.
            fragmentManager.beginTransaction().hide(gridFragment).commit();
        }
    }

    private static boolean removeFragmentInternal(FragmentManager fragmentManager, Fragment fragment) {
        boolean result = false;
        // true means the removal was committed, not that it has run, because commit is
        // asynchronous.
        if(fragment != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(fragment);
            fragmentTransaction.commit();
            result = true;
        }
        return result;
    }

    public static boolean isPhone() {
        return !BaseApplication.isTablet();
    }

    public static boolean removeFragment(FragmentManager fragmentManager, String tag) {
        return removeFragmentInternal(fragmentManager, findFragment(fragmentManager, tag));
    }

    public static void clearBackStack(FragmentManager fragmentManager) {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        EventBusManager.post(new ActionBarTitleEvent(null));
    }

    private static void notifyBackStackChanged(FragmentManager fragmentManager, int pendingPops) {
        // The count is reduced ahead of time by the pops that have not run yet. With no entry
        // left, the title is cleared.
        int backStackEntryCount = fragmentManager.getBackStackEntryCount() - pendingPops;
        Logger.log("BackStack entry count = " + backStackEntryCount);
        if(backStackEntryCount == 0) {
            EventBusManager.post(new ActionBarTitleEvent(null));
        }
        else if(backStackEntryCount > 0) {
            // The breadcrumb title that commitFragment stored on the top remaining entry becomes
            // the action bar title. A negative count posts nothing.
            FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(backStackEntryCount -1);
            EventBusManager.post(new ActionBarTitleEvent(backStackEntry.getBreadCrumbShortTitleRes()));
        }
    }

    public static void replaceMapFragment(FragmentManager fragmentManager,
                                          MraMapFragment mapFragment,
                                          PropertyGridFragment gridFragment) {
        fragmentManager.beginTransaction()
                .remove(gridFragment)
                .remove(mapFragment)
                .commit();
        // The removal must finish before showMapFragments adds the same instances again, because
        // adding a fragment that is still added throws.
        fragmentManager.executePendingTransactions();
        showMapFragments(fragmentManager, mapFragment, gridFragment);
    }
}
