/*
 * Fills list rows with call-log entries and handles taps on two row icons. In block mode a detail
 * icon opens a DropDownPopup, and the choice comes back to onItemSelected to report, block or look
 * up the number. Otherwise a delete icon removes the entry from the stored log and from the list.
 * The selected position and lastView are set when the popup opens and cleared in the callback, so
 * the tapped icon can be reset to its normal image.
 */
package net.solmenex.mobile.adapter;

import android.content.Context;
import android.content.Intent;
import android.provider.CallLog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldemex.R;

import java.util.ArrayList;

import net.solmenex.mobile.db.callog.CallLogProvider;
import net.solmenex.mobile.model.BlockNumber;
import net.solmenex.mobile.model.CallLogModel;
import net.solmenex.mobile.popup.BlockNoPopup;
import net.solmenex.mobile.popup.DropDownPopup;
import net.solmenex.mobile.ui.AlertActivity;
import net.solmenex.mobile.ui.CallLogActivity;
import net.solmenex.mobile.ui.CallerIdActivity;
import net.solmenex.mobile.utils.Constants;
import net.solmenex.mobile.utils.QuickContactHelper;
import net.solmenex.mobile.utils.Util;

public class CallLogArrayAdapter extends ArrayAdapter<CallLogModel> implements View.OnClickListener, DropDownPopup.IDropDownPopupListener  {
	/**
	 * Detail icon whose popup is open. onItemSelected resets its image, so it must be set before
	 * any popup can call back.
	 */
	private View lastView = null;
	/**
	 * True shows the per-row detail icon and false shows the delete icon. It is read on each
	 * getView.
	 */
	private boolean showBlockOptions = false;
	/**
	 * Position whose detail icon shows the pressed image. -1 means no popup is open.
	 */
	private int selected = -1;
	private CallLogActivity activity;

	public boolean isShowBlockOptions() {
		return showBlockOptions;
	}

	public void setShowBlockOptions(boolean showBlockOptions) {
		this.showBlockOptions = showBlockOptions;
	}


	public void addAll(ArrayList<CallLogModel> callLogs) {
		for (int i=0; i<callLogs.size(); i++) {
			this.add(callLogs.get(i));
		}
	}

	
	/**
	 * The activity is kept for starting screens, logging events, reloading and resetting its tap
	 * count.
	 */
	public CallLogArrayAdapter(Context context, CallLogActivity activity) {
		super(context, R.layout.list_item);
		this.activity = activity;
	}


