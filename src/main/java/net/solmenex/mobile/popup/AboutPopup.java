/*
 * Shows a full-screen popup with the app's version, closed by its OK button or by the back key.
 * The layout is inflated once in the constructor and reused by each show call, which builds a new
 * PopupWindow around it.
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
import android.widget.TextView;

import com.taldemex.R;

import net.solmenex.mobile.ui.BaseForm;
import net.solmenex.mobile.utils.Util;

public class AboutPopup
{
  private PopupWindow popupWindow = null;
  private BaseForm context = null;
  private View popUpView = null;

  public AboutPopup(BaseForm context)
  {
    this.context = context;
    popUpView = LayoutInflater.from(context).inflate(R.layout.about_popup, null);
    TextView versionName = (TextView) popUpView.findViewById(R.id.version_name);
    // The text is the localized Version label, a space, then the value from Util.getAppVersion,
    // for example "Version 2.1".
    versionName.setText(context.getResources().getString(R.string.Version)+" "+Util.getAppVersion(context));
    Button btnOk = (Button) popUpView.findViewById(R.id.btn_ok);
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
   * Clearing the field turns a second call, such as back after OK, into a no-op.
   */
  private void dismiss()
  {
    if (popupWindow != null)
    {
      popupWindow.dismiss();
      popupWindow = null;
    }
  }


  public void show(View v)
  {

    popupWindow = new PopupWindow(popUpView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, true);
    popupWindow.getContentView().setFocusableInTouchMode(true);
    // The listener is set on popUpView itself, so it stays in force for the window created next,
    // which shows the same view.
    popupWindow.getContentView().setOnKeyListener(new OnKeyListener()
    {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event)
      {
        // Only ACTION_DOWN is handled, so one back press dismisses once; the matching ACTION_UP
        // returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
        {
          dismiss();
          return true;
        }
        return false;
      }
    });
    popupWindow = new PopupWindow(popUpView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,
        true);
    popupWindow.setAnimationStyle(R.style.AlertAnimationPopup);
    popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
  }

}
