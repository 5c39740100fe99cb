/*
 * Shows one picked local picture in a photo view with touch turned off, as a single page of a
 * picture picker. The picture arrives as a parcelable under the "PIC" argument key and is read in
 * onCreate, so the fragment must be created with that argument. onCreateView then inflates the
 * page and asks the shared image loader to load the picture's file into the view.
 */
package com.teltania.android.app_core.albumpicker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.teltania.android.app_core.LocalPicture;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.imageloader.ImageLoader;
import com.teltania.android.app_core.view.PhotoView;

import java.io.File;

public class PhotoPickerDetailFragment extends Fragment {
    LocalPicture picture;
    View.OnClickListener clickListener = null;
    PhotoView photoView;
    public PhotoView getPhotoView() {
        return photoView;
    }

    /**
     * Does nothing until onCreateView has set the photo view, so calls made before the page is
     * created are dropped.
     */
    public void setCurrentPage(int position) {
        if (photoView == null) {
            return;
        }
        photoView.rotateImage(position, true);
    }

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        picture = getArguments().getParcelable("PIC");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_picture_picker_detail_page, container, false);
        photoView = rootView.findViewById(R.id.imageView);
        photoView.disableTouch();
        ImageLoader.LoadOptions options = new ImageLoader.LoadOptions();
        options.scaleMode = 1;
        options.animate = true;
        options.rotation = picture.getWidth();
        options.width = 0;
        options.height = 0;
        ImageLoader.getInstance().loadFileWithOptions(photoView, new File(picture.getDescription()), options);
        return rootView;
    }
}
