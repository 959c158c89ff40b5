package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {

    @Test
    public void thePageOpensWithADefaultSchemeAndItsSource() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString("WebViewFragment_PARAM_WEB_URL", "shop.example/look?id=7");
        args.putString("WebViewFragment_WEB_URL_SOURCE", "livecam");
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        WebView webView = fragment.getView().findViewById(R.id.web_view);
        Uri loaded = Uri.parse(Shadows.shadowOf(webView).getLastLoadedUrl());
        assertEquals("http", loaded.getScheme());
        assertEquals("shop.example", loaded.getHost());
        assertEquals("7", loaded.getQueryParameter("id"));
        assertEquals("livecam", loaded.getQueryParameter("utm_source"));
    }
}
