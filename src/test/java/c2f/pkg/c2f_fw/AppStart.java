/*
 * Starts the app under Robolectric through Page and parses the app's config.xml. For each plugin
 * entry it prints the class that the live plugin manager created. It has no assertions of its own.
 */
package c2f.pkg.c2f_fw;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher's part: starts C2F_AppActivity and prints the page it loaded and its plugins. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Page page = new Page();
        System.out.println("Loaded page: " + page.url());
        ConfigXmlParser config = new ConfigXmlParser();
        config.parse(page.activity);
        for (PluginEntry entry : config.getPluginEntries()) {
            System.out.println("Plugin " + entry.service + ": "
                    + C2F_AppActivity.getSetAddView().getPluginManager().getPlugin(entry.service).getClass().getName());
        }
    }
}
