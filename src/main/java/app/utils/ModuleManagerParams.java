/*
 * Bundles everything a module and asset download run needs into one holder that is never changed
 * after construction. The fields are package-private finals, so code in app.utils reads them
 * directly without getters.
 */
package app.utils;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;

import com.cyretra.essenzaapp.data.models.core.Asset;
import com.cyretra.essenzaapp.data.models.modules.PartnerClientModule;

import java.util.concurrent.ConcurrentHashMap;

import listeners.LoadListener;

/**
 * What ModuleManager needs: the queue, the context (also the requests' tag), the listeners for
 * each finished module and asset download, the "nothing to download" callbacks and the asset
 * versions already on disk.
 */
public class ModuleManagerParams {
    final RequestQueue queue;
    final Context context;
    final Response.Listener<PartnerClientModule> moduleListener;
    final Response.ErrorListener moduleErrorListener;
    final Response.Listener<Asset> assetListener;
    final Response.ErrorListener assetErrorListener;
    final LoadListener moduleReady;
    /**
     * Keyed by asset id with the stored version as value, the same shape
     * PartnerClient.areAllAssetsDownloaded reads. A ConcurrentHashMap allows reads and writes from
     * several threads and rejects null keys and values.
     */
    final ConcurrentHashMap<Integer, Integer> assetVersions;
    final LoadListener assetsReady;

    /**
     * Stores every argument as given, with no null checks and no copying.
     */
    public ModuleManagerParams(RequestQueue queue,
                               Context context,
                               Response.Listener<PartnerClientModule> moduleListener,
                               Response.ErrorListener moduleErrorListener,
                               Response.Listener<Asset> assetListener,
                               Response.ErrorListener assetErrorListener,
                               LoadListener moduleReady,
                               ConcurrentHashMap<Integer, Integer> assetVersions,
                               LoadListener assetsReady) {
        this.queue = queue;
        this.context = context;
        this.moduleListener = moduleListener;
        this.moduleErrorListener = moduleErrorListener;
        this.assetListener = assetListener;
        this.assetErrorListener = assetErrorListener;
        this.moduleReady = moduleReady;
        this.assetVersions = assetVersions;
        this.assetsReady = assetsReady;
    }
}
