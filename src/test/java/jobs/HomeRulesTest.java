/*
 * Plain JUnit tests, with no Robolectric runner, for the rules behind the home and drawer lists
 * and for asset completeness. Modules are parsed from JSON with Gson, and the two flags of
 * getModuleNavigationFromModuleList choose the home listing (true, false), the drawer listing
 * (false, true) or both. The expectations show that deny beats grant, a view role is enough to be
 * listed, notificationhistory and HomePage modules are left out while login stays, and each hide
 * flag drops a module from one list only. areAllAssetsDownloaded needs every listed asset at its
 * exact version.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyretra.essenzaapp.data.models.core.PartnerClient;
import com.cyretra.essenzaapp.data.models.core.User;
import com.cyretra.essenzaapp.data.models.modules.PartnerClientModule;
import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

/** The rules that decide what home and the drawer list, and when the assets are all in. */
public class HomeRulesTest {
    /**
     * Gson.fromJson(String, ...) reads leniently, so the unquoted names and single quotes in the
     * fixtures parse.
     */
    private static final Gson GSON = new Gson();

    @Test
    public void homeAndDrawerListOnlyModulesTheUserMaySee() {
        ArrayList<PartnerClientModule> modules = GSON.fromJson("["
                + "{name:'Open', roles:{grant:['Unknown']}},"
                + "{name:'ViewOnly', roles:{grant:['Member'], view:['Unknown']}},"
                + "{name:'Members', roles:{grant:['Member']}},"
                + "{name:'Denied', roles:{grant:['Unknown'], deny:['Unknown']}},"
                + "{name:'History', systemType:'notificationhistory', roles:{grant:['Unknown']}},"
                + "{name:'Start', systemType:'HomePage', roles:{grant:['Unknown']}},"
                + "{name:'Login', systemType:'login', roles:{grant:['Unknown']}},"
                + "{name:'NotOnHome', hideFromHomeNav:true, roles:{grant:['Unknown']}},"
                + "{name:'NotInDrawer', hideFromLeftNav:true, roles:{grant:['Unknown']}}]",
                new TypeToken<ArrayList<PartnerClientModule>>() {}.getType());
        // The default user's Unknown role decides the first two listings; Open, Login and both
        // hidden modules pass on grant Unknown.
        User user = User.getDefaultUser();

        // Home listing: Members (no role), Denied (deny wins), History and Start (system types)
        // and NotOnHome are left out, while NotInDrawer stays.
        assertEquals(List.of("Open", "ViewOnly", "Login", "NotInDrawer"),
                names(NavigationItem.getModuleNavigationFromModuleList(modules, user, true, false)));
        // Drawer listing: the same rules, with the other hide flag applied.
        assertEquals(List.of("Open", "ViewOnly", "Login", "NotOnHome"),
                names(NavigationItem.getModuleNavigationFromModuleList(modules, user, false, true)));

        // Listed, but only viewable: opening it sends the user to login first.
        PartnerClientModule.RoleObject viewOnly = modules.get(1).getRoleObject();
        // Unknown appears only in the view list, so the user is not in the grant roles and the
        // check is false.
        assertFalse(user.isInRoles(viewOnly.getGrant(), viewOnly.getDeny(), null));

        // Signing in as a member drops Unknown.
        user.addRemoveUserRoles(List.of("Member"), null);
        // With both flags set, both hidden modules drop; without Unknown, Open and Login go too,
        // and Member now passes ViewOnly's grant.
        assertEquals(List.of("ViewOnly", "Members"),
                names(NavigationItem.getModuleNavigationFromModuleList(modules, user, true, true)));
    }

    @Test
    public void assetsAreAllDownloadedOnlyAtTheListedVersions() {
        PartnerClient client = GSON.fromJson("{assets:[{id:1, version:2}, {id:2, version:1}]}", PartnerClient.class);
        // The map runs from asset id to the version held. {1:2, 2:1} matches; version 1 of asset 1
        // is too old; a missing id 2 fails; a null map fails; no assets with an empty map passes.
        assertTrue(client.areAllAssetsDownloaded(Map.of(1, 2, 2, 1)));
        assertFalse(client.areAllAssetsDownloaded(Map.of(1, 1, 2, 1)));
        assertFalse(client.areAllAssetsDownloaded(Map.of(1, 2)));
        assertFalse(client.areAllAssetsDownloaded(null));
        assertTrue(GSON.fromJson("{}", PartnerClient.class).areAllAssetsDownloaded(Map.of()));
    }

    private static List<String> names(List<NavigationItem> items) {
        return items.stream().map(NavigationItem::getName).collect(Collectors.toList());
    }
}
