/*
 * Base for fragments that load data of type T: a loader stores its result through the setters (an
 * exception, one item or a list), and subclasses read it back and pass failures to
 * handleException, which picks a dialog by exception type. The three stored values go into the
 * saved state and are read back in onCreate, so a recreated fragment keeps the last result or
 * error. Subclasses set contentView, which the visibility helpers search for the empty view and
 * the message container.
 */
package com.aldevex.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.aldevex.R;
import com.aldevex.apis.ApiManager;
import com.aldevex.auth.ErrorHandler;
import com.aldevex.auth.session.SessionManager;
import com.aldevex.http.exceptions.ServerException;
import com.aldevex.http.exceptions.UnauthorizedException;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDataFragment <T extends Parcelable> extends BaseDialogFragment implements ErrorHandler {
	protected View contentView;
	
	private Exception exception;
	private List<T> retrievedList;
	private T retrievedData;
	protected int pendingRequestId = -1;
	
	/**
	 * Reports the stored exception; returns false when none is stored, so callers can fall through
	 * to showing data.
	 */
	protected boolean handleCurrentException(boolean skipRelogin) {
		return handleException(getException(), skipRelogin);
	}
	
	protected boolean handleException(Exception ex) {
		return handleException(ex, false);
	}
	
	/**
	 * Checks run in order and the first match wins: an unauthorized error opens the login dialog,
	 * a server error shows its own title and message, an error whose ApiManager code is -1 shows
	 * its raw message, and anything else shows the generic error strings. Returns true whenever ex
	 * is non-null.
	 */
	protected boolean handleException(Exception ex, boolean skipRelogin) {
		if (ex != null) {
			if (ex instanceof UnauthorizedException) {
				// Login state is cleared only when the stored exception, not just ex, is also
				// unauthorized, and only when skipRelogin is false.
				if (!skipRelogin && exception != null && 
				    exception instanceof UnauthorizedException) {
					SessionManager.getInstance();
					SessionManager.setLoggedIn(false);
				}
				
				showLoginDialog(this);
			} else if (ex instanceof ServerException) {
				ServerException errorMessage = (ServerException) ex;
				showAlertDialog(errorMessage.getTitle(), ex.getMessage(), true);
			} else if (ApiManager.getErrorCode(ex) == -1) {
				showErrorMessage(ex.getMessage(), true);
			} else {
				showBlockingAlertRes(R.string.error_title, R.string.error_message);
			}

			return true;
		}
		return false;		
	}
	
	public Exception getException() {
		return exception;
	}
	
	public List<T> getRetrievedList() {
		return retrievedList;
	}
	
	public T validateInputs() {
		return retrievedData;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}
	
	public void setRetrievedList(List<T> retrievedList) {
		this.retrievedList = retrievedList;
	}
	
	public void setRetrievedData(T retrievedData) {
		this.retrievedData = retrievedData;
	}
	
	protected void showLoginDialog(ErrorHandler handler) {
		SessionManager.showLoginDialog(getActivity(), getFragmentManager(), handler);
	}

	protected void setEmptyVisible(boolean visible) {
		if (contentView != null) {
			View empty = contentView.findViewById(R.id.empty_view);
			if (empty != null) {
				empty.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		}
	}

	protected void setProgressVisible(View progressView, boolean visible) {
		if (progressView != null) {
			View progress = progressView.findViewById(android.R.id.progress);
			if (progress != null) {
				progress.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		}
		// Hiding progress also puts the pending request id back to its initial -1.
		if (!visible) {
			pendingRequestId = -1;
		}
	}

    protected void setMessageVisible(boolean visible) {
	    if (contentView != null) {
	    	View container = contentView.findViewById(R.id.message_container);
	    	if (container != null) {
	    		container.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (savedInstanceState != null) {
        	exception = (Exception) savedInstanceState.getSerializable("exceptionToRestore");
        	retrievedData = savedInstanceState.getParcelable("retrievedDataObjectToRestore");
        	retrievedList = savedInstanceState.getParcelableArrayList("retrievedDataListToRestore");
        }
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The exception and single item are written even when null; the list is copied into an
		// ArrayList because the bundle only takes that type, and is skipped when null.
		outState.putSerializable("exceptionToRestore", exception);
		outState.putParcelable("retrievedDataObjectToRestore", retrievedData);
		if(retrievedList != null) {
			outState.putParcelableArrayList("retrievedDataListToRestore", new ArrayList<T>(retrievedList));
		}
	}

}
