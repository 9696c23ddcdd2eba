/*
 * Drives a teacher's roll call list: each row shows a student's ID, name and remark plus three
 * check boxes for the statuses 1, 2 and 3. getView redraws the boxes from the row's rollCallStatus
 * and, unless signinFlag is "p", lets the teacher tap the remark to edit it in a dialog and tap a
 * box to set a status. Both edits are reported to TeaCourseRollCallActivity through
 * notifyAdapterDataRemark and notifyAdapterStatus keyed by studentID. When signinFlag is "p" the
 * remark cannot be edited and the boxes are disabled.
 */
package tw.edu.pu.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import tw.edu.pu.act.R;
import tw.edu.pu.act.TeaCourseRollCallActivity;

public class TeaCourseRollCallListViewAdapter extends SimpleAdapter {
  private static final String TAG = TeaCourseRollCallListViewAdapter.class
      .getSimpleName();

  private int resource;
  private LayoutInflater inflater;

  private List<? extends Map<String, ?>> data;

  private TeaCourseRollCallActivity context;
  private Handler handler = new Handler();
  private int lastFocussedPosition = -1;

  public TeaCourseRollCallListViewAdapter(TeaCourseRollCallActivity context,
      List<? extends Map<String, ?>> data, int resource, String[] from,
      int[] to) {
    super(context, data, resource, from, to);
    this.data = data;
    this.context = context;
    this.inflater = LayoutInflater.from(context);
    this.resource = resource;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    ViewHolder holder;
    Map data = (Map) this.data.get(position);

    if (convertView == null) {
      convertView = inflater.inflate(resource, null);

      holder = new ViewHolder();

      holder.title1 = (TextView) convertView.findViewById(R.id.title1);
      holder.title2 = (TextView) convertView.findViewById(R.id.title2);
      holder.title3 = (TextView) convertView.findViewById(R.id.title3);
      // Position is stored on the remark view and refreshed on reuse, so the tag matches the row
      // currently shown.
      holder.title3.setTag(position);

      holder.chkbox1 = (CheckBox) convertView.findViewById(R.id.chkbox1);
      holder.chkbox2 = (CheckBox) convertView.findViewById(R.id.chkbox2);
      holder.chkbox3 = (CheckBox) convertView.findViewById(R.id.chkbox3);

      // Fixed string tags name the three boxes; they are set once when the row is created.
      holder.chkbox1.setTag("chkbox1");
      holder.chkbox2.setTag("chkbox2");
      holder.chkbox3.setTag("chkbox3");

      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
      holder.title3.setTag(position);
    }

    // Final copy so the click listeners can reach this row's boxes.
    final ViewHolder h = holder;

    // 學生學號 姓名 備註

    holder.title1.setText("" + data.get("studentID"));
    holder.title2.setText("" + data.get("studentName"));
    holder.title3.setText("" + data.get("remark"));
    // Final alias of the row's map, captured by the listeners so each reports the studentID of the
    // item bound when it was created.
    final Map map = data;

    // 補填備註
    if (!"p".equals(""+data.get("signinFlag"))) {
      holder.title3.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The editor starts with the current remark, or the text null when none is stored.
          final EditText edit = new EditText(context);
          edit.setText("" + map.get("remark"));

          AlertDialog.Builder builder = new AlertDialog.Builder(context);
          builder.setTitle("新增備註:" + map.get("studentName") + "("
              + map.get("studentID") + ")");
          builder.setView(edit);

          // Only 確定 saves; dismissing the dialog another way drops the edit. The text is handed to
          // the activity; this adapter does not write it into the map.
          builder.setNegativeButton("確定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              context.notifyAdapterDataRemark(map.get("studentID") + "", edit
                  .getText().toString());
            }
          });

          builder.create().show();
        }
      });
    } else {
      // A recycled row may still carry another student's listener.
      holder.title3.setOnClickListener(null);
    }

    // Drawables and checks are reset first, so a status other than "1" to "3" shows all three
    // boxes unchecked.
    holder.chkbox1.setButtonDrawable(R.drawable.unchecked_checkbox);
    holder.chkbox2.setButtonDrawable(R.drawable.unchecked_checkbox);
    holder.chkbox3.setButtonDrawable(R.drawable.unchecked_checkbox);
    holder.chkbox1.setChecked(false);
    holder.chkbox2.setChecked(false);
    holder.chkbox3.setChecked(false);

    // Example: status "2" skips this branch and the next one checks only the middle box with the
    // red drawable.
    if ("1".equals(data.get("rollCallStatus"))) {
      holder.chkbox1.setChecked(true);
      holder.chkbox1.setButtonDrawable(R.drawable.chk_green);

      holder.chkbox2.setChecked(false);
      holder.chkbox2.setButtonDrawable(R.drawable.unchecked_checkbox);

      holder.chkbox3.setChecked(false);
      holder.chkbox3.setButtonDrawable(R.drawable.unchecked_checkbox);
    } else if ("2".equals(data.get("rollCallStatus"))) {
      holder.chkbox2.setChecked(true);
      holder.chkbox1.setChecked(false);
      holder.chkbox3.setChecked(false);

      holder.chkbox2.setButtonDrawable(R.drawable.chk_red);
      holder.chkbox1.setButtonDrawable(R.drawable.unchecked_checkbox);
      holder.chkbox3.setButtonDrawable(R.drawable.unchecked_checkbox);
    } else if ("3".equals(data.get("rollCallStatus"))) {

      holder.chkbox3.setChecked(true);
      holder.chkbox1.setChecked(false);
      holder.chkbox2.setChecked(false);

      holder.chkbox3.setButtonDrawable(R.drawable.chk_yellow);
      holder.chkbox1.setButtonDrawable(R.drawable.unchecked_checkbox);
      holder.chkbox2.setButtonDrawable(R.drawable.unchecked_checkbox);
    }

    // 點名后禁點
    if (!"p".equals("" + data.get("signinFlag"))) {
      // 重用的列可能先前被停用
      holder.chkbox1.setEnabled(true);
      holder.chkbox2.setEnabled(true);
      holder.chkbox3.setEnabled(true);

      holder.chkbox1.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The listener runs after the box has toggled, so isChecked is the new state. Only
          // checking reports a status; unchecking just restores the empty drawable and sends
          // nothing, and the other two boxes are not cleared here.
          if (h.chkbox1.isChecked()) {
            Log.d(TAG, "chkbox1 is checked");

            context.notifyAdapterStatus("" + map.get("studentID"), "1");

            h.chkbox1.setButtonDrawable(R.drawable.chk_green);
          } else {
            h.chkbox1.setButtonDrawable(R.drawable.unchecked_checkbox);
          }
        }
      });

      holder.chkbox2.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (h.chkbox2.isChecked()) {
            Log.d(TAG, "chkbox2 is checked");

            // Code 2 matches the branch above that redraws this box red on the next getView.
            context.notifyAdapterStatus("" + map.get("studentID"), "2");

            h.chkbox2.setButtonDrawable(R.drawable.chk_red);
          } else {
            h.chkbox2.setButtonDrawable(R.drawable.unchecked_checkbox);
          }
        }
      });

      holder.chkbox3.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (h.chkbox3.isChecked()) {
            Log.d(TAG, "chkbox3 is checked");

            context.notifyAdapterStatus("" + map.get("studentID"), "3");

            h.chkbox3.setButtonDrawable(R.drawable.chk_yellow);
          } else {
            h.chkbox3.setButtonDrawable(R.drawable.unchecked_checkbox);
          }
        }
      });
    } else {
      // Listeners from an earlier binding may remain on these boxes, but disabled boxes do not
      // deliver clicks.
      holder.chkbox1.setEnabled(false);
      holder.chkbox2.setEnabled(false);
      holder.chkbox3.setEnabled(false);
    }

    return convertView;
  }

  private class ViewHolder {
    // 學生學號 姓名 備註
    TextView title1;
    TextView title2;
    TextView title3;

    // 點名選擇
    CheckBox chkbox1;
    CheckBox chkbox2;
    CheckBox chkbox3;
  }

}
