/*
 * Shows a student's weekly class timetable. On create it shows a progress dialog and starts a
 * background task that posts the student ID from the intent extras to a server and stores the
 * returned rows, while it builds a left column of period labels. When the task ends it messages a
 * UI-thread handler, which closes the dialog and places one colored block per row into the day
 * column and period offset given by the row's fields. Tapping a block opens the detail screen with
 * that row's fields as extras, and a failed request shows a retry dialog that restarts the task.
 */
package tw.edu.pu.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import tw.edu.pu.resource.ServerResource;
import tw.edu.pu.tool.ImageTool;
import tw.edu.pu.view.BorderTextView;
import tw.edu.pu.view.GridTextView;

public class MyScheduledClassActivity extends BasicActivity {

	private static final String TAG = MyScheduledClassActivity.class
			.getSimpleName();
	private String url; // 連線網址
	private Bundle bundle;
	private MyApplication globalVariable;
	private ArrayList<HashMap<String, String>> serverDataList;
	private final int CLOSE_PROGRESSBAR = 10;
	/**
	 * Period ids in display order, parallel to timeNameAry; "99" is the noon slot placed between
	 * periods 4 and 5, so a row's position in this array, not its id, gives its vertical offset.
	 */
	private String[] timeIdAry = { "1", "2", "3", "4", "99", "5", "6", "7",
			"8", "9", "10", "11", "12", "13" };
	private String[] timeNameAry = { "1\n08:10\n09:00", "2\n09:10\n10:00",
			"3\n10:10\n11:00", "4\n11:10\n12:00", "午\n12:10\n13:00",
			"5\n13:10\n14:00", "6\n14:10\n15:00", "7\n15:10\n16:00",
			"8\n16:10\n17:00", "9\n17:10\n18:00", "10\n18:05\n18:55",
			"11\n19:00\n19:50", "12\n19:55\n20:45", "13\n20:50\n21:40" };
	/**
	 * One container per day, Monday to Saturday; a row with day "n" goes into slot n-1.
	 */
	private RelativeLayout[] columnAry = new RelativeLayout[6];
	private String[] weekNameAry = { "(一)", "(二)", "(三)", "(四)", "(五)", "(六)" };
	/**
	 * Cache from a block's text to its random color, kept as a decimal int string, so repeated
	 * courses with identical text share one color.
	 */
	private HashMap<String, String> colorMap = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate Start");
		super.onCreate(savedInstanceState);
		bundle = this.getIntent().getExtras();
		setTitle(getResources().getString(R.string.my_icon_title2));
		globalVariable = (MyApplication) getApplication();
		url = getResources().getString(R.string.URL_MYCLASS);

		// The dialog stays up until the handler receives the task's message.
		progressDialog.show();
		new GetServerData().execute(1000);

