package com.zalnevio.jokeroo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter for a read-only comment list whose rows can never be tapped or selected.
 */
public class FacebookCommentAdapter extends BaseAdapter
{
    private Context    mContext;
    private LayoutInflater     mInflater;
    private List<FacebookComment> mList;
    private int count;

    public FacebookCommentAdapter(Context context, List<FacebookComment> list)
    {
        // Cache the LayoutInflate to avoid asking for a new one each time.
        mContext = context;
        mInflater = LayoutInflater.from(context);

        mList = list;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        // All rows are disabled, so the list shows no selection or click feedback.
        return false;
    }

    @Override
    public boolean isEnabled(int position)
    {
        return false;
    }

    /**
     * The number of items in the list is determined by the number of comments
     * in our list.
     * 
     * @see android.widget.ListAdapter#getCount()
     */
    public int getCount()
    {
        // The size is cached in count because getView compares positions against it. It only
        // changes when the ListView calls getCount.
        count = mList.size();

        return count;
    }

    /**
     * Returns the comment at the given position.
     * 
     * @see android.widget.ListAdapter#getItem(int)
     */
    public Object getItem(int position)
    {
        return mList.get(position);
    }

    /**
     * Use the list index as a unique id.
     * 
     * @see android.widget.ListAdapter#getItemId(int)
     */
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Make a view to hold each row, reusing the recycled view when possible.
     * 
     * @see android.widget.ListAdapter#getView(int, android.view.View,
     *      android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A ViewHolder keeps references to children views to avoid unneccessary
        // calls
        // to findViewById() on each row.
        ViewHolder holder;

        View v = convertView;
        
        // A position at or past the cached count returns convertView unchanged, possibly null.
        if(position < count)
        {
            // When convertView is not null, we can reuse it directly, there is
            // no need
            // to re-inflate it. We only inflate a new View when the convertView
            // supplied
            // by ListView is null.
            if ((v != null) && (v.getTag() != null))
            {
                holder = (ViewHolder) v.getTag();
            }
            else
            {
                // Inflate a new view
                v = mInflater.inflate(R.layout.facebok_comment_item, null);
    
                holder = new ViewHolder();
                holder.userPicture = (ImageView) v.findViewById(R.id.userPicture);
                holder.username = (TextView) v.findViewById(R.id.username);
                holder.message = (TextView) v.findViewById(R.id.message);
                holder.createdDate = (TextView) v.findViewById(R.id.createdDate);
                v.setTag(holder);
            }
    
            // Set the comment being listed for by this row
            holder.mFacebookComment = (FacebookComment) getItem(position);
            Bitmap bm = holder.mFacebookComment.getUserPicture();
            if (bm == null)
            {
                // Comments without a picture decode the placeholder again on every bind.
                bm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.unknown_user);
            }
            holder.userPicture.setImageBitmap(bm);
            holder.username.setText(holder.mFacebookComment.getUsername());
            holder.message.setText(holder.mFacebookComment.getMessage());
            holder.createdDate.setText(holder.mFacebookComment.getCreatedDate());
    
            // Odd rows get an opaque dark background and even rows a transparent one, so both
            // colors must be set on every bind of a recycled row.
            if (position % 2 != 0)
            {
                v.setBackgroundColor(0xFF333740);
            }
            else
            {
                v.setBackgroundColor(0x00000000);
            }
        }        
        
        return v;
    }

    static class ViewHolder
    {
        FacebookComment  mFacebookComment;
        ImageView userPicture;
        TextView  username;
        TextView  message;
        TextView  createdDate;
    }
}
