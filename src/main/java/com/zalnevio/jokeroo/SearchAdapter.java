/*
 * Feeds search results to a list, one row per Media. Each row shows a thumbnail loaded through
 * ImageFetcher, the title, a play icon for anything that is not a picture, and a small icon for
 * the media's site. getCount stores the list size in count, and getView binds only positions below
 * it. Thumbnails are sized from the screen width when a row is first inflated.
 */
package com.zalnevio.jokeroo;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnevio.cache.ImageFetcher;

import java.util.List;

public class SearchAdapter extends BaseAdapter {

	private List<Media> mList;
	private LayoutInflater mInflater;
	private ImageFetcher mImageFetcher;
	private Context mContext;
	/**
	 * Set by getCount, so getView uses the size from the last time the list asked for the count.
	 */
	private int count;
	/**
	 * Indexed by the media's site id. Ids 1 to 7 have icons, and entry 0 holds -1.
	 */
	private int[] resourceIDs = new int[] {-1, R.drawable.ig_icon_small_jokeroo, 
			R.drawable.ig_icon_small_bethecook, R.drawable.ig_icon_small_mmacombat,
			R.drawable.ig_icon_small_gamonitor, R.drawable.ig_icon_small_news,
			R.drawable.ig_icon_science_active, R.drawable.ig_icon_technology_active};

	public SearchAdapter(Context context, List<Media> list,
			ImageFetcher imageFetcher) {
		mList = list;
		mInflater = LayoutInflater.from(context);
		mImageFetcher = imageFetcher;
		mContext = context;
	}

	@Override
	public int getCount() {
		count = mList.size();
		return count;
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		
		// A position at or past count returns the given view unbound; that view is null when no
		// view was offered for reuse.
		if(position < count) {
		if (view == null || view.getTag() == null) {
			view = mInflater.inflate(R.layout.search_item, null);
			holder = new ViewHolder();

			holder.mThumbnail = (ImageView) view.findViewById(R.id.thumbnail);
			holder.playIcon = (ImageView) view.findViewById(R.id.playIcon);
			holder.mTitle = (TextView) view.findViewById(R.id.title);
			holder.searchChannelIcon = (ImageView)view.findViewById(R.id.searchChannelIcon);
			// Sizing happens only on fresh inflation; reused rows keep the size they already have.
			resizeView(holder.mThumbnail);

			view.setTag(holder);
		}else {
			holder = (ViewHolder) view.getTag();
		}

		holder.mMedia = (Media) getItem(position);

		// The same ImageView is handed over on reuse, so the fetcher gets the new URL for that
		// view.
		mImageFetcher.loadImage(holder.mMedia.getThumbnailURL(), holder.mThumbnail);
		holder.mTitle.setText(holder.mMedia.getTitle());
		if (holder.mMedia.getMediaType() != Utility.MEDIA_PICTURE)
			holder.playIcon.setVisibility(View.VISIBLE);
		else
			holder.playIcon.setVisibility(View.GONE);
		// The site id indexes resourceIDs directly, so id 2 picks the second icon.
		holder.searchChannelIcon.setImageResource(resourceIDs[holder.mMedia.getSiteId()]);
		}
		return view;
	}

	static class ViewHolder {
		Media mMedia;
		ImageView mThumbnail;
		ImageView playIcon;
		TextView mTitle;
		ImageView searchChannelIcon;
		View mLeftLine;
		View mRightLine;
	}

	/**
	 * Needs mContext to be an Activity and the thumbnail's parent to be a FrameLayout. The height
	 * is width / 16 * 6 in integer steps: a 1080-pixel portrait width gives 1080 wide by 67 * 6 =
	 * 402 high. A 1920-pixel landscape width gives 960 wide by 60 * 6 = 360 high.
	 */
	private void resizeView(ImageView thumbnail) {
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) mContext).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);

		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) thumbnail
				.getLayoutParams();
		if (Utility.isInLandscape(mContext)) {
			params.width = dm.widthPixels / 2;
			params.height = (dm.widthPixels / 2) / 16 * 6;
		} else {
			params.width = dm.widthPixels;
			params.height = dm.widthPixels / 16 * 6;
		}

		thumbnail.setLayoutParams(params);
	}
}
