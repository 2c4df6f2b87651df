/*
 * The web runtime's JS bridge and feature loader, which are not rebuilt: this example does their part for the
 * stream feature under Robolectric. It opens the sample app H5A1 as the program does (OpenStreamAppActivity, then
 * MultiProcessBaseActivity, through Host), creates StreamAppFeatureImpl with its manager (the core handler) and
 * its configuration (the stand-in free-traffic module), starts it, and calls one of its methods by name with the
 * page's webview and the arguments a page would pass (-Dmethod=open -Dargs='[{"appid":"H5A2"}]'), then prints what
 * came of it: the result, the activities and services started, the page's script, the reports the service got
 * and, for an appid argument, whether that app's folders are still there.
 */
package io.dcloud.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import io.dcloud.EntryProxy;
import io.dcloud.appstream.OpenStreamAppActivity;
import io.dcloud.appstream.js.StreamAppFeatureImpl;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.multiprocess.activity.MultiProcessBaseActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class JsBridge {

    @Test
    public void call() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppService service = Host.prepare(app);
        Robolectric.buildActivity(OpenStreamAppActivity.class, new Intent(app, OpenStreamAppActivity.class).putExtra("appid", "H5A1")).setup();
        MultiProcessBaseActivity activity = Host.runWebApp(Host.awaitWebApp(app));
        IWebview page = (IWebview) Host.find(activity.getWindow().getDecorView(), WebView.class);
        int before = service.records().size();

        StreamAppFeatureImpl feature = new StreamAppFeatureImpl();
        feature.mFeatureMgr = EntryProxy.getInstnace().getCoreHandler();
        feature.mModules = new String[] {StandInTrafficFree.class.getName()};
        feature.onStart(app, null, new String[0]);

        String method = System.getProperty("method", "open");
        JSONArray args = new JSONArray(System.getProperty("args", "[{\"appid\":\"H5A2\",\"icon\":\"icon.png\"}]"));
        Object result = feature.getClass().getMethod(method, IWebview.class, JSONArray.class).invoke(feature, page, args);
        System.out.println(method + args + " returned " + result);
        Host.runUntil(() -> false, 1000);
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("started activity " + i.getComponent().getClassName() + " " + i.getExtras());
        }
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("started service " + i.getComponent().getClassName() + " " + i.getExtras());
        }
        System.out.println("page script: " + shadowOf((WebView) page).getLastEvaluatedJavascript());
        for (String r : service.records().subList(before, service.records().size())) {
            System.out.println("service got: " + r.replace('\n', ' ').trim());
        }
        if (args.opt(0) instanceof String) {
            String appid = args.getString(0);
            System.out.println(appid + " in the app cache: " + new File(BaseInfo.sCacheFsAppsPath + appid).exists()
                    + ", in the download folder: " + new File(BaseInfo.sBaseFsAppsPath + appid).exists());
        }
    }
}
