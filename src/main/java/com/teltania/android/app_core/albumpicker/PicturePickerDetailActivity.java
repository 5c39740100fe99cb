/*
 * Shows the gallery one picture per page in a ViewPager, where the user can toggle the current
 * picture's selection and rotate it in 90-degree steps. It starts from the INDEX, PICTURES and
 * SELECTION extras and keeps its own list of selected keys in pick order. Each change is reported
 * through local broadcasts that PicturePickerActivity receives. The checkbox, the page-change
 * listener and taps on a picture all lead through setPictureSelected or updatePageState, and the
 * finish button returns the selected pictures in pick order.
 */
package com.teltania.android.app_core.albumpicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.teltania.android.app_core.BaseAppCompatActivity;
import com.teltania.android.app_core.LocalPicture;
import com.teltania.android.app_core.R;

import java.util.ArrayList;
import java.util.Hashtable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class PicturePickerDetailActivity extends BaseAppCompatActivity {

	/**
	 * picturesByKey_ maps each path to its picture for the finish button's lookup;
	 * selectedPictureOrder_ holds the selected paths.
	 */
	Hashtable<String, LocalPicture> picturesByKey_;
	ArrayList<String> selectedPictureOrder_;
	ArrayList<LocalPicture> pictures;
	ViewPager pager_;
	PictureDetailAdapter adapter_;
	CheckBox checkBox_;
	Button finishButton;
	LocalBroadcastManager broadcastManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_picture_picker_detail);
        ActionBar action = getSupportActionBar();
        if( action != null )
        	action.setDisplayHomeAsUpEnabled(true);//显示向左小箭头

        
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
		int index = getIntent().getIntExtra("INDEX", 0);
		
		pictures = getIntent().getParcelableArrayListExtra("PICTURES");

		// A missing SELECTION extra gives an empty selection.
		selectedPictureOrder_ = getIntent().getStringArrayListExtra("SELECTION");
		if( selectedPictureOrder_ == null) 
			selectedPictureOrder_ = new ArrayList<String>();
		picturesByKey_ = new Hashtable<String, LocalPicture>();
		if( pictures!=null)
		{
			for(LocalPicture picture : pictures )
			{
				picturesByKey_.put(picture.getDescription(), picture);
			}
		}
		checkBox_ = (CheckBox)findViewById(R.id.checkbox);
		checkBox_.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// A checkbox change always applies to the page currently shown.
				setPictureSelected(pager_.getCurrentItem(), isChecked);
				
			}});
		pager_ = (ViewPager)findViewById(R.id.pager);
		pager_.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageSelected(int position) {
				updatePageState(position);
				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
			
		});
		adapter_ = new PictureDetailAdapter(getSupportFragmentManager());
		adapter_.setPictures(pictures);
		pager_.setAdapter(adapter_);
		// Setting the pager to the item it is already on does not fire onPageSelected, so page 0's
		// checkbox state is set here directly. Other indices get it from the listener.
		if( index == 0)
		{
			updatePageState(0);
		}
		
		pager_.setCurrentItem(index, true);
				
		finishButton = (Button)findViewById(R.id.btnFinish);
		finishButton.setText("完成("+selectedPictureOrder_.size()+")");
		finishButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
		           // Builds the list in pick order, skipping keys that have no matching picture in
		           // this screen's list.
		           Intent result = new Intent();
		            ArrayList<LocalPicture> selectedPictures = new ArrayList<LocalPicture>();
		            for( String key : selectedPictureOrder_)
		            {
		            	if( picturesByKey_.get(key)!=null)
		            	{
		            		selectedPictures.add(picturesByKey_.get(key));
		            	}
		            }
		            
		            result.putExtra("PICLIST", selectedPictures);
		            setResult(Activity.RESULT_OK, result);

		            finish();
				
			}});
		
		((Button)findViewById(R.id.buttonRotateCW)).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if( adapter_.getCurrentFragment()!=null)
				{
					if( adapter_.getCurrentFragment().getPhotoView()!=null )
					{
						adapter_.getCurrentFragment().setCurrentPage(90);
						LocalPicture picture = pictures.get(pager_.getCurrentItem());
						// Width carries the rotation and wraps at 360; for example, 270 + 90 gives
						// 0.
						picture.setWidth( (picture.getWidth()+90)%360);
						
						// Only selected pictures are broadcast, since the grid screen applies
						// rotations only to entries in its selection map.
						if( selectedPictureOrder_.contains(picture.getDescription())){
							Intent intent = new Intent("ACTION_REPORT_PICPICKER_PICTURE_ROTATION");
							intent.putExtra("PIC_INDEX", pager_.getCurrentItem());
							intent.putExtra("PIC_KEY", picture.getDescription());
							intent.putExtra("PIC_ROTATION", picture.getWidth());
							broadcastManager.sendBroadcast(intent);
						}
					}
				}
			}});
	}
	
	/**
	 * Given to every page fragment: tapping the picture flips the checkbox, which then fires its
	 * checked listener.
	 */
	View.OnClickListener checkBoxToggleListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			checkBox_.setChecked(!checkBox_.isChecked());
		}
		
	};
	/**
	 * setPrimaryItem records the fragment now shown so the rotate button can reach it.
	 * getCurrentFragment returns null until the first call.
	 */
	class PictureDetailAdapter extends FragmentStatePagerAdapter{
		ArrayList<LocalPicture> pictures;
		PhotoPickerDetailFragment fragment;
		public PictureDetailAdapter(FragmentManager fm) {
			super(fm);
		}

    	
    	@Override
    	public int getCount() {
    		
    		return pictures.size();
    	}
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			
			super.setPrimaryItem(container, position, object);
			fragment = (PhotoPickerDetailFragment)object;
			
		}
		/**
		 * Each page fragment receives its picture as the "PIC" Parcelable argument.
		 */
		@Override
		public Fragment getItem(int position) {
			LocalPicture pic = pictures.get(position);
			PhotoPickerDetailFragment fragment = new PhotoPickerDetailFragment();
			fragment.setClickListener(checkBoxToggleListener);
			Bundle args = new Bundle();
			args.putParcelable("PIC", pic);
			fragment.setArguments(args);
			
			return fragment;
		}
		
		public PhotoPickerDetailFragment getCurrentFragment()
		{
			return fragment;
		}
		public LocalPicture getPicture(int position)
		{
			return pictures.get(position);
		}
		public void setPictures(ArrayList<LocalPicture> pictures)
		{
			this.pictures = pictures;
		}
	}
	
	/**
	 * The contains guards make calls that match the current state do nothing, which is the case
	 * when updatePageState syncs the checkbox. PIC_INDEX is the current pager position, which the
	 * grid screen uses to index pictures_.
	 */
	void setPictureSelected(int position, boolean selected)
	{
		LocalPicture picture = adapter_.getPicture(position);
		
		if( selected )
		{
			if( ! selectedPictureOrder_.contains(picture.getDescription()) )
			{
				selectedPictureOrder_.add(picture.getDescription());

				Intent intent = new Intent("ACTION_REPORT_PICPICKER_PICTURE_SELECTED");
				intent.putExtra("PIC_INDEX", pager_.getCurrentItem());
				intent.putExtra("PIC_KEY", picture.getDescription());
				intent.putExtra("PIC_ROTATION", picture.getWidth());
				broadcastManager.sendBroadcast(intent);
				
				finishButton.setText("完成("+selectedPictureOrder_.size()+")");
			}
		}
		else
		{
			if( selectedPictureOrder_.contains(picture.getDescription()) )
			{
				selectedPictureOrder_.remove(picture.getDescription());
				
				Intent intent = new Intent("ACTION_REPORT_PICPICKER_PICTURE_UNSELECTED");
				intent.putExtra("PIC_INDEX", pager_.getCurrentItem());
				intent.putExtra("PIC_KEY", picture.getDescription());
				broadcastManager.sendBroadcast(intent);
				finishButton.setText("完成("+selectedPictureOrder_.size()+")");
			}
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem itemId) {
		// Handle action buttons
        switch(itemId.getItemId()) {
        case android.R.id.home:
            this.finish();
            return true;
        default:
            return super.onOptionsItemSelected(itemId);
        }
	}
	
	/**
	 * Syncs the checkbox to the shown picture. setChecked fires the checked listener, but
	 * setPictureSelected sends nothing when the state already matches.
	 */
	void updatePageState(int position)
	{
		LocalPicture picture = ((PictureDetailAdapter)pager_.getAdapter()).getPicture(position);
		checkBox_.setTag(picture);
		if( selectedPictureOrder_.contains(picture.getDescription()) )
		{
			checkBox_.setChecked(true);
		}
		else
		{
			checkBox_.setChecked(false);
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true with no items inflated gives an empty options menu.
		return true;
	}
	
}
