/*
 * The launcher: does Android's part of starting the program under Robolectric, and no more. It starts the
 * stand-in service, gives the device a card and a network, opens OpenStreamAppActivity as Android would with the
 * appid (-Dappid=H5A1) or link (-Dlink=http://host/s/H5A1?__am=t) it is given, delivers the download service's
 * start commands, runs the looper until the web app activity is started or a dialog shows, and prints what
 * happened. Run through the README's start command.
 */
package io.dcloud.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import io.dcloud.appstream.OpenStreamAppActivity;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.multiprocess.activity.MultiProcessBaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppService service = Host.prepare(app);
        String appid = System.getProperty("appid", "");
        String link = System.getProperty("link", "");
        Intent intent = new Intent(app, OpenStreamAppActivity.class);
        if (link.isEmpty()) {
            intent.putExtra("appid", appid);
        } else {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        }
        say("service at " + service.baseUrl() + "; opening " + (link.isEmpty() ? "appid " + appid : link));
        ActivityController<OpenStreamAppActivity> launcher = Robolectric.buildActivity(OpenStreamAppActivity.class, intent).setup();
        Intent webApp = Host.awaitWebApp(app);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (webApp == null && dialog instanceof AlertDialog && dialog.isShowing()) {
            say("dialog: " + shadowOf((AlertDialog) dialog).getMessage());
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                Button b = ((AlertDialog) dialog).getButton(which);
                if (b != null && b.getVisibility() == View.VISIBLE && b.getText().length() > 0) {
                    say("  button: " + b.getText());
                }
            }
        }
        if (webApp != null) {
            String id = webApp.getStringExtra("appid");
            File www = new File(BaseInfo.sCacheFsAppsPath + id + "/www");
            say("installed " + id + " at " + www + ": " + String.join(", ", www.list()));
            MultiProcessBaseActivity activity = Host.runWebApp(webApp);
            say("started " + activity.getClass().getSimpleName() + " with appid " + activity.mCurrentAppId);
            WebView web = Host.find(activity.getWindow().getDecorView(), WebView.class);
            if (web != null) {
                say("loading page " + shadowOf(web).getLastLoadedUrl());
                say("page loaded; splash showing: " + activity.mSplashShowing);
            }
        }
        say("launcher finishing: " + launcher.get().isFinishing());
        for (String r : service.records()) {
            say("service got: " + r.replace('\n', ' ').trim());
        }
    }

    private static void say(String line) {
        System.out.println("[launcher] " + line);
    }
}
