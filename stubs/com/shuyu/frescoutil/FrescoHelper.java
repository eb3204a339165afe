// Stand-in for the frescoutil library (com.shuyu.frescoutil), which no registry serves: loads
// images through Fresco. An empty url shows the default image resource; otherwise the default
// image stands in until the url's image arrives, and stays if it fails.
package com.shuyu.frescoutil;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.facebook.binaryresource.BinaryResource;
import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.request.ImageRequest;

import java.util.Map;
import java.util.WeakHashMap;

import lib.lhh.fiv.library.FrescoImageView;

public class FrescoHelper {

    /** The url each big-image view was last asked to show, so a late answer for an older url is dropped. */
    private static final Map<SubsamplingScaleImageView, String> sBigImageUrls = new WeakHashMap<>();

    public static void loadFrescoImage(FrescoImageView imageView, String url, int defaultImage, boolean autoPlayAnimations) {
        load(imageView, url, defaultImage, autoPlayAnimations);
    }

    public static void loadFrescoImageCircle(FrescoImageView imageView, String url, int defaultImage, boolean autoPlayAnimations) {
        imageView.getHierarchy().setRoundingParams(RoundingParams.asCircle());
        load(imageView, url, defaultImage, autoPlayAnimations);
    }

    private static void load(FrescoImageView imageView, String url, int defaultImage, boolean autoPlayAnimations) {
        if (TextUtils.isEmpty(url)) {
            imageView.setActualImageResource(defaultImage);
            return;
        }
        imageView.getHierarchy().setPlaceholderImage(defaultImage);
        imageView.getHierarchy().setFailureImage(defaultImage);
        imageView.setController(Fresco.newDraweeControllerBuilder()
                .setUri(url)
                .setAutoPlayAnimations(autoPlayAnimations)
                .setOldController(imageView.getController())
                .build());
    }

    /**
     * Shows a possibly very large image in a SubsamplingScaleImageView, which decodes it in tiles
     * from a file: a network image is first fetched into Fresco's disk cache and shown from
     * there; a local uri is shown directly.
     */
    public static void loadBigImage(Context context, final SubsamplingScaleImageView imageView, final String url, int defaultImage) {
        sBigImageUrls.put(imageView, url);
        imageView.setImage(ImageSource.resource(defaultImage));
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String scheme = Uri.parse(url).getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            imageView.setImage(ImageSource.uri(url));
            return;
        }
        final ImageRequest request = ImageRequest.fromUri(url);
        DataSource<Void> dataSource = Fresco.getImagePipeline().prefetchToDiskCache(request, context);
        dataSource.subscribe(new BaseDataSubscriber<Void>() {
            @Override
            protected void onNewResultImpl(DataSource<Void> dataSource) {
                if (!dataSource.isFinished() || !url.equals(sBigImageUrls.get(imageView))) {
                    return;
                }
                BinaryResource resource = Fresco.getImagePipelineFactory().getMainFileCache()
                        .getResource(DefaultCacheKeyFactory.getInstance().getEncodedCacheKey(request, null));
                if (resource instanceof FileBinaryResource) {
                    imageView.setImage(ImageSource.uri(Uri.fromFile(((FileBinaryResource) resource).getFile())));
                }
            }

            @Override
            protected void onFailureImpl(DataSource<Void> dataSource) {
                // The default image stays.
            }
        }, UiThreadImmediateExecutorService.getInstance());
    }
}
