/*
 * Binds one Site to a list row: createView inflates the row and wires its click areas to a
 * SiteActionListener, and setData fills the title, address, image, photo count, badge and
 * bottom-right action area. The action area has three states, chosen by the site's rating. While
 * the rating is 2, a SiteDownloadStatusCheckThread polls for status and posts Site snapshots to
 * UpdateHandler, which copies their fields into the bound site and redraws the buttons. createView
 * must run before setData. The bound site is given a back-reference to this holder through
 * setViewHolder.
 */
package com.teltania.android.app_core.site.layout;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.adapter.listadapter.AbstractViewHolder;
import com.teltania.android.app_core.download.SiteDownloadStatusCheckThread;
import com.teltania.android.app_core.imageloader.ImageLoader;
import com.teltania.android.app_core.sitemedia.SiteImageSource;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.util.GeoUtils;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.util.filter.ContentFlags;
import com.teltania.android.app_core.view.KDRecommendView;

import java.lang.ref.WeakReference;

public class SiteListItemViewHolder extends AbstractViewHolder<Site> {

	private TextView titleView;
	private TextView titleEnView;
	private TextView subView;
	private ImageView imageView;
	private KDRecommendView recommendView;
	private View bottomRightLayout;
	private View downloadLayout;
	private View unlockLayout;
	private View downloadedLayout;
	private TextView downloadSizeView;
	private TextView downloadingView;
	
	/**
	 * The site bound by setData; null until the first bind, and compared by site id to decide
	 * whether the image and photo count must be reloaded.
	 */
	Site site;
	
	/**
	 * At most one status-check thread runs per holder: startDownload cancels the previous one, and
	 * setData cancels it when the bound site's rating is no longer 2.
	 */
	private SiteDownloadStatusCheckThread downloadTask=null;
	/**
	 * Created in createView and handed to each status-check thread; a Handler built with no
	 * arguments delivers messages on the Looper of the thread that created it.
	 */
	private UpdateHandler handler ;
	
	SiteActionListener listener=null;
	
	public SiteListItemViewHolder(Context context) {
		super(context);
	}
	
	/**
	 * Both callbacks do nothing while no listener has been set through setListener.
	 */
	private void requestDownload(Site site)
    {
    	if (listener!=null)
    		listener.onDownloadClick(site);
    }
    private void notifyItemClick(Site site)
    {
    	if (listener!=null)
    		listener.onSiteClick(site);
    }
		
