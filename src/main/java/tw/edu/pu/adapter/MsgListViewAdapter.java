/*
 * Shows stored messages as rows of text and send time, each with a delete button. The button asks
 * for confirmation in a dialog and, on 清除, passes the row's id to MsgActivity.removeMsgData; the
 * adapter itself leaves its list untouched.
 */
package tw.edu.pu.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.edu.pu.act.MsgActivity;
import tw.edu.pu.act.R;

public class MsgListViewAdapter extends SimpleAdapter {
  private static final String TAG = MsgListViewAdapter.class.getSimpleName();

  private int resource;
  private LayoutInflater inflater;
  private SharedPreferences sharedData;

  private List<? extends Map<String, ?>> data;

  private ViewHolder holder;
  private MsgActivity context;

  public MsgListViewAdapter(MsgActivity context,
      List<? extends Map<String, ?>> data, int resource, String[] from,
      int[] to) {
    super(context, data, resource, from, to);
    this.data = data;
    this.context = context;
    this.inflater = LayoutInflater.from(context);
    this.resource = resource;
    // Opens the app's private preferences file named Data when the adapter is built.
    this.sharedData = context.getSharedPreferences("Data",
        context.MODE_PRIVATE);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Items must be HashMap instances or this cast throws; the delete listener captures this map,
    // so each button removes its own row's id.
    final HashMap map = (HashMap) this.data.get(position);

    if (convertView == null) {
      convertView = inflater.inflate(resource, null);

      holder = new ViewHolder();

      holder.title1 = (TextView) convertView.findViewById(R.id.title1);
      holder.title2 = (TextView) convertView.findViewById(R.id.title2);
      holder.btn1 = (Button) convertView.findViewById(R.id.button1);

      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    // A missing key shows as the text null because of the string concatenation.
    holder.title1.setText("" + (String) map.get("message"));
    holder.title2.setText("" + (String) map.get("sendTime"));

    holder.btn1.setText("刪除");
    holder.btn1.setEnabled(true);
    holder.btn1.setVisibility(Button.VISIBLE);

    holder.btn1.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        final String Msg = "是否刪除?";

        // The positive button is labelled 取消 and does nothing; the negative button 清除 performs the
        // delete.
        new AlertDialog.Builder(context).setTitle("刪除訊息").setMessage(Msg)
            .setPositiveButton("取消", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
              }
            })
            .setNegativeButton("清除", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                context.removeMsgData((String) map.get("id"));
              }
            }).show();
      }
    });

    return convertView;
  }

  private class ViewHolder {
    TextView title1;
    TextView title2;

    Button btn1;
  }

}
