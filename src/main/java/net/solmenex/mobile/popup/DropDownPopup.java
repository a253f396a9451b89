package net.solmenex.mobile.popup;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.taldemex.R;

import net.solmenex.mobile.model.CallLogModel;
import net.solmenex.mobile.ui.BaseForm;
import net.solmenex.mobile.utils.Constants;

/**
 * The actions of a call-log row, shown under its detail icon: report as spam, block, reverse
 * lookup. Each hands its Constants action id to the listener and closes the popup.
 */
public class DropDownPopup implements OnClickListener
{
  private PopupWindow popupWindow = null;
  private View popUpView = null;
  private CallLogModel model;
  private IDropDownPopupListener listener;

  public DropDownPopup(BaseForm context, CallLogModel model, IDropDownPopupListener listener)
  {
    this.model = model;
    this.listener = listener;
    popUpView = LayoutInflater.from(context).inflate(R.layout.popup_item, null);
    popUpView.findViewById(R.id.report).setOnClickListener(this);
    popUpView.findViewById(R.id.block).setOnClickListener(this);
    popUpView.findViewById(R.id.lookup).setOnClickListener(this);
  }

  /**
   * A number with a foreign country code can only be blocked: report and lookup are hidden.
   */
  public void setValidNumber(boolean valid)
  {
    int visibility = valid ? View.VISIBLE : View.GONE;
    popUpView.findViewById(R.id.report).setVisibility(visibility);
    popUpView.findViewById(R.id.lookup).setVisibility(visibility);
  }

  @Override
  public void onClick(View v)
  {
    dismiss();
    switch (v.getId())
    {
      case R.id.report:
        listener.onItemSelected(model, Constants.REPORT);
        break;
      case R.id.block:
        listener.onItemSelected(model, Constants.BLOCK);
        break;
      case R.id.lookup:
        listener.onItemSelected(model, Constants.LOOK_UP);
        break;
    }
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
    popupWindow = new PopupWindow(popUpView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
    // A background lets a touch outside the popup close it.
    popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    popupWindow.setOutsideTouchable(true);
    popupWindow.setAnimationStyle(R.style.Animations_PopDownMenu);
    popupWindow.showAsDropDown(v);
  }

  public interface IDropDownPopupListener
  {
    /**
     * @param actionid
     *          0 report as spam, 1 block, 2 reverse lookup
     */
    public void onItemSelected(CallLogModel model, int actionid);
  }
}