	@Override
	public View getView(final int position,  View convertView,ViewGroup parent) {
		final ViewHolder holder;
		// Rows are recycled. A new row is inflated and its views are cached in a ViewHolder tag,
		// while a reused row gets its holder back, so every field below must be set again for each
		// position.
		if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item, null);
            holder = new ViewHolder();
            holder.nameTV = (TextView) convertView.findViewById(R.id.nameTV);
            holder.numberTV = (TextView) convertView.findViewById(R.id.numberTV);
            holder.dateTV = (TextView) convertView.findViewById(R.id.dateTV);
            holder.contactPic = (ImageView) convertView.findViewById(R.id.contactPic);
            holder.blockedPic = (ImageView) convertView.findViewById(R.id.blocked);
            holder.icon_callType = (ImageView) convertView.findViewById(R.id.CallType);
            holder.detailIcon = (ImageView) convertView.findViewById(R.id.detailIcon);
            holder.deleteIcon = (ImageView) convertView.findViewById(R.id.deleteIcon);
            convertView.setTag(holder);
        } else {
        	holder = (ViewHolder) convertView.getTag();
        }

		CallLogModel model = getItem(position);

		holder.nameTV.setText(model.getName());
		holder.numberTV.setText(Util.formatPhoneNumber(model.getNumber()));
		holder.dateTV.setText(model.getDate());
		
		holder.detailIcon.setOnClickListener(this);
		// onClick reads this Integer position to find the entry, while the delete icon carries the
		// model itself.
		holder.detailIcon.setTag(position);
		
		holder.contactPic.setImageBitmap(null);


		holder.deleteIcon.setOnClickListener(this);
		holder.deleteIcon.setTag(model);
		
		// Reset to the normal image because a recycled view may still show the pressed one.
		holder.detailIcon.setImageResource(R.drawable.icon_detail_active);
		if (showBlockOptions){
			holder.detailIcon.setVisibility(View.VISIBLE);
			holder.deleteIcon.setVisibility(View.GONE);
		}else {
			holder.detailIcon.setVisibility(View.GONE);
			holder.deleteIcon.setVisibility(View.VISIBLE);
		}
		
		
		// This overrides the branch above for the detail icon, which is visible only in block mode
		// and only for a number that is not private.
		if (model.isPrivatenumber()  || !showBlockOptions) {
			holder.detailIcon.setVisibility(View.GONE);
		}else{
			holder.detailIcon.setVisibility(View.VISIBLE);
		}
		
		if (position == selected)
			holder.detailIcon.setImageResource(R.drawable.icon_detail);
		
		holder.blockedPic.setVisibility(model.isBlocked() ? View.VISIBLE : View.GONE);
		
		// The placeholder is set first so a recycled row does not keep another contact's picture.
		// The helper is then given the view and the number.
		holder.contactPic.setImageResource(R.drawable.unknow);
		holder.contactPic.setTag(position);
		
		new QuickContactHelper(activity, holder.contactPic, model.getNumber()).addThumbnail();		
		
		// Any other status shows the blocked icon.
		switch (model.getStatus()) {
			case CallLog.Calls.INCOMING_TYPE:
				holder.icon_callType.setImageResource(R.drawable.icon_incoming);
				break;
			case CallLog.Calls.OUTGOING_TYPE:
				holder.icon_callType.setImageResource(R.drawable.icon_outgoing);
				break;
			case CallLog.Calls.MISSED_TYPE:
				holder.icon_callType.setImageResource(R.drawable.icon_misscall);
				break;
			default:
				holder.icon_callType.setImageResource(R.drawable.icon_bloocked);
				break;
		}
		return convertView;
	}

	@Override
	public void onClick(View v) {
		
		// Any tap on a row icon resets the activity's debug tap count.
		activity.setDebugTapCount(0);
		
		switch (v.getId()) {
			case R.id.detailIcon:
				int index = (Integer) v.getTag();
				CallLogModel model = getItem(index);
				String countryCode = Util.filterCC(model.getNumber());				
				boolean validNumber = Util.isValidCountryCode(countryCode);
				// A popup opens only when the icon is not in selected state and block mode is on.
				// The country-code check tells the popup whether the number is valid.
				if(!v.isSelected()){
					if(isShowBlockOptions()){
						lastView = v ;
						((ImageView) v).setImageResource(R.drawable.icon_detail);
						selected = index;
						DropDownPopup pop = new DropDownPopup(activity, model, this);
						pop.setValidNumber(validNumber);
						pop.show(v);
					}
				}
				break;			
			case R.id.deleteIcon:
				// Deletes the entry by id from the stored log, then drops the same object from the
				// adapter and redraws.
				CallLogModel callLog = (CallLogModel) v.getTag();
				CallLogProvider.getInstance(activity).delete(callLog.getId());
				this.remove(callLog);
				this.notifyDataSetChanged(); 
				break;
		}
		
	}
	
	@Override
	public void onItemSelected(final CallLogModel model, int actionid) {
		// Clears the pressed state set in onClick before acting on the choice. The nested REPORT
		// call from the block popup passes through here again.
		selected = -1;
		((ImageView) lastView).setImageResource(R.drawable.icon_detail_active);
		switch (actionid) {
			case Constants.REPORT:
				activity.logEvent(Constants.Flurry.EVT_REPORT);
				Intent intentAlert = new Intent(activity, AlertActivity.class);
				// The alert screen gets the number, call time and duration under these keys.
				intentAlert.putExtra("incoming_number", model.getNumber());
				intentAlert.putExtra("timestamp", model.getTimestamp());
				intentAlert.putExtra("duration", model.getDuration());
				activity.startActivity(intentAlert);
				break;
			case Constants.BLOCK:
				activity.logEvent(Constants.Flurry.EVT_BLOCK);
				// The block popup's callback reloads the activity. The popup is prefilled below
				// before it is shown.
				BlockNoPopup popup  = new BlockNoPopup(activity, new BlockNoPopup.IBlockNoPopupListener() {

				@Override
				public void onItemSelected(BlockNumber blockNumber) {
					activity.reload();
					// A number saved as spam also runs the report path.
					if(blockNumber.isSpam())
						CallLogArrayAdapter.this.onItemSelected(model, Constants.REPORT);
					
				}
			});
				BlockNumber bn = new BlockNumber();
				bn.setVisibleNumber(Util.formatPhoneNumber(model.getNumber()));
				bn.setName(model.isNamePresent() ? model.getName() : "");
				popup.setBlockNumber(bn);
				// The popup is anchored to the activity's root view rather than to the row.
				popup.show(activity.findViewById(android.R.id.content).getRootView());
				break;
			case Constants.LOOK_UP:
				activity.logEvent(Constants.Flurry.EVT_LOOKUP);
				Intent intentCallerId = new Intent(activity, CallerIdActivity.class);
				intentCallerId.putExtra("number", Util.formatPhoneNumber(model.getNumber()));
				activity.startActivity(intentCallerId);
				break;
		}		
	}
	
	
	

	private class ViewHolder {
		TextView nameTV;
		TextView numberTV;
		TextView dateTV;
		ImageView contactPic;
		ImageView blockedPic;
		ImageView icon_callType;
		ImageView detailIcon;
		ImageView deleteIcon;
	}

}
