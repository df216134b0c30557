/*
 * Subclasses FileProvider with no changes, so all behaviour is inherited.
 */
package com.elvitor.easylife.model;

import android.support.v4.content.FileProvider;

public class MyProvider extends FileProvider {
}
