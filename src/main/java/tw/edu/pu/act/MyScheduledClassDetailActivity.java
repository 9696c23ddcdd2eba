/*
 * Shows one course's details from the extras passed by the timetable screen, using cosCName as the
 * title and filling six labels with term, course id, Chinese and English names, credits, and
 * schedule with location.
 */
package tw.edu.pu.act;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import java.text.DecimalFormat;

public class MyScheduledClassDetailActivity extends BasicActivity {
	private static final String TAG = MyScheduledClassDetailActivity.class
			.getSimpleName();
	private Bundle bundle;
	private DecimalFormat mFormatter = new DecimalFormat("#");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate Start");
		super.onCreate(savedInstanceState);
		display = getWindowManager().getDefaultDisplay();
		bundle = this.getIntent().getExtras();
		setTitle(bundle.getString("cosCName"));
		showList();
		Log.d(TAG, "onCreate End");
	}

	private void showList() {
		TextView title1 = (TextView) findViewById(R.id.title1);
		TextView title2 = (TextView) findViewById(R.id.title2);
		TextView title3 = (TextView) findViewById(R.id.title3);
		TextView title4 = (TextView) findViewById(R.id.title4);
		TextView title5 = (TextView) findViewById(R.id.title5);
		TextView title6 = (TextView) findViewById(R.id.title6);

		title1.setText("學年期:" + bundle.getString("smtr") + "\n");
		title2.setText("課程代號:" + bundle.getString("cosID") + "\n");
		title3.setText("課程名稱(中文):" + bundle.getString("cosCName") + "\n");
		title4.setText("課程名稱(英文):" + bundle.getString("cosEName") + "\n");
		// cosCredit must be a numeric string; the "#" pattern drops decimals, so "3.0" shows as
		// "3" and "2.5" rounds half-even to "2".
		title5.setText("課程學分數:"
				+ mFormatter.format(Double.valueOf(bundle.getString("cosCredit")))
				+ "\n");
		title6.setText("週節與課程地點:" + bundle.getString("schdTime") + "\n");

	}

	@Override
	protected int getLayoutId() {
		return R.layout.my_class_schedule_detail_page;
	}
}
