/*
 * Feeds a grid with one cell per Reaction, showing its name and count. A cell whose reaction the
 * user made gets a blue fill; every other cell gets a bordered background. Inflated cells are
 * reused through a ViewHolder stored in the view tag.
 */
package com.zalnevio.jokeroo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class ReactionGridAdapter  extends BaseAdapter{
	private List<Reaction> mList;
	private LayoutInflater mInflater;
	private Context mContext;
	
	/**
	 * Keeps the caller's list itself, not a copy, so the grid reflects later changes to that list
	 * once it is redrawn.
	 */
	public ReactionGridAdapter(Context context, List<Reaction> mList) {
		mInflater = LayoutInflater.from(context);
		this.mList = mList;
		this.mContext = context;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// A recycled view with no holder tag is treated like a missing one and inflated fresh.
		if(convertView == null || convertView.getTag() == null) {
			convertView = mInflater.inflate(R.layout.reaction_grid_item,null);
			holder = new ViewHolder();
			
			holder.mName = (TextView)convertView.findViewById(R.id.reactionName);
			holder.mCount = (TextView)convertView.findViewById(R.id.reactionCount);
			holder.reactionItemLayout = (RelativeLayout)convertView.findViewById(R.id.reactionItemLayout);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		holder.mReaction = (Reaction)this.getItem(position);
		holder.mName.setText(holder.mReaction.getName());
		// Shows the count as a plain decimal, so a count of 0 shows as "0".
		holder.mCount.setText(Integer.toString(holder.mReaction.getCount()));
		
		// Both branches set the background, so a reused cell never keeps the highlight from the
		// reaction it showed before.
		if (holder.mReaction.isUserAction())
			holder.reactionItemLayout.setBackgroundColor(mContext.getResources().getColor(R.color.cellBgBlueColor));
		else
			holder.reactionItemLayout.setBackgroundResource(R.drawable.bordered_black_background);
		
		return convertView;
	}
	
	static class ViewHolder {
		TextView mName;
		TextView mCount;
		Reaction mReaction;
		RelativeLayout reactionItemLayout;
	}

}
