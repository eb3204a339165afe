/*
 * Static helpers for binding text and Fresco cover images to views. The text setters ignore null
 * or empty input and leave whatever the view showed before. The cover setters turn a URL or a
 * drawable resource id into a Fresco controller that decodes at the app's cover size.
 */
package com.braletor.widget;

import android.net.Uri;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.DraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.braletor.api.util.ContentUtils;
import com.braletor.app.util.AppSettings;
import com.braletor.ui.XApp;

import lib.lhh.fiv.library.FrescoImageView;

public class XMViewUtil {
	/**
	 * Spanned text is set as given, without the conversion that the String overload applies.
	 */
	public static void setText(TextView view,Spanned s) {
		if(TextUtils.isEmpty(s)) return;
		view.setText(s);
	}

	public static void setText(TextView view,String s) {
		if(TextUtils.isEmpty(s)) return;
		String res = s;
		// When isTransLanMode is on, the text passes through ContentUtils.s2t before display.
		// Otherwise it is shown unchanged.
		if(AppSettings.getInstance().isTransLanMode()){
			res = ContentUtils.s2t(s);
		}
		view.setText(res);
	}

	public static void setCoverData(FrescoImageView imageView,int resId) {
		String fullPicUrl = "res://" + XApp.getInstance().getAppPackName() + "/" + resId;
		if(fullPicUrl.startsWith("asset://")){
			imageView.setController(getDraweeController(imageView, fullPicUrl));
		}else{
			imageView.setController(getDraweeController(imageView, fullPicUrl));
		}
	}

	public static void setCoverData(FrescoImageView imageView,String url,int resid) {
		String fullPicUrl = url;
		// url must be non-null, because startsWith is called on it directly.
		if(fullPicUrl.startsWith("asset://")){
			imageView.setController(getDraweeController(imageView, fullPicUrl));
		}else{
			imageView.setController(getDraweeController(imageView, fullPicUrl));
		}
	}
	
	/**
	 * Resizing to the cover width and height makes the pipeline decode at that size rather than at
	 * the image's full size. Passing the view's current controller as the old one lets Fresco
	 * reuse it instead of allocating a new one.
	 */
	private static DraweeController getDraweeController(DraweeView dv,String url){
		Uri uri = Uri.parse(url);
		// Resize the image to the cover size.
		int w = XApp.getInstance().getCoverWidth();
		int h = XApp.getInstance().getCoverHeight();

		ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
				.setResizeOptions(new ResizeOptions(w,h)).build();
		DraweeController controller = Fresco.newDraweeControllerBuilder()
				.setOldController(dv.getController())
				.setImageRequest(request)
				.setCallerContext(uri)
				.build();
		return controller;
	}
	
	public static void setCoverData(FrescoImageView imageView,String url) {
		String fullPicUrl = url;

		// This overload also needs a non-null url, for the same reason as the one above.
		if(fullPicUrl.startsWith("asset://")){
			imageView.setController(getDraweeController(imageView, fullPicUrl));
		}else{
			imageView.setController(getDraweeController(imageView, fullPicUrl));
		}
	}
}
