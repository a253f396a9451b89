/*
 * Shows blocked-number entries as list rows with number, name, timestamp and a contact thumbnail.
 * Delete taps go to the listener passed in by the caller. Edit taps open a BlockNoPopup for the
 * tapped entry, and its callback only redraws the list. The flags added, hideDelete and editIcon
 * are read on each getView, so they take effect on the next redraw.
 */
package net.solmenex.mobile.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldemex.R;

import java.util.ArrayList;

import net.solmenex.mobile.model.BlockNumber;
import net.solmenex.mobile.popup.BlockNoPopup;
import net.solmenex.mobile.ui.BaseForm;
import net.solmenex.mobile.utils.QuickContactHelper;
import net.solmenex.mobile.utils.Util;

public class  ContactAdapter extends ArrayAdapter<BlockNumber> implements View.OnClickListener, BlockNoPopup.IBlockNoPopupListener {
	
	private boolean added;
	private boolean hideDelete;
	private boolean editIcon;

	public boolean isAdded() {
		return added;
	}

	public void setAdded(boolean added) {
		this.added = added;
	}
	public void setHideDelete(boolean hideDelete) {
		this.hideDelete = hideDelete;
	}
	public boolean isEditIcon() {
		return editIcon;
	}

	public void setEditIcon(boolean editIcon) {
		this.editIcon = editIcon;
	}

	private View.OnClickListener clickListener;
    private BaseForm context;


    /**
     * The BaseForm serves as adapter context, popup owner and thumbnail source. clickListener
     * handles delete taps.
     */
    public ContactAdapter(BaseForm context, View.OnClickListener clickListener ) {
        super(context, R.layout.contact_item);
        this.clickListener = clickListener;
        this.context = context;
    }


	public void addAll(ArrayList<BlockNumber> blockNumbers) {
		for (int i=0; i<blockNumbers.size(); i++) {
			this.add(blockNumbers.get(i));
		}
	}


	@Override
	public View getView(int position,  View convertView,ViewGroup parent) {
		ViewHolder holder;
		// Recycled rows reuse their cached ViewHolder, so visibility and text are set again for
		// every position.
		if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.contact_item, null);
            holder = new ViewHolder();
            holder.phoneNo = (TextView) convertView.findViewById(R.id.PhoneNo);
            holder.nameTV = (TextView) convertView.findViewById(R.id.nameTV);
            holder.dateTV = (TextView) convertView.findViewById(R.id.dateTV);
            holder.profilePic = (ImageView) convertView.findViewById(R.id.contactPic);
            holder.blockedPic = (ImageView) convertView.findViewById(R.id.blocked);
            holder.btn_delete =(ImageView) convertView.findViewById(R.id.btn_delete);  
            holder.editIcon =(ImageView) convertView.findViewById(R.id.editIcon); 
            convertView.setTag(holder);
        } else {
        	holder = (ViewHolder) convertView.getTag();
        }

		if (!editIcon) {
			holder.editIcon.setVisibility(View.VISIBLE);
		} else {
			holder.editIcon.setVisibility(View.GONE);
		}
		// hideDelete true removes the delete button from every row.
		if (!hideDelete) {
			holder.btn_delete.setVisibility(View.VISIBLE);
		} else {
			holder.btn_delete.setVisibility(View.GONE);
		}
        BlockNumber model = getItem(position);
        holder.phoneNo.setText(model.getVisibleNumber());
        holder.nameTV.setText(model.getName());
        // With added set, the entry's timestamp reads as "Added: " followed by the formatted date.
        if (added) {
        	holder.dateTV.setText("Added: "+Util.getDateTime(model.getTimestamp()));
		} else {
			holder.dateTV.setText(Util.getDateTime(model.getTimestamp()));
		}
        // Both icons carry the entry as their tag. onClick here reads it for editing, and the
        // caller's listener reads it for deleting.
        holder.editIcon.setOnClickListener(this);
        holder.editIcon.setTag(model);
       
        holder.btn_delete.setTag(model);
        holder.btn_delete.setOnClickListener(clickListener);

        // Every row in this list hides the blocked badge and starts from the placeholder picture
        // before the helper gets the view.
        holder.blockedPic.setVisibility(View.GONE);
        holder.profilePic.setImageResource(R.drawable.unknow);
        new QuickContactHelper(context, holder.profilePic, model.getVisibleNumber()).addThumbnail();
		return convertView;
	}

	@Override
	public void onClick(View v) {
		// The popup edits the tapped entry and is anchored to the edit icon. Its result comes back
		// to onItemSelected.
		BlockNoPopup popup = new BlockNoPopup(context, this);		
		BlockNumber blockableNumber = (BlockNumber) v.getTag();		
		popup.setBlockNumber(blockableNumber);
		popup.show(v);		
	}

	/**
	 * The adapter's list is left unchanged, so the rows redraw from whatever the entry objects now
	 * hold.
	 */
	@Override
	//Edit and delete then refresh page
	public void onItemSelected(BlockNumber blocknumber) {
		notifyDataSetChanged();	
	}
	private class ViewHolder {
		TextView phoneNo;
		TextView nameTV;
		TextView dateTV;
		ImageView profilePic;
		ImageView blockedPic;
		ImageView btn_delete;
        ImageView editIcon;

	}
}
