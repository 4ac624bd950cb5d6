/*
 * Shows the conversation list next to a chat pane, with a placeholder when nothing is selected; in
 * portrait the two take turns on the screen and a back button returns from the chat to the list.
 * The list fragment is created from the launch intent. Event handler methods then react to it:
 * list events open a conversation in a new ChatFragment, contact events open the contact and phone
 * picker dialogs and pass the chosen participant to the chat, and title events set the header
 * text. The visibility of listContainer is the shared portrait state that onBackPressed,
 * restoreViewState and the title handler read. Lifecycle calls set the keyboard mode, hold back
 * the active push conversation id while paused, and reload the list on each resume.
 */
package com.aldevex.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.aldevex.R;
import com.aldevex.chat.events.ChatContactEvent;
import com.aldevex.chat.events.ChatListEvent;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.push.PushNotificationManager;
import com.aldevex.config.AppConfig;
import com.aldevex.events.ActionBarTitleEvent;
import com.aldevex.events.NavigationButtonEvent;
import com.aldevex.fragments.BaseDialogFragment;
import com.aldevex.fragments.ChatFragment;
import com.aldevex.fragments.ContactListFragment;
import com.aldevex.fragments.ContactPhonesFragment;
import com.aldevex.fragments.ConversationListFragment;
import com.aldevex.fragments.FragmentNavigator;
import com.aldevex.fragments.MessageSeenDialogFragment;
import com.aldevex.util.DrawableUtil;
import com.aldevex.util.KeyboardUtils;
import com.aldevex.views.NavigationMenuView;

import timber.log.Timber;

/**
 * Displays a list of conversations and allows a conversation to be selected and viewed.
 */
public class ChatContainerTabletActivity extends BaseActivity implements View.OnClickListener
{
	private final static String TAG = ChatContainerTabletActivity.class.getSimpleName();

	/**
	 * Only created when the layout has a keyboard_placeholder view; otherwise it stays null, which
	 * is why onStart and onStop check it.
	 */
	private KeyboardUtils keyboardHelper;

	/**
	 * In portrait its visibility is the screen state: VISIBLE means the list is showing, INVISIBLE
	 * means a conversation has replaced it.
	 */
	private View listContainer;
	private View placeholderView;
	private TextView titleView;
	private TextView subtitleView;
	private ImageView backButton;

	/**
	 * Active conversation id saved by onPause and put back by onResume; it is null until the first
	 * onPause, so the first onResume passes null.
	 */
	private String previousPushChannel;

