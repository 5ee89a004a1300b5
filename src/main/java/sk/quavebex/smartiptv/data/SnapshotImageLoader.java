/*
 * A second ImageLoader, separate from the library's default instance, used as a lazily created
 * singleton.
 */
package sk.quavebex.smartiptv.data;

import com.nostra13.universalimageloader.core.ImageLoader;

public class SnapshotImageLoader extends ImageLoader {

    // use singleton
    private static volatile SnapshotImageLoader instance = null;
    /**
     * Double-checked locking: the volatile field ensures a thread either sees null and takes the
     * lock, or sees a fully built instance.
     */
    public static SnapshotImageLoader getInstance(){
        if(instance == null){
            synchronized (ImageLoader.class){
                if(instance == null){
                    instance = new SnapshotImageLoader();
                }
            }
        }
        return instance;
    }
}
