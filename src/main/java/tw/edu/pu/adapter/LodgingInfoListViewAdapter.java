/*
 * Fills rows of a lodging list from maps holding building, address, phone, distance and
 * coordinates, and wires three actions to each row. The map button opens LodgingInfoMapV2Activity
 * with the name and coordinates, the street view button hands a google.streetview URI to the
 * Google Maps app, and tapping the row opens a dialog that places a phone call. Each action is a
 * listener created anew in getView and bound to that position's map and phone, so a recycled row
 * does not keep the previous item's target.
 */
package tw.edu.pu.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.edu.pu.act.LodgingInfoActivity;
import tw.edu.pu.act.LodgingInfoMapV2Activity;
import tw.edu.pu.act.R;

public class LodgingInfoListViewAdapter extends SimpleAdapter {
  private static final String TAG = LodgingInfoListViewAdapter.class
      .getSimpleName();

  private int resource;
  private LayoutInflater inflater;
  private List<? extends Map<String, ?>> data;
  private LodgingInfoActivity context;
  /**
   * Shared by all getView calls and overwritten each time; the listeners capture the final locals
   * map and phone, not this field, so they are unaffected when it changes.
   */
  private ViewHolder holder;

  public LodgingInfoListViewAdapter(LodgingInfoActivity context,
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
    // Items must be HashMap instances, not just any Map, or this cast throws.
    final HashMap map = (HashMap) this.data.get(position);
    final String phone;

    // A phone stored as the text "null" is treated like no phone, which hides title3 and makes a
    // row tap do nothing.
    if ("null".equals(map.get("phone")))
      phone = "";
    else
      phone = (String) map.get("phone");

    if (convertView == null) {
      convertView = inflater.inflate(resource, null);

      holder = new ViewHolder();

      holder.title1 = (TextView) convertView.findViewById(R.id.title1);
      holder.title2 = (TextView) convertView.findViewById(R.id.title2);
      holder.title3 = (TextView) convertView.findViewById(R.id.title3);
      holder.title4 = (TextView) convertView.findViewById(R.id.title4);
      holder.btn1 = (Button) convertView.findViewById(R.id.button1);
      holder.btn2 = (Button) convertView.findViewById(R.id.button2);

      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    holder.title1.setText("" + (String) map.get("building"));
    holder.title2.setText("" + (String) map.get("address"));

    holder.title3.setText(phone);

    if ("".equals(phone))
      holder.title3.setVisibility(TextView.GONE);
    else
      holder.title3.setVisibility(TextView.VISIBLE);

    // Joins value and unit, e.g. "1.0" and "m" give "1.0m", the one combination shown as no data.
    String distance = (String) map.get("distance")
        + (String) map.get("distanceUnit");
    if ("1.0m".equals(distance))
      holder.title4.setText("無資料");
    else
      holder.title4.setText(distance);

    holder.btn1.setText("地圖");
    holder.btn1.setEnabled(true);
    holder.btn1.setVisibility(Button.VISIBLE);

    holder.btn1.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Intent gMap = new Intent(context, LodgingInfoMapV2Activity.class);
        gMap.putExtra("name", "" + (String) map.get("building"));
        gMap.putExtra("longitude", (String) map.get("longitude"));
        gMap.putExtra("latitude", (String) map.get("latitude"));
        // The intent is built either way but started only when latitude is not empty.
        if (!"".equals(map.get("latitude")))
          context.startActivity(gMap);
      }

    });

    holder.btn2.setText("街景");
    holder.btn2.setEnabled(true);
    holder.btn2.setVisibility(Button.VISIBLE);

    holder.btn2.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        if (!"".equals(map.get("latitude"))) {
          // For latitude 24.2 and longitude 120.5 the URI is google.streetview:cbll=24.2,120.5,
          // latitude first.
          Uri gmmIntentUri = Uri.parse("google.streetview:cbll="
              + (String) map.get("latitude") + ","
              + (String) map.get("longitude"));
          Intent gStreetV = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
          // Restricting the intent to the Maps package means it resolves only when that app is
          // installed; otherwise startActivity throws ActivityNotFoundException.
          gStreetV.setPackage("com.google.android.apps.maps");
          context.startActivity(gStreetV);
        }
      }

    });

    convertView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (!"".equals(phone)) {
          call((String) map.get("building"), phone);
        }
      }
    });

    return convertView;
  }

  private class ViewHolder {
    TextView title1;
    TextView title2;
    TextView title3;
    TextView title4;

    Button btn1; // 地圖
    Button btn2; // 街景
  }

  // 打電話
  private void call(String bName, final String phoneNumber) {
    // Does nothing; the dialog closes by itself when any of its buttons is pressed.
    final DialogInterface.OnClickListener no = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface di, int which) {
      }
    };

    final DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface di, int which) {
        Log.d(TAG + " phoneNumber", "" + phoneNumber);
        Uri telUri = Uri.parse("tel:" + phoneNumber);
        // ACTION_CALL dials at once without the dialer screen and requires the CALL_PHONE
        // permission.
        Intent t = new Intent(Intent.ACTION_CALL, telUri);
        context.startActivity(t);
      }
    };

    // The positive button carries the 取消 label with the no-op listener, the negative one carries
    // 確認 and dials. The p to # swap affects only the shown message; the dialed URI keeps the raw
    // number.
    AlertDialog.Builder b = new AlertDialog.Builder(this.context)
        .setIcon(android.R.drawable.ic_menu_call).setTitle(bName)
        .setMessage("播打電話:" + phoneNumber.replaceAll("p", "#"))
        .setPositiveButton("取消", no).setNegativeButton("確認", yes);
    b.show();
  }

}
