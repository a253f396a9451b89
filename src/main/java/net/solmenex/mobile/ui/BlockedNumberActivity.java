/*
 * Lists stored block numbers from BlockNumberProvider in one ContactAdapter. The list is reloaded
 * for whichever tab is selected after each tab switch, delete and popup callback. New numbers are
 * added through BlockNoPopup, opened by the add button or opened automatically with the number
 * filled in when the launching URI carries a non-empty phone query parameter.
 */
package net.solmenex.mobile.ui;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.taldemex.R;

import net.solmenex.mobile.adapter.ContactAdapter;
import net.solmenex.mobile.db.block.BlockNumberProvider;
import net.solmenex.mobile.model.BlockNumber;
import net.solmenex.mobile.popup.BlockNoPopup;
import net.solmenex.mobile.utils.Constants.Flurry;

/**
 * Two tabs share one adapter. The "my block list" tab loads load(false), and the top spammers tab
 * loads load(true) without edit and delete icons, and dates its rows "Added: ".
 */
public class BlockedNumberActivity extends CallBlockToolBarActivity implements
		View.OnClickListener, BlockNoPopup.IBlockNoPopupListener {
	private ContactAdapter adapter;
	private ListView listView;

	@Override
	public void create(Bundle savedInstanceState) {
		setContentView(R.layout.activity_test);
		findViewById(R.id.tab_myblock_list).setOnClickListener(this);
		findViewById(R.id.tab_topspammers).setOnClickListener(this);
		setupListener();
		initListView();
		findViewById(R.id.tab_Blocked).setSelected(true);
		// Neither tab is selected yet, so this simulated click passes the guard and does the first
		// load of the user's block list.
		onClick(findViewById(R.id.tab_myblock_list));
		if (getIntent() != null) {
			Uri uri = getIntent().getData();
			if (uri != null) {
				final String phone = uri.getQueryParameter("phone");
				if (phone != null && phone.length() > 0) {
					// Waits 500 ms before showing the popup, anchored to the tab view.
					findViewById(R.id.tab_myblock_list).postDelayed(new Runnable() {

						@Override
						public void run() {
							BlockNoPopup popup = new BlockNoPopup(BlockedNumberActivity.this, BlockedNumberActivity.this);
							BlockNumber blockNumber = new BlockNumber();
							blockNumber.setVisibleNumber(phone);
							popup.setBlockNumber(blockNumber);
							popup.show(findViewById(R.id.tab_myblock_list));
						}
					}, 500);
				}
			}
		}
	}

	private void setupListener() {
		findViewById(R.id.btnAdd).setOnClickListener(this);
	}

	private void initListView() {
		initializeListView();
		adapter = new ContactAdapter(this, this);
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnAdd:
			logEvent(Flurry.EVT_BLOCK);
			BlockNoPopup popup = new BlockNoPopup(this, this);
			popup.show(v);
			break;
		case R.id.tab_myblock_list:
			// Tapping the tab that is already active is ignored, so the list is not reloaded.
			if (!v.isSelected()) {
				findViewById(R.id.tab_topspammers).setSelected(false);
				adapter.setEditIcon(false);
				adapter.setHideDelete(false);
				adapter.setAdded(false);
				adapter.notifyDataSetChanged();
				v.setSelected(true);
				load(false);
			}
			break;
		case R.id.tab_topspammers:
			if (!v.isSelected()) {
				findViewById(R.id.tab_myblock_list).setSelected(false);
				v.setSelected(true);
				adapter.setEditIcon(true);
				adapter.setAdded(true);
				adapter.setHideDelete(true);
				adapter.notifyDataSetChanged();
				load(true);
			}
			break;
		case R.id.btn_delete:
			// The delete button's tag must hold the BlockNumber of its row.
			BlockNumber blockedNumber = (BlockNumber) v.getTag();
			BlockNumberProvider.getInstance(this).delete(blockedNumber);
			// Reloads whichever tab is now selected so that the deleted row disappears.
			load(findViewById(R.id.tab_topspammers).isSelected());
			break;
		default:
			break;
		}
	}

	private void load(boolean topSpammers) {
		// Clearing first stops rows from the other tab or from an earlier load from piling up.
		adapter.clear();
		adapter.addAll(BlockNumberProvider.getInstance(this).load(topSpammers));
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemSelected(BlockNumber blockNumber) {
		// Popup listener callback: reloads the list for whichever tab is selected.
		load(findViewById(R.id.tab_topspammers).isSelected());
	}
}
