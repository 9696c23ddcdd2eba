/*
 * Binds rows of book information maps to a layout with six text fields and a cover image. Each
 * getView call reuses the row's ViewHolder when Android passes a recycled view, fills the texts
 * from keys title1 to title6, then looks for a cover saved on the device under the row's mId. When
 * none is stored and an image URL is present, it starts an ImageDownloaderTask with the row's
 * image view and the progress bar beside it, while the row shows the no_image drawable.
 */
package tw.edu.pu.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import tw.edu.pu.act.R;
import tw.edu.pu.tool.ImageDownloaderTask;
import tw.edu.pu.tool.ImageTool;

public class LibKeyWordListViewAdapter extends SimpleAdapter {
  private static final String TAG = LibKeyWordListViewAdapter.class
      .getSimpleName();

  private int resource;
  private LayoutInflater inflater;
  /**
   * The same list given to SimpleAdapter; getView reads each row's keys from it directly.
   */
  private List<? extends Map<String, ?>> data;
  private Context context;

  public LibKeyWordListViewAdapter(Context context,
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

    Bitmap b = null;
    String imgURL = (String) data.get("externalCoverUrl");
    String mId = (String) data.get("mId");
    Log.d(TAG, "imgURL is " + imgURL);

    String studentNo = (String) data.get("studentNo");

    if (convertView == null) {
      convertView = inflater.inflate(resource, null);

      holder = new ViewHolder();

      holder.title1 = (TextView) convertView.findViewById(R.id.title1);
      holder.title2 = (TextView) convertView.findViewById(R.id.title2);
      holder.title3 = (TextView) convertView.findViewById(R.id.title3);
      holder.title4 = (TextView) convertView.findViewById(R.id.title4);
      holder.title5 = (TextView) convertView.findViewById(R.id.title5);
      holder.title6 = (TextView) convertView.findViewById(R.id.title6);

      holder.imageView01 = (ImageView) convertView.findViewById(R.id.image01);

      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    // 圖書資訊
    holder.title1.setText("" + data.get("title1"));
    holder.title2.setText("" + data.get("title2"));
    holder.title3.setText("" + data.get("title3"));
    holder.title4.setText("" + data.get("title4"));
    holder.title5.setText("" + data.get("title5"));
    holder.title6.setText("" + data.get("title6"));

    // Clears the bitmap left from the item this recycled row showed before.
    holder.imageView01.setImageBitmap(null);

    // The layout must place sProgressBar in the same RelativeLayout as image01, since the bar is
    // looked up through the image's parent.
    RelativeLayout rl = (RelativeLayout) holder.imageView01.getParent();

    ProgressBar pb = (ProgressBar) rl.findViewById(R.id.sProgressBar);

    // A null URL also passes this test; only an empty string skips the storage lookup and the
    // download.
    if (!"".equals(imgURL)) {
      try {
        // 取出本地端圖片
        b = ImageTool.getBitmapFromStorage(this.context, mId);

        // 本地端沒圖片，網上抓
        if (b == null) {

          pb.setVisibility(ProgressBar.VISIBLE);

          // 下載圖片
          ImageDownloaderTask task = new ImageDownloaderTask(
              holder.imageView01, pb, this.context);
          task.execute(new String[] { imgURL, mId });
        }

      } catch (Exception ex) {
        // A failure here is only printed; b stays null and the row shows no_image.
        ex.printStackTrace();
      }
    }

    // b is set only when a stored cover was found, so a row whose download has just started also
    // shows no_image for now.
    if (b != null) {
      holder.imageView01.setImageBitmap(b);
      holder.imageView01.invalidate();
    }
    else {
      holder.imageView01.setImageResource(R.drawable.no_image);
      holder.imageView01.invalidate();
    }

    return convertView;
  }

  private class ViewHolder {
    // 圖書資訊
    TextView title1;
    TextView title2;
    TextView title3;
    TextView title4;
    TextView title5;
    TextView title6;

    // 圖片資訊
    ImageView imageView01;
  }

}
