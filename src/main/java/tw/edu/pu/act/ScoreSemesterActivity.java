/*
 * Shows one semester's score table. onCreate first keeps only the records from the intent's
 * "serverDataList" whose "yearSem" matches the requested one, then sizes the grid, then fills four
 * columns. Column one is a LinearLayout that stacks course names in order. Columns two to four are
 * RelativeLayouts that place each cell at a top margin of row index × cell height, so their cells
 * line up with the names. Three summary rows, taken from the first matching record, are added
 * below the courses. initGrid must run before showList, because showList uses grid, columnAry and
 * the pad cellWidth that initGrid sets.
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

public class ScoreSemesterActivity extends BasicActivity{
    
    private static final String TAG = ScoreSemesterActivity.class.getSimpleName() ;
    
    private Bundle bundle;
    private ArrayList<HashMap<String, String>> serverDataList;
    private ScoreGridTextView grid;
    /**
     * Both sizes are in dp, and every use converts them with ImageTool.dip2px. On pad, initGrid
     * replaces cellWidth; the phone layout ignores cellWidth and uses fixed widths scaled by
     * ratio.
     */
    private int cellHeight = 60, cellWidth = 100;
    /**
     * Slot 0 is never filled, because column one is a LinearLayout found in showList. Only indices
     * 1 to 3 hold the value columns.
     */
    private RelativeLayout columnAry[] = new RelativeLayout[4];
    private int colNum = 4;
    /**
     * Scale factor for phone cell widths relative to a 320-wide screen; it stays 1 until onCreate
     * sets it.
     */
    private float ratio = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate Start");
        super.onCreate(savedInstanceState);
        
        // The extras must carry "title", "serverDataList" and "yearSem"; convertData2List reads
        // the last two.
        this.bundle = getIntent().getExtras();
        this.setTitle( this.bundle.getString("title") );
        
        convertData2List();
        // Float division. For example, a widthDpi of 480 gives 1.5, so the phone name column is
        // 170 × 1.5 = 255dp and each value column is 50 × 1.5 = 75dp.
        ratio = widthDpi / 320.0F;
        Log.d(TAG, "ratio is " + ratio);
        initGrid();
        showList();

        Log.d(TAG, "onCreate End");
    }
    
    private void convertData2List(){
        // The list arrives as a Serializable extra and is cast back without a check. The filtered
        // copy goes into a new list.
        ArrayList<HashMap<String, String>> temp = (ArrayList<HashMap<String, String>>) bundle.getSerializable("serverDataList");
        serverDataList = new ArrayList<HashMap<String, String>>();
        
        // equals is called on the requested yearSem, so a record with no "yearSem" key just fails
        // to match and is not an error. Original order is kept, and that order becomes the row
        // order.
        for(HashMap<String, String> hashMap : temp)
            if(bundle.getString("yearSem").equals(hashMap.get("yearSem")))
                serverDataList.add(hashMap);
    }
    
    private void initGrid(){
        grid = (ScoreGridTextView) findViewById(R.id.test);
        grid.setContext(this);
        grid.setPad(isPad);
        // On pad the screen width is split evenly over the four columns. For example, 1280px / 4 =
        // 320px, which px2dip turns back into dp so later dip2px calls round-trip to the same
        // pixel width.
        if (isPad) {
            int widthPixels = display.getWidth();
            cellWidth = ImageTool.px2dip(this, widthPixels/colNum);
        }
        
        grid.setCellWidth(cellWidth);
        grid.setCellHeight(cellHeight);
        // These are the three positioned value columns; showList adds cells to them by index.
        columnAry[1] = (RelativeLayout) this.findViewById(R.id.column2);
        columnAry[2] = (RelativeLayout) this.findViewById(R.id.column3);
        columnAry[3] = (RelativeLayout) this.findViewById(R.id.column4);
    }
    
    /**
     * Builds the centered blue labels for column one; both course names and summary titles use it.
     */
    public TextView getTextView(String text){
        TextView tv = new TextView(this);
        tv.setTextColor(Color.BLUE);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        return tv;
    }
    
    private void showList(){
        LinearLayout column1 = (LinearLayout) this.findViewById(R.id.column1);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) grid.getLayoutParams();
        
        // Sizing runs only when at least one record matched; otherwise the grid keeps its size
        // from the layout. For example, 5 records give 7 grid rows, and at density 1.5 the height
        // is 90px × 8 = 720px.
        if(this.serverDataList.size() > 0){
            grid.setColNum(colNum);
            grid.setRowNum(this.serverDataList.size() + 2);
            params.height = ImageTool.dip2px(this, this.cellHeight) * (this.serverDataList.size() + 3);
            grid.setLayoutParams(params);
        }
        
        // Each record fills one row: the name in column one, then "cusSelect", "credit" and
        // "score" in columns two to four.
        for (int index = 0 ; index < this.serverDataList.size() ; index++) {
            HashMap<String, String> temp = this.serverDataList.get(index);
            LayoutParams gridParams = null;
            if (isPad) {
                column1.addView(getTextView(temp.get("cusName")),
                        ImageTool.dip2px(this, this.cellWidth),
                        ImageTool.dip2px(this, this.cellHeight));
                gridParams = new RelativeLayout.LayoutParams(
                        ImageTool.dip2px(this, this.cellWidth),
                        ImageTool.dip2px(this, this.cellHeight));
                // Places the row by absolute offset rather than stacking. For example, at index 3
                // with 60dp cells at density 2, the margin is 120 × 3 = 360px.
                gridParams.topMargin = ImageTool.dip2px(this, this.cellHeight)*index;
                columnAry[1].addView(addNewCourseBtn(temp.get("cusSelect"),0), gridParams);
                columnAry[2].addView(addNewCourseBtn(temp.get("credit"),0), gridParams);
                columnAry[3].addView(addNewCourseBtn(temp.get("score"),0), gridParams);
            } else {
                // On phone the name cell is 170 × ratio dp wide, and each value column gets its
                // own LayoutParams of 50 × ratio dp.
                column1.addView(getTextView(temp.get("cusName")),
                        ImageTool.dip2px(this, 170*ratio),
                        ImageTool.dip2px(this, this.cellHeight));
                gridParams = new RelativeLayout.LayoutParams(
                        ImageTool.dip2px(this, 50*ratio),
                        ImageTool.dip2px(this, this.cellHeight));
                gridParams.topMargin = ImageTool.dip2px(this, this.cellHeight)*index;
                columnAry[1].addView(addNewCourseBtn(temp.get("cusSelect"),0), gridParams);
                RelativeLayout.LayoutParams gridParams2 = new RelativeLayout.LayoutParams(
                        ImageTool.dip2px(this, 50*ratio),
                        ImageTool.dip2px(this, this.cellHeight));
                gridParams2.topMargin = ImageTool.dip2px(this, this.cellHeight)*index;
                columnAry[2].addView(addNewCourseBtn(temp.get("credit"),0), gridParams2);
                RelativeLayout.LayoutParams gridParams3 = new RelativeLayout.LayoutParams(
                        ImageTool.dip2px(this, 50*ratio),
                        ImageTool.dip2px(this, this.cellHeight));
                gridParams3.topMargin = ImageTool.dip2px(this, this.cellHeight)*index;
                columnAry[3].addView(addNewCourseBtn(temp.get("score"), 0), gridParams3);
            }
            
        }
        
        // Summary rows come from the first filtered record only. Their top margins of size, size +
        // 1 and size + 2 put them directly under the last course row at size − 1. Only column
        // three gets a value; columns two and four get blank cells so all three columns keep the
        // same row layout. Concatenating a missing key yields the text "null".
        if(this.serverDataList != null && this.serverDataList.size() >0){
            HashMap<String, String> temp = this.serverDataList.get(0);
            Log.d(TAG, "temp is " + temp);
            if (isPad) {
                LayoutParams gridParams = new RelativeLayout.LayoutParams(
                        ImageTool.dip2px(this, this.cellWidth),
                        ImageTool.dip2px(this, this.cellHeight));
                gridParams.topMargin = ImageTool.dip2px(this, this.cellHeight)*this.serverDataList.size();
                column1.addView(getTextView("學期平均成績"),
                        ImageTool.dip2px(this, this.cellWidth),
                        ImageTool.dip2px(this, this.cellHeight));
                columnAry[1].addView(addNewCourseBtn("",0), gridParams);
                columnAry[2].addView(addNewCourseBtn(temp.get("avgScore"),0), gridParams);
                columnAry[3].addView(addNewCourseBtn("",0), gridParams);
                
                LayoutParams gridParams2 = new RelativeLayout.LayoutParams(
                        ImageTool.dip2px(this, this.cellWidth),
                        ImageTool.dip2px(this, this.cellHeight));
                gridParams2.topMargin = ImageTool.dip2px(this, this.cellHeight)*(this.serverDataList.size()+1);
                column1.addView(getTextView("班排名"),
                        ImageTool.dip2px(this, this.cellWidth),
                        ImageTool.dip2px(this, this.cellHeight));
                columnAry[1].addView(addNewCourseBtn("",0), gridParams2);
                columnAry[2].addView(addNewCourseBtn(temp.get("sortClass")+"/"+temp.get("totalClass"),0), gridParams2);
                columnAry[3].addView(addNewCourseBtn("",0), gridParams2);
                
                LayoutParams gridParams3 = new RelativeLayout.LayoutParams(
                        ImageTool.dip2px(this, this.cellWidth),
                        ImageTool.dip2px(this, this.cellHeight));
                gridParams3.topMargin = ImageTool.dip2px(this, this.cellHeight)*(this.serverDataList.size()+2);
                column1.addView(getTextView("系排名"),
                        ImageTool.dip2px(this, this.cellWidth),
                        ImageTool.dip2px(this, this.cellHeight));
                columnAry[1].addView(addNewCourseBtn("",0), gridParams3);
                columnAry[2].addView(addNewCourseBtn(temp.get("sortDep")+"/"+temp.get("totalDep"),0), gridParams3);
                columnAry[3].addView(addNewCourseBtn("",0), gridParams3);
            } else {
                RelativeLayout.LayoutParams gridParams = new RelativeLayout.LayoutParams(
                        ImageTool.dip2px(this, 50*ratio),
                        ImageTool.dip2px(this, this.cellHeight));
                gridParams.topMargin = ImageTool.dip2px(this, this.cellHeight)*this.serverDataList.size();
                column1.addView(getTextView("學期平均成績"),
                        ImageTool.dip2px(this, 170*ratio),
                        ImageTool.dip2px(this, this.cellHeight));
                columnAry[1].addView(addNewCourseBtn("",0), gridParams);
                columnAry[2].addView(addNewCourseBtn(temp.get("avgScore"),0), gridParams);
                columnAry[3].addView(addNewCourseBtn("",0), gridParams);
                
                RelativeLayout.LayoutParams gridParams2 = new RelativeLayout.LayoutParams(
                        ImageTool.dip2px(this, 50*ratio),
                        ImageTool.dip2px(this, this.cellHeight));
                gridParams2.topMargin = ImageTool.dip2px(this, this.cellHeight)*(this.serverDataList.size()+1);
                column1.addView(getTextView("班排名"),
                        ImageTool.dip2px(this, 170*ratio),
                        ImageTool.dip2px(this, this.cellHeight));
                columnAry[1].addView(addNewCourseBtn("",0), gridParams2);
                columnAry[2].addView(addNewCourseBtn(temp.get("sortClass")+"/"+temp.get("totalClass"),0), gridParams2);
                columnAry[3].addView(addNewCourseBtn("",0), gridParams2);
                
                RelativeLayout.LayoutParams gridParams3 = new RelativeLayout.LayoutParams(
                        ImageTool.dip2px(this, 50*ratio),
                        ImageTool.dip2px(this, this.cellHeight));
                gridParams3.topMargin = ImageTool.dip2px(this, this.cellHeight)*(this.serverDataList.size()+2);
                column1.addView(getTextView("系排名"),
                        ImageTool.dip2px(this, 170*ratio),
                        ImageTool.dip2px(this, this.cellHeight));
                columnAry[1].addView(addNewCourseBtn("",0), gridParams3);
                columnAry[2].addView(addNewCourseBtn(temp.get("sortDep")+"/"+temp.get("totalDep"),100), gridParams3);
                columnAry[3].addView(addNewCourseBtn("",0), gridParams3);
            }
        }
    }
    
    /**
     * Wraps a TextView in a RelativeLayout and centers it with CENTER_IN_PARENT on MATCH_PARENT
     * params, so the text sits in the middle of whatever box the caller's LayoutParams give. On
     * pad the text is set to 16sp.
     */
    private View addNewCourseBtn(String text, int height) {
        RelativeLayout rl_main = new RelativeLayout(this);
        rl_main.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        
        TextView courseBtn = new TextView(this);
        // Alpha 0 makes the cell background fully transparent.
        courseBtn.setBackgroundColor(Color.argb(0, 255, 255, 255));
        courseBtn.setText(text);
        if (isPad)
            courseBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        courseBtn.setTextColor(Color.BLUE);
        courseBtn.setGravity(Gravity.CENTER);

        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        
        rl_main.addView(courseBtn, params);
        return rl_main;
    }

    @Override
    protected int getLayoutId() { 
        if(isPad) 
            return R.layout.score_semester_page_pad;
        return R.layout.score_semester_page_phone;
    }
}
