package net.fenvaro.android.xmlparser.application;

import android.app.Application;

/**
 * Stand-in for the maker's application base class, which no registry serves: a plain
 * Application.
 */
public abstract class AbstractApplication extends Application {
}
