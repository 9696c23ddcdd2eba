/*
 * Shows a list of safety entries loaded from the server, with a cached copy as fallback, and lets
 * each row dial a phone number, open an image or open a map. onCreate shows the progress dialog
 * and starts GetServerData. In the background, readServerDataList first parses the cached JSON
 * from SharedPreferences, then replaces it with fresh server data when the network is up and
 * stores the new JSON. The task then posts CLOSE_PROGRESSBAR to handler, which dismisses the
 * dialog and builds the list and emergency button on the UI thread. serverDataList is shared
 * between the task and the UI, so showList must not run before the task has assigned it.
 */
package tw.edu.pu.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.pu.resource.ServerResource;

public class SafetyActivity extends BasicActivity
{
    /**
     * Message code that handler treats as "data ready". It is also why the progress dialog is
     * dismissed, since handler dismisses it for every message.
     */
    private final int           CLOSE_PROGRESSBAR                  = 10;
    private static final String TAG                                = "SafetyActivity";
    /**
     * Rows of string key/value pairs taken straight from the JSON items. Rows use keys such as
     * name, type, tel, image and map. showList adds a "temp" key to each row.
     */
    private ArrayList<HashMap<String, String>>      serverDataList = null;
    private SharedPreferences   sharedData                         = null;
    private Button              btn                                = null;
    /**
     * Starts empty so the emergency button does nothing until an entry named 緊急電話 is found.
     */
    private String              urgentPhoneNumber                  = "";
    private String              url                                = null;
    private ListView            lv                                 = null;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // 存放資料用
        sharedData = getSharedPreferences( "Data" , MODE_PRIVATE );
        setTitle( this.getResources().getString( R.string.icon_title_safety ) );
        btn = (Button)findViewById( R.id.btn );
        btn.setVisibility( View.GONE );
        // 讀取伺服器資料
        progressDialog.show();
        url = getResources().getString( R.string.URL_SECURITY_DATA );

