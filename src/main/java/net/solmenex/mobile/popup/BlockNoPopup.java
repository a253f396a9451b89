/*
 * Shows a full-screen form for adding or editing a blocked number and stores the result. show
 * copies the held BlockNumber into the name, phone and comment fields and the spam checkbox. The
 * Block button runs save, which writes the fields back into that same object, stores it through
 * BlockNumberProvider and passes it to the listener, while Cancel or back closes without saving.
 * Call setBlockNumber before show to edit an existing entry; otherwise a new empty BlockNumber is
 * edited.
 */
package net.solmenex.mobile.popup;

import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.taldemex.R;

import net.solmenex.mobile.db.block.BlockNumberProvider;
import net.solmenex.mobile.model.BlockNumber;
import net.solmenex.mobile.ui.BaseForm;

public class BlockNoPopup
{
  private PopupWindow popupWindow = null;
  private BaseForm context = null;
  private View popUpView = null;
  /**
   * Edited in place by save, so an object passed to setBlockNumber is changed for its caller as
   * well as stored.
   */
  private BlockNumber blockNumber;
  private IBlockNoPopupListener listener;

  /**
   * Kept as a field because save reads it as the fallback name.
   */
  private EditText number;
  /**
   * The popup's working copy of the spam choice between show and save.
   */
  private boolean spam;

  public BlockNoPopup(BaseForm context, IBlockNoPopupListener listener)
  {
    blockNumber = new BlockNumber();
    this.context = context;
    this.listener = listener;
    popUpView = LayoutInflater.from(context).inflate(R.layout.popup_block_number, null);
    View btnCancel = popUpView.findViewById(R.id.btn_Cancel);
    btnCancel.setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        dismiss();
      }
    });

    View btn_block = popUpView.findViewById(R.id.btn_Block);
    btn_block.setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        save();
      }
    });

    // The question-mark view opens the FAQ text for the block list as an alert over the form.
    popUpView.findViewById(R.id.question).setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        BlockNoPopup.this.context.showAlert(BlockNoPopup.this.context.getTextById(R.string.faqAddBlockList));
      }
    });



  }

  public BlockNumber getBlockNumber()
  {
    return blockNumber;
  }

  /**
   * Takes effect only on a later show, which is where the fields are filled from it.
   */
  public void setBlockNumber(BlockNumber blockNumber)
  {
    this.blockNumber = blockNumber;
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

    EditText name = (EditText) popUpView.findViewById(R.id.TextFieldName);

    name.setText(blockNumber.getName());
    dismissOnBack(name);
    name.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

    number = (EditText) popUpView.findViewById(R.id.TextFieldPhone);
    number.setText(blockNumber.getVisibleNumber());
    // The watcher formats the digits as a phone number while typing, so the stored visible number
    // keeps that formatting.
    number.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

    dismissOnBack(number);

    EditText comment = (EditText) popUpView.findViewById(R.id.TextFieldComment);
    comment.setText(blockNumber.getNotes());
    comment.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    dismissOnBack(comment);

    // The checkbox image starts from blockNumber.isSpam(). Clicks flip the popup's own flag, which
    // save() copies to the held object, so a cancelled popup leaves it as it was.
    spam = blockNumber.isSpam();
    updateState(R.id.checkBoxReport, spam);

    popUpView.findViewById(R.id.checkBoxReport).setOnClickListener(new OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        spam = !spam;
        updateState(v.getId(), spam);
      }
    });
    // Covers back presses while the container itself has focus; each text field gets its own
    // listener through dismissOnBack.
    popUpView.setOnKeyListener(new OnKeyListener()
    {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event)
      {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
        {
          dismiss();
          return true;
        }
        return false;
      }
    });

    popupWindow = new PopupWindow(popUpView, android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT, true);
    popupWindow.getContentView().setFocusableInTouchMode(true);
    popupWindow.setAnimationStyle(R.style.AlertAnimationPopup);
    popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);


  }

  /**
   * Key events go to the focused view, so while a field has focus its own listener must catch back
   * to close the popup.
   */
  private void dismissOnBack(final EditText editText)
  {
    editText.setOnKeyListener(new OnKeyListener()
    {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event)
      {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
        {
          dismiss();
          return true;
        }
        return false;
      }
    });
  }

  private void save()
  {
    EditText name = (EditText) popUpView.findViewById(R.id.TextFieldName);
    String nameString = name.getText().toString().trim();
    // A blank or all-space name with "555 0100" typed as the number, for example, stores the name
    // "555 0100".
    if(nameString.length() == 0)//Cannot be empty
    {
        nameString = this.number.getText().toString();
    }
    blockNumber.setName(nameString);

    EditText visibleNumber = (EditText) popUpView.findViewById(R.id.TextFieldPhone);
    blockNumber.setVisibleNumber(visibleNumber.getText().toString());

    EditText comment = (EditText) popUpView.findViewById(R.id.TextFieldComment);
    blockNumber.setNotes(comment.getText().toString());

    // The spam flag is not read from a field here; it is the one the checkbox clicks have set.
    blockNumber.setSpam(spam);
    // The entry is stored before the popup closes and the listener runs, so the listener sees an
    // entry that is already saved.
    BlockNumberProvider.getInstance(context).store(blockNumber, true);
    dismiss();
    if (listener != null)
    {
      listener.onItemSelected(blockNumber);

    }
  }

  /**
   * Shows the check image when enabled and the uncheck image otherwise; id names the ImageView to
   * change.
   */
  private void updateState(int id, boolean enabled)
  {
    ImageView view = (ImageView) popUpView.findViewById(id);
    view.setImageResource(enabled ? R.drawable.check : R.drawable.uncheck_disturb);
  }

  public interface IBlockNoPopupListener
  {
    public void onItemSelected(BlockNumber blockNumber);
  }

}
