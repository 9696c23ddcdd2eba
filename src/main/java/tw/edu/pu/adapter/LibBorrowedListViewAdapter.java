package tw.edu.pu.adapter;

import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

import tw.edu.pu.act.LibBorrowedActivity;

/**
 * The account's loans: each row binds its title and due date to the row's text views.
 */
public class LibBorrowedListViewAdapter extends SimpleAdapter {

	public LibBorrowedListViewAdapter(LibBorrowedActivity context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
}
