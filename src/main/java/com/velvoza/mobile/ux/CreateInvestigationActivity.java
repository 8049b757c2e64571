package com.velvoza.mobile.ux;

/**
 * The screen that creates an investigation. The connection banner leaves it out; the screen itself comes with the issue
 * about investigations and exports.
 */
public class CreateInvestigationActivity extends LocalizedActivity {
}