		initGrid();
		Log.d(TAG, "onCreate End");
	}

	private void initGrid() {
		GridTextView gridTextView = (GridTextView) this.findViewById(R.id.test);
		gridTextView.setContext(this);
		gridTextView.setPad(isPad);
		// Seven equal columns: the period labels plus the six day columns.
		gridTextView.setWidthWeightAry(new int[] { 1, 1, 1, 1, 1, 1, 1 });

		LinearLayout verticalLayout = (LinearLayout) this
				.findViewById(R.id.column1);

		columnAry[0] = (RelativeLayout) this.findViewById(R.id.column2);
		columnAry[1] = (RelativeLayout) this.findViewById(R.id.column3);
		columnAry[2] = (RelativeLayout) this.findViewById(R.id.column4);
		columnAry[3] = (RelativeLayout) this.findViewById(R.id.column5);
		columnAry[4] = (RelativeLayout) this.findViewById(R.id.column6);
		columnAry[5] = (RelativeLayout) this.findViewById(R.id.column7);

		for (int i = 0; i < timeIdAry.length; i++) {
			// Each label row is 120dp tall, matching the 120dp step used for course offsets; on a
			// pad the width is a seventh of the screen, on a phone 50dp minus one pixel.
			verticalLayout.addView(getTextView(i),
					isPad ? display.getWidth() / 7
							: ImageTool.dip2px(this, 50) - 1,
					ImageTool.dip2px(this, 120));
		}
	}

	public TextView getTextView(int idIndex) {
		TextView textview = new TextView(this);
		textview.setTextColor(Color.BLUE);
		textview.setText(timeNameAry[idIndex]);
		textview.setGravity(Gravity.CENTER);
		return textview;
	}

	public int getWeekNameAryIndex(String weekName) {
		for (int i = 0; i < weekNameAry.length; i++) {
			if (weekName.equals(weekNameAry[i]))
				return i;
		}
		// An unknown name falls back to index 0, Monday.
		return 0;
	}

	public int getStartIndex(String hours) {
		for (int i = 0; i < timeIdAry.length; i++) {
			if (hours.equals(timeIdAry[i]))
				return i;
		}
		// Unmatched hours fall back to index 0, so such a course is drawn in the first row.
		return 0;
	}

	private class GetServerData extends AsyncTask<Integer, Integer, String> {

		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			// Runs off the UI thread, so the list is stored in the field and the handler is told
			// afterward; the field is assigned before the message is sent, so showList sees the
			// new list.
			serverDataList = readServerDataList();
			handler.sendEmptyMessage(CLOSE_PROGRESSBAR);

			return "更新完成";
		}

		public void onPostExecute(String result) {
			super.onPostExecute(result);
		}

	}

	/**
	 * Created on the UI thread, so handleMessage runs there and may touch views that the
	 * background task cannot.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			switch (msg.what) {
			case CLOSE_PROGRESSBAR:
				showList();
				break;
			// Sent by readServerDataList when the request throws.
			case 3000:
				progressDialog.dismiss();
				new AlertDialog.Builder(MyScheduledClassActivity.this)
						.setTitle("目前連線錯誤")
						.setMessage("選擇重新連線或取消連線")
						.setPositiveButton("重新連線",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// 用來點選後要執行的事情
										progressDialog.show();
										// A fresh task object is needed because an AsyncTask
										// instance can execute only once.
										new GetServerData().execute(1000);
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// 什麼都不做
									}
								}).show();
				break;
			}
			super.handleMessage(msg);
		}
	};

	// 依星期分類
	private void showList() {

		int intWeek = 1;
		// Passes over the whole list once per day 1 to 6, so blocks are added day by day; rows
		// whose day is outside 1 to 6 are never drawn.
		while (intWeek <= 6) {
			for (HashMap<String, String> map : serverDataList) {
				if (("" + intWeek).equals(map.get("day")))
					processClassData(map);

			}
			intWeek++;
		}
	}

	private void processClassData(HashMap<String, String> map) {
		StringBuffer sb = new StringBuffer();
		String intDay = map.get("day");
		String strHours = map.get("hours");
		sb.append(map.get("cusName") + "\n");
		sb.append(map.get("classroom") + "\n");
		sb.append("\n");
		// Blocks are 2dp taller than a 120dp row.
		RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(
				isPad ? display.getWidth() / 7 : ImageTool.dip2px(this, 80),
				/* 120是button長度 */
				ImageTool.dip2px(this, 120) + ImageTool.dip2px(this, 2));
		// Example: hours "5" sits at index 5 because the noon slot "99" is index 4, giving a top
		// margin of 5 × 120dp, the sixth row.
		layoutParams1.topMargin = ImageTool.dip2px(this, 120)
				* getStartIndex(strHours);
		// The day field must parse as an integer from 1 to 6 here.
		columnAry[(Integer.parseInt(intDay) - 1)].addView(
				addNewCourseBtn(sb.toString(), map), layoutParams1);

	}

	// 自訂button
	private View addNewCourseBtn(String text, final HashMap<String, String> map) {
		RelativeLayout relativelayout = new RelativeLayout(this);

		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		relativelayout.setLayoutParams(linearParams); // 使用LinearLayout.LayoutParams對控件layout進行裝載

		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, ImageTool.dip2px(this, 10));

		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		params2.topMargin = ImageTool.dip2px(this, 10);

		// Each channel is (int)(255*random+1), so 1 to 255; the packed int is stored as a string
		// and parsed back below.
		if (colorMap.get(text) == null) {
			colorMap.put(
					text,
					""
							+ Color.rgb(
									(int) (255 * Math.random() + 1),
									(int) (255 * Math.random() + 1),
									(int) (255 * Math.random() + 1)));
		}
		int intcolor = Integer.parseInt(colorMap.get(text));

		ImageView imageView1 = new ImageView(this);
		imageView1.setBackgroundColor(intcolor);
		BorderTextView button = new BorderTextView(this);
		button.setColor(intcolor);
		// White at 80% opacity (alpha 204) is drawn behind the course text.
		button.setBackgroundColor(Color.argb((int) (255 * 0.8), 255, 255, 255));
		button.setText(text);
		button.setGravity(Gravity.CENTER);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 課程詳細資料
				Intent intent = new Intent(MyScheduledClassActivity.this, MyScheduledClassDetailActivity.class);
				// Every field of the row becomes a string extra, which the detail screen reads by
				// key.
				for (String key : map.keySet())
					intent.putExtra(key, map.get(key));
				startActivity(intent);
			}

		});

		// The 10dp colored strip sits at the top and the text block fills the rest below its 10dp
		// top margin.
		params1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params2.addRule(RelativeLayout.CENTER_IN_PARENT);
		relativelayout.addView(imageView1, params1);
		relativelayout.addView(button, params2);

		return relativelayout;
	}

	@Override
	protected int getLayoutId() {
		return isPad ? R.layout.my_class_schedule_page_pad
				: R.layout.my_class_schedule_page_phone;
	}

	private ArrayList<HashMap<String, String>> readServerDataList() {
		// With no network, sends 2000 to the base class's mainHandler and returns an empty list,
		// so showList draws nothing.
		if (!isNetworkAlive()) {
			mainHandler.sendEmptyMessage(2000);
			return new ArrayList<HashMap<String, String>>();
		}
		ServerResource serverResource = ServerResource
				.getInstance(getApplicationContext());
		HashMap<String, String> data;
		ArrayList<HashMap<String, String>> serverList = new ArrayList<HashMap<String, String>>();
		try {

			data = new HashMap<String, String>();
			data.put("method", "post");
			data.put("account", bundle.getString("studentID"));
			serverList = serverResource.readServerData(url, data);
		} catch (Exception e) {
			// On any failure the retry dialog is requested and the empty list made above is
			// returned.
			handler.sendEmptyMessage(3000);
		}

		return serverList;

	}
}
