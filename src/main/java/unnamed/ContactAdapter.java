package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.suntek.contact.view.QuickAlphabeticBar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contact rows (name over number) in the given order, which is by sort key. Gives the letter bar
 * the first row of each letter.
 */
public class ContactAdapter extends BaseAdapter {
	private Context context;
	private List<ContactInfo> contacts;

	public ContactAdapter(Context context, List<ContactInfo> contacts, QuickAlphabeticBar alphabeticBar) {
		this.context = context;
		this.contacts = contacts;

		Map<String, Integer> alphaIndexer = new HashMap<String, Integer>();
		for (int i = 0; i < contacts.size(); i++) {
			String letter = getAlpha(contacts.get(i).getSortKey());
			if (!alphaIndexer.containsKey(letter)) {
				alphaIndexer.put(letter, i);
			}
		}
		alphabeticBar.setAlphaIndexer(alphaIndexer);
	}

	/**
	 * The first letter of the sort key (its pinyin for Chinese names), upper case; "#" for any
	 * other start.
	 */
	static String getAlpha(String sortKey) {
		if (sortKey == null || sortKey.length() == 0) {
			return "#";
		}
		char c = Character.toUpperCase(sortKey.charAt(0));
		if (c >= 'A' && c <= 'Z') {
			return String.valueOf(c);
		}
		return "#";
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		ContactInfo contact = contacts.get(position);
		((TextView) view.findViewById(android.R.id.text1)).setText(contact.getName());
		((TextView) view.findViewById(android.R.id.text2)).setText(contact.getPhone());
		return view;
	}
}
