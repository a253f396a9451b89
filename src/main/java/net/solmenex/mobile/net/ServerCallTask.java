/*
 * Runs one server request off the main thread and hands the outcome back to the form that started
 * it. onPreExecute optionally shows a wait dialog, and doInBackground loads the stored user record
 * and calls HttpRequest.getRequestBytesLogged. onPostExecute then closes the dialog and calls
 * mForm.onTaskFinished with the caller's tag values and either the response bytes or the caught
 * exception.
 */
package net.solmenex.mobile.net;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import net.solmenex.mobile.db.user.UserBeanProvider;
import net.solmenex.mobile.ui.BaseForm;
import net.solmenex.mobile.utils.ViewUtils;

public class ServerCallTask extends AsyncTask<Void, Void, Void>
{
  /**
   * Set by doInBackground on success; stays null when mErr is set.
   */
  public byte[] mRespData;

  public Exception mErr;
  public byte[] mParams;
  public int mUserDataInt;
  public Object mUserData;
  public String mUrl;
  protected BaseForm mForm;
  /**
   * Built only when showProgress is true and the dialog could be created; otherwise it stays null,
   * and the NullPointerException from the dismiss calls is caught and ignored.
   */
  protected ProgressDialog mWaitDlg;
  private boolean showProgress;

  private String authKey ="";

  public ServerCallTask(BaseForm handler, String url,
      byte[] params, int userDataInt, Object userData, boolean showProgress, String authKey)
  {
    mForm = handler;
    mParams = params;
    mUserDataInt = userDataInt;
    mUserData = userData;
    mUrl = url;
    this.authKey = authKey;
    this.showProgress = showProgress;
  }

  /**
   * On cancellation AsyncTask calls this instead of onPostExecute, so the form gets no
   * onTaskFinished callback for a cancelled task.
   */
  @Override
  protected void onCancelled()
  {
    if (showProgress)
      try
      {
        mWaitDlg.dismiss();
      }
      catch (Exception e)
      {
      }
  }

  @Override
  protected void onPostExecute(Void result)
  {

    if (showProgress)
      try
      {
        mWaitDlg.dismiss();
      }
      catch (Exception e)
      {
      }
    mForm.onTaskFinished(this, mUserDataInt, mUserData, mErr, mRespData);
  }

  @Override
  protected void onPreExecute()
  {

    if (showProgress)
      try
      {
        mWaitDlg = ViewUtils.getTaskProgressDialog(mForm);
      }
      catch (Exception e)
      {
      }
  }

  @Override
  protected Void doInBackground(Void... args)
  {
    try
    {

      mRespData = HttpRequest.getRequestBytesLogged(mForm, mUrl, mParams, authKey, UserBeanProvider.getInstance(mForm).load());
    }
    catch (Exception e)
    {
      // Every exception, not only IOException, is kept here for onTaskFinished instead of ending
      // the task.
      mErr = e;
    }
    return null;
  }

}
