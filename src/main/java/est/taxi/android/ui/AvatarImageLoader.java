/*
 * Loads images into views with Glide. Plain asset images go through an in-memory bitmap cache.
 * Avatars go through files in the app cache directory whose names start with the image URL. An
 * avatar load first looks for such a file. Failing that, it tries Glide's own cache, then asks the
 * auth client for a newer version and runs a two-stage load that shows the cached copy while the
 * new one downloads. A picked avatar is copied into the cache under an _unloaded name, and a timer
 * task uploads it and renames the file with the key the server returns; scheduleRefresh replaces
 * and cancelRefresh stops the shared timer and its single task.
 */
package est.taxi.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Priority;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.Target;

import app.auth.ImageType;
import app.auth.Inner.model.APIError;
import app.auth.Responses.ImageInfo;
import est.auth.callback.PairErrorCallback;
import est.auth.callback.TextStepCallback;
import est.gui.controls.RoundImageButton;
import est.taxi.android.App;
import est.taxi.android.utils.FlagHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.Timer;
import java.util.TimerTask;

public class AvatarImageLoader
{
    /**
     * Completion hook for avatar loads; in the network and pairing paths of loadAvatarOrDownload
     * it is wrapped so the caller hears at most one of the two calls.
     */
    public interface LoadCallback {
        void onLoaded();
        void onFailed();
    }

    private Context context;
    /**
     * Replaced on every scheduleRefresh, because a cancelled Timer cannot schedule another task.
     */
    private Timer refreshTimer;
    /**
     * The one active refresh task, or null when none is scheduled; loadAvatarOrDownload checks it
     * so finding a cached file does not restart a task already scheduled.
     */
    private AvatarRefreshTask refreshTask;
    /**
     * Memory cache used only by loadScaled and loadUnscaled, keyed by the asset name that was
     * loaded.
     */
    private LruCache<String, Bitmap> bitmapCache;

    public AvatarImageLoader(Context context)
    {
        this.context = context;

        refreshTimer = new Timer();
        refreshTask = null;
        // Capacity is counted in bytes through sizeOf: 10 MiB holds about ten 512x512 ARGB_8888
        // bitmaps at 1,048,576 bytes each, and the least recently used ones are evicted past that.
        bitmapCache = new LruCache<String, Bitmap>(10 * 1024 * 1024) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    /**
     * Drops only the in-memory bitmaps; avatar files in the cache directory stay.
     */
    public void clearCache()
    {
        bitmapCache.evictAll();
    }

    public void loadScaled(final String imageName, final ImageView view)
    {
        final String densityImage = imageName + densitySuffix();
        loadIntoView(densityImage, view);
    }

    public void loadUnscaled(final String imageName, final ImageView view)
    {
        // The name is used as given, so its cache key carries no density suffix.
        loadIntoView(imageName, view);
    }

    /**
     * On a cache miss Glide decodes the bitmap untransformed, stores it under key and shows it; on
     * a hit the cached bitmap is shown at once, center-cropped in both cases. Without a context
     * nothing is loaded.
     */
    private void loadIntoView(final String key, final ImageView view)
    {
        if (context != null) {
            Bitmap bitmap = bitmapCache.get(key);

            if (bitmap == null)
                Glide.with(context).load(key).asBitmap().format(DecodeFormat.PREFER_ARGB_8888).dontTransform().into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                        bitmapCache.put(key, resource);

                        view.setImageBitmap(resource);
                        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                });
            else {
                view.setImageBitmap(bitmap);
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }
    }

