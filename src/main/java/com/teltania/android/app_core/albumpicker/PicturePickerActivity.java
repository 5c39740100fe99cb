/*
 * Lets the user pick up to nine images from the device gallery and returns them in the order they
 * were picked. The gallery is shown as date headers, each followed by rows of four thumbnails.
 * onCreate seeds the selection from the "PICLIST" extra, starts LoadPicturesTask to query
 * MediaStore in the background, and registers a local broadcast receiver. The task fills pictures_
 * and items_, which PictureGridAdapter renders. Checkbox changes update the shared
 * selectedPictures_ map and selectedPictureOrder_ list, and tapping a thumbnail opens
 * PicturePickerDetailActivity, whose broadcasts keep that same state in sync. finishSelection
 * packs the ordered selection into the result.
 */
package com.teltania.android.app_core.albumpicker;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.BaseAppCompatActivity;
import com.teltania.android.app_core.LocalPicture;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.util.Digests;
import com.teltania.android.app_core.imageloader.ImageLoader;
import com.teltania.android.app_core.layout.ChildGridLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class PicturePickerActivity extends BaseAppCompatActivity{

	private PictureGridAdapter gridAdapter;
	ListView listView;
	Button finishButton;

	PictureSelectionReceiver broadcastReceiver;
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Request code 0 is the detail screen started by openDetail. On RESULT_OK this screen
    	// returns its own selection, which the detail screen's broadcasts have already updated,
    	// and does not read the returned data.
    	if( (requestCode==0) && (resultCode==Activity.RESULT_OK)){

            finishSelection();
            return;
    	}
    	
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_picture_picker);
        
        ActionBar action = getSupportActionBar();
        if( action != null )
        	action.setDisplayHomeAsUpEnabled(true);//显示向左小箭头
        
        finishButton = (Button)findViewById(R.id.btnFinish);
        finishButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finishSelection();
			}});
        listView = (ListView)findViewById(R.id.listView);
        
        
        
        // Both collections are keyed by description, which LoadPicturesTask sets to the image file
        // path. The list keeps the caller's order for the result, and the map gives lookup by
        // path.
        ArrayList<LocalPicture> selectedPictures = this.getIntent().getParcelableArrayListExtra("PICLIST");
        selectedPictures_ = new Hashtable<String, LocalPicture>();
        selectedPictureOrder_ = new ArrayList<String>();
        for( LocalPicture pic : selectedPictures )
        {
            selectedPictureOrder_.add(pic.getDescription());
        	selectedPictures_.put(pic.getDescription(), pic);
        }
       
        
        //开始读取本地图库照片
        new LoadPicturesTask().execute();
        
        
        
        // These three actions are sent by PicturePickerDetailActivity while it is open. The
        // receiver is unregistered in onDestroy.
        broadcastReceiver = new PictureSelectionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_REPORT_PICPICKER_PICTURE_ROTATION");
        filter.addAction("ACTION_REPORT_PICPICKER_PICTURE_SELECTED");
        filter.addAction("ACTION_REPORT_PICPICKER_PICTURE_UNSELECTED");
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);

	}


	@Override
	public void onDestroy()
	{
        // Clearing the field after unregistering means a repeated onDestroy cannot unregister the
        // same receiver twice.
        if( broadcastReceiver!=null ) LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        broadcastReceiver = null;
        
		super.onDestroy();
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
     * Walks selectedPictureOrder_ and looks each key up in the map, so the result follows pick
     * order: picking B and then A returns [B, A].
     */
    void finishSelection()
    {
        Intent result = new Intent();

        ArrayList<LocalPicture> selectedPictures = new ArrayList<LocalPicture>();
        for( String key : selectedPictureOrder_)
        {
            selectedPictures.add(selectedPictures_.get(key));
        }
        
        result.putParcelableArrayListExtra("PICLIST", selectedPictures);
        setResult(Activity.RESULT_OK, result);

        finish();
    }
    
    
    
    /**
     * position is an index into pictures_; it comes from the thumbnail tag. The selected keys are
     * copied from the hashtable's key set, so they arrive in the map's iteration order, not pick
     * order.
     */
    void openDetail(int position)
    {
		Intent intent = new Intent(this, PicturePickerDetailActivity.class);
		intent.putExtra("INDEX", position );
		intent.putExtra("PICTURES", this.pictures_);
		ArrayList<String> selectedKeys = new ArrayList<String>();
		selectedKeys.addAll(selectedPictures_.keySet());
		intent.putExtra("SELECTION", selectedKeys);
		startActivityForResult(intent, 0);
    }

    // 查询系统缩略图路径，找不到时返回null
    private String queryThumbnailPath(int id)
    {
    	// id is a MediaStore image _ID. This matches Thumbnails.IMAGE_ID, returns the DATA column
    	// of the first matching row, and returns null when no thumbnail row exists.
    	String [] thumbProjection = new String [] { MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.DATA };
    	Cursor thumbnailCursor = AppContext.getInstance().getApp().getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, 
    			thumbProjection, 
    			MediaStore.Images.Thumbnails.IMAGE_ID + " = ?", 
    			new String[] { Integer.toString(id) }, 
    			null);
    	if( thumbnailCursor.getCount()>0)
    	{
    		thumbnailCursor.moveToFirst();
    		String thumbnailPath = thumbnailCursor.getString(1);
    		thumbnailCursor.close();
    		Log.d("PicturePickerActivity", "thumbnail found.");
    		return thumbnailPath;
    	}
    	thumbnailCursor.close();
    	Log.d("PicturePickerActivity", "thumbnail not found.");
    	
    	return null;
    }
    /**
     * Each thumbnail's tag is an Integer index into pictures_, set in getView.
     */
    View.OnClickListener thumbnailClickListener = new View.OnClickListener(){
    	@Override
    	public void onClick(View v) {
    		openDetail( ((Integer)v.getTag()).intValue());
    		
    	}
    	
    }; 
    /**
     * The checkbox tag is the cell's LocalPicture. The containsKey guards make redundant calls
     * harmless, such as getView rebinding a checkbox to the state it already has. At the limit the
     * box is unchecked again, which re-enters here with isChecked false and finds nothing to
     * remove. For example, with nine already picked, a tenth tick shows the toast and is undone.
     */
    CompoundButton.OnCheckedChangeListener checkChangedListener = new CompoundButton.OnCheckedChangeListener(){
		@Override
		public void onCheckedChanged(CompoundButton v, boolean isChecked) {
			LocalPicture picture = (LocalPicture)v.getTag();
			if( isChecked)
			{
				if( ! selectedPictures_.containsKey(picture.getDescription()) )
				{
					if( selectedPictureOrder_.size()>=maxSelection )
					{
						Toast.makeText(PicturePickerActivity.this, "最多选择"+maxSelection+"张照片", Toast.LENGTH_SHORT).show();
						if( v instanceof CheckBox )
						{
							((CheckBox)v).setChecked(false);
						}
						return;
					}
					selectedPictures_.put(picture.getDescription(), picture);
					selectedPictureOrder_.add(picture.getDescription());
					finishButton.setText("完成("+selectedPictures_.size()+")");
				}
			} else
			{
				if( selectedPictures_.containsKey(picture.getDescription()) )
				{
					selectedPictures_.remove(picture.getDescription());
					selectedPictureOrder_.remove(picture.getDescription());
					finishButton.setText("完成("+selectedPictures_.size()+")");
				}
				
			}
		}
    };
    
    /**
     * selectedPictures_ and selectedPictureOrder_ hold the same path keys and are always changed
     * together: the map for lookup, the list for pick order.
     */
    Hashtable<String, LocalPicture> selectedPictures_;
    ArrayList<String> selectedPictureOrder_;
    int maxSelection = 9;
    
    /**
     * type 0 is a date header whose content is a String. type 1 is a grid row whose content is a
     * List<LocalPicture> of one to COLS pictures.
     */
    static class PickerListItem
    {
    	int type;
    	Object content;
    }
    /**
     * Both fields stay null until onPostExecute. pictures_ is newest-first, and each picture's
     * height holds its own index in this list.
     */
    List<PickerListItem> items_;
    ArrayList<LocalPicture> pictures_;
    /*
     * 分行显示照片的网格布局
     */
    class PictureGridAdapter extends BaseAdapter{
        
        public PictureGridAdapter(){
        	
        }
        /**
         * rotations caches the rotation last loaded into each cell, so rebinding can skip the
         * image reload.
         */
        class GridRowViewHolder{
        	ImageView thumbnails[];
        	CheckBox checkBoxes[];
        	int rotations[];
        }
		@Override
		public int getCount() {
			return items_.size();
		}

		@Override
		public Object getItem(int position) {
			return items_.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getItemViewType(int position)
		{
			PickerListItem listItem = (PickerListItem)getItem(position);
			return listItem.type;
		}
		@Override
		public int getViewTypeCount() {
			// The two view types match the item type values 0 and 1, so the ListView only recycles
			// header views into headers and row views into rows.
			return 2;
		}
		private static final int COLS = 4;
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			PickerListItem item = (PickerListItem)getItem(position);
			
			if( item.type == 0 )
			{//header
				if( convertView == null)
				{
					// A header view is built once; reuse only changes its text.
					TextView textView = new TextView(AppContext.getInstance().getApp());
					convertView= textView;
					textView.setBackgroundColor(0xFF333333);
					textView.setTextColor(0xFFAAAAAA);
					
					textView.setPadding(0, 5, 0, 5);
				}
				TextView headerView = (TextView)convertView;
				headerView.setText((String)(item.content));
				headerView.setTag(item);
				return convertView;
			}
			else if (item.type ==1)
			{
				if( convertView == null)
				{
					// Inflates four cells and wires their listeners only on creation. The holder
					// sits under tag_viewholder, leaving the plain tag free for the bound item.
					ChildGridLayout gridLayout = new ChildGridLayout(parent.getContext());
					convertView = gridLayout;
					gridLayout.inflateChildren(R.layout.layout_album_picture_selector_item, COLS);

					GridRowViewHolder holder = new GridRowViewHolder();
					holder.thumbnails = new ImageView[COLS];
					holder.checkBoxes = new CheckBox[COLS];
					holder.rotations = new int[COLS];
					for(int i=0;i<COLS;i++)
					{
						holder.thumbnails[i] = (ImageView)gridLayout.findChildView(i, R.id.imageView);
						holder.thumbnails[i].setClickable(true);
						holder.thumbnails[i].setOnClickListener(thumbnailClickListener);
						holder.thumbnails[i].setBackgroundColor(0xFF000000);
						holder.checkBoxes[i] = (CheckBox)gridLayout.findChildView(i, R.id.checkbox);
						holder.checkBoxes[i].setOnCheckedChangeListener(checkChangedListener);
						
					}
					gridLayout.setTag(R.id.tag_viewholder, holder);
				}
				List<LocalPicture> pics = (List<LocalPicture>)item.content;

				GridRowViewHolder holder =(GridRowViewHolder)convertView.getTag(R.id.tag_viewholder);
				// The plain tag holds the item this recycled row showed last, set at the end of
				// binding. It is compared per cell to decide whether a reload is needed.
				PickerListItem oldItem = (PickerListItem)convertView.getTag();
				List<LocalPicture> oldPics = null;
				if( oldItem != null)
					oldPics = (List<LocalPicture>)oldItem.content; 
				
				DisplayMetrics dm = AppContext.getInstance().getDisplayMetrics();
				// Thumbnails are decoded square at a quarter of the screen width; for example,
				// 1080 px wide gives 270x270.
				int width = dm.widthPixels/COLS;
				ImageLoader.LoadOptions options = new ImageLoader.LoadOptions();
				options.width = width;
				options.height = width;
				options.animate= false;
				options.scaleMode=0;

				for(int i=0;i<COLS;i++)
				{
					if( i<pics.size() )
					{
						((ChildGridLayout)convertView).showChild(i);
						// A cell reloads when there was no previous row, the previous row was
						// shorter, the rotation changed, or the path differs. Otherwise the bitmap
						// already shown is kept.
						if( (oldPics==null) || (oldPics.size()<i+1) || (holder.rotations[i] != pics.get(i).getWidth()) || (oldPics.get(i).getPath()!=pics.get(i).getPath()))
						{
							// The picture's width field carries its rotation in degrees.
							options.rotation = pics.get(i).getWidth();
							holder.rotations[i] = options.rotation;
							// Clearing first keeps a recycled cell from showing the previous
							// picture while the new one loads.
							holder.thumbnails[i].setImageBitmap(null);
							
							LocalPicture pic = pics.get(i);
							String thumbPath = null;
							// With no path yet, getOrientation (set to the MediaStore _ID at load)
							// is used to find the system thumbnail, falling back to the full image
							// path. The result is stored with setPath so later binds skip the
							// query.
							if( TextUtils.isEmpty(pic.getPath()) )
							{
								String path = queryThumbnailPath(pic.getOrientation());
								if( Digests.isEmpty(path))
									path = pic.getDescription();
								
								thumbPath = path;
								pic.setPath(path);
							}
							else
							{
								thumbPath = pic.getPath();
							}

							ImageLoader.getInstance().loadFileWithOptions(holder.thumbnails[i], new File(thumbPath), options);
						}
						// The thumbnail tag is the picture's height, which is its index in
						// pictures_. The checkbox tag is set before setChecked so the listener
						// sees this cell's picture.
						holder.thumbnails[i].setTag(pics.get(i).getHeight());
						holder.checkBoxes[i].setTag(pics.get(i));
						if( selectedPictures_.containsKey(pics.get(i).getDescription()) )
						{
							holder.checkBoxes[i].setChecked(true);
						}
						else
						{
							holder.checkBoxes[i].setChecked(false);
						}
					}
					else
					{
						((ChildGridLayout)convertView).hideChild(i);
					}
				}
				// Recorded for the reuse comparison on the next bind of this view.
				convertView.setTag(item);
				return convertView;
			}
			 
			// Only reached for a type other than 0 or 1, which the load task never creates.
			return null;
		}

    	
    }

    class LoadPicturesTask extends AsyncTask<Object, Object, PictureLoadResult> {
    	
		/**
		 * Uses the default calendar and time zone. Calendar.MONTH is zero-based, so March (2) is
		 * printed as 3.
		 */
		private String formatDate(long date)
		{
			
	        Calendar calendar = Calendar.getInstance();
	        calendar.setTimeInMillis(date);
	        int mYear = calendar.get(Calendar.YEAR);
	        int mMonth = calendar.get(Calendar.MONTH);
	        int mDay = calendar.get(Calendar.DAY_OF_MONTH);
	        String dateDesc = mYear+"年"+(mMonth+1)+"月"+mDay+"日";
	        return dateDesc;
		}

		@Override
        protected PictureLoadResult doInBackground(Object... params) {
			String[] projections = {
		            MediaStore.Images.Media._ID,
		            MediaStore.Images.Media.ORIENTATION,
		            MediaStore.Images.Media.DATE_TAKEN,
		            MediaStore.Images.Media.DATA,
		            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,  // the folder name
		    };
		    
		    // Sorting by DATE_TAKEN descending gives newest-first order, so each day's pictures
		    // arrive together under a single header.
		    final Cursor mCursor = AppContext.getInstance().getApp().getContentResolver().query(
		            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
		            projections, null, null, MediaStore.Images.Media.DATE_TAKEN  + " DESC ");

		    
		    if(mCursor == null)
		    {
		    	Log.d("PicturePickerActivity", "null cursor");
		        // an empty grid rather than a null result, which onPostExecute would dereference
		        PictureLoadResult empty = new PictureLoadResult();
		        empty.pictures = new ArrayList<LocalPicture>();
		        empty.items = new ArrayList<PickerListItem>();
		        return empty;
		    }

		    ArrayList<LocalPicture> pics = new ArrayList<LocalPicture>();
		    Map<String, List<LocalPicture> > folderImages = new HashMap<String, List<LocalPicture> >();
		    
		    List<PickerListItem> lst = new ArrayList<PickerListItem>();
		    List<LocalPicture> tempGroup = new ArrayList<LocalPicture>();
		    String lastHeader=null;
		    while(mCursor.moveToNext()) {
		        final int id = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Images.Media._ID));
		        final String imgPath = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
		        final int orientation = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
		        final long dateTaken = mCursor.getLong(mCursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));

		        File imgFile = new File (imgPath);
		        // Rows whose file no longer exists are skipped and get no index.
		        if(!imgFile.exists())
		            continue;

		        final String parentName = imgFile.getParentFile().getName();
		        
		        // description holds the file path, which is the selection key; orientation holds
		        // the MediaStore _ID for the thumbnail lookup.
		        final LocalPicture pic = new LocalPicture();
		        pic.setDescription(imgPath);
		        pic.setOrientation(id);

		        
		        String header = formatDate(dateTaken);
		        // On a new day the partial row is flushed first, so each day starts a fresh row.
		        // For example, six pictures on one day and two on the next give: header, row of 4,
		        // row of 2, header, row of 2.
		        if( ! header.equals(lastHeader) )
		        {
		        	if( tempGroup.size()>0 )
		        	{
			        	PickerListItem item = new PickerListItem();
			        	item.type = 1;
			        	item.content = tempGroup;
			        	lst.add(item);
			        	tempGroup = new ArrayList<LocalPicture>();
		        	}
		        	PickerListItem item = new PickerListItem();
		        	item.type = 0;
		        	item.content = header;
		        	lst.add(item);
		        	lastHeader = header;
		        }
		        // Pictures already selected keep the rotation from the caller's list; the others
		        // start from MediaStore's orientation.
		        if( selectedPictures_.get(pic.getDescription())==null )
		        {
		            pic.setWidth(orientation);
		        }else
		        {
		        	pic.setWidth(selectedPictures_.get(pic.getDescription()).getWidth());
		        }
		        
		        // The index stored here drives the thumbnail click and the PIC_INDEX sent back in
		        // selection broadcasts.
		        pic.setHeight(pics.size());
		        pics.add(pic);
		        
		        tempGroup.add(pic);
		        // A row is emitted as soon as it holds four pictures.
		        if( tempGroup.size()==PictureGridAdapter.COLS )
		        {
		        	PickerListItem item = new PickerListItem();
		        	item.type = 1;
		        	item.content = tempGroup;
		        	lst.add(item);
		        	tempGroup = new ArrayList<LocalPicture>();
		        }
		        
		        if(folderImages.containsKey(parentName)) {
		            folderImages.get(parentName).add(pic);
		        } else {
		            List<LocalPicture> list = new ArrayList<LocalPicture>();
		            list.add(pic);
		            folderImages.put(parentName, list);
		        }
		    }
		    // Flushes the last partial row; with no pictures at all, items stays empty.
		    if( tempGroup.size()>0 )
	        {
		    	PickerListItem item = new PickerListItem();
		    	item.type = 1;
		    	item.content = tempGroup;
		    	lst.add(item);
	        }
		    
		    folderImages.put("所有图片", pics);
		    mCursor.close();
		    
		    PictureLoadResult result = new PictureLoadResult();
		    result.pictures = pics;
		    result.items = lst;
			return result;
		}

		@Override
		public void onPostExecute(PictureLoadResult result)
		{
			// Runs on the main thread. items_ must be set before the adapter is attached, because
			// getCount reads it.
			pictures_ = result.pictures;
			items_ = result.items;
			
			PictureGridAdapter adapter = new PictureGridAdapter();
	        listView.setAdapter(adapter);
	        
	        gridAdapter = adapter;
		}
		@Override
		public void onProgressUpdate(Object... progress) {
		}
    	
    }
    
    class PictureLoadResult
    {
    	ArrayList<LocalPicture> pictures;
    	List<PickerListItem> items;
    }
    
    /**
     * Intents carry PIC_KEY (the path) and PIC_INDEX (a pictures_ position); any intent missing
     * either is ignored. A rotation is applied only to pictures already in the selection map.
     */
    class PictureSelectionReceiver extends BroadcastReceiver{
    	@Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	String key = intent.getStringExtra("PIC_KEY");
        	int index = intent.getIntExtra("PIC_INDEX", -1);
        	if( (key==null) || (index<0) )
        		return;
        	if( "ACTION_REPORT_PICPICKER_PICTURE_ROTATION".equals(action))
        	{
        		LocalPicture picture = selectedPictures_.get(key);
        		if( picture!=null)
        		{
        			picture.setWidth(intent.getIntExtra("PIC_ROTATION", 0));
        			gridAdapter.notifyDataSetChanged();
        		}
        	}
        	else if( "ACTION_REPORT_PICPICKER_PICTURE_SELECTED".equals(action))
        	{
        		// PIC_INDEX is the detail pager position, and the detail screen was given this
        		// same pictures_ list, so it indexes pictures_ directly.
        		LocalPicture picture = pictures_.get(index);
        		if( picture.getDescription().equals(key) )//如果正在加载图片，index会变化，这时不恢复之前选中的记录
        		{
        			picture.setWidth(intent.getIntExtra("PIC_ROTATION", 0));
        			// Added without a map check; the detail screen only sends this action for a
        			// key that was not in its own selection.
        			selectedPictureOrder_.add(key);
        			selectedPictures_.put(key, picture);
        			finishButton.setText("完成("+selectedPictures_.size()+")");
        			gridAdapter.notifyDataSetChanged();
        		}
        	}
        	else if( "ACTION_REPORT_PICPICKER_PICTURE_UNSELECTED".equals(action))
        	{
    			// Removal is by key alone, so the index is not used for this action.
    			selectedPictureOrder_.remove(key);
    			selectedPictures_.remove(key);
    			finishButton.setText("完成("+selectedPictures_.size()+")");
    			gridAdapter.notifyDataSetChanged();
        	}
        }
    }
}
