/*
 * Lists the calendar events that start from now on, earliest first, as two-line rows: the title,
 * then the start time with the location after it. onCreate sets the title and finds the list, and
 * showList queries the calendar provider once and binds the rows, so the list is not refreshed
 * while the screen stays open.
 */
package tw.edu.pu.act;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.Log;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * 行事曆: 列出手機行事曆中即將到來的活動
 */
public class CalendarActivity extends BasicActivity {
	private static final String TAG = CalendarActivity.class.getSimpleName();
	private ListView lv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate Start");
		super.onCreate(savedInstanceState);
		setTitle(getResources().getString(R.string.icon_title_13));
		lv = (ListView) findViewById(R.id.listView);
		showList();
		Log.d(TAG, "onCreate End");
	}

	/**
	 * 讀取現在以後的活動，依開始時間排序
	 */
	private void showList() {
		ArrayList<HashMap<String, String>> eventList = new ArrayList<HashMap<String, String>>();
		// The start time is shown to the minute, in the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		String[] projection = new String[] {CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART,
				CalendarContract.Events.EVENT_LOCATION};
		// DTSTART holds UTC milliseconds, so comparing it with currentTimeMillis keeps events
		// starting at or after this moment. The projection order fixes the column indexes read
		// below: 0 title, 1 start, 2 location.
		Cursor cursor = getContentResolver().query(CalendarContract.Events.CONTENT_URI, projection,
				CalendarContract.Events.DTSTART + " >= ?", new String[] {String.valueOf(System.currentTimeMillis())},
				CalendarContract.Events.DTSTART + " ASC");
		// A null cursor leaves eventList empty, and an empty adapter is still set.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("title", cursor.getString(0));
				String location = cursor.getString(2);
				// When isEmpty(location) holds, the time stands alone; otherwise one space and the
				// location follow it.
				map.put("time", sdf.format(new Date(cursor.getLong(1))) + (isEmpty(location) ? "" : " " + location));
				eventList.add(map);
			}
			cursor.close();
		}
		Log.d(TAG, "eventList size is " + eventList.size());
		lv.setAdapter(new SimpleAdapter(this, eventList, R.layout.calendar_list_item,
				new String[] {"title", "time"}, new int[] {R.id.title1, R.id.title2}));
	}

	@Override
	protected int getLayoutId() {
		return R.layout.calendar_page;
	}
}
