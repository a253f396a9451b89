/*
 * Looks up who owns a phone number and keeps a list of past lookups. create takes the number from
 * the launching intent and shows it in a formatted field. It then builds the list adapter, fills
 * it from LookUpNumberProvider and runs the lookup without alerts; the add button reruns it with
 * alerts. fetchNumbers shows matching device contacts if any exist and otherwise sends request 0,
 * whose reply onTaskOk stores through the provider before the list is rebuilt from it. The delete
 * button removes an entry from both the adapter and the provider.
 */
package net.solmenex.mobile.ui;

import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taldemex.R;

import java.util.ArrayList;
import java.util.Hashtable;

import net.solmenex.mobile.adapter.ContactAdapter;
import net.solmenex.mobile.db.lookup.LookUpNumberProvider;
import net.solmenex.mobile.model.BlockNumber;
import net.solmenex.mobile.utils.Constants.Webservice;
import net.solmenex.mobile.utils.ContentUtils;
import net.solmenex.mobile.utils.DeviceUuidFactory;
import net.solmenex.mobile.utils.Util;

import org.json.JSONObject;

public class CallerIdActivity extends CallBlockToolBarActivity implements View.OnClickListener {

	private ListView listView;
	/**
	 * Starts empty, so the field gets "" when the intent carries neither a number extra nor a
	 * phone query parameter.
	 */
	private String number = "";
	private EditText numberField;
	private ContactAdapter adapter;
	private TextView historyText;

	@Override
	public void create(Bundle savedInstanceState) {

		setContentView(R.layout.activity_caller_id);

		findViewById(R.id.tab_calledId).setSelected(true);

		historyText = (TextView) findViewById(R.id.find_history_tv);

		if (getIntent() != null && getIntent().getExtras() != null) {
			number = getIntent().getExtras().getString("number");
			if (number == null) {
				number = "";
			}
		}
		// Runs after the extras check, so a non-empty phone query parameter on the intent's data
		// URI wins over the number extra.
		if (getIntent() != null) {
			Uri uri = getIntent().getData();
			if (uri != null) {
				String phone = uri.getQueryParameter("phone");
				if (phone != null && phone.length() > 0) {
					number = phone;
				}
			}
		}

		numberField = (EditText) findViewById(R.id.TextField);
		numberField.setText(number);
		numberField.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

		findViewById(R.id.btnAdd).setOnClickListener(this);

		// The adapter must exist before loadExisting and fetchNumbers, which both write to it.
		initCallIdListView();

		loadExisting();

		// Passing false means a missing or malformed prefilled number raises no alert when the
		// screen opens.
		fetchNumbers(false);
	}

	private void loadExisting() {
		// Appends rather than replaces; callers clear the adapter first, or add contact matches
		// first so they stay on top.
		adapter.addAll(LookUpNumberProvider.getInstance(this).load());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btnAdd:
				fetchNumbers(true);
				// Hidden while the field may still have focus: once focus is cleared, no view has it.
				Util.hideKeyBoard(this);
				findViewById(R.id.TextField).clearFocus();
				break;
			case R.id.btn_delete:
				// The clicked delete view must carry its BlockNumber as the tag. Deleting it from
				// the provider too keeps the next loadExisting from bringing it back.
				BlockNumber blockNumber = (BlockNumber) view.getTag();
				adapter.remove(blockNumber);
				LookUpNumberProvider.getInstance(this).delete(blockNumber);
				adapter.notifyDataSetChanged();
				break;
		}
	}

	private void initCallIdListView() {
		adapter = new ContactAdapter(this, this);
		adapter.setEditIcon(true);
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);
	}

	private void fetchNumbers(boolean showAlert) {
		String lookupNumber = numberField.getText().toString().trim();
		// Accepted values are 10 characters long, or 11 characters starting with '1'. For example,
		// 11 characters starting with '4' reach the second branch and are rejected.
		String fullNumber = Util.filterCC(lookupNumber) + Util.filterNumber(lookupNumber);

		if (fullNumber.length() < 10 || fullNumber.length() > 11) {
			if (showAlert)
				showAlert(getTextById(R.string.Valid_number));
		} else if (fullNumber.length() == 11 && fullNumber.charAt(0) != '1') {
			if (showAlert)
				showAlert(getTextById(R.string.Valid_number));
		} else {
			ArrayList<BlockNumber> existing = ContentUtils.loadContacts(this, Util.filterNumber(lookupNumber));
			// The web lookup is sent only when no device contact matches the filtered number; the
			// reply arrives in onTaskOk as id 0.
			if (existing.size() == 0) {
				Hashtable<String, String> properties = new Hashtable<String, String>();
				properties.put("R", Webservice.API_PATH_LOOKUP_NUMBER);
				properties.put("phone", fullNumber);
				properties.put("uuid", new DeviceUuidFactory(this).getDeviceUuid().toString());
				executeRequest(0, Webservice.API_PATH_LOOKUP_NUMBER, null, properties, true);
			} else {
				// Contact matches go first, then the stored lookups appended by loadExisting.
				adapter.clear();
				adapter.addAll(existing);
				loadExisting();
			}
		}
	}

	@Override
	protected void onTaskOk(int id, Object tag, JSONObject jObject) throws Exception {
		switch (id) {
			case 0:
				// isNull is true both when the key is absent and when it holds JSON null, so
				// either case reports not found and stores nothing.
				JSONObject jsonObj = jObject.isNull("lookupnumber") ? null : jObject.getJSONObject("lookupnumber");
				if (null == jsonObj) {
					historyText.setText(getTextById(R.string.find_name_his_not_found));
					showAlert(getTextById(R.string.nameNotFound));
					break;
				} else {
					historyText.setText(getTextById(R.string.find_name_his));
				}
				BlockNumber blockNumber = new BlockNumber();
				blockNumber.setVisibleNumber(Util.formatPhoneNumber(jsonObj.getString("phone")));
				blockNumber.setName(jsonObj.getString("name"));
				blockNumber.setTimestamp(Util.getServerTimeStamp(jsonObj.getString("timestamp")));
				blockNumber.setTimestamp(System.currentTimeMillis());

				// Stored before the list is rebuilt, so the new result shows among the other saved
				// lookups.
				LookUpNumberProvider.getInstance(this).store(blockNumber);
				adapter.clear();
				loadExisting();
				break;
		}
	}
}
