/*
 * Shows one image of the zoom viewer and lets the host CameraViewerZoomActivity load its bitmap.
 * newInstance stores the image number in the arguments, onCreate reads it back, and
 * onActivityCreated asks the activity to load that image into this fragment's views. Later changes
 * arrive as Handler messages 110 to 113: reload plus a new image request, load with the flag set
 * to true, reset size, or show an error icon.
 */
package com.syreria.app.remoteshooter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

public class CameraViewerZoomFragment extends Fragment {
	private static final String IMAGE_DATA_EXTRA = "index";
	private int mImageNum;
	private ZoomImageView mImageView;
	private ProgressBar mProgressMaker;

	/**
	 * Factory method for this fragment class. Constructs a new fragment for the given image number.
	 */
	static CameraViewerZoomFragment newInstance(int imageNum) {
		final CameraViewerZoomFragment f = new CameraViewerZoomFragment();
		final Bundle args = new Bundle();

		args.putInt(IMAGE_DATA_EXTRA, imageNum);
		// Storing the number in the arguments lets it survive re-creation of the fragment, because
		// onCreate reads it from there.
		f.setArguments(args);

		return f;
	}

	/**
	 * Empty constructor as per the Fragment documentation
	 */
	public CameraViewerZoomFragment() {}

	/**
	 * onCreate<br>
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the image number is -1.
		mImageNum = getArguments() != null ? getArguments().getInt(IMAGE_DATA_EXTRA) : -1;
	}

	/**
	 * onCreateView<br>
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		/*
		 * The fragment UI view
		 */
		final View v = inflater.inflate(R.layout.camera_viewer_zoom_page, container, false);
		mImageView = (ZoomImageView) v.findViewById(R.id.imageview);
		mProgressMaker = (ProgressBar)v.findViewById(R.id.progressMaker);
		return v;
	}

	public void onDestroyView() {
		super.onDestroyView();

		// Releases the drawable before the view references are cleared; messages 112 and 113 check
		// for null afterwards.
		mImageView.setImageDrawable(null);
		mImageView.destroyDrawingCache();

		mImageView = null;
		mProgressMaker = null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loading happens only when the host is a CameraViewerZoomActivity; otherwise the page
		// stays empty.
		if(CameraViewerZoomActivity.class.isInstance(getActivity())) {

			((CameraViewerZoomActivity)getActivity()).loadBitmap(mImageNum, mImageView, mProgressMaker, false);

		}
	}

	public int getImageNum() {
		return mImageNum;
	}

	/**
	 * The handler is created with the fragment, so it runs on the Looper of the thread that
	 * created it.
	 */
	public Handler m_FragmentHandler = new Handler() {
		public void handleMessage(Message msg) {

		switch (msg.what) {
		case 110: {
			// arg1 is passed to requestImage after the page is reloaded with the flag set to
			// false.
			int selIndex = msg.arg1;
			PhotoGateUtil.writeLog("CameraViewerZoomFragment", "サムネイル画像のリロード開始 index:" + String.valueOf(mImageNum));
	    	if(CameraViewerZoomActivity.class.isInstance(getActivity())) {
	    		((CameraViewerZoomActivity)getActivity()).loadBitmap(mImageNum, mImageView, mProgressMaker, false);
	    		((CameraViewerZoomActivity)getActivity()).requestImage(selIndex);
	    	}
			break;
		}
		case 111: {
			PhotoGateUtil.writeLog("CameraViewerZoomFragment", "拡大画像に差し替え開始 index:" + String.valueOf(mImageNum));
	    	if(CameraViewerZoomActivity.class.isInstance(getActivity())) {
	    		((CameraViewerZoomActivity)getActivity()).loadBitmap(mImageNum, mImageView, mProgressMaker, true);
	    	}
			break;
		}
		case 112: {
			PhotoGateUtil.writeLog("CameraViewerZoomFragment", "画像サイズリセット index:" + String.valueOf(mImageNum));
			if (mImageView != null) {
				// Only the view's size is reset; the image itself is kept.
				mImageView.resetImageSize();
			}

			break;
		}
		case 113: {
			PhotoGateUtil.writeLog("CameraViewerZoomFragment", "転送不能なコマ index:" + String.valueOf(mImageNum));
			if(mImageView != null){
				// Shown for a frame that cannot be transferred; the icon is centred unscaled and
				// the progress bar is hidden.
				mImageView.setImageResource(R.drawable.ico_errimage);
				mImageView.setScaleType(ImageView.ScaleType.CENTER);
			}
			if(mProgressMaker != null){
				mProgressMaker.setVisibility(View.GONE);
			}
			break;
		}
		default:
			break;
		}
	}
};
}
