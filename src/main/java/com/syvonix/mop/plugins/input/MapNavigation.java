/*
 * Opens navigation to a point by trying three map links in turn: a first app's intent URI, then a
 * second app's route URI, then the generic geo: URI. Each later link is built only when the
 * current intent resolves to no activity on the device. A toast replaces navigation when none of
 * them resolves.
 */
package com.syvonix.mop.plugins.input;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.net.URISyntaxException;

import kotlin.jvm.internal.Intrinsics;

public final class MapNavigation {
  public static final void openMapApp(Context $this$navigate, double latitude, double longitude, String name) {
    Intrinsics.checkNotNullParameter($this$navigate, "$this$navigate");
    Intrinsics.checkNotNullParameter(name, "name");
    Intent intent = null;
    // Encoding keeps characters such as & or | in the name from splitting the query; for example
    // A&B becomes A%26B.
    String encodedName = Uri.encode(name);
    //百度地图
    String intentStr1 = "intent://map/direction?destination=latlng:" + String.valueOf(latitude) + ","
        + String.valueOf(longitude) + "|name:";
    String intentStr2 =        intentStr1 + encodedName            + "&mode=driving&src=DemoApp#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end";


    int flags = 0;
    try {
      intent = Intent.parseUri(intentStr2, flags);
    } catch (URISyntaxException e) {
      // Written as a throw so Java sees the catch as ending the method, and intent counts as
      // assigned below.
      throw sneakyThrow(e);
    }
    if (intent.resolveActivity($this$navigate.getPackageManager()) == null) {
      //高德地图
      intent = (new Intent()).setData(Uri.parse("androidamap://route?sourceApplication=DemoApp&"
          + "dlat=" + String.valueOf(latitude) + "&dlon="
          + String.valueOf(longitude) + "&dname=" + encodedName + "&" + "dev=0&m=0&t=1&showType=1"));
    }

    if (intent.resolveActivity($this$navigate.getPackageManager()) == null) {
      //系统地图
      intent = new Intent("android.intent.action.VIEW", Uri.parse("geo:" + String.valueOf(latitude)
          + "," + String.valueOf(longitude) + "?q=" + encodedName));
    }

    // Checked again because even the geo: intent may have no handler.
    if (intent.resolveActivity($this$navigate.getPackageManager()) != null) {
      $this$navigate.startActivity(intent);
    } else {
      Toast.makeText($this$navigate, "没有地图应用", Toast.LENGTH_SHORT).show();
    }
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