	/**
	 * Ignores updates for any site other than the bound one, which matters once the row has been
	 * rebound. The text replaces #PERCENTAGE# with the priority, so priority 42 shows as 42%.
	 */
	private void refreshDownloading(int siteId){
    	if (site==null || siteId!=site.getSiteId())
    		return;
    	downloadLayout.setVisibility(View.GONE);
        unlockLayout.setVisibility(View.GONE);
        downloadedLayout.setVisibility(View.GONE);
        String dateString=getContext().getString(R.string.activity_main_site_view_downloading);
        dateString=dateString.replace("#PERCENTAGE#", site.getPriority() + "%");
        downloadingView.setText(dateString);
        downloadingView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Picks one of three states from the rating: 0 shows the clickable download area with the
	 * short name, 2 shows the downloading percentage, and any other value shows the downloaded
	 * marker. Each branch sets all four areas, so nothing from an earlier bind stays visible.
	 * Needs a bound site and a created view.
	 */
	private void updateButtons(){
		if (site.getRating()==0){
	    	bottomRightLayout.setBackgroundResource(R.drawable.background_bottom_right_triangle_dark_blue);
	    	downloadLayout.setVisibility(View.VISIBLE);
	    	// Re-enables the download area that its click handler disabled, so another request can
	    	// only be sent once the rating is back at 0.
	    	downloadLayout.setClickable(true);
	    	downloadSizeView.setText(site.getShortName());
	    	unlockLayout.setVisibility(View.GONE);
	    	downloadedLayout.setVisibility(View.GONE);
	    	downloadingView.setVisibility(View.GONE);
	    }else if (site.getRating() == 2){
	    	bottomRightLayout.setBackgroundResource(R.drawable.background_bottom_right_triangle_yellow);
	    	downloadLayout.setVisibility(View.GONE);

	    	unlockLayout.setVisibility(View.GONE);
	    	downloadedLayout.setVisibility(View.GONE);
	    	
	        String dateString=getContext().getString(R.string.activity_main_site_view_downloading);
	        dateString=dateString.replace("#PERCENTAGE#", site.getPriority() + "%");
	        downloadingView.setText(dateString);
	    	downloadingView.setVisibility(View.VISIBLE);
	    } else {
	    	bottomRightLayout.setBackgroundResource(R.drawable.background_bottom_right_triangle_main_blue);
	    	downloadLayout.setVisibility(View.GONE);

	    	unlockLayout.setVisibility(View.GONE);
	    	downloadedLayout.setVisibility(View.VISIBLE);
	        downloadingView.setVisibility(View.GONE);    	
	  	}   
		getView().invalidate();
	}
	@Override
	protected View createView(Context context) {
        // The handler must exist before any setData call, because startDownload passes it to the
        // status thread.
        handler = new UpdateHandler(this);

        ViewGroup v=(ViewGroup) View.inflate(context, com.teltania.android.app_core.R.layout.layout_listitem_site_list_site, null);
		
        titleView=(TextView)v.findViewById(com.teltania.android.app_core.R.id.textViewTitle);
        titleEnView = v.findViewById(com.teltania.android.app_core.R.id.textViewTitleEn);

        imageView=v.findViewById(com.teltania.android.app_core.R.id.imageViewSite);
        subView=(TextView)v.findViewById(com.teltania.android.app_core.R.id.textViewSub);
        recommendView= v.findViewById(com.teltania.android.app_core.R.id.imageViewRecommend);
        recommendView.setVisibility(View.GONE);

        ViewGroup controlLayout =v.findViewById(R.id.layoutControl);
        controlLayout.setClickable(true);
        // The control area and the unlock image both report an item click with whatever site is
        // bound at click time, not at creation time.
        controlLayout.setOnClickListener(new OnClickListener(){
    		public void onClick(View v) {
    			Logger.log("SiteListItemSiteViewHolder", "onClick");
   				notifyItemClick(site);    
    		}});
        
        bottomRightLayout = v.findViewById(R.id.layoutBottomRight);
        downloadLayout= v.findViewById(R.id.layoutDownload);
        
        downloadLayout.setClickable(true);
        downloadLayout.setOnClickListener(new OnClickListener(){
    		public void onClick(View v) {
    			if (site!=null){
    			// Disabled before the request so repeated taps send only one request;
    			// updateButtons enables it again only in the rating 0 state.
    			downloadLayout.setClickable(false);            		
        		requestDownload(site);
    			}
			}});
        downloadSizeView= v.findViewById(R.id.textviewDownloadSize);
        unlockLayout= v.findViewById(R.id.imageviewUnlock);
        unlockLayout.setClickable(true);
        unlockLayout.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				notifyItemClick(site);
			}});
        
        downloadedLayout= v.findViewById(R.id.textviewDownloaded);
        downloadingView= v.findViewById(R.id.textviewDownloading);
        
        return v;
	}
    public void setListener(SiteActionListener listener){
    	this.listener=listener;
    }

	/**
	 * onDownloadClick fires again only after updateButtons has re-enabled the download area.
	 */
	public static interface SiteActionListener{
		public void onSiteClick(Site site);
		public void onDownloadClick(Site site);
	}
	@Override
	public void setData(Site site) {
		// The image and photo-count line are reloaded only on the first bind or when the site id
		// changes; rebinding the same site keeps them and still refreshes everything else.
		boolean needUpdate;
		if (this.site==null || site.getSiteId()!=this.site.getSiteId() )
			needUpdate=true;
		else
			needUpdate=false;
		
        // Clears the old site's back-reference only if it still points here, so a site already
        // taken over by another holder keeps its link.
        if (this.site!=null && this.site.getViewHolder()==this){
        	this.site.setViewHolder(null);
        }
		this.site=site;        
		site.setViewHolder(this);
        if (needUpdate==true){
            SiteImageSource source=new SiteImageSource(this.site);
            DisplayMetrics metrics=AppContext.getInstance().getDisplayMetrics();
            int w=metrics.widthPixels;
            // The image is requested at screen width with a 0.57 height ratio: a 1080-pixel-wide
            // screen asks for 1080 by 615.
            int h = (int)(w*0.57f);
            // Clearing first keeps the previous site's picture from showing while the new one
            // loads.
            imageView.setImageBitmap(null);            
            ImageLoader.getInstance().load(imageView,source,w,h, 0,null);
            
        	if (this.site.getPhotoCount()>0){
               	// Status 0 shows one less than the photo count (5 photos give 4), and status 1
               	// shows the full count. With any other status the line keeps its previous text but
               	// is still made visible.
               	if (this.site.getStatus()==0){
                	String dateString=getContext().getString(R.string.activity_main_site_view_num_scene);
                	dateString=dateString.replace("#NUM#", Integer.toString(this.site.getPhotoCount()-1));
                	subView.setText(dateString);
                }else if (this.site.getStatus()==1){
                	String dateString=getContext().getString(R.string.activity_main_shopping_code_view_num_scene);
                	dateString=dateString.replace("#NUM#", Integer.toString(this.site.getPhotoCount()));
                	subView.setText(dateString);
                }
               	subView.setVisibility(View.VISIBLE);
            }
            else{
            	subView.setVisibility(View.INVISIBLE);
            }
        }
        titleView.setText(this.site.getName());
        // A valid distance is appended in parentheses after the address, giving the form address
        // (distance).
        if (GeoUtils.isValidDistance(site.getDistance()))
    		titleEnView.setText(this.site.getAddress() + " (" + this.site.formatDistance() + ")");
        else
        	titleEnView.setText(this.site.getAddress()) ;
        
        
        // The badge text and colours are set on each bind because the view is reused across sites.
        if(ContentFlags.isVisible(this.site.getSiteId(), 0)){
        	recommendView.setText(getContext().getString(R.string.activity_main_site_view_favorite));
        	recommendView.setTextColor(Color.WHITE);
        	recommendView.setBackgroundColor(0xFF00B3FF);
            recommendView.setVisibility(View.VISIBLE);
        }
        else
        {
            recommendView.setVisibility(View.GONE);
        }
        
	    updateButtons();
	    
	    // Rating 2 starts polling for this site; any other rating stops a poll left over from the
	    // previous site.
	    if (this.site.getRating()==2){
	    	startDownload();
	    } else{
	    	if (downloadTask!=null){
	    		downloadTask.cancel();
	    		downloadTask=null;
	    	}
	    }
	}
	/**
	 * Replaces any running status thread with a new one for the bound site; setData must already
	 * have bound a site.
	 */
	public void startDownload(){
    	if (downloadTask!=null){
    		downloadTask.cancel();
    		downloadTask=null;
    	}
        downloadTask=new SiteDownloadStatusCheckThread(handler, site.getSiteId());
    	downloadTask.start();

	}
	/**
	 * Holds the view holder weakly so pending messages don't keep it alive; messages that arrive
	 * after it has been collected are dropped.
	 */
	static class UpdateHandler extends Handler {
		
		WeakReference<SiteListItemViewHolder> holder;
		UpdateHandler(SiteListItemViewHolder holder){
			this.holder=new WeakReference<SiteListItemViewHolder>(holder);
		}
		
		@Override
		public void handleMessage(Message msg){
			SiteListItemViewHolder viewHolder=holder.get();
			if (viewHolder==null) return;
			// Each code expects a Site in msg.obj and acts only when its id matches the bound
			// site. It copies rating, priority, modified time and extra info before redrawing.
			switch (msg.what){
			case 80002:
				Site statusSite=(Site)msg.obj;
				if(statusSite.getSiteId()==viewHolder.site.getSiteId()){
					viewHolder.site.setRating(statusSite.getRating());
					viewHolder.site.setPriority(statusSite.getPriority());
					viewHolder.site.setModifiedTime(statusSite.getModifiedTime());
					viewHolder.site.setExtraInfo(statusSite.getExtraInfo());
					viewHolder.updateButtons();
				}
				break;
			case 80001:
				Site statusDownload=(Site)msg.obj;
				if(statusDownload.getSiteId()==viewHolder.site.getSiteId()){
					viewHolder.site.setRating(statusDownload.getRating());
					viewHolder.site.setPriority(statusDownload.getPriority());
					viewHolder.site.setModifiedTime(statusDownload.getModifiedTime());
					viewHolder.site.setExtraInfo(statusDownload.getExtraInfo());
					// refreshDownloading shows the percentage first; updateButtons then sets the
					// final state from the new rating.
					viewHolder.refreshDownloading(statusDownload.getSiteId());
					viewHolder.updateButtons();
				}
				break;
			case 80003:
				Site statusNotFound=(Site)msg.obj;
				if(statusNotFound.getSiteId()==viewHolder.site.getSiteId()){
					viewHolder.site.setRating(statusNotFound.getRating());
					viewHolder.site.setPriority(statusNotFound.getPriority());
					viewHolder.site.setModifiedTime(statusNotFound.getModifiedTime());
					viewHolder.site.setExtraInfo(statusNotFound.getExtraInfo());
					viewHolder.updateButtons();
				}
				break;
			}
		}
		
	}


}
