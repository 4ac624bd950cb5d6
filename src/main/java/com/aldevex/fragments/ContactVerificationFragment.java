/*
 * Walks the user through a queue of chat participants one at a time, so each gets a confirmed full
 * name before the list goes back to the target fragment. showNextParticipant advances the queue.
 * It moves participants that need no input into the verified list without asking: those already
 * name-verified, or those whose server-check status is OK. It stops at the first participant that
 * does need input. The save and skip buttons each move that participant over and call
 * animateDialogOut, whose fade-end callback calls showNextParticipant again. When the queue
 * empties, the listener receives the processed list and an opt-out flag.
 */
package com.aldevex.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aldevex.IdRes;
import com.aldevex.ResourceIds;
import com.aldevex.ResourceIds2;
import com.aldevex.agent.AccountUtils;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.models.ContactVerification;
import com.aldevex.util.KeyboardUtils;
import com.aldevex.widgets.ProgressButton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContactVerificationFragment extends BaseDialogFragment {
  public static final String TAG = ContactVerificationFragment.class.getSimpleName();
  public interface VerificationListener {
    void onParticipantsVerified(List<ChatParticipant> participants, boolean optOut);
  }
  /**
   * Queue of participants still to handle; index 0 is the one on screen, and it leaves the queue
   * only through moveToVerified.
   */
  List<ChatParticipant> pendingParticipants;
  /**
   * Every processed participant ends up here, including skipped ones, which keep nameVerified
   * false; this is the list passed to the listener.
   */
  List<ChatParticipant> verifiedParticipants;
  /**
   * Only filled by newServerCheckInstance; with the plain factory the key is absent and this stays
   * null, while verifyAgainstContacts runs only when serverCheck is true.
   */
  List<ContactVerification> contactVerifications;
  VerificationListener listener;
  /**
   * skipped is overwritten by every button press, so the opt-out flag sent to the listener follows
   * the last choice made, and serverCheck forces it to true.
   */
  boolean serverCheck, skipped;
  View rootView;

  /**
   * The intersection bound makes the target implement VerificationListener, so the cast in
   * onCreate holds; the list is copied because Bundle stores parcelable lists only as ArrayList.
   */
  public static <F extends Fragment & ContactVerificationFragment.VerificationListener> ContactVerificationFragment newInstance(List<ChatParticipant> participants, F target) {
    ContactVerificationFragment dialog = new ContactVerificationFragment();
    Bundle args = new Bundle();
    args.putParcelableArrayList("participants", new ArrayList<>(participants));
    args.putBoolean("serverCheck", false);
    dialog.setArguments(args);
    dialog.setTargetFragment(target, 0);
    return dialog;
  }

  public static <F extends Fragment & ContactVerificationFragment.VerificationListener> ContactVerificationFragment newServerCheckInstance(List<ChatParticipant> participants, List<ContactVerification> contactVerifications, F target) {
    ContactVerificationFragment dialog = new ContactVerificationFragment();
    Bundle args = new Bundle();
    args.putBoolean("serverCheck", true);
    args.putParcelableArrayList("participants", new ArrayList<>(participants));
    // This key's spelling must match the one read in onCreate, or contactVerifications comes back
    // null.
    args.putParcelableArrayList("contactVerfication", new ArrayList<>(contactVerifications));
    dialog.setArguments(args);
    dialog.setTargetFragment(target, 0);

    return dialog;
  }
  @Override
  public String getScreenTitle() {
    return TAG;
  }

  /**
   * Plays a 100 ms fade-out, swaps in the next participant when the fade ends, then slides the
   * window in from the right over another 100 ms; does nothing while no dialog exists.
   */
  void animateDialogOut(){
    if(getDialog() == null)
      return;

    Window window = getDialog().getWindow();
    if(window != null) {
      final View decorView = getDialog().getWindow().getDecorView();
      final AnimatorSet animatorSet = new AnimatorSet();
      ObjectAnimator fade = ObjectAnimator.ofFloat(decorView, "alpha", 1, 0).setDuration(100);
      fade.addListener(new Animator.AnimatorListener(){
        @Override public void onAnimationStart(Animator animation) { }
        @Override public void onAnimationEnd(Animator animation) {
          // Alpha is restored at once because the following slide animates only translationX;
          // without this the next participant would stay invisible.
          decorView.setAlpha(1);
          // showNextParticipant returns false once the queue is empty, so the slide-in is
          // cancelled rather than played on a finished dialog.
          if(!showNextParticipant()){
            // no participants shown
            animatorSet.cancel();
          }
        }
        @Override public void onAnimationCancel(Animator animation) { }
        @Override public void onAnimationRepeat(Animator animation) { }
      });
      // The slide starts one full decor width to the right, read when the set is built, and ends
      // at its resting position.
      animatorSet.playSequentially(fade, ObjectAnimator.ofFloat(decorView, "translationX", decorView.getWidth(), 0).setDuration(100));
      animatorSet.start();
    }
  }
  /**
   * Used without server check: an already name-verified participant passes straight through,
   * anything else yields REJECT, which stops the loop in showNextParticipant so the user is asked.
   */
  ContactVerification.VerificationStatus acceptParticipant(ChatParticipant participant){
    if(participant.isNameVerified()) {
      moveToVerified(participant);
      return ContactVerification.VerificationStatus.OK;
    }
    return ContactVerification.VerificationStatus.REJECT;
  }

  /**
   * Existing contacts skip the lookup and count as OK. Others take the status of the first
   * verification whose full name equals theirs exactly, and default to OK with no match. For
   * example, "Ann Lee" matched by an entry with status VERIFY stays queued and VERIFY is returned.
   * Only OK moves the participant.
   */
  ContactVerification.VerificationStatus verifyAgainstContacts(ChatParticipant participant){
    ContactVerification.VerificationStatus status = null;

    String name = participant.getFullName();
    if (!participant.isExistingContact()) {
      for(ContactVerification verification : contactVerifications){
        if(name.equals(verification.getFullName())){
          status = verification.getStatus();
          break;
        }
      }
    }

    if(status == null){
      status = ContactVerification.VerificationStatus.OK;
    }

    if(status == ContactVerification.VerificationStatus.OK){
      moveToVerified(participant);
    }
    return status;
  }

  void moveToVerified(ChatParticipant participant){

    // remove(Object) drops the first element equal to the participant; callers pass the head, so
    // the rest keep their order.
    pendingParticipants.remove(participant);
    verifiedParticipants.add(participant);
  }
  /**
   * Returns false when the queue ends up empty, true when a participant is displayed. The loop
   * accepts heads while each returns OK, so several participants can be cleared in one call; the
   * first non-OK status leaves its participant at index 0. With an empty queue and no listener
   * nothing is reported.
   */
  boolean showNextParticipant(){
    ContactVerification.VerificationStatus status = ContactVerification.VerificationStatus.OK;
    while(pendingParticipants.size() > 0 && status == ContactVerification.VerificationStatus.OK) {
      if(!serverCheck){
        status = acceptParticipant(pendingParticipants.get(0));
      }else {
        status = verifyAgainstContacts(pendingParticipants.get(0));
      }
    }
    if(pendingParticipants.size() == 0){
      if(listener != null){
        // Before reporting, the keyboard is hidden and the save button is switched to its loading
        // state with the saving text.
        KeyboardUtils.hideKeyboard(rootView);

        ProgressButton btnSave = (ProgressButton)rootView.findViewById(IdRes.contactSaveButton);
        btnSave.setIsLoading(true);
        btnSave.setText(getStringOrNull(ResourceIds2.contactSavingText));
        listener.onParticipantsVerified(verifiedParticipants, serverCheck || skipped);
      }
      return false;
    }else{
      ChatParticipant participant = pendingParticipants.get(0);
      TextView textView = (TextView)rootView.findViewById(IdRes.participantNameText);
      textView.setText(String.format("%s?", participant.getDisplayName()));

      EditText editText = (EditText)rootView.findViewById(IdRes.fullNameInput);
      // A VERIFY status prefills the participant's current full name for editing; any other status
      // starts from an empty field.
      if(status == ContactVerification.VerificationStatus.VERIFY){
        editText.setText(participant.getFullName());
      }else{
        editText.setText("");
      }

      TextView errorMessageView = (TextView)rootView.findViewById(IdRes.errorMessageText);
      // Server mode picks the message by VERIFY versus other statuses; without server check the
      // loop can only stop on REJECT, so the enter-name prompt is used.
      if(serverCheck) {
        if (status == ContactVerification.VerificationStatus.VERIFY) {

          errorMessageView.setText(ResourceIds2.contactVerifyNameMessage);
        } else {
          errorMessageView.setText(ResourceIds2.contactRejectedMessage);
        }
      }else{
        errorMessageView.setText(ResourceIds2.contactEnterNameMessage);
      }
    }
    return true;
  }
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    // The target set by the factories becomes the listener; without one it is null, and
    // showNextParticipant then reports nothing.
    listener = (ContactVerificationFragment.VerificationListener)getTargetFragment();
    serverCheck = args.getBoolean("serverCheck");
    pendingParticipants = args.getParcelableArrayList("participants");
    contactVerifications = args.getParcelableArrayList("contactVerfication");
    verifiedParticipants = new ArrayList<>();
    // Not cancelable, so back press or an outside touch cannot close the dialog before the queue
    // is worked through.
    setCancelable(false);
  }
  @Override protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(ResourceIds.contactVerificationLayout, container, false);
    if(rootView != null){

      final EditText editText = (EditText)rootView.findViewById(IdRes.fullNameInput);
      final ProgressButton button = (ProgressButton)rootView.findViewById(IdRes.contactSaveButton);
      button.setEnabled(false);
      button.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          // The size guard lets a click after the queue emptied just clear the field and animate,
          // instead of failing on get(0).
          if(pendingParticipants.size() > 0){
            skipped = false;
            String text = editText.getEditableText().toString();
            ChatParticipant participant = pendingParticipants.get(0);
            // The typed text, untrimmed, replaces the participant's full name and marks it
            // verified.
            participant.setFullName(text);
            participant.setNameVerified(true);
            moveToVerified(participant);
          }
          editText.setText("");
          animateDialogOut();
        }
      });

      Button btnCancel = (Button)rootView.findViewById(IdRes.contactSkipButton);
      btnCancel.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          if (pendingParticipants.size() > 0) {
            skipped = true;
            ChatParticipant participant = pendingParticipants.get(0);
            // Skipping still moves the participant into the verified list, only with nameVerified
            // false.
            participant.setNameVerified(false);
            moveToVerified(participant);
          }
          editText.setText("");
          animateDialogOut();
        }
      });

      editText.addTextChangedListener(new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
          String text = s.toString().trim();
          // Enabled only for a trimmed name of at least four characters containing a space: "Al B"
          // passes, "Anna" fails for lacking a space, "A B" for being three long.
          button.setEnabled(text.length() >= 4 && text.contains(" "));
        }
        @Override public void afterTextChanged(Editable s) { }
      });

      TextView headerTextView = (TextView)rootView.findViewById(IdRes.headerText);
      if(AccountUtils.isAgent()){

        headerTextView.setText(ResourceIds2.contactHeaderAgent);
      }else{

        headerTextView.setText(ResourceIds2.contactHeaderDefault);
      }

      // Shows the first participant; if every participant is accepted without input, the listener
      // is called right here during view creation.
      showNextParticipant();
    }
    return rootView;
  }

  @Override public int getTabId() {
    return 0;
  }

  @Override public int getTabletThemeResId() {
    return -9999;
  }

  @Override public int getPhoneThemeResId() {
    return -9999;
  }
}
