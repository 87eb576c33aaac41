package app.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.volley.toolbox.Volley;
import com.cyretra.essenzaapp.data.models.core.Asset;
import com.cyretra.essenzaapp.data.models.core.PartnerClient;
import com.cyretra.essenzaapp.data.models.modules.PartnerClientModule;

import data.ModulePaths;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import listeners.LoadListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import session.AppSession;
import session.AppState;
import stub.api.ApiServer;
import support.AppRun;

/** Which module packages ModuleManager fetches, and how a fetched package is unpacked. */
@RunWith(RobolectricTestRunner.class)
public class ModuleManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<PartnerClientModule> fetched = new CopyOnWriteArrayList<>();
    private final AtomicInteger modulesReady = new AtomicInteger();
    private final AtomicInteger assetsReady = new AtomicInteger();
    private final ConcurrentHashMap<Integer, Integer> assetVersions = new ConcurrentHashMap<>();
    private ApiServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void fetchesOnlyOutdatedOrMissingModulesAndUnpacksThemInPlace() throws Exception {
        server = AppRun.startServer();
        AppSession.startSession();
        assertTrue(AppRun.waitFor(AppSession::isPayloadReady, 10000));
        PartnerClient client = AppSession.getPayload().getPartnerClient();
        for (Asset asset : client.getAssets()) {
            assetVersions.put(asset.getID(), asset.getVersion());
        }
        for (PartnerClientModule module : client.getModules()) {
            AppState.setModuleVersion(module.getModuleID(), module.getVersion());
            ModulePaths.getModuleFolder(module.getModuleID()).mkdirs();
        }

        // All current: nothing is fetched and both ready callbacks come at once.
        ModuleManager.create(params());
        assertEquals(1, modulesReady.get());
        assertEquals(1, assetsReady.get());

        // Module 11 at an older version, module 12's folder gone: just those two are fetched.
        AppState.setModuleVersion(11, 0);
        File stale = new File(ModulePaths.getModuleFolder(11), "stale.html");
        assertTrue(stale.createNewFile());
        ModulePaths.getModuleFolder(12).delete();
        ModuleManager manager = ModuleManager.create(params());
        assertTrue(AppRun.waitFor(() -> fetched.size() == 2, 10000));
        assertEquals(1, modulesReady.get());

        assertEquals(Set.of(11, 12), Set.of(fetched.get(0).getModuleID(), fetched.get(1).getModuleID()));
        for (PartnerClientModule module : fetched) {
            int id = module.getModuleID();
            assertTrue(manager.processModuleFileDownloadComplete(module).isSuccess());
            assertArrayEquals(Files.readAllBytes(new File("stubs/api/data/modules/" + id + "/index.html").toPath()),
                    Files.readAllBytes(new File(ModulePaths.getModuleFolder(id), "index.html").toPath()));
            assertFalse(new File(context.getCacheDir(), "module_" + id + ".zip").exists());
        }
        assertFalse(stale.exists());
    }

    private ModuleManagerParams params() {
        return new ModuleManagerParams(Volley.newRequestQueue(context), context,
                fetched::add, error -> { throw new AssertionError(error); },
                asset -> { throw new AssertionError(asset); }, error -> { throw new AssertionError(error); },
                counter(modulesReady), assetVersions, counter(assetsReady));
    }

    private static LoadListener counter(AtomicInteger count) {
        return new LoadListener() {
            @Override
            public void onReady() {
                count.incrementAndGet();
            }

            @Override
            public void onError(String message, Throwable tr) {
                throw new AssertionError(message, tr);
            }
        };
    }
}
