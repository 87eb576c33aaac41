/*
 * Receives the clicked NavigationItem together with its position.
 */
package listeners;

import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItem;

public interface ModuleClickListener {
    void onModuleClick(NavigationItem item, int position);
}
