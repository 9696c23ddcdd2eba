/*
 * Builds a score table from a list of course records passed in the launching intent. onCreate
 * reads the records, then initGrid sets cell sizes and finds the column views, and only then can
 * showList fill them, since it uses what initGrid found. Column one is a LinearLayout that stacks
 * labels in the order added, while the other five are RelativeLayouts where each cell is placed by
 * a top margin of row index times cell height. Rows are one header, one per course, then five
 * summary rows, so the table spans the record count plus six rows.
 */
package tw.edu.pu.act;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import tw.edu.pu.tool.ImageTool;
import tw.edu.pu.view.ScoreGridTextView;

public class ScoreDetailActivity extends BasicActivity
{
	private static final String TAG = ScoreDetailActivity.class.getSimpleName();
	
	private ScoreGridTextView grid;
	/**
	 * Cell size in dp; every layout use converts it to pixels with ImageTool.dip2px, and on pads
	 * initGrid replaces the width.
	 */
	private int cellHeight = 80;
	private int cellWidth = 100;
	/**
	 * Slots 1 to 5 hold the RelativeLayout columns two to six; column one is a LinearLayout
	 * fetched separately in showList.
	 */
	private RelativeLayout [] columnAry = new RelativeLayout[6];
	private int colNum = 6;
	private Bundle bundle;
	private ArrayList<HashMap<String, String>> serverDataList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreate Start");
		super.onCreate(savedInstanceState);
		bundle = getIntent().getExtras();
		setTitle(bundle.getString("title"));
	     // Requires intent extras holding a "title" string and a serializable "serverDataList" of
	     // string maps, one map per course.
	     serverDataList = ((ArrayList<HashMap<String, String>>)bundle.getSerializable("serverDataList"));
	    
	    initGrid();
	    showList();
	    
