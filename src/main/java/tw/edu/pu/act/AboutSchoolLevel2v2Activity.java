/*
 * Shows a list of entries passed in the launching intent's extras, one row per entry labelled by
 * its "title" value. A tap builds a WebActivity intent with the entry's "info" value as "url", its
 * title, and "fillWidth" set to "true". The page is only opened when the entry's "type" is "url".
 */
package tw.edu.pu.act;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class AboutSchoolLevel2v2Activity extends BasicActivity{
	private final static String TAG = AboutSchoolLevel2v2Activity.class.getSimpleName();

	private ListView lv;
	private SimpleAdapter adapter;
	private Bundle bundle;
	private ArrayList<HashMap<String,String>> serverDataList;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreate Start");
		super.onCreate(savedInstanceState);

		lv = (ListView) findViewById(R.id.listView);
		bundle = this.getIntent().getExtras();
		String title = bundle.getString("name");
		setTitle(title);
		
		showList();
		
		Log.d(TAG, "onCreate End");
	}
	
	@SuppressWarnings("unchecked")
	private void showList(){
		serverDataList = (ArrayList<HashMap<String,String>>)bundle.getSerializable("detailList");

		// A missing or empty list leaves the ListView with no adapter and no click handling.
		if(serverDataList != null && serverDataList.size() != 0){

	        adapter = new SimpleAdapter(getApplicationContext(),serverDataList,R.layout.about_school_list_item,new String[]{"title"},new int[]{R.id.title});
	        lv.setAdapter(adapter);
	        
	        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@SuppressWarnings("unchecked")
				@Override
				public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
					HashMap<String, String>hmap = (HashMap<String, String>) lv.getItemAtPosition(position);
					
					Intent intent = new Intent(AboutSchoolLevel2v2Activity.this, WebActivity.class);

                    intent.putExtra("url", hmap.get("info"));
                    intent.putExtra("title", hmap.get("title"));
                    intent.putExtra("fillWidth","true");

                    // The constant is on the left, so an entry with no "type" yields false instead
                    // of throwing. Rows of any other type do nothing when tapped, even though the
                    // intent was already built.
                    if("url".equals(hmap.get("type"))) {
                        startActivity(intent);
                    }
				}
			});
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.about_school_page;
	}
}
