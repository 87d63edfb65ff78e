// Stand-in for xUtils 2 (not served by any registry): the display settings passed to bitmap callbacks (no members are read by this app), written from this app's calls.
package com.lidroid.xutils.bitmap;

public class BitmapDisplayConfig {
}