    /**
     * Bypasses bitmapCache and wraps each decoded bitmap in a RoundedBitmapDrawable, whose corner
     * radius is given in pixels.
     */
    public void loadRounded(final String imageName, final ImageView view, final int radius)
    {
        if (context != null) {
            final String densityImage = imageName + densitySuffix();
            Glide.with(context).load(densityImage).asBitmap().format(DecodeFormat.PREFER_ARGB_8888).dontTransform().into(new com.bumptech.glide.request.target.ViewTarget<ImageView, Bitmap>(view) {
                    @Override
                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                        androidx.core.graphics.drawable.RoundedBitmapDrawable drawable = androidx.core.graphics.drawable.RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                        drawable.setCornerRadius(radius);
                        drawable.setAntiAlias(true);
                        this.view.setImageDrawable(drawable);
                    }
                });
        }
    }

    public void loadCurrentAvatar(View view, Integer size, LoadCallback callback)
    {
        // The current profile picture tag is the key, so pairing is skipped when it equals the
        // image's stored title.
        loadAvatarOrDownload(view, App.instance.getAuthClient().getAvatarImage(), App.instance.getAuthClient().getProfilePictureTag(),
                size, true, callback);
    }

    public void loadAvatarById(View view, long id, Integer size, String title, LoadCallback callback)
    {
        // Here the caller's title serves as the cache key for that avatar id.
        loadAvatarOrDownload(view, App.instance.getAuthClient().getImage(ImageType.Avatar, id), title,
                size, true, callback);
    }

    /**
     * Copies file into the cache directory as url_tag_unloaded, deletes any other file under the
     * same URL, reports the copy outcome to listener and then schedules the upload task for the
     * new file. Names are split on underscores elsewhere and four parts mark a short or unloaded
     * file, so that test matches this name only when the URL and tag hold one underscore between
     * them.
     */
    public void cacheDownloadedFile(ImageType imageType, File file, RefreshListener listener)
    {
        ImageInfo currentPair = App.instance.getAuthClient().getAvatarImage();
        String current = App.instance.getAuthClient().getProfilePictureTag();

        final String cacheName = currentPair.getUrl() + "_" + current + "_unloaded";

        File cacheDir = context.getCacheDir();
        final File cacheFile = new File(cacheDir, cacheName);

        File[] existingFiles = cacheDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                // Keeps the new name out of the list so only other files under this URL are
                // removed.
                return filename.equals(cacheName) == false && filename.startsWith(currentPair.getUrl());
            }
        });

        if (existingFiles != null) {
            for (File existing : existingFiles) {
                existing.delete();
            }
        }

        try {
            // transferFrom copies src.size() bytes starting at position 0 of the destination.
            FileChannel src = new FileInputStream(file).getChannel();
            FileChannel dst = new FileOutputStream(cacheFile).getChannel();
            dst.transferFrom(src, 0, src.size());
            src.close();
            dst.close();

            listener.onSuccess();
        } catch (Exception ioe) {
            // The exception text is shown in a long toast before the failure is reported.
            Toast.makeText(context, ioe.toString(), Toast.LENGTH_LONG).show();

            listener.onFailure();
        }

        // Runs whether or not the copy worked; the task's first run is immediate.
        scheduleRefresh(imageType, cacheFile);
    }

    /**
     * Decides where an avatar comes from. A cached file found by findCachedFile is loaded
     * directly. Otherwise, if downloading is allowed and the pair has a title, Glide's cache is
     * tried first and the auth client asked for a newer version afterwards. With no title, the
     * auth client is asked only when key differs from the stored title; server answers go through
     * loadTwoStage.
     */
    private void loadAvatarOrDownload(View view, ImageInfo pair, String key,
                                      Integer size, boolean allowDownload, LoadCallback callback)
    {
        final ImageInfo info = pair;

        // One-shot wrapper: the finished flag lets only the first onLoaded or onFailed through.
        // For example, when loadRemoteImage succeeds onLoaded is reported, and a later
        // loadTwoStage success started from fetchPair is then swallowed.
        final LoadCallback wrappedCallback = new LoadCallback()
        {
            boolean finished = false;

            @Override
            public void onLoaded() {
                if (callback != null && !finished) {
                    finished = true;
                    callback.onLoaded();
                }
            }

            @Override
            public void onFailed() {
                if (callback != null && !finished) {
                    finished = true;
                    callback.onFailed();
                }
            }
        };

        File matchingFile = findCachedFile(pair.getImageType(), pair.getId(), key);
        // Pairing is needed when a key is given and differs from the stored title: key "b" with
        // title "a" gives true, a null key gives false, and a key with a null title gives true.
        boolean needPairing = (key != null && key.equals(pair.getTitle()) == false);

        if (matchingFile != null)
        {
            // The caller's callback goes in unwrapped, so this path reports through loadFromFile's
            // listener without the one-shot guard.
            loadFromFile(view, matchingFile, key, pair, size, callback);

            // A four-part name is a short or unloaded file; the task is only started when none is
            // scheduled.
            if (refreshTask == null && matchingFile.getName().split("_").length == 4)
                scheduleRefresh(pair.getImageType(), matchingFile);
        }
        else
        {
            // A title is required because loadRemoteImage uses it as the Glide signature.
            boolean downloading = allowDownload && (pair.getTitle() != null);

            if (downloading)
            {
                // Both copies exist for the anonymous class; finDownloading is always true in this
                // branch, so resizeValue below is null and the two-stage load gets no size
                // override.
                final boolean finNeedPairing = needPairing;
                final boolean finDownloading = downloading;

                loadRemoteImage(view, pair, size, new LoadCallback() {
                    boolean finished = false;

                    @Override
                    public void onLoaded() {
                        wrappedCallback.onLoaded();

                        finished = true;

                        // The cached copy is already shown, so the server is asked for a newer
                        // version only when the key differs from the title.
                        if (finNeedPairing)
                            fetchPair();
                    }

                    @Override
                    public void onFailed() {
                        // A cache miss always falls through to asking the server, whether or not
                        // pairing was needed.
                        fetchPair();
                    }

                    void fetchPair()
                    {
                        // The answer's title becomes the address loadTwoStage fetches, and short1
                        // its key.
                        App.instance.getAuthClient().getImageUrl(info.getImageType(), info.getId(), key,
                                new PairErrorCallback(){
                                    @Override
                                    public void onPairResult(String title, String short1) {
                                        Integer resizeValue = finDownloading ? null : size;
                                        loadTwoStage(view, title, short1, info, resizeValue, wrappedCallback);
                                    }

                                    @Override
                                    public void onError(APIError error) {
                                        wrappedCallback.onFailed();
                                    }
                                });
                    }
                });
            }
            else
            {
                if (needPairing)
                {
                    // Always false here, so size1 below is the caller's size.
                    final boolean finDownloading = downloading;
                    App.instance.getAuthClient().getImageUrl(pair.getImageType(), pair.getId(), key,
                            new PairErrorCallback() {
                                @Override
                                public void onPairResult(String title, String short1) {
                                    Integer size1 = finDownloading ? null : size;

                                    // When short1 equals the stored title no two-stage load starts
                                    // and the failure is reported instead.
                                    if (short1.equals(info.getTitle()) == false)
                                        loadTwoStage(view, title, short1, info, size1, wrappedCallback);
                                    else
                                        wrappedCallback.onFailed();
                                }

                                @Override
                                public void onError(APIError error) {
                                    wrappedCallback.onFailed();
                                }
                            });
                }
                else
                    wrappedCallback.onFailed();
            }
        }
    }

    /**
     * Cancels the previous task and timer first, so at most one refresh is scheduled; the new task
     * runs immediately and then every 60,000 ms.
     */
    private void scheduleRefresh(ImageType imageType, File file)
    {
        cancelRefresh();

        refreshTask = new AvatarRefreshTask(imageType, file);
        refreshTimer = new Timer();
        refreshTimer.schedule(refreshTask, 0, 60 * 1000);
    }

    public void cancelRefresh()
    {
        // Timer.cancel also drops any task still scheduled on it; refreshTimer keeps the cancelled
        // instance until scheduleRefresh replaces it.
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }

        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }

    /**
     * Deletes every cache file whose name starts with that avatar's URL, pending unloaded copies
     * included.
     */
    public void clearAvatarCache(long id)
    {
        final ImageInfo info = App.instance.getAuthClient().getImage(ImageType.Avatar, id);

        File[] existingFiles = context.getCacheDir().listFiles(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                return filename.startsWith(info.getUrl());
            }
        });

        for (File file : existingFiles)
            file.delete();
    }

    /**
     * Lists cache files starting with the URL, sorts those starting with url_key by shape and
     * deletes the rest. Names not split into four parts count as titled, four-part names ending in
     * _unloaded as unloaded, other four-part names as short; titled beats short beats unloaded.
     * With url a_b and key k: a_b_k is titled, a_b_k_x short, a_b_k_unloaded unloaded, and a_b_j_x
     * is deleted.
     */
    private File findCachedFile(ImageType imageType, long id, String key)
    {
        ImageInfo pair = App.instance.getAuthClient().getImage(imageType, id);
        final String url = pair.getUrl();
        final String matcher = url + "_" + key;
        File titledFile = null, shortFile = null, unloadedFile = null;

        File[] existingFiles = context.getCacheDir().listFiles(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                return filename.startsWith(url);
            }
        });

        if (existingFiles != null)
        {
            for (File file : existingFiles)
            {
                // When several files share one shape the last one listed wins, and listFiles
                // promises no order.
                if (file.getName().startsWith(matcher))
                {
                    if (file.getName().split("_").length == 4)
                    {
                        if (file.getName().endsWith("_unloaded"))
                            unloadedFile = file;
                        else
                            shortFile = file;
                    }
                    else
                        titledFile = file;
                }
                else
                    file.delete();
            }
        }

        if (titledFile != null)
            return titledFile;
        else if (shortFile != null)
            return shortFile;
        else if (unloadedFile != null)
            return unloadedFile;

        return null;
    }

    /**
     * Uses ForcedFailureLoader, so only Glide's memory and disk caches for this URL and title
     * signature can fill the view; any miss reaches onException and the callback's onFailed.
     * Avatars get CenterTopTransformation, others no transform, and a size gives a square
     * center-cropped override. With a null context, or a view that is neither a RoundImageButton
     * nor an ImageView, nothing loads and the callback is not called.
     */
    private void loadRemoteImage(View view, ImageInfo pair, Integer size, LoadCallback callback)
    {
        boolean button = (view instanceof RoundImageButton);
        boolean image = (view instanceof ImageView);

        final LoadCallback finCallback = callback;

        if (context != null && (button || image))
        {
            com.bumptech.glide.BitmapRequestBuilder loader =
                    Glide.with(context).using(new ForcedFailureLoader()).load(pair.getUrl()).asBitmap().priority(Priority.HIGH).signature(
                            new com.bumptech.glide.signature.StringSignature(pair.getTitle())).format(DecodeFormat.PREFER_ARGB_8888).listener(new com.bumptech.glide.request.RequestListener<String, Bitmap>() {
                        public boolean onException(Exception e, String url, Target<Bitmap> target, boolean isFirstResource) {
                            if (finCallback != null)
                                finCallback.onFailed();

                            // Returning false leaves Glide's own failure handling for the target
                            // in place.
                            return false;
                        }

                        public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            return false;
                        }
                    }).diskCacheStrategy(DiskCacheStrategy.ALL);

            if (pair.getImageType() == ImageType.Avatar)
                loader.transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{new CenterTopTransformation(context, 0.5f, 0)});
            else
                loader.dontTransform();

            if (size != null)
                loader.override(size.intValue(), size.intValue()).centerCrop();

            if (button)
                loader.into(new com.bumptech.glide.request.target.ViewTarget<RoundImageButton, Bitmap>((RoundImageButton) view) {
                    @Override
                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation glideAnimation) {
                        final RoundImageButton button = this.view;
                        final Drawable drawable = new BitmapDrawable(context.getResources(), resource);
                        // Posting defers setBackgroundImage to the button's message queue.
                        button.post(new Runnable() {
                            public void run() {
                                button.setBackgroundImage(drawable);
                            }
                        });

                        if (finCallback != null)
                            finCallback.onLoaded();
                    }
                });
            else
                loader.into((new com.bumptech.glide.request.target.BitmapImageViewTarget((ImageView) view) {
                    @Override
                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                        this.view.setImageBitmap(resource);

                        if (finCallback != null)
                            finCallback.onLoaded();
                    }
                }));
        }
    }

    /**
     * Decodes a cached avatar file with DiskCacheStrategy.NONE and skipMemoryCache, so each call
     * reads the file afresh rather than a copy Glide kept. CenterTopTransformation is applied to
     * every image type, and unlike loadRemoteImage both outcomes are reported from the listener.
     */
    private void loadFromFile(View view, File file, String key, ImageInfo pair,
                              Integer size, LoadCallback callback)
    {
        boolean button = (view instanceof RoundImageButton);
        boolean image = (view instanceof ImageView);

        final LoadCallback finCallback = callback;

        if (context != null && file != null && (button || image))
        {
            com.bumptech.glide.BitmapRequestBuilder<File, Bitmap> loader =
                    Glide.with(context).load(file).asBitmap().format(DecodeFormat.PREFER_ARGB_8888).transform(new com
                            .bumptech.glide.load.resource.bitmap.BitmapTransformation[]{new CenterTopTransformation(context, 0.5f, 0)}).diskCacheStrategy(
                            DiskCacheStrategy.NONE).skipMemoryCache(true).listener(new com.bumptech.glide.request.RequestListener<File, Bitmap>() {
                        public boolean onException(Exception e, File url, Target<Bitmap> target, boolean isFirstResource) {
                            if (finCallback != null)
                                finCallback.onFailed();

                            return false;
                        }

                        public boolean onResourceReady(Bitmap resource, File model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            if (finCallback != null)
                                finCallback.onLoaded();

                            return false;
                        }
                    });

            // key, when given, is the signature that tells requests for different keys apart.
            if (key != null)
                loader.signature(new com.bumptech.glide.signature.StringSignature(key));

            if (size != null)
                loader.override(size.intValue(), size.intValue()).centerCrop();

            if (button)
                loader.into(new com.bumptech.glide.request.target.ViewTarget<RoundImageButton, Bitmap>((RoundImageButton) view) {
                    @Override
                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation glideAnimation) {
                        final RoundImageButton button = this.view;
                        final Drawable drawable = new BitmapDrawable(context.getResources(), resource);
                        button.post(new Runnable() {
                            public void run() {
                                button.setBackgroundImage(drawable);
                            }
                        });
                    }
                });
            else
                loader.into((ImageView) view);
        }
    }

    /**
     * Runs two requests into the same view: the first shows the copy cached under the URL and
     * stored title, the second fetches title under the new key. Flags shared by their listeners
     * decide the result: a failed fetch still counts as loaded when the first stage produced a
     * bitmap, and a success records key as the image's signature through the auth client.
     */
    private void loadTwoStage(View view, String title, String key, ImageInfo pair,
                              Integer size, LoadCallback callback)
    {
        boolean button = (view instanceof RoundImageButton);
        boolean image = (view instanceof ImageView);

        final LoadCallback finCallback = callback;

        if (context != null && (button || image))
        {
            // isUrlLoaded marks the cached first stage, isTitleLoaded the downloaded second.
            final FlagHolder isUrlLoaded = new FlagHolder(false), isTitleLoaded = new FlagHolder(false);

            // Returning true from onException marks the forced failure as handled so the target
            // shows no error; onResourceReady returns true once the new image has arrived, which
            // keeps the old bitmap out of the view.
            class ForcedLoaderRequest implements com.bumptech.glide.request.RequestListener<String, Bitmap> {
                @Override
                public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                    System.out.println("fsdfsdf");
                    return true;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    isUrlLoaded.set(true);
                    return isTitleLoaded.get();
                }
            }

            // Shows the cached image; its network fetch always fails
            com.bumptech.glide.BitmapRequestBuilder loader =
                    Glide.with(context).using(new ForcedFailureLoader()).load(pair.getUrl()).asBitmap().format(DecodeFormat.PREFER_ARGB_8888).dontAnimate().diskCacheStrategy(
                            DiskCacheStrategy.ALL).listener(new ForcedLoaderRequest());

            // Matches the signature loadRemoteImage used, so the same cache entry is found.
            if (pair.getTitle() != null)
                loader.signature(new com.bumptech.glide.signature.StringSignature(pair.getTitle()));

            if (pair.getImageType() == ImageType.Avatar)
                loader.transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{new CenterTopTransformation(context, 0.5f, 0)});
            else
                loader.dontTransform();

            if (button)
                loader.into(new com.bumptech.glide.request.target.ViewTarget<RoundImageButton, Bitmap>((RoundImageButton) view) {
                    @Override
                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation glideAnimation) {
                        this.view.setBackgroundImage(new BitmapDrawable(context.getResources(), resource));
                    }
                });
            else
                loader.into((ImageView)view);

            // Downloads the new image, cached under the avatar URL
            loader =
                    Glide.with(context).load(new CacheKeyUrl(title, pair.getUrl())).asBitmap().format(DecodeFormat.PREFER_ARGB_8888).diskCacheStrategy(
                            DiskCacheStrategy.ALL).listener(new com.bumptech.glide.request.RequestListener<CacheKeyUrl, Bitmap>(){
                        public boolean onException(Exception e, CacheKeyUrl model, Target<Bitmap> target, boolean isFirstResource) {
                            if (isUrlLoaded.get()) {
                                if (finCallback != null)
                                    finCallback.onLoaded();
                            } else {
                                if (finCallback != null)
                                    finCallback.onFailed();
                            }

                            return false;
                        }

                        public boolean onResourceReady(Bitmap resource, CacheKeyUrl model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            isTitleLoaded.set(true);

                            // Only a key different from the stored title is passed to
                            // setImageSignature.
                            if (key != null && key.equals(pair.getTitle()) == false)
                                App.instance.getAuthClient().setImageSignature(pair, key);

                            if (finCallback != null)
                                finCallback.onLoaded();

                            return false;
                        }
                    });

            // The new key as signature keeps this entry apart from the one stored under the old
            // title for the same URL cache key.
            if (key != null)
                loader.signature(new com.bumptech.glide.signature.StringSignature(key));

            if (size != null)
                loader.override(size.intValue(), size.intValue()).centerCrop();

            if (pair.getImageType() == ImageType.Avatar)
                loader.transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{new CenterTopTransformation(context, 0.5f, 0)});
            else
                loader.dontTransform();

            if (button)
                loader.into(new com.bumptech.glide.request.target.ViewTarget<RoundImageButton, Bitmap>((RoundImageButton) view) {
                    @Override
                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation glideAnimation) {
                        this.view.setBackgroundImage(new BitmapDrawable(context.getResources(), resource));
                    }
                });
            else
                loader.into((ImageView)view);
        }
    }

    // Fails every fetch so that only cached images get loaded
    class ForcedFailureLoader implements com.bumptech.glide.load.model.stream.StreamModelLoader<String>
    {
        /**
         * The fetcher's id is the model string itself, so Glide cache lookups keyed by that string
         * still work; only real fetching fails, with an IOException.
         */
        @Override
        public com.bumptech.glide.load.data.DataFetcher<InputStream> getResourceFetcher(final String model, int width, int height) {
            return new com.bumptech.glide.load.data.DataFetcher() {
                    @Override
                    public Object loadData(Priority arg0) throws Exception {
                        return loadStream(arg0);
                    }

                    public InputStream loadStream(Priority priority) throws Exception {
                        throw new IOException("Forced Glide network failure");
                    }

                    @Override
                    public String getId() {
                        return model;
                    }

                    // Nothing is opened, so there is nothing to release or stop.
                    @Override
                    public void cleanup() {
                    }

                    @Override
                    public void cancel() {
                    }
                };
        }
    }

    /**
     * Timer task that uploads a pending avatar file through the auth client. The constructor reads
     * its state from the file name: a four-part name ending in unloaded is a pending upload,
     * another four-part name a loaded short file, and anything else leaves both flags false so run
     * does nothing.
     */
    class AvatarRefreshTask extends TimerTask
    {
        private File unloadedFile = null, loadedFile = null;
        private ImageType imageType = null;
        private boolean unloaded = false, loaded = false;

        AvatarRefreshTask(ImageType imageType, File file)
        {
            super();

            this.imageType = imageType;

            final String[] parts = file.getName().split("_");

            if (parts.length == 4) {
                if (parts[3].equals("unloaded"))
                {
                    unloaded = true;
                    loaded = false;

                    unloadedFile = file;
                    loadedFile = null;
                }
                else
                {
                    unloaded = false;
                    loaded = true;

                    unloadedFile = null;
                    loadedFile = file;
                }
            } else {
                unloaded = false;
                loaded = false;

                unloadedFile = null;
                loadedFile = null;
            }
        }

        /**
         * Acts only while a pending file is held; once onSuccess clears unloaded, later timer
         * ticks do nothing.
         */
        public void run() {
            if (unloaded && unloadedFile != null)
                App.instance.getAuthClient().uploadFile(null, unloadedFile, new TextStepCallback(){
                    @Override
                    public void onStart() {
                        // Copies loadedFile to a name made of its first, second and fourth parts,
                        // so a_b_k_s becomes a_b_s, deletes the four-part file and clears the task
                        // state; cancelRefresh below stops the timer whether or not the copy
                        // worked.
                        final String[] parts = loadedFile.getName().split("_");
                        final String title = parts[0] + "_" + parts[1] + "_" + parts[3];

                        final File cacheDir = context.getCacheDir();
                        final File cacheFile = new File(cacheDir, title);

                        try {
                            FileChannel src = new FileInputStream(loadedFile).getChannel();
                            FileChannel dst = new FileOutputStream(cacheFile).getChannel();
                            dst.transferFrom(src, 0, src.size());
                            src.close();
                            dst.close();

                            loadedFile.delete();
                            unloaded = loaded = false;
                            unloadedFile = loadedFile = null;
                        } catch (Exception ioe) {
                            ioe.printStackTrace();
                        }

                        cancelRefresh();
                    }

                    @Override
                    public void onSuccess(String key) {
                        final ImageInfo currentInfo = App.instance.getAuthClient().getAvatarImage();
                        // The new name drops _unloaded and appends the server key: a_b_k_unloaded
                        // with key s becomes a_b_k_s.
                        final String cacheFilename = unloadedFile.getName();

                        final String cacheName;
                        String baseName = cacheFilename;

                        if (cacheFilename.endsWith("_unloaded"))
                            baseName = cacheFilename.substring(0, cacheFilename.length() - "_unloaded".length());

                        cacheName = baseName + "_" + key;

                        File cacheDir = context.getCacheDir();
                        loadedFile = new File(cacheDir, cacheName);

                        // Every other file under the current avatar URL is deleted, leaving only
                        // the pending source, which is then copied to the new name and removed.
                        File[] existingFiles = cacheDir.listFiles(new FilenameFilter() {
                            public boolean accept(File dir, String filename) {
                                return filename.equals(cacheFilename) == false && filename.startsWith(currentInfo.getUrl());
                            }
                        });

                        if (existingFiles != null) {
                            for (File existing : existingFiles) {
                                existing.delete();
                            }
                        }

                        try {
                            FileChannel src = new FileInputStream(unloadedFile).getChannel();
                            FileChannel dst = new FileOutputStream(loadedFile).getChannel();
                            dst.transferFrom(src, 0, src.size());
                            src.close();
                            dst.close();

                            unloadedFile.delete();
                            unloaded = false;
                            loaded = true;
                            unloadedFile = null;
                        } catch (Exception ioe) {
                            ioe.printStackTrace();
                        }
                    }

                    @Override
                    public void onFinish() {
                        System.out.println("fsdfsdf");
                    }
                });
        }
    }

    private String densitySuffix()
    {
        final float density = context.getResources().getDisplayMetrics().density;
        String densitySuffix = "@3x.png";

        if (density == 0.75f || (density >= 1.0f && density < 1.5f))
            densitySuffix = "@1x.png";
        else if (density == 1.5f || (density > 1.5f && density <= 2.0f))
            densitySuffix = "@2x.png";
        else if (density > 2.0f && density < 3.0f)
            densitySuffix = "@3x.png";
        else if (density == 3.0f)
            densitySuffix = "@3x.png";
        else
            densitySuffix = "@3x.png";

        return densitySuffix;
    }

    /**
     * GlideUrl that fetches from one address but reports another as its cache key. Glide builds
     * cache keys from getCacheKey, so the loadTwoStage download is stored under pair.getUrl(), the
     * same id ForcedFailureLoader requests use, and a later cache-only load with a matching
     * signature finds it.
     */
    public class CacheKeyUrl extends com.bumptech.glide.load.model.GlideUrl
    {
        private String cacheKey;

        public CacheKeyUrl(String id, String key) {
            super(id);
            cacheKey = key;
        }

        @Override
        public String getCacheKey() {
            return cacheKey;
        }

        /**
         * GlideUrl's own cache key is its URL string, so this prints the fetch address rather than
         * the overridden key.
         */
        public String toString() {
            return super.getCacheKey();
        }
    }
}
