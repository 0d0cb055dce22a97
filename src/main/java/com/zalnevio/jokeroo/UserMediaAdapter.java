/*
 * Shows a list of Media items as reusable rows, each with a thumbnail, title, play and channel
 * icons, and sell, edit or status controls. getView inflates a row once, keeps its child views in
 * a ViewHolder stored as the view's tag, and rebinds that holder whenever the row is reused.
 * During binding, each row's status picks which controls show, and the sell button gets a tag that
 * its click handler reads to choose between opening the sell dialog and asking to stop selling. A
 * confirmed stop calls back into the activity's sellMedia, and edit starts an editing activity for
 * a result.
 */
package com.zalnevio.jokeroo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnevio.cache.ImageFetcher;

import java.util.List;

public class UserMediaAdapter extends BaseAdapter {
	/**
	 * The edit click reads this list when the click happens, not when the row was bound, so it
	 * checks the position against the list's current size.
	 */
	private List<Media> mList;
	private LayoutInflater mInflater;
	private UserMediaListActivity activity;
	private ImageFetcher mImageFetcher;
	/**
	 * Indexed directly by getSiteId(), so site ids 1 to 7 map to an icon; id 0 would pass -1
	 * to setImageResource.
	 */
	private int[] resourceIDs = {-1, R.drawable.ig_icon_small_jokeroo, R.drawable.ig_icon_small_bethecook, R.drawable.ig_icon_small_mmacombat, 
            R.drawable.ig_icon_small_gamonitor, R.drawable.ig_icon_small_news,
            R.drawable.ig_icon_science_active, R.drawable.ig_icon_technology_active};
	
	public UserMediaAdapter(UserMediaListActivity act, List<Media> list, ImageFetcher imageFetcher) {
		mInflater = LayoutInflater.from(act);
		mList = list;
		mImageFetcher=imageFetcher;
		activity=act;
	}

	@Override
	public int getCount() {
		return mList.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder tempHolder;
		View view = convertView;
		
		// A row with no tag has no cached holder, so it is inflated fresh. Only new rows are
		// resized, because a reused row keeps its earlier layout params.
		if (view == null || view.getTag() == null) {
			
			view = mInflater.inflate(R.layout.user_media_item, null);
			
			tempHolder = new ViewHolder();
			tempHolder.thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
			tempHolder.playIcon = (ImageView) view.findViewById(R.id.playIcon);
			tempHolder.title = (TextView) view.findViewById(R.id.title);
			tempHolder.sellMedia = (Button) view.findViewById(R.id.sellImageButton);
			tempHolder.editMedia = (Button) view.findViewById(R.id.editImageButton);
			tempHolder.soldLabel = (Button) view.findViewById(R.id.soldImageButton);
			tempHolder.channelIcon = (ImageView) view.findViewById(R.id.channelIcon);
			
			resizeView(tempHolder.thumbnail);
			view.setTag(tempHolder);
		}

		else {
			tempHolder = (ViewHolder) view.getTag();
		}
		
		// This is a final copy so the anonymous listeners can capture it. The listeners are set
		// again on every bind, so a reused row never keeps an earlier position.
		final ViewHolder boundHolder = tempHolder;
		boundHolder.mMedia = (Media) getItem(position);
		
		mImageFetcher.loadImage(boundHolder.mMedia.getThumbnailURL(), boundHolder.thumbnail);
		boundHolder.playIcon.setVisibility((boundHolder.mMedia.getMediaType() != Utility.MEDIA_PICTURE) ? View.VISIBLE : View.GONE);
		boundHolder.title.setText(boundHolder.mMedia.getTitle());
		
		boundHolder.sellMedia.setOnClickListener(new View.OnClickListener() {   			
			@Override
			public void onClick(View v) {			
				// The tag is set by the status branches further down in getView. They set 1 for a
				// row that can be sold, which opens the sell dialog, and 2 for a pending row,
				// which asks for confirmation instead.
				int tag = (Integer)v.getTag();
				if(tag == 1){
					SellMediaDialogFragment dialog = SellMediaDialogFragment.newInstance(position, tag, boundHolder.mMedia.getMediaType());
					dialog.show(activity.getSupportFragmentManager(), "SellMediaDialogFragment");
				}
				else{
					String msg = "Are you sure you want to stop selling it?";
					// If the user confirms, the activity's sellMedia is called with a priceType of
					// 0.
					confirmWithUser(msg, 0, position);
				}				
			}
		});
		
		boundHolder.editMedia.setOnClickListener(new View.OnClickListener() {    			
			@Override
			public void onClick(final View v) {			
				// The captured position can be out of range if the list shrank after this row was
				// bound.
				if (mList!=null&&position<mList.size()){	
					Intent intent = new Intent(activity, MediaEdittingActivity.class);
                    intent.putExtra("mediaPosition", position);
                    intent.putExtra("edittingMedia", mList.get(position));
                    activity.startActivityForResult(intent, UserMediaListActivity.EDITTING_REQUEST_CODE);  
				}		
			}
		});

		
		// Status table: sectionFront 2 with status 0 is pending, with the sell button tagged 2. 0
		// with 2 is rejected and 1 with 1 is sold, and both of those hide edit and sell and show
		// the label. Any other pair shows a sell button tagged 1.
		Media sellingMedia = mList.get(position);
		
		if(sellingMedia.getSectionFront() == 2 
			&& sellingMedia.getJokarooStatus() == 0){
			boundHolder.editMedia.setVisibility(View.VISIBLE);
			boundHolder.sellMedia.setVisibility(View.VISIBLE);
			boundHolder.soldLabel.setVisibility(View.GONE);
			boundHolder.sellMedia.setBackgroundResource(R.drawable.ig_media_pending);
			boundHolder.sellMedia.setTag(2);
		}
		else if(sellingMedia.getSectionFront() == 0
				&& sellingMedia.getJokarooStatus() == 2){
			boundHolder.editMedia.setVisibility(View.GONE);
			boundHolder.sellMedia.setVisibility(View.GONE);
			boundHolder.soldLabel.setVisibility(View.VISIBLE);
			boundHolder.soldLabel.setBackgroundResource(R.drawable.ig_media_rejected);
		}
		else if(sellingMedia.getSectionFront() == 1
				&& sellingMedia.getJokarooStatus() == 1){
			boundHolder.editMedia.setVisibility(View.GONE);
			boundHolder.sellMedia.setVisibility(View.GONE);
			boundHolder.soldLabel.setVisibility(View.VISIBLE);
			boundHolder.soldLabel.setBackgroundResource(R.drawable.ig_media_sold);
		}
		else{
			boundHolder.editMedia.setVisibility(View.VISIBLE);
			boundHolder.sellMedia.setVisibility(View.VISIBLE);
			boundHolder.soldLabel.setVisibility(View.GONE);
			boundHolder.sellMedia.setBackgroundResource(R.drawable.ig_media_sell);
			boundHolder.sellMedia.setTag(1);
		}
		
		// Example: a siteId of 3 selects ig_icon_small_mmacombat.
		boundHolder.channelIcon.setImageResource(resourceIDs[boundHolder.mMedia.getSiteId()]);
		
		return view;
	}
	
