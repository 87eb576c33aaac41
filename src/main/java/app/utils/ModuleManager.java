package app.utils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.cyretra.essenzaapp.data.models.core.Asset;
import com.cyretra.essenzaapp.data.models.core.PartnerClient;
import com.cyretra.essenzaapp.data.models.modules.PartnerClientModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import de.greenrobot.event.EventBus;

import app.images.HeroImageChangedEvent;
import config.ModuleResult;
import data.ModulePaths;
import events.DataRefreshEvent;
import requests.ApiRequest;
import session.AppSession;
import session.AppState;
import walkthrough.WalkthroughEvent;

/**
 * Brings the current payload's modules and assets up to date. create() queues a download for
 * every module whose stored version differs or whose folder is missing, and for every asset whose
 * recorded version differs; with nothing to fetch it calls the matching ready callback at once.
 * A module package lands as a zip in the cache dir and is unpacked by
 * processModuleFileDownloadComplete; an asset is written straight to its path under the app
 * directory.
 */
public class ModuleManager {
    private static final String TAG = "ModuleManager";
    /**
     * 30 s per try. DefaultRetryPolicy then retries DEFAULT_MAX_RETRIES times with backoff.
     */
    private static final int TIMEOUT_MS = 30000;

    private final ModuleManagerParams params;
    // Tutorial pages still downloading: only the last one posts its WalkthroughEvent, so a
    // walkthrough it opens finds every page. Used on the main thread.
    private int tutorialPagesPending;

    private ModuleManager(ModuleManagerParams params) {
        this.params = params;
    }

    public static ModuleManager create(ModuleManagerParams params) {
        ModuleManager manager = new ModuleManager(params);
        PartnerClient partnerClient = AppSession.getPayload() != null ? AppSession.getPayload().getPartnerClient() : null;
        if (partnerClient == null) {
            // Both callbacks get the error, so a caller waiting on either one is not left hanging.
            params.moduleReady.onError("No partner client to load modules for.", null);
            params.assetsReady.onError("No partner client to load assets for.", null);
        } else {
            manager.downloadModules(partnerClient);
            manager.downloadAssets(partnerClient);
        }
        return manager;
    }

    private void downloadModules(PartnerClient partnerClient) {
        // Several partner client modules can share one module package: fetch each package once.
        Set<Integer> requested = new HashSet<>();
        for (PartnerClientModule module : partnerClient.getModules()) {
            int moduleId = module.getModuleID();
            // Both the version and the folder must match. A deleted folder forces a download even
            // when the version is the same.
            boolean current = AppState.getModuleVersion(moduleId) == module.getVersion() && ModulePaths.getModuleFolder(moduleId).isDirectory();
            if (current || !requested.add(moduleId)) {
                continue;
            }

            Logger.debug(TAG, String.format("Downloading module %s version %s", moduleId, module.getVersion()));
            String path = String.format(Locale.US, "modules/%d/package?version=%d", moduleId, module.getVersion());
            add(new FileRequest<>(path, getModuleZip(moduleId), module, null, params.moduleListener, params.moduleErrorListener));
        }

        // Ready is called here only when nothing was queued. Otherwise the listeners report the
        // result.
        if (requested.isEmpty()) {
            Logger.debug(TAG, "All modules are current.");
            params.moduleReady.onReady();
        }
    }

    private void downloadAssets(PartnerClient partnerClient) {
        int requested = 0;
        for (Asset asset : partnerClient.getAssets()) {
            Integer version = params.assetVersions.get(asset.getID());
            if (version != null && version == asset.getVersion()) {
                continue;
            }

            Logger.debug(TAG, String.format("Downloading asset %s version %s to %s", asset.getID(), asset.getVersion(), asset.getPath()));
            String path = String.format(Locale.US, "assets/%d?version=%d", asset.getID(), asset.getVersion());
            // The asset path is relative to the app directory, such as "images/hero.png".
            File target = new File(FileStorage.getAppDirectory(params.context), asset.getPath());
            Object event = getAssetEvent(asset.getPath());
            if (event instanceof WalkthroughEvent) {
                // The page is counted before its request is queued, so its delivery never finds a
                // count without it.
                tutorialPagesPending++;
            }
            add(new FileRequest<>(path, target, asset, event, params.assetListener, params.assetErrorListener));
            requested++;
        }

        if (requested == 0) {
            Logger.debug(TAG, "All assets are current.");
            params.assetsReady.onReady();
        }
    }

