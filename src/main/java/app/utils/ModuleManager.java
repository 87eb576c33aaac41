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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import de.greenrobot.event.EventBus;

import app.images.HeroImageChangedEvent;
import config.ModuleResult;
import data.ModulePaths;
import events.DataRefreshEvent;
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
        manager.downloadModules();
        manager.downloadAssets();
        return manager;
    }

    private static PartnerClient getPartnerClient() {
        return AppSession.getPayload() != null ? AppSession.getPayload().getPartnerClient() : null;
    }

    private void downloadModules() {
        PartnerClient partnerClient = getPartnerClient();
        if (partnerClient == null) {
            params.moduleReady.onError("No partner client to load modules for.", null);
            return;
        }

        // Several partner client modules can share one module package: fetch each package once.
        Set<Integer> requested = new HashSet<>();
        List<PartnerClientModule> modules = partnerClient.getModules() != null ? partnerClient.getModules() : Collections.<PartnerClientModule>emptyList();
        for (PartnerClientModule module : modules) {
            int moduleId = module.getModuleID();
            boolean current = AppState.getModuleVersion(moduleId) == module.getVersion() && ModulePaths.getModuleFolder(moduleId).isDirectory();
            if (current || !requested.add(moduleId)) {
                continue;
            }

            Logger.debug(TAG, String.format("Downloading module %s version %s", moduleId, module.getVersion()));
            String url = AppSession.getApiUrl(String.format(Locale.US, "modules/%d/package?version=%d", moduleId, module.getVersion()));
            add(new FileRequest<>(url, getModuleZip(moduleId), module, null, params.moduleListener, params.moduleErrorListener));
        }

        if (requested.isEmpty()) {
            Logger.debug(TAG, "All modules are current.");
            params.moduleReady.onReady();
        }
    }

    private void downloadAssets() {
        PartnerClient partnerClient = getPartnerClient();
        if (partnerClient == null) {
            params.assetsReady.onError("No partner client to load assets for.", null);
            return;
        }

        int requested = 0;
        List<Asset> assets = partnerClient.getAssets() != null ? partnerClient.getAssets() : Collections.<Asset>emptyList();
        for (Asset asset : assets) {
            Integer version = params.assetVersions.get(asset.getID());
            if (version != null && version == asset.getVersion()) {
                continue;
            }

            File target = getAssetFile(asset);
            if (target == null) {
                Logger.error(TAG, "Skipping asset with a path outside the app directory: " + asset.getPath());
                continue;
            }

            Logger.debug(TAG, String.format("Downloading asset %s version %s to %s", asset.getID(), asset.getVersion(), asset.getPath()));
            String url = AppSession.getApiUrl(String.format(Locale.US, "assets/%d?version=%d", asset.getID(), asset.getVersion()));
            Object event = getAssetEvent(asset.getPath());
            if (event instanceof WalkthroughEvent) {
                tutorialPagesPending++;
            }
            add(new FileRequest<>(url, target, asset, event, params.assetListener, params.assetErrorListener));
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
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 1, 1f));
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

        if (!zip.isFile()) {
            return ModuleResult.failure("Module package not found: " + zip.getPath(), null);
        }

        try {
            deleteRecursively(folder);
            unzip(zip, folder);
            Logger.debug(TAG, String.format("Unpacked module %s into %s", moduleId, folder.getPath()));
            return ModuleResult.success();
        } catch (IOException e) {
            deleteRecursively(folder);
            return ModuleResult.failure(String.format("Could not unpack module %s: %s", moduleId, e.getMessage()), e);
        } finally {
            if (!zip.delete()) {
                Logger.warn(TAG, "Could not delete " + zip.getPath());
            }
        }
    }

    private File getModuleZip(int moduleId) {
        return new File(params.context.getCacheDir(), "module_" + moduleId + ".zip");
    }

    /**
     * The asset's file under the app directory, or null when its path would leave that directory.
     */
    private File getAssetFile(Asset asset) {
        if (asset.getPath() == null || asset.getPath().isEmpty()) {
            return null;
        }
        File root = FileStorage.getAppDirectory(params.context);
        File file = new File(root, asset.getPath());
        return isInside(root, file) ? file : null;
    }

    private static Object getAssetEvent(String path) {
        String relative = path.startsWith("/") ? path.substring(1) : path;
        if (relative.equals("images/hero.png")) {
            return new HeroImageChangedEvent();
        }
        if (relative.equals("images/drawer_header.png")) {
            return new DataRefreshEvent();
        }
        if (relative.startsWith("tutorial/")) {
            return new WalkthroughEvent();
        }
        return null;
    }

    private static void unzip(File zip, File folder) throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Could not create " + folder.getPath());
        }

        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(folder, entry.getName());
                if (!isInside(folder, out)) {
                    throw new IOException("Zip entry outside the module folder: " + entry.getName());
                }

                if (entry.isDirectory()) {
                    if (!out.isDirectory() && !out.mkdirs()) {
                        throw new IOException("Could not create " + out.getPath());
                    }
                } else {
                    File parent = out.getParentFile();
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("Could not create " + parent.getPath());
                    }
                    try (OutputStream os = new FileOutputStream(out)) {
                        copy(in, os);
                    }
                }
                in.closeEntry();
            }
        }
    }

    private static boolean isInside(File root, File file) {
        try {
            String rootPath = root.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(rootPath);
        } catch (IOException e) {
            return false;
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
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        if (file.exists() && !file.delete()) {
            Logger.warn(TAG, "Could not delete " + file.getPath());
        }
    }

    /**
     * Downloads one file: the bytes are written to file on the network thread, then item is
     * delivered (after posting event, if any, but a tutorial page's only when it is the last) on
     * the main thread.
     */
    private class FileRequest<T> extends Request<T> {
        private final File file;
        private final T item;
        private final Object event;
        private final Response.Listener<T> listener;

        FileRequest(String url, File file, T item, Object event, Response.Listener<T> listener, Response.ErrorListener errorListener) {
            super(Method.GET, url, errorListener);
            this.file = file;
            this.item = item;
            this.event = event;
            this.listener = listener;
        }

        @Override
        public Map<String, String> getHeaders() {
            Map<String, String> headers = new HashMap<>();
            PartnerClient partnerClient = getPartnerClient();
            if (partnerClient != null) {
                headers.put("X-Partner-Client", String.valueOf(partnerClient.getId()));
            }
            return headers;
        }

        @Override
        protected Response<T> parseNetworkResponse(NetworkResponse response) {
            try {
                write(response.data != null ? response.data : new byte[0]);
                return Response.success(item, null);
            } catch (IOException e) {
                return Response.error(new VolleyError("Could not write " + file.getPath(), e));
            }
        }

        /**
         * Writes through a temporary file so a failed write never leaves a partial file in place.
         */
        private void write(byte[] data) throws IOException {
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Could not create " + parent.getPath());
            }

            File temp = new File(file.getPath() + ".part");
            try (OutputStream os = new FileOutputStream(temp)) {
                os.write(data);
            }
            if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("Could not move " + temp.getPath() + " to " + file.getPath());
            }
        }

        @Override
        protected void deliverResponse(T response) {
            boolean lastPage = !(event instanceof WalkthroughEvent) || --tutorialPagesPending == 0;
            if (event != null && lastPage) {
                EventBus.getDefault().post(event);
            }
            if (listener != null) {
                listener.onResponse(response);
            }
        }
    }
}