	/**
	 * Sizes the thumbnail to a 16:6 shape based on the screen width. In portrait at 1080 px, the
	 * width is 1080 and the height is 1080/16 = 67, times 6 = 402, because integer division runs
	 * before the multiply. In landscape the width is halved first. The cast requires the
	 * thumbnail's parent to be a RelativeLayout.
	 */
	private void resizeView(ImageView thumbnail){
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)thumbnail.getLayoutParams();
		if(Utility.isInLandscape(activity)){
			params.width = metrics.widthPixels/2;
			params.height = metrics.widthPixels/2/16*6;
		}
		else{
			params.width = metrics.widthPixels;
			params.height = metrics.widthPixels/16*6;
		}
		
		thumbnail.setLayoutParams(params);
	}
	
	/**
	 * Builds and shows the dialog on the UI thread. Because setCancelable(false) is set, the user
	 * must tap Cancel, which only dismisses, or OK, which calls sellMedia. Exceptions thrown while
	 * posting the Runnable are printed, not rethrown.
	 */
	private void confirmWithUser( final String msg, final int priceType, final int position){
		try{
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity)
			               .setMessage(msg)
			               .setCancelable(false)
			               .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			                   public void onClick(DialogInterface dialog, int id) {
			                        dialog.dismiss();
			                   }
			               })
			               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			                   public void onClick(DialogInterface dialog, int id) {			                	 
			            	    	   activity.sellMedia(priceType, position);
			                   }
			               });
			        AlertDialog alert = builder.create();
			        alert.show();
				}
	    	});
		}
        catch(Exception e){
        	e.printStackTrace();
        }
	}

	/**
	 * mMedia holds the item currently bound to this row, and the sell dialog reads its media type.
	 */
	static class ViewHolder {
		ImageView thumbnail;
		TextView title;
		Button sellMedia;
		Button editMedia;
		Button soldLabel;
		ImageView playIcon;
		Media mMedia; 
		ImageView channelIcon;
	}

}
