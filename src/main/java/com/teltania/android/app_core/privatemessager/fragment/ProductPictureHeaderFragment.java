/*
 * Shows up to five images of the post supplied by the hosting activity in a swipeable ViewPager,
 * with a row of dot indicators under it. onAttach takes the post from the activity when it is a
 * PostProvider, and onCreateView reads it, so that order of calls is needed. onCreateView caps the
 * images at five, reveals one dot per image, and hands the images to the pager adapter. The
 * adapter loads each page either by thumbnail URL for saved posts or from the local new-post
 * directory. The page listener moves the focused dot background as pages change.
 */
package com.teltania.android.app_core.privatemessager.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.imageloader.ImageLoader;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.post.model.PostImage;
import com.teltania.android.app_core.postupload.PostHelper;
import com.teltania.android.app_core.util.PostFiles;
import com.teltania.android.app_core.view.KDImageView;
import com.teltania.android.app_core.provider.PostProvider;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class ProductPictureHeaderFragment extends Fragment {

	/**
	 * Set in onAttach, cleared in onDetach, and read by onCreateView and by the adapter while
	 * pages are created.
	 */
	Post post;
	/**
	 * Dot views in layout order, where index i is the indicator for pager page i.
	 */
	ArrayList<View> dotViews;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof PostProvider) {
			PostProvider provider = (PostProvider) activity;

			this.post = provider.getPost();
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_product_picture_header, container, false);
		
		dotViews = new ArrayList<View>();
		dotViews.add(contentView.findViewById(R.id.v_dot0));
		dotViews.add(contentView.findViewById(R.id.v_dot1));
		dotViews.add(contentView.findViewById(R.id.v_dot2));
		dotViews.add(contentView.findViewById(R.id.v_dot3));
		dotViews.add(contentView.findViewById(R.id.v_dot4));
		
		ArrayList<PostImage> images = post.getImages();
		// There are only five dots, so seven images become the first five, copied into a new list.
		if (images.size()>5) images = new ArrayList<PostImage>(images.subList(0, 5)); 
		for (int i=0; i<images.size();i++) {
			// With three images, dots 0 to 2 become visible and dots 3 and 4 keep their layout
			// visibility.
			dotViews.get(i).setVisibility(View.VISIBLE);
		}
		
		ViewPager mViewPager = (ViewPager)contentView.findViewById(R.id.viewPagerHeader);
		mViewPager.setAdapter(new ImagePagerAdapter(images));
		mViewPager.setOnPageChangeListener(new PageChangeListener());
		
		return contentView;
	}
	@Override
	public void onDetach() {
		super.onDetach();
		this.post =null;
	}

	private class ImagePagerAdapter extends PagerAdapter {
		ArrayList<PostImage> images = null;
		public ImagePagerAdapter(ArrayList<PostImage> images) {
			this.images = images;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Log.d("ProductPictureHeaderFragment", "instantiateItem:"+position);
			// Position is always below getCount, which is at most five after the cap in
			// onCreateView.
			PostImage image = images.get(position);
			KDImageView imageView = new KDImageView(container.getContext());
			imageView.setScale(0);
			File dir = PostFiles.getNewPostDir();
		 	// The requested size is the full screen in pixels.
		 	int targetWidth = AppContext.getInstance().getDisplayMetrics().widthPixels;
	    	int targetHeight = AppContext.getInstance().getDisplayMetrics().heightPixels;
	    	// saved posts load their images by url, unsaved ones from the local post directory
	    	if (post.getId()>0) {
	    		try {
			    	
	    			int rotation = image.getRotation();
	    			// Worked example: 270 gives 90, and -90 gives 90, so both swap; 200 gives 20,
	    			// so no swap.
	    			rotation = Math.abs(rotation % 180);
	    			URL url;
	    			// images turned by about 90 degrees swap the requested width and height
	    			if (rotation>=45 && rotation<135) {
	    				url = PostHelper.getThumbnailUrl(image, targetHeight, targetWidth);
	    			} else {
	    				url = PostHelper.getThumbnailUrl(image, targetWidth, targetHeight);
	    			}
			    	// The loader still gets the unswapped screen size and the raw rotation.
			    	ImageLoader.getInstance().loadUrl(imageView, url, targetWidth, targetHeight, image.getRotation());	    			
	    		} catch (MalformedURLException e) {
					// The page is still added, but with no image loaded.
					Log.d("ProductPictureHeaderFragment", "illegal post image url");
				}
	    	} else {
				// The image URI is resolved relative to the new-post directory.
				File imageFile = new File(dir, image.getImageUri());
		    	ImageLoader.getInstance().loadFile(imageView, imageFile, targetWidth, targetHeight, image.getRotation());
	    	}
			// The view must be added to the container and returned, so that isViewFromObject can
			// match it by identity.
			container.addView(imageView);
			return imageView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// No adapter state is kept, and restoreState ignores whatever it is given.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}

	}

	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * Starts at 0, the page the pager shows first.
		 */
		private int currentPage=0;
		
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Reselecting the same page leaves the dots unchanged.
			if (position==currentPage) return;
			// Moving from page 0 to page 2 resets dot 0 to normal and focuses dot 2.
			dotViews.get(currentPage).setBackgroundResource(R.drawable.dot_normal);
			dotViews.get(position).setBackgroundResource(R.drawable.dot_focused);
			
			currentPage=position;
		}
		
	}
}
