package tw.edu.pu.act;

import android.app.Activity;

public class EventListActivity extends Activity {
}
