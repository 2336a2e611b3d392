// Stand-in for the Crashlytics crash reporting kit, which no registry here serves. It reports
// nothing; QuickTest only hands an instance to Fabric.with.
package com.crashlytics.android;

public class Crashlytics {
}
