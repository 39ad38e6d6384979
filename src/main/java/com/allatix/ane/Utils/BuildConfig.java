package com.allatix.ane.Utils;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
