package net.solmenex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.taldemex.R;

import net.solmenex.mobile.db.block.BlockNumberProvider;
import net.solmenex.mobile.model.BlockNumber;
import net.solmenex.mobile.ui.BlockedNumberActivity;

import org.junit.Test;

/**
 * The block list: the user's own list and the server's top spammers.
 */
public class BlockListTest extends AppTestCase {

	private static final String NUMBER = "2125550100";

	/** Row i as the list's adapter builds it. */
	private static View row(ListView list, int i) {
		// With a null convertView the adapter builds a fresh row each time, so the row shows the
		// adapter's current data rather than a recycled view.
		return list.getAdapter().getView(i, null, list);
	}

	private static void type(View root, int id, String value) {
		((EditText) root.findViewById(id)).setText(value);
	}

	@Test
	public void addEditAndDeleteInMyBlockList() {
		BlockedNumberActivity activity = start(BlockedNumberActivity.class);
		ListView list = (ListView) activity.findViewById(R.id.listView);
		click(activity, R.id.btnAdd);
		View form = popup().getContentView();
		type(form, R.id.TextFieldPhone, NUMBER);
		type(form, R.id.TextFieldComment, "robocalls");
		// The report checkbox is what makes the stored entry come out with isSpam true.
		click(form, R.id.checkBoxReport);
		click(form, R.id.btn_Block);
		assertFalse(popup().isShowing());

		// An empty name falls back to the number as typed in the field.
		BlockNumber stored = BlockNumberProvider.getInstance(app).isPresentInPBList(NUMBER);
		// The expected value is read back from the field rather than taken from NUMBER, since it
		// is compared against what the field holds.
		String shown = text(form, R.id.TextFieldPhone);
		assertEquals(shown, stored.getName());
		assertEquals(shown, stored.getVisibleNumber());
		assertEquals("robocalls", stored.getNotes());
		assertTrue(stored.isSpam());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(shown, text(row(list, 0), R.id.nameTV));

		click(row(list, 0), R.id.editIcon);
		form = popup().getContentView();
		assertEquals(shown, text(form, R.id.TextFieldPhone));
		type(form, R.id.TextFieldName, "Acme Loans");
		click(form, R.id.btn_Block);
		// The edit replaces the stored entry rather than adding a second one: load(false) still
		// returns one entry.
		assertEquals("Acme Loans", BlockNumberProvider.getInstance(app).isPresentInPBList(NUMBER).getName());
		assertEquals(1, BlockNumberProvider.getInstance(app).load(false).size());
		assertEquals("Acme Loans", text(row(list, 0), R.id.nameTV));

		// The row's delete removes the entry from the adapter and from the store, and isPresent
		// then returns null.
		click(row(list, 0), R.id.btn_delete);
		assertEquals(0, list.getAdapter().getCount());
		assertNull(BlockNumberProvider.getInstance(app).isPresent(NUMBER));
	}

	@Test
	public void topSpammersTabAndPhoneLinkOffersThePopup() {
		BlockNumber spammer = new BlockNumber();
		spammer.setVisibleNumber("(312) 555-0199");
		spammer.setName("Top Spammer");
		// A non-local entry does not appear on the default tab, as the count of 0 shows, and it
		// shows up only after switching to the top-spammers tab.
		spammer.setLocal(false);
		spammer.setShowId(1);
		BlockNumberProvider.getInstance(app).store(spammer, false);

		Intent intent = new Intent(app, BlockedNumberActivity.class).setData(Uri.parse("callblocker://block?phone=" + NUMBER));
		BlockedNumberActivity activity = start(BlockedNumberActivity.class, intent);
		ListView list = (ListView) activity.findViewById(R.id.listView);
		assertEquals(0, list.getAdapter().getCount());
		click(activity, R.id.tab_topspammers);
		assertEquals(1, list.getAdapter().getCount());
		View row = row(list, 0);
		assertEquals("Top Spammer", text(row, R.id.nameTV));
		assertTrue(text(row, R.id.dateTV).startsWith("Added: "));
		// Rows on the top-spammers tab hide the edit and delete controls.
		assertEquals(View.GONE, row.findViewById(R.id.editIcon).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.btn_delete).getVisibility());

		// The ?phone= link offers the block popup for that number 500 ms after the start.
		assertNull(popup());
		// The plain idle inside start did not run the delayed post; idleFor2s moves the clock past
		// it.
		idleFor2s();
		assertTrue(popup().isShowing());
		assertEquals(NUMBER, text(popup().getContentView(), R.id.TextFieldPhone));
	}
}
