/*
 * Static setup and helpers for the Fresco image library. init stores the cache location, builds
 * the pipeline configuration once and initializes Fresco with it. The configuration caps the
 * bitmap memory cache at a quarter of the heap limit and uses two disk caches, a main one and one
 * for small images, each shrinking when free disk space runs low. The remaining methods build
 * rounding, hierarchy, decode options, requests and controllers for drawee views.
 */
package com.galnozo;

import android.content.Context;
import android.net.Uri;

import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.common.internal.Supplier;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.interfaces.SimpleDraweeControllerBuilder;
import com.facebook.imagepipeline.cache.MemoryCacheParams;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.galnozo.instrumentation.InstrumentedDraweeView;

import java.io.File;

public class TFresco {

  private static final int MAX_HEAP_SIZE = (int) Runtime.getRuntime().maxMemory();
  /**
   * A quarter of the heap limit: a 256 MiB limit gives a 64 MiB cap.
   */
  public static final int MAX_MEMORY_CACHE_SIZE = MAX_HEAP_SIZE / 4;

  /**
   * Set by init and read by configureCaches, so init must run before the first
   * getImagePipelineConfig call.
   */
  private static File IMAGE_PIPELINE_BASE_DIRECTORY;
  private static String IMAGE_PIPELINE_CACHE_DIR_NAME;
  private static String IMAGE_PIPELINE_SMALL_CACHE_DIR_NAME;

  /**
   * Main disk cache limits in bytes: 10, 30 and 50 MiB for very low, low and normal free space.
   */
  public static final int MAX_DISK_CACHE_VERYLOW_SIZE = 10485760;
  public static final int MAX_DISK_CACHE_LOW_SIZE = 31457280;
  public static final int MAX_DISK_CACHE_SIZE = 52428800;

  /**
   * Small-image cache limits in bytes: 5, 10 and 20 MiB.
   */
  public static final int MAX_SMALL_DISK_VERYLOW_CACHE_SIZE = 5242880;
  public static final int MAX_SMALL_DISK_LOW_CACHE_SIZE = 10485760;
  public static final int MAX_SMALL_DISK_CACHE_SIZE = 20971520;

  private static ImagePipelineConfig sImagePipelineConfig;

  private TFresco() {
  }

  public static void init(Context context, String basePath, String cacheDirName, String smallDirName) {
    IMAGE_PIPELINE_BASE_DIRECTORY = new File(basePath);
    IMAGE_PIPELINE_CACHE_DIR_NAME = cacheDirName;
    IMAGE_PIPELINE_SMALL_CACHE_DIR_NAME = smallDirName;
    Fresco.initialize(context, getImagePipelineConfig(context));
  }

  /**
   * The first call builds and keeps the configuration; later calls, including one from a second
   * init, return it unchanged and ignore their context.
   */
  public static ImagePipelineConfig getImagePipelineConfig(Context context) {
    if (sImagePipelineConfig == null)
      sImagePipelineConfig = configureCaches(context);
    return sImagePipelineConfig;
  }

