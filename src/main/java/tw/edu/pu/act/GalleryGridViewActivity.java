/*
 * Shows the exhibition's pictures as a grid and passes control to GalleryZoomImageActivity.
 * onCreate reads serverDataList from the intent extras, splits it into parallel name and picture
 * lists for PictureListAdapter, and sets up a close button. A tapped cell and the close button
 * both start the zoom screen with the full list and an index, then finish this activity so it is
 * not left on the back stack.
 */
package tw.edu.pu.act;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tw.edu.pu.adapter.PictureListAdapter;
import tw.edu.pu.tool.ImageTool;

public class GalleryGridViewActivity extends BasicActivity{
	private GridView gridView;
	private ArrayList<HashMap<String, String>> serverDataList;
	private static final String TAG = GalleryGridViewActivity.class.getSimpleName();
	private Bundle bundle;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		bundle = getIntent().getExtras();
        // The extras must hold "serverDataList"; if it is absent the list is null and the loop in
        // setAdapter cannot run.
        serverDataList = (ArrayList) bundle.getSerializable("serverDataList");
        setAdapter();	
        initBtn();
	}
	public void setAdapter() {
		List<String> names = new ArrayList<String>();
		List<String> picName = new ArrayList<String>();
		
		gridView = (GridView) findViewById(R.id.gridView);
		
		// names and picName stay index-aligned with serverDataList, so a grid position is also a
		// list index.
		for (HashMap<String, String> temp : serverDataList) {
			names.add(temp.get("name"));
			picName.add(temp.get("pic"));
		}
		
		gridView.setAdapter(new PictureListAdapter(this,gridView, names, picName,isPad,display));
		
		gridView.setOnItemClickListener(new ItemClickListener());
		
	}
	public class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			Log.d(TAG, ""+ parent.getItemAtPosition(position));
			
			Intent intent = new Intent().setClass(GalleryGridViewActivity.this, GalleryZoomImageActivity.class);
			intent.putExtra("serverDataList", serverDataList);
			// The grid position is sent as the zoom index, which is valid because of the aligned
			// lists.
			intent.putExtra("isLoadedIndex", position);
			startActivity(intent);
			finish();
		}
	}
	
	private void initBtn() {
        Button btn = (Button) findViewById(R.id.btFunction);        
        
        // The button is 70 by 40 dp with a 2 dp top margin, each converted to pixels.
        LinearLayout.LayoutParams layoutParams
            = new LinearLayout.LayoutParams(
                    ImageTool.dip2px(GalleryGridViewActivity.this, 70), 
                    ImageTool.dip2px(GalleryGridViewActivity.this, 40));
        layoutParams.topMargin = ImageTool.dip2px(GalleryGridViewActivity.this, 2);
        btn.setLayoutParams(layoutParams);
        btn.setVisibility(View.VISIBLE);
        btn.setBackgroundResource(R.drawable.bus_map_btn);
        btn.setText("close");
        btn.setTextColor(0xFFFFFFFF); //白色字體
        btn.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {                
                Intent intent = new Intent().setClass(
                        GalleryGridViewActivity.this, 
                        GalleryZoomImageActivity.class);
                intent.putExtra("serverDataList", serverDataList);
                // Close goes back to the zoom screen at the index this grid was opened with;
                // getInt yields 0 when that extra is absent.
                intent.putExtra("isLoadedIndex", bundle.getInt("isLoadedIndex"));
                startActivity(intent);        
                finish();
            }
        });
    }
	@Override
	protected int getLayoutId() {

		return R.layout.grid_view;
	}
}
