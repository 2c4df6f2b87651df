/*
 * The web runtime's JS bridge and feature loader, which are not rebuilt: this example does their part for the
 * stream feature under Robolectric. It runs the sample app H5A1 in MultiProcessBaseActivity, creates
 * StreamAppFeatureImpl with its manager (the core handler) and its configuration (the stand-in free-traffic
 * module), starts it, and calls one of its methods by name with the page's webview and the arguments a page would
 * pass (-Dmethod=open -Dargs='[{"appid":"H5A2"}]'), then prints what came of it.
 */
package io.dcloud.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import io.dcloud.EntryProxy;
import io.dcloud.appstream.js.StreamAppFeatureImpl;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.multiprocess.activity.MultiProcessBaseActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JsBridge {

    @Test
    public void call() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.prepare(app);
        DeviceInfo.initPath(app);
        DHFile.copyFile(System.getProperty("appsDir", "stubs/apps") + "/H5A1/www/", BaseInfo.sCacheFsAppsPath + "H5A1/www/", false, true);
        MultiProcessBaseActivity activity = Robolectric.buildActivity(MultiProcessBaseActivity.class,
                new Intent(app, MultiProcessBaseActivity.class).putExtra("appid", "H5A1")).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        IWebview page = (IWebview) root.getChildAt(0);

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
    }
}