    private void add(Request<?> request) {
        // Tagged with the context, which cancels its downloads with cancelAll(context).
        request.setTag(params.context);
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        params.queue.add(request);
    }

    /**
     * Unpacks the downloaded package of module into its module folder, replacing what was there,
     * and deletes the zip. Runs on a background thread.
     */
    public ModuleResult processModuleFileDownloadComplete(PartnerClientModule module) {
        int moduleId = module.getModuleID();
        File zip = getModuleZip(moduleId);
        File folder = ModulePaths.getModuleFolder(moduleId);

        try {
            // The old folder is deleted first, so files dropped from the new package do not
            // linger.
            deleteRecursively(folder);
            unzip(zip, folder);
            Logger.debug(TAG, String.format("Unpacked module %s into %s", moduleId, folder.getPath()));
            return ModuleResult.success();
        } catch (IOException e) {
            // A partly unpacked folder is removed, so the next create finds it missing and
            // downloads it again.
            deleteRecursively(folder);
            return ModuleResult.failure(String.format("Could not unpack module %s: %s", moduleId, e.getMessage()), e);
        } finally {
            // The zip is deleted after success and after failure alike.
            zip.delete();
        }
    }

    private File getModuleZip(int moduleId) {
        return new File(params.context.getCacheDir(), "module_" + moduleId + ".zip");
    }

    private static Object getAssetEvent(String path) {
        if (path.equals("images/hero.png")) {
            return new HeroImageChangedEvent();
        }
        if (path.equals("images/drawer_header.png")) {
            return new DataRefreshEvent();
        }
        if (path.startsWith("tutorial/")) {
            return new WalkthroughEvent();
        }
        return null;
    }

    private static void unzip(File zip, File folder) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // Parents are created because entries can come without entries for their
                    // directories.
                    out.getParentFile().mkdirs();
                    try (OutputStream os = new FileOutputStream(out)) {
                        // ZipInputStream reads only to the end of the current entry.
                        copy(in, os);
                    }
                }
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    private static void deleteRecursively(File file) {
        // listFiles answers null for a plain file or a missing path. Children go first, because a
        // directory must be empty to be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Downloads one file: the bytes are written to file on the network thread, then item is
     * delivered (after posting event, if any, but a tutorial page's only when it is the last) on
     * the main thread.
     */
    private class FileRequest<T> extends ApiRequest<T> {
        private final File file;
        private final T item;
        private final Object event;

        FileRequest(String path, File file, T item, Object event, Response.Listener<T> listener, Response.ErrorListener errorListener) {
            super(Method.GET, path, AppSession.getPayload(), null, null, listener, errorListener);
            this.file = file;
            this.item = item;
            this.event = event;
        }

        @Override
        protected Response<T> parseNetworkResponse(NetworkResponse response) {
            file.getParentFile().mkdirs();
            try (OutputStream os = new FileOutputStream(file)) {
                os.write(response.data);
                // No cache entry is given, so Volley does not cache the file. The listener gets
                // item, not the body.
                return Response.success(item, null);
            } catch (IOException e) {
                return Response.error(new VolleyError("Could not write " + file.getPath(), e));
            }
        }

        @Override
        protected void deliverResponse(T response) {
            // Only tutorial pages decrement the count, thanks to the short-circuit. With 3 pages
            // the count goes 2, 1, 0, and only the third posts.
            boolean lastPage = !(event instanceof WalkthroughEvent) || --tutorialPagesPending == 0;
            if (event != null && lastPage) {
                EventBus.getDefault().post(event);
            }
            // The event is posted before the listener runs. The file was already written in
            // parseNetworkResponse.
            super.deliverResponse(response);
        }
    }
}
