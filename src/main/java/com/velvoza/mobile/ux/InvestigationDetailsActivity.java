package com.velvoza.mobile.ux;

/**
 * The screen that shows an investigation. The connection banner leaves it out; the screen itself comes with the issue
 * about investigations and exports.
 */
public class InvestigationDetailsActivity extends LocalizedActivity {
}
