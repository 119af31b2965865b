// Stand-in for the Crashlytics kit handed to Fabric.with: reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
