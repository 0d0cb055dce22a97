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

public class GalleryGridAdapter extends BaseAdapter
{
    private Context    mContext;
    private LayoutInflater     mInflater;
    private List<Media> mList;
    private ImageFetcher mImageFetcher;

    public GalleryGridAdapter(Context context, List<Media> list, ImageFetcher imageFetcher)
    {
        // Cache the LayoutInflate to avoid asking for a new one each time.
        mContext = context;
        mInflater = LayoutInflater.from(context);

        mList = list;
        this.mImageFetcher = imageFetcher;
    }

    /**
     * The number of items in the grid is determined by the number of media
     * in our list.
     * 
     * @see android.widget.ListAdapter#getCount()
     */
    @Override
    public int getCount()
    {
        return mList.size();
    }

    /**
     * Returns the media at the given position.
     * 
     * @see android.widget.ListAdapter#getItem(int)
     */
    @Override
    public Object getItem(int position)
    {
        return mList.get(position);
    }

    /**
     * Use the list index as a unique id.
     * 
     * @see android.widget.ListAdapter#getItemId(int)
     */
    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Make a view to hold each item, reusing the recycled view when possible.
     * 
     * @see android.widget.ListAdapter#getView(int, android.view.View,
     *      android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        // A ViewHolder keeps references to children views to avoid unneccessary
        // calls
        // to findViewById() on each row.
        ViewHolder holder;
        
        // A recycled view is reused only if it carries a ViewHolder tag.
        if ((view != null) && (view.getTag() != null))
        {
            holder = (ViewHolder) view.getTag();
        }
        else
        {
            // Inflate a new view
            view = mInflater.inflate(R.layout.gallery_grid_item, null);

            holder = new ViewHolder();
            holder.thumbnail = (ImageView) view.findViewById(R.id.thumbnail);            
            holder.playIcon = (ImageView) view.findViewById(R.id.playIcon);
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.channelIcon = (ImageView) view.findViewById(R.id.channelIcon);            
            // Sizing happens once per inflated view and is kept through recycling.
            resizeView(holder.thumbnail);
            view.setTag(holder);
        }
        
        // Positions past the list leave a recycled view showing its previous content.
        if(position < mList.size())
        {
            holder.mMedia = (Media) getItem(position);
            
            // Every media type except pictures shows the play icon.
            int isPlay = (holder.mMedia.getMediaType() != Utility.MEDIA_PICTURE) ? View.VISIBLE : View.GONE;
            
            //If imageFetcher is not set, then the image view will not be updated
            if(mImageFetcher != null)
            {
                mImageFetcher.loadImage(holder.mMedia.getThumbnailURL(), holder.thumbnail);
            }
            
            //Tag the thumbnail view with its position
            holder.thumbnail.setTag(Integer.toString(position));
            holder.playIcon.setVisibility(isPlay);
            
            holder.title.setText(holder.mMedia.getTitle());
            
            // Negative site ids are rewritten to 1 on the Media object itself, so the change
            // persists beyond this row.
            if(holder.mMedia.getSiteId() < 0)
            {
                holder.mMedia.setSiteId(1);
            }
            int imgId = 0;
            switch(holder.mMedia.getSiteId())
            {
            case 1:
                imgId = R.drawable.ig_icon_small_jokeroo;
                break;
            case 2:
                imgId = R.drawable.ig_icon_small_bethecook;
                break;
            case 3:
                imgId = R.drawable.ig_icon_small_mmacombat;
                break;
            case 4:
                imgId = R.drawable.ig_icon_small_gamonitor;
                break;
            case 5:
                imgId = R.drawable.ig_icon_small_news;
                break;
            case 6:
                imgId = R.drawable.ig_icon_science_active;
                break;
            case 7:
                imgId = R.drawable.ig_icon_technology_active;
                break;
            }
            // Site ids outside 1 to 7 show no icon, as a newly inflated view does.
            if(imgId != 0)
            {
                holder.channelIcon.setImageResource(imgId);
            }
            else
            {
                holder.channelIcon.setImageDrawable(null);
            }
        }             
        
        return view;
    }
    
    /**
     * mContext must be an Activity and the thumbnail's parent a FrameLayout, or the casts throw.
     * The height is 6/16 of the width, divided before multiplying: 1080 portrait gives 1080 by 67
     * * 6 = 402, and 1920 landscape gives 960 by 360.
     */
    private void resizeView(ImageView thumbnail)
    {
        //Get the screen metrics
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);        
        
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) thumbnail.getLayoutParams();
        
        if(Utility.isInLandscape(mContext))
        {
            params.width = metrics.widthPixels / 2;
            params.height = (metrics.widthPixels / 2) / 16 * 6;
        }
        else
        {
            params.width = metrics.widthPixels;
            params.height = (metrics.widthPixels) / 16 * 6;
        }
        
        thumbnail.setLayoutParams(params);        
    }

    static class ViewHolder
    {
        Media  mMedia;
        ImageView thumbnail;
        ImageView playIcon;
        ImageView channelIcon;
        TextView  title;
    }
}
