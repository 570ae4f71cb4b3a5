package com.quavaren.relevantradio;

public final class BuildConfig {
}
