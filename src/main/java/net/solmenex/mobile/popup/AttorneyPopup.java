/*
 * Shows a full-screen notice whose text comes from the TextLay2 string, closed by its OK button or
 * by the back key. The layout is inflated once in the constructor. Each show call wraps it in a
 * new PopupWindow, and setDismissListener works on whichever window is current.
 */
package net.solmenex.mobile.popup;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.taldemex.R;

import net.solmenex.mobile.ui.BaseForm;

public class AttorneyPopup
{
  private PopupWindow popupWindow = null;
  private BaseForm context = null;
  private View popUpView = null;

  public AttorneyPopup(BaseForm context)
  {
    this.context = context;
    popUpView = LayoutInflater.from(context).inflate(R.layout.attorney_popup, null);
    TextView alertText = (TextView) popUpView.findViewById(R.id.text_feed_alert);
    alertText.setText(context.getTextById(R.string.TextLay2));
    Button btnOk = (Button) popUpView.findViewById(R.id.Btn_ok);
    btnOk.setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        dismiss();
      }
    });
  }

  /**
   * popupWindow exists only between show and dismiss, so this must be called after show; before
   * show, or after a dismiss, the field is null. The listener attaches to the current window only
   * and is lost when show builds the next one.
   */
  public void setDismissListener(final OnDismissListener listener)
  {
    popupWindow.setOnDismissListener(listener);
  }

  private void dismiss()
  {
    if (popupWindow != null)
    {
      // Dismissing the window also fires any listener passed to setDismissListener.
      popupWindow.dismiss();
      popupWindow = null;
    }
  }

  public void show(View v)
  {
    popupWindow = new PopupWindow(popUpView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, true);
    popupWindow.getContentView().setFocusableInTouchMode(true);
    // Set on the shared content view, so it still applies once the window is replaced below.
    popupWindow.getContentView().setOnKeyListener(new OnKeyListener()
    {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event)
      {
        // One press acts once: only ACTION_DOWN dismisses, and the key is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
        {
          dismiss();
          return true;
        }
        return false;
      }
    });
    popupWindow = new PopupWindow(popUpView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true);
    popupWindow.setAnimationStyle(R.style.AlertAnimationPopup);
    popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
  }

}
