package speech;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.torsazo.speech.SpeechService;

import java.util.HashSet;
import java.util.Set;

/**
 * The apps that can be named as a voice action: the labels of the device's launcher activities.
 */
public class AppRegistry {

    /**
     * Empty while the service has no context.
     */
    public static Set<String> getCommandNames() {
        // A set, so launchers that share a label count once.
        Set<String> names = new HashSet<String>();
        Context context = SpeechService.getContext();
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            // One app can list several launcher activities, and each one adds its label.
            for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
                // Labels are localized display names, so the set changes with the device language.
                names.add(info.loadLabel(pm).toString());
            }
        }
        return names;
    }
}
