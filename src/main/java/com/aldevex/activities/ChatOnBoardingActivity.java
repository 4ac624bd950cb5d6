/*
 * Hosts the onboarding wizard fragment and decides what back does when the wizard has no step left
 * to return to. Callers build the launch extras with buildExtras or buildNewUserExtras, and
 * onCreate reads the same keys to pick the wizard's starting action and value, whether back may
 * cancel, and whether to set a placeholder current user. On a fresh start the current user is set
 * first and then the wizard is added, so it is created from ChatService's profile after that user
 * is in place.
 */
package com.aldevex.activities;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.aldevex.config.AppConfig;
import com.aldevex.fragments.BaseDialogFragment;
import com.aldevex.fragments.OnboardingFragment;
import com.aldevex.util.KeyboardUtils;

public class ChatOnBoardingActivity extends BaseActivity implements BaseDialogFragment.DialogHostListener
{
	/**
	 * Created only on tablets; elsewhere it stays null and onStart and onStop skip it.
	 */
	private KeyboardUtils keyboardHelper;

	/**
	 * Read from the allowCancellation extra, false when absent; chooses between finishing and
	 * moving the task to the background on back.
	 */
	private boolean allowCancellation;

	private FrameLayout container;

	/**
	 * Left empty; onCreate installs this activity's own toolbar.
	 */
	@Override
	protected void setupToolbar()
	{
	}

	/**
	 * The keys written here are the ones onCreate reads: nextAction, nextValue and
	 * allowCancellation.
	 */
	public static Bundle buildExtras( OnBoardingAction action, String value, boolean allowCancellation )
	{
		Bundle bundle = new Bundle();
		bundle.putParcelable( "nextAction", action );
		bundle.putString( "nextValue", value );
		bundle.putBoolean( "allowCancellation", allowCancellation );
		return bundle;
	}

	/**
	 * Carries only newUser, so allowCancellation then defaults to false.
	 */
	public static Bundle buildNewUserExtras( boolean newUser )
	{
		Bundle bundle = new Bundle();
		bundle.putBoolean( "newUser", newUser );
		return bundle;
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setContentView( R.layout.activity_chat_on_boarding_activity );

		if ( BaseApplication.isTablet() )
			keyboardHelper = new KeyboardUtils( this, findViewById( R.id.onboarding_container ) );

		Toolbar toolbar = (Toolbar) findViewById( R.id.onboarding_toolbar );
		if ( toolbar != null )
		{
			String title = String.format( "%s %s", getString( R.string.title_chat_onboarding_message ), getString( R.string.title_chat_onboarding_reason ) );
			final SpannableString spannableString = new SpannableString( title );
			StyleSpan italicSpan = new StyleSpan( Typeface.ITALIC );

			// Set the style on the first four characters
			spannableString.setSpan( italicSpan, 0, 4, Spanned.SPAN_INCLUSIVE_INCLUSIVE );

			setSupportActionBar( toolbar );
			// Title and optional subtitle are set in a runnable posted to the toolbar, so they are
			// applied after onCreate has returned.
			toolbar.post( new Runnable()
			{
				@Override
				public void run()
				{
					if ( getSupportActionBar() != null )
					{
						getSupportActionBar().setTitle( R.string.title_activity_chat_onboarding );

						if ( AppConfig.getInstance().getBoolean( "mraChatOnBoardingRequired" ) )
							getSupportActionBar().setSubtitle( spannableString );
					}
				}
			} );
		}

		container = (FrameLayout)findViewById( R.id.container );

		allowCancellation = getIntent().getBooleanExtra( "allowCancellation", false );

		// Only on a fresh start; after recreation the fragment manager restores the wizard, and
		// adding it again would put a second copy in the container.
		if ( savedInstanceState == null )
		{
			OnBoardingAction action = null;
			if ( getIntent().hasExtra( "nextAction" ) )
				action = getIntent().getParcelableExtra( "nextAction" );

			String value = null;
			if ( getIntent().hasExtra( "nextValue" ) )
				value = getIntent().getStringExtra("nextValue");

			// Use a placeholder participant while on boarding

			ChatService service = ChatService.getInstance();

			boolean newUser = false;
			if ( getIntent().hasExtra( "newUser" ) )
				newUser = getIntent().getBooleanExtra( "newUser", false );

			// The current user is replaced when none is set or when newUser is true; otherwise the
			// existing user is kept.
			if ( service.getCurrentUser() == null || newUser )
				service.setCurrentUser( new ChatParticipant( "on-boarding", "" ) );

			OnboardingFragment onboardingWizard = OnboardingFragment.newInstance( ChatService.getInstance().getProfile(), false, action, value );

			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.beginTransaction().add( R.id.onboarding_container, onboardingWizard, OnboardingFragment.FRAGMENT_TAG ).commit();
		}

		// Ensure that the status bar matches our theme
		if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP )
		{
			if ( ! BaseApplication.isTablet() )
			{
				int color = ContextCompat.getColor( this, R.color.colorChatPrimaryDark );
				setStatusBarColor( color );
			}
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
	public void onHostAttached()
	{

	}

	@Override
	public void onHostDetached()
	{
		// R.id.container is a separate host from onboarding_container; it is hidden once no added
		// fragment remains in it.
		Fragment fragment = getSupportFragmentManager().findFragmentById( R.id.container );
		if ( fragment == null || ! fragment.isAdded() )
			container.setVisibility( View.GONE );
	}

	@Override
	public void onBackPressed()
	{
		OnboardingFragment onboardingWizard = (OnboardingFragment)getSupportFragmentManager().findFragmentByTag( OnboardingFragment.FRAGMENT_TAG );
		// With no wizard found, back does nothing.
		if ( onboardingWizard == null )
			return;

		// Only a false return from the wizard lets the activity handle back itself.
		if ( ! onboardingWizard.onBackPressed() )
		{
			// if cancellation is allowed, then we should return from this activity
			if ( allowCancellation )
			{
				setResult( RESULT_CANCELED );
				super.onBackPressed();
			}
			else
			{
				// Without cancellation the activity stays and the whole task goes to the
				// background, so back cannot leave onboarding.
				moveTaskToBack( true );
			}
		}
	}
}
