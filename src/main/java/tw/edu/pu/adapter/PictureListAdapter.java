/*
 * Supplies grid cells that show image files as thumbnails, one per entry in Paths, with Items
 * giving the count and item values. Each getView sizes the cell from the display width, tags the
 * image view with its file path and asks AsyncImageFileLoader for a bitmap. A cached bitmap is
 * shown at once; otherwise the unknown placeholder stays until the loader's callback finds the
 * view by that tag in the grid and sets the image.
 */
package tw.edu.pu.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.List;

import tw.edu.pu.act.R;
import tw.edu.pu.tool.AsyncImageFileLoader;
import tw.edu.pu.tool.ImageTool;

public class PictureListAdapter extends BaseAdapter {
  private static final String TAG = "PictureListAdapter";

	private LayoutInflater mInflater;
	private AsyncImageFileLoader asyncImageFileLoader;
	private Bitmap loadingIcon;
	GridView mGridView = null;
	private int picWidth;
	private int picHeight;
	private List<String> Items;
	private List<String> Paths;
	private boolean IsPad;
	private Display Display;

	public PictureListAdapter(Context context, GridView g, List<String> Items,
			List<String> Paths, boolean IsPad, Display Display) {
		mInflater = LayoutInflater.from(context);
		mGridView = g;
		this.Items = Items;
		this.Paths = Paths;
		// 預設圖片
		loadingIcon = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.unknown);
		asyncImageFileLoader = new AsyncImageFileLoader(context);
		this.IsPad = IsPad;
		this.Display = Display;
		// Decode size: a fixed 480 by 360 pixels on a pad, else 240 by 180 dp converted to pixels
		// for this screen.
		if (IsPad) {
			picWidth = 480;
			picHeight = 360;
		} else {
			picWidth = ImageTool.dip2px(context, 240);
			picHeight = ImageTool.dip2px(context, 180);
		}
	}

	@Override
	public int getCount() {
		// Paths is indexed with the same positions, so it must hold at least as many entries as
		// Items.
		return Items.size();
	}

	@Override
	public Object getItem(int position) {
		return Items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		RelativeLayout.LayoutParams layoutParams;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.grid_view_item, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.ItemImage);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		layoutParams = (RelativeLayout.LayoutParams) holder.icon
				.getLayoutParams();
		// Four cells span the display width in a 4:5 shape; a 1080 pixel wide display gives 270 by
		// 337 after integer division.
		layoutParams.width = Display.getWidth() / 4;
		layoutParams.height = (layoutParams.width * 5) / 4;

		holder.icon.setLayoutParams(layoutParams);
		holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The callback finds this view by this tag; once the cell is reused for another path,
		// findViewWithTag no longer returns it and the late bitmap is dropped.
		holder.icon.setTag(Paths.get(position).toString());
		Bitmap cacheBitmap = asyncImageFileLoader.loadBitmap(Paths
				.get(position).toString(), picWidth, picHeight,
				new AsyncImageFileLoader.ImageCallback() {
					@Override
					public void imageCallback(Bitmap bitmap, String imageUrl) {
						ImageView img = (ImageView) mGridView
								.findViewWithTag(imageUrl);
						if (img != null && bitmap != null)
							img.setImageBitmap(bitmap);
					}
				});
		if (cacheBitmap != null)
			holder.icon.setImageBitmap(cacheBitmap);
		else
			holder.icon.setImageBitmap(loadingIcon);
		return convertView;
	}

	private class ViewHolder {
		ImageView icon;
	}
}
