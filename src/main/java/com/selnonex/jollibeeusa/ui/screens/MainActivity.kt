/*
 * Activity with no behaviour of its own; it is where the splash screen leads.
 */
package com.selnonex.jollibeeusa.ui.screens

import android.app.Activity

class MainActivity : Activity()
