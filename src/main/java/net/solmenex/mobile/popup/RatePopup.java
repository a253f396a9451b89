/*
 * The constructor inflates the rate layout once, and each show() wraps it in a new full-screen,
 * focusable PopupWindow. Both buttons share one listener that only closes the popup, so the
 * dismiss listener cannot tell Rate from Dismiss. dismiss() clears popupWindow after closing it.
 */
package net.solmenex.mobile.popup;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;

import com.taldemex.R;

import net.solmenex.mobile.ui.BaseForm;

/**
 * Asks the user to rate the app. Rate, Dismiss and the Back key close it; the caller's dismiss
 * listener then opens the store page.
 */
public class RatePopup
{
  private PopupWindow popupWindow = null;
  private View popUpView = null;

  public RatePopup(BaseForm context)
  {
    popUpView = LayoutInflater.from(context).inflate(R.layout.rate_popup, null);
    // One listener serves both buttons, so either one ends in the same dismissal.
    OnClickListener close = new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        dismiss();
      }
    };
    popUpView.findViewById(R.id.Btn_rate).setOnClickListener(close);
    popUpView.findViewById(R.id.Btn_dismiss).setOnClickListener(close);
  }

  /**
   * popupWindow exists only between show() and dismiss(), so call this after show().
   */
  public void setDismissListener(final OnDismissListener listener)
  {
    popupWindow.setOnDismissListener(listener);
  }

  private void dismiss()
  {
    if (popupWindow != null)
    {
      popupWindow.dismiss();
      // Nulling the window makes a second close do nothing, for example Back pressed after a
      // button.
      popupWindow = null;
    }
  }

  public void show(View v)
  {
    // The last argument makes the window focusable, which it must be for the key listener below to
    // get Back.
    popupWindow = new PopupWindow(popUpView, android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT, true);
    popupWindow.getContentView().setFocusableInTouchMode(true);
    popupWindow.getContentView().setOnKeyListener(new OnKeyListener()
    {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event)
      {
        // Acting only on ACTION_DOWN closes the popup once per press, and other keys return false
        // so they pass on.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
        {
          dismiss();
          return true;
        }
        return false;
      }
    });
    popupWindow.setAnimationStyle(R.style.AlertAnimationPopup);
    popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
  }

}