	/**
	 * True until refreshConversation first finds the list fragment, so only that first load is
	 * made with loadConversations(false).
	 */
	private boolean initialLoad = true;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_conversation_container_tablet );

		View navView = findViewById( R.id.keyboard_placeholder );
		if ( navView != null )
		{
			keyboardHelper = new KeyboardUtils( this, navView );
			navView.setVisibility( View.VISIBLE );
		}

		NavigationMenuView navigationMenuView = (NavigationMenuView)findViewById( R.id.navigation_menu );
		if ( navigationMenuView != null )
		{
			navigationMenuView.setSelectedButton( NavigationMenuView.MenuButton.Chat );
		}

		listContainer = findViewById( R.id.conversation_list_container );
		if ( listContainer != null )
		{
			listContainer.setVisibility( View.VISIBLE );
		}

		placeholderView = findViewById( R.id.chat_placeholder );
		if ( placeholderView != null )
		{
			TextView title = (TextView) placeholderView.findViewById( R.id.placeholder_title );
			TextView summary = (TextView) placeholderView.findViewById( R.id.placeholder_summary );
			// When this config flag is set, the placeholder shows the disabled texts instead of
			// the texts from its layout.
			if ( AppConfig.getInstance().getBoolean( "mraDisableIdx" ) )
			{
				title.setText( R.string.template_disabled_title );
				summary.setText( R.string.template_disabled_summary );
			}
		}

		titleView = (TextView)findViewById( R.id.navigation_menu_title );
		subtitleView = (TextView)findViewById( R.id.navigation_menu_subtitle );

		backButton = (ImageView)findViewById( R.id.navigation_menu_back_button );
		if ( backButton != null )
		{
			int color = ContextCompat.getColor( this, R.color.navigation_menu_title_text_color );
			Drawable d = DrawableUtil.f( this, R.drawable.ic_navigation_menu_back_white, color );
			backButton.setImageDrawable( d );
			backButton.setOnClickListener( this );
			// Hidden at start; the portrait chat view shows it and onBackPressed hides it again.
			backButton.setVisibility( View.GONE );
		}

		View closeButton = findViewById( R.id.navigation_menu_close_button );
		if ( closeButton != null )
		{
			closeButton.setOnClickListener( this );
		}

		// On recreation the fragments come back through the fragment manager, so only view
		// visibility is restored; a fresh start builds the list fragment from the launch intent.
		if ( savedInstanceState != null )
		{
			restoreViewState( savedInstanceState );
		}
		else
		{
			showConversationFromIntent( getIntent() );
		}

		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
		{
			// The listener handles the first insets dispatch only, adding the status bar height to
			// the menu bars and the main layout.
			ViewCompat.setOnApplyWindowInsetsListener( findViewById( android.R.id.content ), new OnApplyWindowInsetsListener()
			{
				@Override
				public WindowInsetsCompat onApplyWindowInsets( View v, WindowInsetsCompat windowInsets )
				{
					int statusHeight = windowInsets.getSystemWindowInsetTop();

					// Grow the menu views by the top inset, then stop listening

					NavigationMenuView navigationMenuView = (NavigationMenuView)findViewById( R.id.navigation_menu );
					if ( navigationMenuView != null )
						navigationMenuView.setStatusBarHeight( statusHeight );

					View contactMenu = findViewById( R.id.contact_menu_view );
					if ( contactMenu != null )
					{
						ViewGroup.LayoutParams params = contactMenu.getLayoutParams();
						// Example: a 56px bar with a 24px top inset becomes 80px high with 24px
						// more top padding, so its content keeps its full height below the status
						// bar.
						params.height += statusHeight;
						contactMenu.setLayoutParams( params );
						contactMenu.setPadding
						(
							contactMenu.getPaddingLeft(),
							contactMenu.getPaddingTop() + statusHeight,
							contactMenu.getPaddingRight(),
							contactMenu.getPaddingBottom()
						);
					}

					View filterMenu = findViewById( R.id.filter_menu_container );
					if ( filterMenu != null )
					{
						ViewGroup.LayoutParams params = filterMenu.getLayoutParams();
						params.height += statusHeight;
						filterMenu.setLayoutParams( params );
						filterMenu.setPadding
						(
							filterMenu.getPaddingLeft(),
							filterMenu.getPaddingTop() + statusHeight,
							filterMenu.getPaddingRight(),
							filterMenu.getPaddingBottom()
						);
					}

					View navToolbar = findViewById( R.id.simple_menu_view );
					if ( navToolbar != null )
					{
						ViewGroup.LayoutParams params = navToolbar.getLayoutParams();
						params.height += statusHeight;
						navToolbar.setLayoutParams( params );
						navToolbar.setPadding
						(
							navToolbar.getPaddingLeft(),
							navToolbar.getPaddingTop() + statusHeight,
							navToolbar.getPaddingRight(),
							navToolbar.getPaddingBottom()
						);
					}

					View mainLayout = findViewById( R.id.main_layout );
					if ( mainLayout != null )
					{
						// The cast requires main_layout to sit inside a LinearLayout; any other
						// parent type throws ClassCastException here.
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mainLayout.getLayoutParams();
						params.topMargin = params.topMargin + statusHeight;
						mainLayout.setLayoutParams( params );
					}

					// Removing the listener keeps the growth to one pass; left in place, each
					// later insets dispatch would add the inset again.
					ViewCompat.setOnApplyWindowInsetsListener( findViewById( android.R.id.content ), null );

					// The insets are returned unchanged, not consumed.
					return windowInsets;
				}
			} );
		}
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		super.onRequestPermissionsResult( requestCode, permissions, grantResults );

		// Acts at most once: the loop stops at the first granted entry, and nothing happens when
		// the results are empty or all denied.
		for ( int result : grantResults )
		{
			if ( result == PackageManager.PERMISSION_GRANTED )
			{
				// Request code 2 reloads the contact list fragment if attached, code 3 reloads the
				// conversation list, and any other code does nothing.
				if ( requestCode == 2 )
				{
					// permission has been granted, notify the contact list fragment to reload the contacts

					ContactListFragment contactListFragment = (ContactListFragment) FragmentNavigator.findFragment( getSupportFragmentManager(), ContactListFragment.TAG );
					if ( contactListFragment != null )
						contactListFragment.refreshPager();
				}
				else if ( requestCode == 3 )
				{
					refreshConversation();
				}

				break;
			}
		}
	}

	public void onEvent( NavigationButtonEvent event )
	{
		// Any menu button other than Chat closes this activity and hands the chosen button back to
		// the caller in the navigationMenuButton extra.
		if ( event.getMenuButton() != NavigationMenuView.MenuButton.Chat )
		{
			Intent intent = new Intent();
			intent.putExtra( "navigationMenuButton", event.getMenuButton() );
			setResult( RESULT_OK, intent );
			finish();
		}
	}

	public void onEventMainThread( ActionBarTitleEvent event )
	{
		if ( isPortrait() && listContainer.getVisibility() == View.VISIBLE )
		{
			// do not allow the action bar title to change if the visible view is showing the conversation list
			return;
		}

		if ( event.shouldUpdate() ) // update the action bar title
		{
			CharSequence title = event.getTitle();
			CharSequence subtitle = event.getSubtitle();
			// A text title wins; only without one are the resource ids used, and a subtitle id of
			// -1 means no subtitle, which setTitleText shows by hiding the subtitle view.
			if ( title == null )
			{
				title = getString( event.getTitleResId() );
				subtitle = event.getSubtitleResId() != -1 ? getString( event.getSubtitleResId() ) : null;
			}
			setTitleText( title, subtitle );
		}
	}

	public void onEventMainThread( ChatListEvent event )
	{
		switch ( event.getType() )
		{
			case ListLoaded:
				// load the selected conversation, or show the placeholder view in the tablet layout

				if ( event.hasSelectedConversation() || isPortrait() )
				{
					setPlaceholderVisible( false );
					if ( event.getConversation() != null )
						onConversationSelected( event.getConversation(), event.isUserSelected() );
				}
				else
				{
					setPlaceholderVisible( true );
					// Empty strings, not null, so both views are set and the subtitle view stays
					// visible with no text.
					setTitleText( "", "" );

					// The chat pane is removed so an earlier conversation is not left beside the
					// placeholder.
					FragmentNavigator.removeFragment( getSupportFragmentManager(), ChatFragment.TAG );
				}
				break;
			case ConversationSelected:
				onConversationSelected( event.getConversation(), event.isUserSelected() );
				break;
		}
	}

	public void onEventMainThread( ChatContactEvent event )
	{
		// AddContact opens the contact picker, ContactSelected opens the phone picker for that
		// contact, and PhoneSelected passes the chosen participant to the chat; other types are
		// ignored.
		switch (event.getType())
		{
			case PhoneSelected:
				onPhoneSelected( event.getParticipant() );
				break;

			case AddContact:
				showContactPicker( event.getConversation() );
				break;

			case ContactSelected:
				showPhonePicker( event.getParticipant(), event.getConversation() );
				break;
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		if ( keyboardHelper != null )
			keyboardHelper.start();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		if ( keyboardHelper != null )
			keyboardHelper.stop();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// While paused the window pans for the keyboard; onResume switches it back to resizing.
		setSoftInputAdjust( true );

		previousPushChannel = PushNotificationManager.getActiveConversationId();
		// While this screen is not in front the active conversation id is replaced by an empty
		// one, so no conversation counts as active until onResume restores it.
		PushNotificationManager.setActiveConversationId( "" );
	}

	@Override
	public void onResume()
	{
		super.onResume();

		setSoftInputAdjust( false );

		PushNotificationManager.setActiveConversationId( previousPushChannel );

		// Every resume reloads the list; the first resume after creation is the initial load.
		refreshConversation();
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );

		// For request code 99 a cancelled result closes this screen as well and an OK result
		// reloads the conversations; other result codes are ignored.
		if ( requestCode == 99 )
		{
			if ( resultCode == RESULT_CANCELED )
			{
				finish();
			}
			else if ( resultCode == RESULT_OK )
			{
				refreshConversation();
			}
		}
	}

	@Override
	public void onClick( View v )
	{
		// Make sure the keyboard is hidden if it's open
		KeyboardUtils.hideKeyboard( v );

		// The back and close buttons both use this listener, so either one acts like the system
		// back key.
		onBackPressed();
	}

	@Override
	public void onBackPressed()
	{
		// INVISIBLE in portrait means a conversation covers the list; in any other case, landscape
		// included, back leaves the activity.
		if ( isPortrait() && listContainer.getVisibility() == View.INVISIBLE )
		{
			// hide the selected conversation and show the list again
			ConversationListFragment listFragment = getConversationFragment();
			if ( listFragment != null )
			{
				// The list fragment is made active with no selection and refreshed before the list
				// becomes visible again.
				listFragment.setActive( true );
				listFragment.setSelectedConversation( null );
				listFragment.refreshList( false );
			}

			listContainer.setVisibility( View.VISIBLE );
			backButton.setVisibility( View.GONE );
			setTitleText( getString( R.string.chat_title ), null );
		}
		else
		{
			finish();
		}
	}

	private void setSoftInputAdjust( boolean adjust )
	{
		// Both modes keep the keyboard hidden on entry; they differ only in panning versus
		// resizing the window.
		int mode = adjust ? ( WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
										WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN )
											 : ( WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
										WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE );
		getWindow().setSoftInputMode( mode );
	}

	private void setPlaceholderVisible( boolean visible )
	{
		if ( placeholderView != null )
			placeholderView.setVisibility( visible ? View.VISIBLE : View.GONE );
	}

	private void setTitleText( CharSequence title, CharSequence subtitle )
	{
		// Both values set both views and show the subtitle; a null subtitle hides it; a null title
		// changes nothing, even when a subtitle is passed.
		if ( title != null && subtitle != null )
		{
			if ( titleView != null ) titleView.setText( title );
			if ( subtitleView != null )
			{
				subtitleView.setText( subtitle );
				subtitleView.setVisibility( View.VISIBLE );
			}
		}
		else if ( title != null )
		{
			if ( titleView != null ) titleView.setText( title );
			if ( subtitleView != null ) subtitleView.setVisibility( View.GONE );
		}
	}

	private void onConversationSelected( ChatConversation conversation, boolean userSelected )
	{
		// Returns at once when userSelected is true, so the title, chat pane and portrait swap
		// below only happen for selections not made by the user.
		if ( userSelected ) return;

		// A null conversation still opens a chat pane, with the empty-conversation title and focus
		// cleared from the content view.
		if ( conversation != null )
			setTitleText( getString( R.string.title_activity_chat_onboarding ), null );
		else
		{
			setTitleText( getString( R.string.title_conversation_empty), null );
			KeyboardUtils.clearFocus( findViewById( android.R.id.content ) );
		}

		showConversation( conversation );

		// In portrait the chat replaces the list instead of sitting beside it.
		if ( isPortrait() )
		{
			listContainer.setVisibility( View.INVISIBLE );
			backButton.setVisibility( View.VISIBLE );
		}

		ConversationListFragment listFragment = getConversationFragment();
		// The list is told a conversation is visible only for a non-null conversation.
		if ( listFragment != null && conversation != null )
		{
			listFragment.setConversationVisible( true );
		}
	}

	private void onPhoneSelected( ChatParticipant participant )
	{
		// refresh the picker fragments and update the chat with the selected participant

		refreshFragment( ContactPhonesFragment.TAG );
		refreshFragment( ContactListFragment.TAG );

		setChatParticipant( participant );
	}

	protected void restoreViewState( Bundle savedInstanceState )
	{
		Timber.d("restoreInstanceState() was called");

		ConversationListFragment listFragment = getConversationFragment();

		// In portrait the list fragment's isConversationShown decides between the chat view and
		// the list view; in landscape only the placeholder needs restoring, shown when nothing is
		// selected.
		if ( isPortrait() )
		{
			if ( listFragment != null && listFragment.isConversationShown() )
			{
				listContainer.setVisibility( View.INVISIBLE );
				backButton.setVisibility( View.VISIBLE );
			}
			else
			{
				titleView.setText( getString( R.string.chat_title ) );
				backButton.setVisibility( View.GONE );
			}
		}
		else if ( listFragment != null && ! listFragment.hasSelectedConversation() )
		{
			setPlaceholderVisible( true );
		}
	}

	private void refreshConversation()
	{
		ConversationListFragment listFragment = getConversationFragment();
		if ( listFragment != null )
		{
			if ( PushNotificationManager.shouldReloadRecipients() )
			{
				// Recipients are reloaded first when the push manager asks for it, then the list
				// is loaded.
				listFragment.reloadRecipients( true );
			}

			// (Re)load the conversation list
			listFragment.loadConversations( ! initialLoad );

			// Set only after a fragment was found, so a call with no list fragment does not use up
			// the initial load.
			initialLoad = false;
		}
	}

	private void refreshFragment( String tag )
	{
		Fragment fragment = FragmentNavigator.findFragment( getSupportFragmentManager(), tag );
		// A fragment of another type, or none at all, is ignored.
		if ( fragment instanceof BaseDialogFragment )
			((BaseDialogFragment) fragment).refresh();
	}

	private void showContactPicker( ChatConversation conversation )
	{
		final ContactListFragment contactFragment = ContactListFragment.newInstance( conversation );
		contactFragment.setAlertDialogMode( true );
		contactFragment.setDialogTitle( "Select a Contact..." );
		contactFragment.show( getSupportFragmentManager(), ContactListFragment.TAG );
	}

	private void showPhonePicker( ChatParticipant deviceContact, ChatConversation mraContact )
	{
		final ContactPhonesFragment contactPhonesFragment = ContactPhonesFragment.newInstance( deviceContact, mraContact );
		contactPhonesFragment.setAlertDialogMode( true );
		contactPhonesFragment.setDialogTitle( "Select a Phone Number..." );
		contactPhonesFragment.show( getSupportFragmentManager(), ContactPhonesFragment.TAG );
	}

	private void showConversationFromIntent( Intent intent )
	{
		Bundle extras = intent.getExtras();

		String selectedChannelId = null;
		// The selectedConversation extra, if present, is the channel id passed to the new list
		// fragment; without it the fragment gets null.
		if ( extras != null && extras.containsKey( "selectedConversation" ) )
			selectedChannelId = extras.getString( "selectedConversation" );

		ConversationListFragment listFragment = ConversationListFragment.newInstance( selectedChannelId );
		listFragment.setRequiresServerUpdate( true );
		FragmentNavigator.showWithTransition( getSupportFragmentManager(), listFragment );

		if ( isPortrait() )
			setTitleText( getString( R.string.chat_title ), null );
	}

	private void showConversation( ChatConversation chatConversation )
	{
		// A ChatFragment is created even for a null conversation; the list selection is synced
		// before it is shown.
		ChatFragment fragment = ChatFragment.newInstance( chatConversation, false );

		ConversationListFragment listFragment = getConversationFragment();
		if ( listFragment != null )
		{
			if ( chatConversation == null ) listFragment.clearSelection();
			else listFragment.setSelectedConversation( chatConversation );
		}

		FragmentNavigator.showWithTransition( getSupportFragmentManager(), fragment );

		// show the message seen fragment dialog again if needed
		if ( ( chatConversation == null || chatConversation.isPlaceholderConversation() ) && MessageSeenDialogFragment.shouldShowNotice() )
		{
			MessageSeenDialogFragment messageSeenDialog = MessageSeenDialogFragment.newInstance();
			FragmentNavigator.show( getSupportFragmentManager(), messageSeenDialog );
		}
	}

	private void setChatParticipant( ChatParticipant chatParticipant )
	{
		ChatFragment fragment = getChatRoomFragment();
		// Nothing happens when no chat fragment is attached, so a phone picked after the chat is
		// gone is dropped.
		if ( fragment != null )
			fragment.onParticipantAdded( chatParticipant );
	}

	private ConversationListFragment getConversationFragment()
	{
		return (ConversationListFragment)FragmentNavigator.findFragment( getSupportFragmentManager(), ConversationListFragment.TAG );
	}

	private ChatFragment getChatRoomFragment()
	{
		return (ChatFragment)FragmentNavigator.findFragment( getSupportFragmentManager(), ChatFragment.TAG );
	}

	private boolean isPortrait()
	{
		// Orientation, not screen size, decides between side-by-side and one-at-a-time behaviour
		// throughout this class.
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}
}
