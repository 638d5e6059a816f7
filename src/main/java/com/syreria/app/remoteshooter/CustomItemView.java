/*
 * One thumbnail cell: a FrameLayout holding a CustomImageView plus movie, icon and downloaded-icon
 * views, and a Handler that draws received images into them. Message 111 stores an EXIF
 * orientation. The next message 110 then places the bitmap for a list position, rotating it unless
 * that orientation is ORIENTATION_NORMAL. The handler only draws when the position still equals
 * m_dispPosition, so a reused cell ignores results for other positions. Drawing releases the
 * previous bitmap under the recycle counters kept in CustomImageView. It then writes the final
 * flags into the DrawImageStateManager entry for the position. m_ClickedView is raised to 1 by the
 * child image view's touch handler.
 */
package com.syreria.app.remoteshooter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class CustomItemView extends FrameLayout {

	/** 子View */
	public CustomImageView m_ImageView;
	/**
	 * Only m_ImageView is created by the constructors. These three must be assigned before a 110
	 * message with a bitmap arrives. Otherwise the resulting NullPointerException is caught and
	 * logged, and the cell is left partly drawn.
	 */
	public CustomMovieIconView m_MovieIconView;
	public CustomIconView m_IconView;
	public CustomDownloadedIconView m_DownloadedIconView;
	/**
	 * Starts at 0, ExifInterface.ORIENTATION_UNDEFINED. Because that is not ORIENTATION_NORMAL, a
	 * 110 message that arrives before any 111 takes the rotation path.
	 */
	private int m_Rotation = 0;

	public int m_dispPosition = -1;

	public int m_ClickedView = 0;

	/**
	 * A Handler built with no Looper argument uses the Looper of the thread that creates this
	 * view, so handleMessage runs on that thread.
	 */
	public Handler m_Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 111:
					m_Rotation = msg.arg1;
					break;
				case 110:
					try {
						DrawImageStateManager imageManager = DrawImageStateManager.getInstance();
						int position = msg.arg1;
						int receiveState = msg.arg2;
						Bitmap bitmap = null;
						// Defaults used when msg.obj is null. That case leaves bitmap null and so
						// always draws the error image.
						int fileType = 7;
						long fileSize = 0;
						if(msg.obj != null) {
							// msg.obj must be a list of [bitmap, file type, file size]. Type and
							// size are parsed from toString(), so Integer, Long or numeric String
							// entries all work. A non-numeric entry throws NumberFormatException,
							// which the catch below logs.
							ArrayList eachlist = (ArrayList)msg.obj;
							bitmap = (Bitmap) eachlist.get(0);
							fileType = Integer.valueOf(eachlist.get(1).toString());
							fileSize = Long.valueOf(eachlist.get(2).toString());
						}
						// A message for a position this cell no longer shows is dropped without
						// touching any view or state.
						if(m_dispPosition == position) {
							PhotoGateUtil.writeLog("CustomItemView画像描画", "position=" + position + ", receiveState=" + receiveState);
							if (bitmap == null) {
								PhotoGateUtil.writeLog("CustomItemView画像描画", "?画像描画");
								m_ImageView.setImageResource(R.drawable.ico_errimage);
								imageManager.get(position).isInvalid = true;
								m_ImageView.setVisibility(View.VISIBLE);
							} else {
								PhotoGateUtil.writeLog("CustomItemView画像描画", "受信画像描画");
								m_IconView.setVisibility(View.VISIBLE);
								m_ImageView.setFileSize(fileSize);  //画像ファイルサイズを保持
								// 8は動画ファイル
								if(fileType == 8){
									m_MovieIconView.setVisibility(View.VISIBLE);
									m_ImageView.setMovie(true);
								}else{
									m_ImageView.setMovie(false);
								}
								// The previous bitmap is detached before it is recycled, so the
								// view never holds a recycled bitmap. It is recycled only when
								// both counters are exactly 1, meaning this code set it itself.
								if (m_ImageView.getDrawable() != null) {
									PhotoGateUtil.writeLog("CustomItemView画像描画", "Bitmap取り出し前");
									Bitmap beforeBitmap = ((BitmapDrawable) m_ImageView.getDrawable()).getBitmap();
									PhotoGateUtil.writeLog("CustomItemView画像描画", "Bitmap取り出し");
									m_ImageView.setImageDrawable(null);
									PhotoGateUtil.writeLog("CustomItemView画像描画", "imageViewにNull詰め");
									if (beforeBitmap != null && !beforeBitmap.isRecycled()) {
											if (m_ImageView.recycleCount == 1 && m_ImageView.recycleBmpCount == 1) {
												m_ImageView.recycleCount--;
												m_ImageView.recycleBmpCount--;
												PhotoGateUtil.writeLog("CustomItemView画像描画", "リサイクル前");
												beforeBitmap.recycle();
												PhotoGateUtil.writeLog("CustomItemView画像描画", "リサイクル後");
											} else {
												m_ImageView.recycleCount = 0;
												m_ImageView.recycleBmpCount = 0;
												PhotoGateUtil.writeLog("CustomItemView画像描画", "リサイクル済み " + m_ImageView.recycleCount);
											}
									}
								}
								if (m_Rotation == ExifInterface.ORIENTATION_NORMAL) {
									if (bitmap.isRecycled()) {
										PhotoGateUtil.writeLog("CustomItemView画像描画", "解放済み");
									}
									// Both counters are normally 0 here: they either dropped from
									// 1 to 0 above or were reset. They can still be nonzero when
									// the view had no drawable but the counters were left at 1. In
									// that case the else branch clears the image and posts message
									// 102 with a DrawImageJob for this cell and position to the
									// handler that delivered this message.
									if (m_ImageView.recycleCount == 0 && m_ImageView.recycleBmpCount == 0) {
										m_ImageView.recycleCount++;
										m_ImageView.recycleBmpCount++;
										PhotoGateUtil.writeLog("CustomItemView画像描画", "Bitmap Set前");
										m_ImageView.setImageBitmap(bitmap);
										m_ImageView.setVisibility(View.VISIBLE);
										PhotoGateUtil.writeLog("CustomItemView画像描画", "Bitmap Set後");
									} else {
										m_ImageView.recycleCount = 0;
										m_ImageView.recycleBmpCount = 0;
										m_ImageView.setImageDrawable(null);
										DrawImageJobManager.DrawImageJob job = new DrawImageJobManager.DrawImageJob(this, position);
										Message newMsg = msg.getTarget().obtainMessage(102, job);
										msg.getTarget().sendMessage(newMsg);
										PhotoGateUtil.writeLog("CustomItemView画像描画", "Bitmap解放カウンタが異なる(回転なし) position=" + position);
									}
								} else {
									int degree = PhotoGateUtil.getRotate(m_Rotation);
									PhotoGateUtil.writeLog("CustomItemView画像回転", "回転角度 " + degree + "度");
									Matrix matrix = new Matrix();
									matrix.postRotate(degree);
									PhotoGateUtil.writeLog("CustomItemView画像回転", "Bitmap取り出し前");
									// For a 90 or 270 degree rotation the width and height swap; a
									// 160x120 source gives a 120x160 result. The source is
									// recycled right after, because only rotatedBitmap is kept.
									Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
									PhotoGateUtil.writeLog("CustomItemView画像回転", "Bitmap取り出し");
									if (bitmap != null && !bitmap.isRecycled()) {
										PhotoGateUtil.writeLog("CustomItemView画像回転", "リサイクル前");
										bitmap.recycle();
										PhotoGateUtil.writeLog("CustomItemView画像回転", "リサイクル後");
									}
									if (rotatedBitmap.isRecycled()) {
										PhotoGateUtil.writeLog("CustomItemView画像回転", "解放済み");
									}
									if (m_ImageView.recycleCount == 0 && m_ImageView.recycleBmpCount == 0) {
										m_ImageView.recycleCount++;
										m_ImageView.recycleBmpCount++;
										PhotoGateUtil.writeLog("CustomItemView画像回転", "Bitmap Set前");
										m_ImageView.setImageBitmap(rotatedBitmap);
										m_ImageView.setVisibility(View.VISIBLE);
										PhotoGateUtil.writeLog("CustomItemView画像回転", "Bitmap Set後");
									} else {
										m_ImageView.recycleCount = 0;
										m_ImageView.recycleBmpCount = 0;
										m_ImageView.setImageDrawable(null);
										DrawImageJobManager.DrawImageJob job = new DrawImageJobManager.DrawImageJob(this, position);
										Message newMsg = msg.getTarget().obtainMessage(102, job);
										msg.getTarget().sendMessage(newMsg);
										PhotoGateUtil.writeLog("CustomItemView画像描画", "Bitmap解放カウンタが異なる(回転あり) position=" + position);
									}
								}
								boolean isReceived = false;
								// Only receiveState 1 counts as received; any other value hides
								// the downloaded icon.
								if (receiveState == 1) {
									isReceived = true;
								} else {
									isReceived = false;
								}
								if (isReceived) {
									m_DownloadedIconView.setVisibility(View.VISIBLE);
								} else {
									m_DownloadedIconView.setVisibility(View.INVISIBLE);
								}
								m_IconView.setEnabled(true, false);
								// These flags are written only on the bitmap path. The null-bitmap
								// path above sets isInvalid alone.
								imageManager.get(position).isReceived = isReceived;
								imageManager.get(position).isEnabled = true;
								imageManager.get(position).isInvalid = false;
								imageManager.get(position).isDispFin = true;
							}
						}
					} catch (Exception e) {
						PhotoGateUtil.writeLog("CustomItemView画像描画通知失敗", e);
					} catch (OutOfMemoryError e) {
						PhotoGateUtil.writeLog("CustomItemView画像描画通知失敗", e);
					}
			}
		}
	};

	/**
	 * Each constructor creates only the image view and does not add it as a child; the remaining
	 * child views must be supplied by the caller.
	 */
	public CustomItemView(Context context) {
		super(context);
		m_ImageView = new CustomImageView(context);
	}

	public CustomItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_ImageView = new CustomImageView(context);
	}

	public CustomItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		m_ImageView = new CustomImageView(context);
	}
}