  private static ImagePipelineConfig configureCaches(Context context) {

    // Entry counts and per-entry size are unbounded; only total bytes, for cached and evictable
    // bitmaps alike, are limited.
    final MemoryCacheParams bitmapCacheParams = new MemoryCacheParams(

        MAX_MEMORY_CACHE_SIZE, // Max total memory cache size
        Integer.MAX_VALUE,  // Max entries in the cache
        MAX_MEMORY_CACHE_SIZE,      // Max total size of eviction queue
        Integer.MAX_VALUE,  // Max entries in eviction queue
        Integer.MAX_VALUE); // Max cache entry size

    // Returns the same params every time, so the limits stay fixed for the process.
    Supplier<MemoryCacheParams> mSupplierMemoryCacheParams = new Supplier<MemoryCacheParams>() {
      @Override
      public MemoryCacheParams get() {
        return bitmapCacheParams;
      }
    };

    DiskCacheConfig diskCacheConfig = DiskCacheConfig.newBuilder(context)
        .setBaseDirectoryPath(IMAGE_PIPELINE_BASE_DIRECTORY)
        .setBaseDirectoryName(IMAGE_PIPELINE_SMALL_CACHE_DIR_NAME)
        .setMaxCacheSize(MAX_SMALL_DISK_CACHE_SIZE)
        .setMaxCacheSizeOnLowDiskSpace(MAX_SMALL_DISK_LOW_CACHE_SIZE)
        .setMaxCacheSizeOnVeryLowDiskSpace(MAX_SMALL_DISK_VERYLOW_CACHE_SIZE)
        .build();

    DiskCacheConfig diskCacheConfig1 = DiskCacheConfig.newBuilder(context)
        .setBaseDirectoryPath(IMAGE_PIPELINE_BASE_DIRECTORY)
        .setBaseDirectoryName(IMAGE_PIPELINE_CACHE_DIR_NAME)
        .setMaxCacheSize(MAX_DISK_CACHE_SIZE)
        .setMaxCacheSizeOnLowDiskSpace(MAX_DISK_CACHE_LOW_SIZE)
        .setMaxCacheSizeOnVeryLowDiskSpace(MAX_DISK_CACHE_VERYLOW_SIZE)
        .build();

    ImagePipelineConfig config = ImagePipelineConfig.newBuilder(context)
        .setDownsampleEnabled(true)
        .setBitmapMemoryCacheParamsSupplier(mSupplierMemoryCacheParams)
        .setMainDiskCacheConfig(diskCacheConfig1)
        .setSmallImageDiskCacheConfig(diskCacheConfig)//Disk Cache
        .build();

    return config;
  }

  /**
   * Each call returns new rounding params with a corner radius of 7.
   */
  public static RoundingParams getRoundingParams() {return RoundingParams.fromCornersRadius(7f);}

  public static GenericDraweeHierarchy getGenericDraweeHierarchy(Context context) {
    return new GenericDraweeHierarchyBuilder(context.getResources()).build();
  }

  /**
   * Returns the same builder after setting the three values, for further chaining.
   */
  public static SimpleDraweeControllerBuilder getSimpleDraweeControllerBuilder(
      SimpleDraweeControllerBuilder controllerBuilder, Uri uri, Object callerContext,
      DraweeController oldController) {
    return controllerBuilder
        .setUri(uri)
        .setCallerContext(callerContext)
        .setOldController(oldController);
  }

  public static ImageDecodeOptions getImageDecodeOptions() {
    return ImageDecodeOptions.newBuilder().setUseLastFrameForPreview(true).build();
  }

  /**
   * Resize options are set only when both layout width and height are positive; MATCH_PARENT or
   * WRAP_CONTENT leave them null, so no resize is requested. A 200 by 300 layout gives
   * ResizeOptions(200, 300). The view must already have layout params.
   */
  public static ImageRequest getImageRequest(InstrumentedDraweeView draweeView, String uri) {
    return ImageRequestBuilder.newBuilderWithSource(Uri.parse(uri))
        .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
        .setResizeOptions(draweeView.getLayoutParams().width > 0
            && draweeView.getLayoutParams().height > 0
            ? new ResizeOptions(draweeView.getLayoutParams().width,
            draweeView.getLayoutParams().height) : null)
        .build();
  }

  /**
   * Plays animations automatically, reports to the view's own listener, reuses the view's current
   * controller and retries on tap after a failure.
   */
  public static DraweeController getDraweeController(ImageRequest request,
      InstrumentedDraweeView draweeView) {
    return Fresco.newDraweeControllerBuilder()
        .setAutoPlayAnimations(true)
        .setControllerListener(draweeView.getListener())
        .setImageRequest(request)
        .setOldController(draweeView.getController())
        .setTapToRetryEnabled(true)
        .build();
  }
}
