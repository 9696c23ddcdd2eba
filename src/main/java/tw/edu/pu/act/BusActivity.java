/*
 * Lists bus routes fetched from the server: onCreate shows the progress dialog and starts
 * GetServerData, which reads the list in the background and posts CLOSE_PROGRESSBAR to handler,
 * which then dismisses the dialog and builds the list on the main thread. Only entries whose
 * goBack is "bk" are shown, each titled by nickname and fromTo, and tapping one opens
 * BusInfoListActivity with that entry and the full list. With no network the base no-network
 * dialog appears, and a read failure offers a retry dialog.
 */
package tw.edu.pu.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import tw.edu.pu.resource.ServerResource;

public class BusActivity extends BasicActivity {
	private static final String TAG = BusActivity.class.getSimpleName();
    private Bundle bundle = null;
    private ListView lv;
    private SimpleAdapter adapter;
    private ArrayList<HashMap<String, String>> serverDataList;
    private String url;
    private final int CLOSE_PROGRESSBAR = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Log.d(TAG, "onCreate Start");
        super.onCreate(savedInstanceState);
        bundle = getIntent().getExtras();
        // The launching intent must carry extras that include a title.
        setTitle(bundle.getString("title"));

        display =  getWindowManager().getDefaultDisplay();

        lv = (ListView) findViewById(R.id.listView);
        url = this.getResources().getString(R.string.URL_ACTIVE_BUS);
        progressDialog.show();
        GetServerData gsd = new GetServerData();
        gsd.execute(1000);
		Log.d(TAG, "onCreate End");
    }

     private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// Every message closes the progress dialog, whichever case follows.
        	progressDialog.dismiss();
            switch (msg.what) {
                case CLOSE_PROGRESSBAR:
                    showList();
                    break;
                case 3000:
                	new AlertDialog.Builder(BusActivity.this)
                	.setTitle("目前連線錯誤")
                	.setMessage("選擇重新連線或取消連線")
                	.setPositiveButton("重新連線", new DialogInterface.OnClickListener() {
                		public void onClick(DialogInterface dialog, int which) {
                			// A retry runs a fresh task, since an AsyncTask instance can run only
                			// once.
                			GetServerData getServerData = new GetServerData();
                			getServerData.execute(1000);
                		}})
                	.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                		public void onClick(DialogInterface dialog, int which) {
                		}
                	}).show();
                	break;
            }
            super.handleMessage(msg);
        }
     };

    private class GetServerData extends AsyncTask<Integer, Integer, String> {

	    protected void onPreExecute() {
	    	super.onPreExecute();
	    }
	    protected String doInBackground(Integer ... params) {
	    	// Runs off the main thread, so the list is handed back through handler and no views
	    	// are touched here; readServerDataList may already have posted 3000 or 2000 before
	    	// CLOSE_PROGRESSBAR is sent.
	    	serverDataList = readServerDataList();
	    	handler.sendEmptyMessage(CLOSE_PROGRESSBAR);
	    	return "更新完成";
	    }
	    protected void onPostExecute(String result) {
	      super.onPostExecute(result);
	    }
	}

    private void showList() {
        ArrayList<HashMap<String, String>> itemsDatas = new ArrayList<HashMap<String, String>>();
        for (HashMap<String, String> item : serverDataList) {
        	// The title is written into the shared map itself, so the key also appears in
        	// serverDataList; for example, nickname "A" and fromTo "X-Y" give "A X-Y".
        	if (item.get("goBack").equals("bk")) {
        		item.put("title", item.get("nickname") + " " + item.get("fromTo"));
            	itemsDatas.add(item);
        	}
        }
        adapter = new SimpleAdapter(
        		this,
        		itemsDatas,
        		R.layout.bus_page_list_item,
        		new String[] {"title"},
        		new int[] {R.id.title});
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, String> item = (HashMap<String, String>) lv.getItemAtPosition(position);
				Intent intent = new Intent(BusActivity.this, BusInfoListActivity.class);
				Set<String> keys = item.keySet();
				// Every field of the tapped entry becomes a string extra, and the whole unfiltered
				// list goes along as a serializable extra.
				for (String key : keys) {
					intent.putExtra(key, item.get(key));
				}
				intent.putExtra("serverDataList", serverDataList);
				startActivity(intent);
			}
		});
    }

    private ArrayList<HashMap<String, String>> readServerDataList() {
		// When offline, an empty list comes back, which shows an empty list view once
		// CLOSE_PROGRESSBAR arrives.
		if (isNetworkAlive() == false) {
			mainHandler.sendEmptyMessage(2000);
			return new ArrayList<HashMap<String, String>>();
		}
    	ServerResource resource = ServerResource.getInstance(getApplicationContext());
    	ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
    	try {
    		HashMap<String, String> params = new HashMap<String, String>();
    		list = resource.readServerData(url, params);
    	} catch (Exception e) {
    		Log.d(TAG, "Exception:"+e.toString());
    		// On failure the empty list created above is returned and the retry dialog is
    		// requested.
    		handler.sendEmptyMessage(3000);
    	}
    	return list;
    }

	@Override
	protected int getLayoutId() {
		return R.layout.bus_page;
	}

}
