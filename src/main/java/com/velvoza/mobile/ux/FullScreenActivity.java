package com.velvoza.mobile.ux;

/**
 * The screen that shows one camera full screen. The connection banner leaves it out; the screen itself comes with the issue
 * about live video of one camera.
 */
public class FullScreenActivity extends LocalizedActivity {
}