        // The argument is not read by doInBackground.
        new GetServerData().execute( 1000 );

    }

    private void initBtn()
    {
        // Only the first entry whose name is 緊急電話 is used; later duplicates are ignored.
        for ( HashMap<String,String> one : serverDataList ) {
            if ( "緊急電話".equals( one.get( "name" ) ))
            {
                urgentPhoneNumber = one.get( "tel" );
                break;
            }
        }
        // The button stays hidden from onCreate until data has been read, even if no emergency
        // entry exists.
        btn.setVisibility( View.VISIBLE );
        btn.setOnClickListener( new View.OnClickListener() {
            public void onClick( View view )
            {
                if ( !"".equals( urgentPhoneNumber ))
                    call( "緊急電話" , urgentPhoneNumber );
            }
        } );
    }

    private void showList()
    {
        initBtn();
        lv = (ListView)findViewById( R.id.listView );
        // Fills "temp" so the adapter shows a number only for phone rows, e.g. a phone row with
        // tel 12-34 shows 12-34 and an image row shows an empty string.
        for ( int i = 0; i < serverDataList.size(); i++ )
        {
            if ( "phone".equals( serverDataList.get( i ).get( "type" ) ))
                serverDataList.get( i ).put( "temp" , serverDataList.get( i ).get( "tel" ));
            else serverDataList.get( i ).put( "temp" , "" );
        }
        SimpleAdapter sAdap = new SimpleAdapter( getApplicationContext() ,         // context
                serverDataList ,                                  // data
                R.layout.safety_list_item ,                       // one data layout
                new String[] { "name" , "temp" } ,                // map key
                new int[] { R.id.listTitle , R.id.tel } );     // view id
        /*
         * SimpleAdapter parameter:
         * context - 存取Theme的環境物件
         * data  - 資料來源
         * resource - Layout XML檔代號
         * from  - 資料來源的欄位名稱
         * to    - 檢視元件資源代號
         * 其中from與to的關聯性是設定資料來源與檢視元件的對應關係。
         */
        lv.setAdapter( sAdap );                                        // use SimpleAdapter to show lv
        lv.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            public void onItemClick( AdapterView<?> parent , View view , int position , long id )
            {
                // The adapter returns the same HashMap stored in serverDataList, so the raw type,
                // tel, image and map keys are all available here.
                HashMap<String, String> map = (HashMap<String, String>)lv.getItemAtPosition( position );
                String type = map.get( "type" );
                if ( "phone".equals( type ))
                {
                    // Dashes are removed before dialing, e.g. 12-34 becomes 1234; the emergency
                    // button path passes its number unchanged.
                    String phoneNumber = map.get( "tel" ).replaceAll( "-" , "" );
                    call( map.get( "name" ) , phoneNumber );
                }
                else if ( "image".equals( type ))
                {
                    Intent intent = new Intent( SafetyActivity.this , ZoomImageActivity.class );
                    intent.putExtra( "imgFileName" , map.get( "image" ) );
                    intent.putExtra( "header" , map.get( "name" ) );
                    startActivity( intent );
                }
                else if ( "map".equals( type ))
                {
                    Intent intent = new Intent( SafetyActivity.this , SafetyMapV2Activity.class );
                    // The map value is the raw JSON array string that SafetyMapV2Activity parses
                    // into markers.
                    intent.putExtra( "map" , map.get( "map" ) );
                    intent.putExtra( "header" , map.get( "name" ) );
                    startActivity( intent );
                }
                else
                    Log.d( TAG , "new type is : " + type );
            }
        } );
    }

    private void call( final String title , final String phoneNumber )
    {
        AlertDialog.Builder builder = new AlertDialog.Builder( SafetyActivity.this );
        builder.setIcon( android.R.drawable.ic_menu_call );
        builder.setTitle( title );
        // Commas are shown as # only in the message text; the tel: URI built below still uses the
        // original phoneNumber.
        builder.setMessage( "播打電話:" + phoneNumber.replaceAll( "," , "#" ) );
        builder.setPositiveButton( "取消" , new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog , int which )
            {
            }
        } );
        // Only this button places the call, by building a tel: URI and starting ACTION_CALL.
        builder.setNegativeButton( "確認" , new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog , int which )
            {
                Log.d( TAG + " phoneNumber" , phoneNumber );
                Uri uri = Uri.parse( "tel:" + phoneNumber );
                Intent intent = new Intent( Intent.ACTION_CALL , uri );
                startActivity( intent );
            }
        } );
        builder.show();
    }

    /**
     * 經由ServerResource取得JSON格式字串，並存至sharedPreferences中，避免下次讀取時
     * 須連上網路，最後解析後回傳一serverDataList(ArrayList<HashMap<String,String>>)格式資料提供listView使用
     * @return 回傳一serverDataList(ArrayList<HashMap<String,String>>)格式資料提供listView使用
     */
    private ArrayList<HashMap<String, String>> readServerDataList()
    {
        // Runs on the AsyncTask worker thread, so the network read here does not block the UI.
        ServerResource serverResource = ServerResource.getInstance( this.getApplicationContext() );
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String,String>>();
        // The cached list is the result whenever the network is off or the server read throws,
        // because list is only replaced after readServerData returns.
        list = readSharedPreferencesData();
        if ( !isNetworkAlive() ) {
            mainHandler.sendEmptyMessage( 2000 ); // 網路沒有開啟則無法更新
            return list;
        } else {
            try {
                HashMap<String, String> dataMap = new HashMap<String, String>();
                list = serverResource.readServerData( url , dataMap );
                SharedPreferences.Editor theEditor = sharedData.edit();
                // Stores the raw JSON under the key TAG; readSharedPreferencesData reads the same
                // key, so the two must stay in step.
                theEditor.putString( TAG , dataMap.get( "result" ));
                theEditor.commit();
            } catch ( Exception e ) {
                Log.d( TAG , "error is : " + e.toString() );
                // The error dialog is shown, yet doInBackground still posts CLOSE_PROGRESSBAR, so
                // the cached list is displayed behind it.
                handler.sendEmptyMessage( 3000 );
            }
        }
        return list;
    }

    /**
     * 程式若無連上網路時，便至程式啟動時讀取SharedPreferences中存放的資料中的JSON字串解析成serverDataList
     * @return 回傳一serverDataList(ArrayList<HashMap<String,String>>)格式資料提供listView使用
     */
    public ArrayList<HashMap<String, String>> readSharedPreferencesData()
    {
        String json = sharedData.getString( TAG , "" );
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String,String>>();
        String key = "";
        try {
            // Skips parsing when nothing has been cached yet, since the default value is an empty
            // string.
            if ( json.length() > 1 )
            {
                // Expects an object whose "items" array holds one flat object per row; any other
                // shape throws and is only logged.
                JSONArray jsonArray = new JSONObject( json ).getJSONArray( "items" );
                for ( int i = 0; i < jsonArray.length(); i++ ) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    // Null array slots are skipped rather than added as empty rows. If parsing
                    // fails partway, the rows already added are still returned.
                    if ( !jsonArray.isNull( i ) ) {
                        JSONObject jsonObject = jsonArray.getJSONObject( i );
                        Iterator<String> keys = jsonObject.keys();

                        while ( keys.hasNext() ) {
                            key = keys.next();
                            // Every value is read as a trimmed string, so numbers in the JSON
                            // arrive as text.
                            map.put( key , jsonObject.getString( key ).trim() );
                        }
                        list.add( map );
                    }
                }
            }
        } catch ( Exception e ) {
            Log.d( TAG , "Error:" + e.toString() );
        }
        return list;
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.safety;
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs on the
     * UI thread even though the messages come from doInBackground.
     */
    private Handler handler = new Handler() {
        public void handleMessage( Message msg )
        {
            progressDialog.dismiss(); // 關閉dialog
            switch ( msg.what ) {
                case 3000:
                    new AlertDialog.Builder( SafetyActivity.this ).
                    setTitle( "目前連線錯誤" ).
                    setMessage( "選擇重新連線或取消連線" ).
                    setPositiveButton( "重新連線" , new DialogInterface.OnClickListener() {
                        public void onClick( DialogInterface arg0, int arg1 ) {
                            progressDialog.show();
                            // Retrying starts a new task, because an AsyncTask instance can only
                            // be executed once.
                            new GetServerData().execute( 1000 );
                        }
                    } ).setNegativeButton( "取消" , new DialogInterface.OnClickListener() {
                        public void onClick( DialogInterface arg0 , int arg1 ) {}
                    } ).show();
                    break;
                case CLOSE_PROGRESSBAR:
                    showList();
                	break;
            }
            // The switch has no break after the 3000 dialog's chained calls until the end of the
            // case; codes other than 3000 and CLOSE_PROGRESSBAR only dismiss the dialog.
            super.handleMessage( msg );
        }
    };

    private class GetServerData extends AsyncTask<Integer , Integer , String>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground( Integer ... code )
        {
            // Assigns the shared field before posting the message, so showList sees the new list.
            serverDataList = readServerDataList();
            handler.sendEmptyMessage( CLOSE_PROGRESSBAR );
            return "更新完成";
        }

        @Override
        protected void onPostExecute( String result )
        {
            super.onPostExecute( result );
        }
    }
}