	    Log.d(TAG, "onCreate End");
	}
	
	private void initGrid()
	{
		
		grid = (ScoreGridTextView) findViewById(R.id.test);
		grid.setContext(this);
		grid.setPad(isPad);
		if(isPad)
		{
			// Splits the screen width evenly over the six columns and converts back to dp, so a
			// 1200 px wide display gives 200 px per column.
			cellWidth = ImageTool.px2dip(this, display.getWidth()/colNum);
		}
		grid.setCellWidth(cellWidth);
		grid.setCellHeight(cellHeight);
		
		columnAry[1] = (RelativeLayout)findViewById(R.id.column2);
		columnAry[2] = (RelativeLayout)findViewById(R.id.column3);
		columnAry[3] = (RelativeLayout)findViewById(R.id.column4);
		columnAry[4] = (RelativeLayout)findViewById(R.id.column5);
		columnAry[5] = (RelativeLayout)findViewById(R.id.column6);
	}
	
	 
	 public TextView getTextView(String string)
	 {
		 TextView tv = new TextView(this);
		 tv.setTextColor(Color.BLACK);
		 tv.setText(string);
		 tv.setGravity(Gravity.CENTER);
		
		 return tv;
	 }
	private void showList()
	{
		LinearLayout column1 = (LinearLayout)findViewById(R.id.column1);
		
		LayoutParams p = (LayoutParams)grid.getLayoutParams();
		if(serverDataList.size() > 0)
		{
			grid.setColNum(colNum);
			// One header row, one row per course and five summary rows: 3 courses give 9 rows.
			grid.setRowNum(serverDataList.size() + 6);
			// With 3 courses and cellHeight 80 the grid becomes dip2px(80) times 9 pixels tall;
			// with no records its height is left as the layout sets it.
			p.height = ImageTool.dip2px(this, cellHeight) * (serverDataList.size() + 6);

			grid.setLayoutParams(p);
		}
		
		// No top margin, so these header cells sit in row 0.
		LayoutParams layoutParams = new LayoutParams(
				ImageTool.dip2px(this, cellWidth), ImageTool.dip2px(this, cellHeight));
		
		// Column one has no margins, so each label must be added in the same row order as the
		// other columns to stay aligned.
		column1.addView(getTextView("")
				, ImageTool.dip2px(this, cellWidth), ImageTool.dip2px(this, cellHeight));
		columnAry[1].addView(addNewCourseBtn("", -1), layoutParams);
		// "第一" is right-aligned and "學期" left-aligned so the two cells read as one label across
		// columns three and four; the same split repeats in columns five and six.
		columnAry[2].addView(addNewCourseBtn("第一", -1), layoutParams);
		columnAry[3].addView(addNewCourseBtn("學期", -2), layoutParams);
		columnAry[4].addView(addNewCourseBtn("第二", -1), layoutParams);
		columnAry[5].addView(addNewCourseBtn("學期", -2), layoutParams);
		for(int i = 0 ; i < serverDataList.size() ; i++)
		{
			HashMap<String, String> serverData = serverDataList.get(i);
			column1.addView(getTextView(serverData.get("courseID"))
					, ImageTool.dip2px(this, cellWidth), ImageTool.dip2px(this, cellHeight));
			
			// A fresh params object per row because the top margin differs; the five cells of one
			// row share it.
			layoutParams = new LayoutParams(
			ImageTool.dip2px(this, cellWidth), ImageTool.dip2px(this, cellHeight));
			// Row i+1 because row 0 is the header: the first course (i = 0) starts one cell height
			// down.
			layoutParams.topMargin = ImageTool.dip2px(this, cellHeight) * (i+1);
			columnAry[1].addView(addNewCourseBtn(serverData.get("courseName"), 0), layoutParams);
			// An empty "sem" puts credits and score in the first-semester columns; any other
			// value, including a missing key, puts them in the second-semester columns.
			if("".equals(serverData.get("sem")))
			{
				columnAry[2].addView(addNewCourseBtn(serverData.get("cre"), 0), layoutParams);
				columnAry[3].addView(addNewCourseBtn(serverData.get("score"), 0), layoutParams);
				columnAry[4].addView(addNewCourseBtn("", 0), layoutParams);
				columnAry[5].addView(addNewCourseBtn("", 0), layoutParams);
			}
			else
			{
				columnAry[2].addView(addNewCourseBtn("", 0), layoutParams);
				columnAry[3].addView(addNewCourseBtn("", 0), layoutParams);
				columnAry[4].addView(addNewCourseBtn(serverData.get("cre"), 0), layoutParams);
				columnAry[5].addView(addNewCourseBtn(serverData.get("score"), 0), layoutParams);
			
			}
			
		}
		
		// Summary values are looked up by key here, and a missing key shows as an empty cell
		// rather than null text.
		HashMap<String, String> serverDataEX = new HashMap<String, String>();
		layoutParams = new LayoutParams(
				ImageTool.dip2px(this, cellWidth), ImageTool.dip2px(this, cellHeight));
		// The first summary row follows the last course: with 3 courses it is row 4.
		layoutParams.topMargin = ImageTool.dip2px(this, cellHeight) * (serverDataList.size()+1);
		column1.addView(getTextView("平均成績"), ImageTool.dip2px(this, cellWidth), ImageTool.dip2px(this, cellHeight));
		columnAry[1].addView(addNewCourseBtn("", 0), layoutParams);
		columnAry[2].addView(addNewCourseBtn(serverDataEX.get("aver1") == null ? "" : serverDataEX.get("aver1"), 0), layoutParams);
		columnAry[3].addView(addNewCourseBtn("", 0), layoutParams);
		columnAry[4].addView(addNewCourseBtn(serverDataEX.get("aver2") == null ? "" : serverDataEX.get("aver2"), 0), layoutParams);
		columnAry[5].addView(addNewCourseBtn("", 0), layoutParams);
		
		
		
		layoutParams = new LayoutParams(
				ImageTool.dip2px(this, cellWidth), ImageTool.dip2px(this, cellHeight));
		layoutParams.topMargin = ImageTool.dip2px(this, cellHeight) * (serverDataList.size()+2);
		column1.addView(getTextView("修習學分"), ImageTool.dip2px(this, cellWidth), ImageTool.dip2px(this, cellHeight));
		columnAry[1].addView(addNewCourseBtn("", 0), layoutParams);
		columnAry[2].addView(addNewCourseBtn(serverDataEX.get("tcrea1") == null ? "" : serverDataEX.get("tcrea1"), 0), layoutParams);
		columnAry[3].addView(addNewCourseBtn("", 0), layoutParams);
		columnAry[4].addView(addNewCourseBtn(serverDataEX.get("tcrea2") == null ? "" : serverDataEX.get("tcrea2"), 0), layoutParams);
		columnAry[5].addView(addNewCourseBtn("", 0), layoutParams);
		
		
		layoutParams = new LayoutParams(
				ImageTool.dip2px(this, cellWidth), ImageTool.dip2px(this, cellHeight));
		layoutParams.topMargin = ImageTool.dip2px(this, cellHeight) * (serverDataList.size()+3);
		column1.addView(getTextView("實得學分"), ImageTool.dip2px(this, cellWidth), ImageTool.dip2px(this, cellHeight));
		columnAry[1].addView(addNewCourseBtn("", 0), layoutParams);
		columnAry[2].addView(addNewCourseBtn(serverDataEX.get("rcrea1") == null ? "" : serverDataEX.get("rcrea1"), 0), layoutParams);
		columnAry[3].addView(addNewCourseBtn("", 0), layoutParams);
		columnAry[4].addView(addNewCourseBtn(serverDataEX.get("rcrea2") == null ? "" : serverDataEX.get("rcrea2"), 0), layoutParams);
		columnAry[5].addView(addNewCourseBtn("", 0), layoutParams);
		
		
		
		layoutParams = new LayoutParams(
				ImageTool.dip2px(this, cellWidth), ImageTool.dip2px(this, cellHeight));
		layoutParams.topMargin = ImageTool.dip2px(this, cellHeight) * (serverDataList.size()+4);
		column1.addView(getTextView("學分累計"), ImageTool.dip2px(this, cellWidth), ImageTool.dip2px(this, cellHeight));
		columnAry[1].addView(addNewCourseBtn("", 0), layoutParams);
		columnAry[2].addView(addNewCourseBtn(serverDataEX.get("trcre1") == null ? "" : serverDataEX.get("trcre1"), 0), layoutParams);
		columnAry[3].addView(addNewCourseBtn("", 0), layoutParams);
		columnAry[4].addView(addNewCourseBtn(serverDataEX.get("trcre2") == null ? "" : serverDataEX.get("trcre2"), 0), layoutParams);
		columnAry[5].addView(addNewCourseBtn("", 0), layoutParams);
		
		
		
		layoutParams = new LayoutParams(
				ImageTool.dip2px(this, cellWidth), ImageTool.dip2px(this, cellHeight));
		// The last summary row is index size + 5, the final one of the size + 6 rows given to the
		// grid.
		layoutParams.topMargin = ImageTool.dip2px(this, cellHeight) * (serverDataList.size()+5);
		column1.addView(getTextView("操行成績"), ImageTool.dip2px(this, cellWidth), ImageTool.dip2px(this, cellHeight));
		columnAry[1].addView(addNewCourseBtn("", 0), layoutParams);
		columnAry[2].addView(addNewCourseBtn(serverDataEX.get("cond1") == null ? "" : serverDataEX.get("cond1"), 0), layoutParams);
		columnAry[3].addView(addNewCourseBtn("", 0), layoutParams);
		columnAry[4].addView(addNewCourseBtn(serverDataEX.get("cond2") == null ? "" : serverDataEX.get("cond2"), 0), layoutParams);
		columnAry[5].addView(addNewCourseBtn("", 0), layoutParams);
		
	}
	
	@Override
	protected int getLayoutId() 
	{
		// Pads and phones get separate layouts, and initGrid and showList look up the same view
		// ids in whichever one is used.
		if(isPad)
			return R.layout.score_detail_page_pad;
		else
			return R.layout.score_detail_page_phone;
	}
	
	// alignCode: -1 aligns right, -2 aligns left, anything else centers
	private View addNewCourseBtn(String s , int alignCode)
	{
		// Each cell is a RelativeLayout wrapping a TextView, and the TextView is centred inside
		// it.
		RelativeLayout ly = new RelativeLayout(this);
		ly.setLayoutParams(new LinearLayout.LayoutParams(	LayoutParams.WRAP_CONTENT,	LayoutParams.WRAP_CONTENT));
		
		LayoutParams layoutParams = new LayoutParams(	 LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		TextView tv = new TextView(this);
		// Alpha 0 makes the label background fully transparent.
		tv.setBackgroundColor(Color.argb(0x00, 0x00, 0xFF, 0xFF));
		tv.setText(s);
		if(isPad) tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		// Centre is the default; the checks below replace it only for alignCode -1 or -2.
		tv.setGravity(Gravity.CENTER);
		if(alignCode == -1)
			tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		else if(alignCode == -2)
			tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		ly.addView(tv, layoutParams);
		return ly;
	}
		
}
