/*
 * Shows a full-screen message popup with one OK button and reports the press to an optional
 * listener. The constructor only stores the text. The layout is inflated afresh on every show call
 * rather than once in the constructor.
 */
package net.solmenex.mobile.popup;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taldemex.R;

import net.solmenex.mobile.ui.BaseForm;

public class AlertPopup
{
  private PopupWindow popupWindow = null;
  private BaseForm context = null;
  private View popUpView = null;
  private String message;
  /**
   * Optional; when null, OK only closes the popup.
   */
  private IAlertListener listener = null;
  private boolean showYesNo;

  public AlertPopup(BaseForm context, String message)
  {
    this.context = context;

    this.message = message;
  }

  public void setShowYesNo(boolean showYesNo)
  {
    this.showYesNo = showYesNo;
  }

  public void setListener(IAlertListener listener)
  {
    this.listener = listener;
  }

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
    popUpView = LayoutInflater.from(context).inflate(R.layout.alert_popup, null);

    TextView view = (TextView) popUpView.findViewById(R.id.topText);
    view.setText(message);

    Button done = (Button) popUpView.findViewById(R.id.btn_OK);
    done.setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {

        // The window closes before the listener runs, so the listener acts after this popup is
        // gone.
        dismiss();
        if (listener != null)
        {
          // 0 is the OK index, matching the value the interface documents.
          listener.onButtonPressed(0);
          dismiss();
        }
      }
    });

    // Fill-parent in both directions, so the popup covers the whole window it is anchored to.
    popupWindow = new PopupWindow(popUpView, android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT,
        true);
    popupWindow.setAnimationStyle(R.style.AlertAnimationPopup);
    popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);

  }

  public interface IAlertListener
  {
    /**
     * @param button
     *          index of the pressed button, 0 for OK
     */
    public void onButtonPressed(int button);
  }

}
